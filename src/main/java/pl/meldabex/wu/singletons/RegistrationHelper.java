/*
 * Registers and unregisters the device's push id with the backend and keeps the Preferences flags
 * in line with the backend's answer. The static entry points create one shared instance on first
 * use and reuse it afterwards. For each kind of request, the instance keeps the stamp of the
 * latest request, and callbacks carrying an older stamp are dropped. A reply counts as success
 * only when data holds "OK" set to true. Only then are the registered flag and stored id updated,
 * and the unregister path also calls GCMRegistrar.unregister.
 */
package pl.meldabex.wu.singletons;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wu.backend.Backend;

public class RegistrationHelper {
    private static final String TAG = "RegistrationHelper";

    /**
     * Created on the first static call and reused by later calls, so the stamp fields persist
     * between requests.
     */
    private static RegistrationHelper mHelper = null;

    private String mRegistrationId;
    /**
     * Hold the stamps returned by invokerRequest for the latest register and unregister requests.
     */
    private int mUpdateGCMId;
    private int mUnregisterGCMId;

    public static void sendRegistrationId(String registrationId) {
        if (mHelper == null)
            mHelper = new RegistrationHelper();
        mHelper.tryToSendRegistrationIdToTheBackendServer(registrationId);
    }

    public static void unregisterId(Context context) {
        if (mHelper == null)
            mHelper = new RegistrationHelper();
        mHelper.tryToUnregisterDevice(context);
    }

    private void tryToUnregisterDevice(final Context context) {

        // Nothing is sent unless the device is flagged registered and an id is stored. A stored ""
        // still passes the null check.
        if (Preferences.isGCMRegistered() && Preferences.getGCMRegistrationId() != null) {
            try {
                JSONObject object = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("gcm_id", Preferences.getGCMRegistrationId());
                object.put("wyrejestruj_urzadzenie_mobilne", data);
                mUnregisterGCMId = Globals.getBackend().invokerRequest(object , new Backend.Callback() {
                    public void run(int stamp, JSONObject data) {

                        // Ignores the reply to an older request once a newer unregister request
                        // has replaced the stamp.
                        if (stamp != mUnregisterGCMId)
                            return;

                        try {
                            // Success needs non-null data, a non-null "OK" entry and a true value.
                            // A value getBoolean cannot read throws JSONException, which is caught
                            // below.
                            if ((data != null) && !data.isNull("OK") && (data.getBoolean("OK"))) {
                                Preferences.setGCMRegistered(false);
                                Preferences.setGCMRegistrationId("");
                                android.util.Log.d(TAG, "Backend server unregistered push token");
                                // Local state is cleared before the push service is told to
                                // unregister.
                                GCMRegistrar.unregister(context);
                            } else {
                                android.util.Log.d(TAG, "Backend server rejected unregister push token");
                            }

                        } catch (JSONException je) {
                            je.printStackTrace();
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void tryToSendRegistrationIdToTheBackendServer(String registrationId) {

        try {
            JSONObject object = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("gcm_id", registrationId);
            object.put("rejestruj_urzadzenie_mobilne", data);
            mUpdateGCMId = Globals.getBackend().invokerRequest(object , new Backend.Callback() {
                public void run(int stamp, JSONObject data) {

                    // Drops replies to a registration request that a newer sendRegistrationId call
                    // has superseded.
                    if (stamp != mUpdateGCMId)
                        return;

                    try {
                        if ((data != null) && !data.isNull("OK") && (data.getBoolean("OK"))) {
                            Preferences.setGCMRegistered(true);
                            // Stores the id held in mRegistrationId, then clears that field so a
                            // later success cannot reuse it.
                            Preferences.setGCMRegistrationId(mRegistrationId);
                            android.util.Log.d(TAG, String.format("Backend server accepted push token: %s", mRegistrationId));
                            mRegistrationId = null;
                        } else {
                            android.util.Log.d(TAG, String.format("Backend server rejected push token: %s", mRegistrationId));
                        }

                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }
            });
            // Remembers the id just sent so the success callback can store it.
            mRegistrationId = registrationId;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
