/*
 * Keeps app settings, login data and a JSON store in the app's default SharedPreferences through
 * static getters and setters. initialize must run before any other call, because every accessor
 * goes through the static mPreferences field. Each setter uses its own editor and commits
 * synchronously. The JSON store is one string holding a JSON object: the key-level writers parse
 * it, change one key, write it back, then call Globals.clearJSONDatabase(). logout chains several
 * of these setters with push unregistration, notification cancelling, a close_session backend
 * request and a cookie wipe.
 */
package pl.meldabex.wu.singletons;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Preferences {
    private static final String CACHE_MODE = "CACHE_MODE";
    private static final String JSON_DATABASE = "JSON_DATABASE";
    private static final String COOKIE_DOMAIN = "COOKIE_DOMAIN";
    private static final String GCM_KEY = "GCM_KEY";
    private static final String GCM_REGISTERED = "GCM_REGISTERED";
    private static final String WIFI_RESTRICTIONS = "WIFI_RESTRICTIONS";
    private static final String REMEMBER_ME = "REMEMBER_ME";
    private static final String AUTOUPDATE = "AUTOUPDATE";
    private static final String SAVE_GAME_STATE = "SAVE_GAME_STATE";
    private static final String USER_TYPE = "USER_TYPE";
    private static final String FIELD_OF_STUDY_ID = "FIELD_OF_STUDY_ID";
    private static final String UPDATE_TIMETABLE = "UPDATE_TIMETABLE";
    private static final String UPDATE_ASSESSMENT = "UPDATE_ASSESSMENT";
    private static final String UPDATE_NEWS = "UPDATE_NEWS";
    private static final String LOGIN = "LOGIN";
    private static final String PASSWORD = "PASSWORD";
    private static final String LANGUAGE = "LANGUAGE";
    private static final String DEMO_MODE = "DEMO_MODE";
    private static final String UPDATE_INFORMATIONS = "UPDATE_INFORMATIONS";
    private static final String UPDATE_BUILDINGS = "UPDATE_BUILDINGS";

    /**
     * Stays null until initialize runs, so any accessor called before that throws a
     * NullPointerException.
     */
    private static SharedPreferences mPreferences;

    public static void initialize(Context context) {
        // Opens the package's default preferences file from the application context rather than
        // the caller's context.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static boolean isCacheMode() {
        return mPreferences.getBoolean(CACHE_MODE, false);
    }

    public static void setCacheMode(boolean value) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(CACHE_MODE, value);
        // commit writes to disk before returning, and its boolean result is ignored here.
        editor.commit();
    }

    public static boolean isGCMRegistered() {
        return mPreferences.getBoolean(GCM_REGISTERED, false);
    }

    public static void setGCMRegistered(boolean value) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(GCM_REGISTERED, value);
        editor.commit();
    }

    public static String getGCMRegistrationId() {
        // Defaults to null rather than "", so tryToUnregisterDevice can tell a never-stored id
        // apart. setGCMRegistrationId("") stores an empty string, which is not null.
        return mPreferences.getString(GCM_KEY, null);
    }

    public static void setGCMRegistrationId(String key) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(GCM_KEY, key);
        editor.commit();
    }

    public static String getLogin() {
        return mPreferences.getString(LOGIN, "");
    }

    public static void setLogin(String key) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(LOGIN, key);
        editor.commit();
    }

    public static String getJSONDatabase() {
        return mPreferences.getString(JSON_DATABASE, "");
    }

    public static void setJSONDatabase(String key) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(JSON_DATABASE, key);
        editor.commit();
        // Replaces the whole store; "" stands for an empty store, which the key-level writers
        // treat as a fresh JSONObject.
        Globals.clearJSONDatabase();
    }

    public static void setJSONDatabaseKey(String key, JSONObject object) {
        try {
            JSONObject storage = new JSONObject();
            // An empty store starts from a new object; otherwise the stored text is parsed. For
            // example, if the store holds {"a":1}, setJSONDatabaseKey("b", obj) writes
            // {"a":1,"b":obj}. Text that fails to parse throws JSONException, which is caught, so
            // nothing is written.
            if (!getJSONDatabase().equals(""))
                storage = new JSONObject(getJSONDatabase());
            // put replaces any value already held under the same key.
            storage.put(key, object);
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString(JSON_DATABASE, storage.toString());
            editor.commit();
            Globals.clearJSONDatabase();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same read-modify-write as the JSONObject overload, storing an array under the key.
     */
    public static void setJSONDatabaseKey(String key, JSONArray object) {
        try {
            JSONObject storage = new JSONObject();
            if (!getJSONDatabase().equals(""))
                storage = new JSONObject(getJSONDatabase());
            storage.put(key, object);
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString(JSON_DATABASE, storage.toString());
            editor.commit();
            Globals.clearJSONDatabase();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void removeDatabaseKey(String key) {
        try {
            JSONObject storage = new JSONObject();
            if (!getJSONDatabase().equals(""))
                storage = new JSONObject(getJSONDatabase());
            // Removing a key that is absent changes nothing, but the store is still rewritten and
            // Globals.clearJSONDatabase() is still called.
            storage.remove(key);
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString(JSON_DATABASE, storage.toString());
            editor.commit();
            Globals.clearJSONDatabase();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static String getCookieDomain() {
        return mPreferences.getString(COOKIE_DOMAIN, "");
    }

    public static void setCookieDomain(String key) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(COOKIE_DOMAIN, key);
        editor.commit();
    }

    public static String getPassword() {
        return mPreferences.getString(PASSWORD, "");
    }

    public static void setPassword(String key) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(PASSWORD, key);
        editor.commit();
    }

    public static boolean getWiFiREstrictions() {
        return mPreferences.getBoolean(WIFI_RESTRICTIONS, false);
    }

    public static void setWiFiREstrictions(boolean key) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(WIFI_RESTRICTIONS, key);
        editor.commit();
    }

    public static boolean getRememberMeStatus() {
        return mPreferences.getBoolean(REMEMBER_ME, false);
    }

    public static void setRememberMeStatus(boolean key) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(REMEMBER_ME, key);
        editor.commit();
    }

    public static void setAutoupdateStatus(boolean update) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(AUTOUPDATE, update);
        editor.commit();
    }

    public static boolean isAutoupdateOn() {
        // Unlike most flags here this defaults to true, and logout sets it back to true.
        return mPreferences.getBoolean(AUTOUPDATE, true);
    }

    public static boolean getSavingGameStatus() {
        return mPreferences.getBoolean(SAVE_GAME_STATE, true);
    }

    public static void setSavingGameStatus(boolean key) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(SAVE_GAME_STATE, key);
        editor.commit();
    }

    public static String getUserType() {
        // Defaults to "stud" when no user type was stored.
        return mPreferences.getString(USER_TYPE, "stud");
    }

    public static void setUserType(String key) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(USER_TYPE, key);
        editor.commit();
    }

    public static int getFieldOfStudyId() {
        // Returns 0 until a field of study is stored. The timetable and assessment flags below
        // build their keys from this value.
        return mPreferences.getInt(FIELD_OF_STUDY_ID, 0);
    }

    public static void setFieldOfStudyId(int key) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(FIELD_OF_STUDY_ID, key);
        editor.commit();
    }

    public static boolean getUpdateTimetableStatus() {
        // The key carries the current field of study id, so id 42 reads "UPDATE_TIMETABLE42".
        // After setFieldOfStudyId changes the id, this reads a different flag, which is false
        // until it is set for that id.
        return mPreferences.getBoolean(UPDATE_TIMETABLE + String.valueOf(getFieldOfStudyId()), false);
    }

    public static void setUpdateTimetableStatus(boolean value) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(UPDATE_TIMETABLE + String.valueOf(getFieldOfStudyId()), value);
        editor.commit();
    }

    public static boolean getUpdateAssessmentStatus() {
        return mPreferences.getBoolean(UPDATE_ASSESSMENT + String.valueOf(getFieldOfStudyId()), false);
    }

    public static void setUpdateAssessmentStatus(boolean value) {
        SharedPreferences.Editor editor = mPreferences.edit();
        // Written under the current field of study id, so each field keeps its own assessment
        // flag.
        editor.putBoolean(UPDATE_ASSESSMENT + String.valueOf(getFieldOfStudyId()), value);
        editor.commit();
    }

    public static boolean getUpdateNewsStatus() {
        // The news, buildings and information flags use fixed keys, so they are shared by every
        // field of study.
        return mPreferences.getBoolean(UPDATE_NEWS, false);
    }

    public static void setUpdateNewsStatus(boolean value) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(UPDATE_NEWS, value);
        editor.commit();
    }

    public static boolean getUpdateBuildingtStatus() {
        return mPreferences.getBoolean(UPDATE_BUILDINGS, false);
    }

    public static void setUpdateBuildingtStatus(boolean value) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(UPDATE_BUILDINGS, value);
        editor.commit();
    }

    public static boolean getUpdateInformationStatus() {
        return mPreferences.getBoolean(UPDATE_INFORMATIONS, false);
    }

    public static void setUpdateInformationStatus(boolean value) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(UPDATE_INFORMATIONS, value);
        editor.commit();
    }

    public static boolean isDemoMode() {
        return mPreferences.getBoolean(DEMO_MODE, false);
    }

    public static void setDemoMode(boolean demo, Context context) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(DEMO_MODE, demo);
        // logout commits its own edits through separate editors before DEMO_MODE is committed
        // here. If logout throws, the demo flag is never written.
        if(demo)
            logout(context);
        editor.commit();
    }

    public static String getLanguage() {
        // Defaults to "pl" when no language was stored.
        return mPreferences.getString(LANGUAGE, "pl");
    }

    public static void setLanguage(String lang) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(LANGUAGE, lang);
        editor.commit();
    }

    public static void logout(Context context) {
        // Runs first, while the registered flag and push id are still stored, because
        // RegistrationHelper reads them. The backend reply arrives later through a callback.
        RegistrationHelper.unregisterId(context);
        // The login name is kept; only the password is cleared and remember-me is switched off.
        setPassword("");
        setJSONDatabase("");
        setRememberMeStatus(false);
        setAutoupdateStatus(true);

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels every notification this app has posted.
        notificationManager.cancelAll();

        JSONObject object = new JSONObject();
        try {
            object.put("close_session", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The close_session request is sent with a null callback, so its reply is not handled.
        Globals.getBackend().invokerRequest(object, null);

        Globals.clearJSONDatabase();

        // Clears all WebView cookies, not only those for the stored cookie domain.
        CookieManager.getInstance().removeAllCookie();

    }
}
