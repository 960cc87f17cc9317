/*
 * Receives Google Cloud Messaging events for the app's sender id and turns each push message into
 * a system notification. onMessage reads the title, the message and a numeric category from the
 * extras: categories 1 and 3 also carry an element id, and category 2 carries a start date.
 * notifyAboutPushNotification then opens the teacher or the student main screen, depending on the
 * stored user type, with these values passed as intent extras. onRegistered resets the stored
 * registration flag and passes the new id to RegistrationHelper.
 */
package pl.meldabex.wu;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import pl.meldabex.wu.singletons.Constants;
import pl.meldabex.wu.singletons.Preferences;
import pl.meldabex.wu.singletons.RegistrationHelper;

public class GCMIntentService extends GCMBaseIntentService {
    private static final String TAG = "GCMIntentService";
    public static boolean inBackground = true;

    public GCMIntentService() {
        // The base service is given the sender id whose messages this service accepts.
        super(Constants.GCM_SENDER_ID);
        Log.d(TAG, "GCMIntentService created");
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.d(TAG, "onError: " + errorId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.d(TAG, "onMessage");
        Bundle appData = intent.getExtras(); // app payload

        String contentTitle = appData.getString("contentTitle");
        String message = appData.getString("message");
        int idElement = 0;
        String startDate = null;
        // Categories other than 1, 2 and 3 leave idElement at 0 and startDate null, and these
        // defaults are passed on unchanged.
        int categoryNotification = Integer.parseInt(appData.getString("categoryNotification"));
        switch (categoryNotification){
            case 1:
                idElement = Integer.parseInt(appData.getString("idElement"));
                break;
            case 2:
                startDate = appData.getString("startDate");
                break;
            case 3:
                idElement = Integer.parseInt(appData.getString("idElement"));
                break;
        }
        Log.d(TAG, appData.toString());
        notifyAboutPushNotification(context, contentTitle, message, categoryNotification, idElement, startDate);
    }

    @Override
    protected void onRegistered(Context context, String regId) {
        Log.d(TAG, "onRegistered: " + regId);
        // The flag is reset to false whenever a new id arrives, before the id is handed on to
        // RegistrationHelper.
        Preferences.setGCMRegistered(false);
        RegistrationHelper.sendRegistrationId(regId);
    }

    @Override
    protected void onUnregistered(Context context, String regId) {
        Log.d(TAG, "onUnregistered: " + regId);
    }

    @SuppressWarnings("deprecation")
    private void notifyAboutPushNotification(Context context, String contentTitle, String message, int categoryNotification, int idElement, String startDate) {

        try {
            Log.d(TAG, " notyfikacja: " + contentTitle + ", " + message + ", " + categoryNotification + ", " + idElement + ", " + startDate);

            long when = System.currentTimeMillis();
            Intent notificationIntent;

            // The user type "prac" routes the tap to the teacher screen; any other value,
            // including null, routes it to the student screen.
            if("prac".equals(Preferences.getUserType())){
                notificationIntent = new Intent(context, TeacherMainActivity.class);
            } else {
                notificationIntent = new Intent(context, MainActivity.class);
            }

            // The redirect flag, category, element id and start date tell the opened screen where
            // to navigate.
            notificationIntent.putExtra("NOTIFICATION_REDIRECT", true);
            notificationIntent.putExtra("NOTIFICATION_CATEGORY", categoryNotification);
            notificationIntent.putExtra("NOTIFICATION_ELEMENT_ID", idElement);
            notificationIntent.putExtra("NOTIFICATION_START_DATE", startDate);

            // With CLEAR_TOP, an instance of the target already in the task receives the intent,
            // and activities above it are closed.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so the
            // tap carries this message's extras.
            PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            Notification.Builder mBuilder = new Notification.Builder(context);

            mBuilder.setSmallIcon(R.drawable.action_bar_logo)
                    .setTicker(message)
                    .setWhen(when)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentTitle(contentTitle)
                    .setContentText(message)
                    .setContentIntent(intent);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // The fixed notification id 1 makes each new push replace the previous notification
            // instead of stacking.
            notificationManager.notify(1, mBuilder.getNotification());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
