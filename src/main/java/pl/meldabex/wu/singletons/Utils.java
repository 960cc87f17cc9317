/*
 * Static helpers shared by activities: a double back-press exit check, modal alerts posted to the
 * UI thread, a no-connection dialog, connectivity checks and a JSON string read that returns ""
 * for missing or null values. The no-connection dialog depends on Preferences cache mode. Its
 * "yes" choice turns cache mode on and updates the icon through BaseActivity.
 */
package pl.meldabex.wu.singletons;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wu.BaseActivity;
import pl.meldabex.wu.R;

public class Utils {
    /**
     * Time in milliseconds of the last back press that showed the exit hint. It is shared by every
     * caller.
     */
    public static long lastBackTime = 0;

    public static boolean exitOnBackPressed(Context context) {
        long currentTime = System.currentTimeMillis();
        // The first press shows the hint and returns false; another within two seconds returns
        // true. With lastBackTime 10000, a press at 11500 (a gap of 1500) returns true. A press at
        // 12500 (a gap of 2500) shows the hint again. A gap of exactly 2000 still returns true.
        if (currentTime - lastBackTime > 2 * 1000) {
            Toast.makeText(context, context.getString(R.string.EXIT_INFO), Toast.LENGTH_SHORT).show();
            lastBackTime = currentTime;
            return false;
        }
        else
            return true;
    }

    public static void report(final Activity activity, final String title, final String msg) {
        // Posting to the UI thread lets background threads call this; Activity runs the task at
        // once when already on the UI thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                if (title != null)
                    alert.setTitle(title);
                alert.setMessage(msg);
                AlertDialog theAlert = alert.create();
                // Not cancelable, so only the OK button closes it.
                theAlert.setCancelable(false);
                theAlert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                try {
                    // show can fail, for example when the activity's window is gone; the failure
                    // is logged together with the message text and otherwise dropped.
                    theAlert.show();
                } catch (Exception e) {
                    android.util.Log.w("wu", "Couldn't show alert dialog with text: \"" + msg + "\"");
                }

            }
        });
    }

    public static void reportNoInternetConnection(final Activity activity, final String title, final String msg) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Outside cache mode, this branch ignores the title and msg arguments and instead
                // offers to switch to cache mode, using a fixed resource message.
                if(!Preferences.isCacheMode()) {
                    final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                    alert.setMessage(activity.getString(R.string.NO_INTERNET_CONNECTION_USE_CACHE));
                    AlertDialog theAlert = alert.create();
                    theAlert.setCancelable(true);
                    theAlert.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.BUTTON_YES), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The cast requires the activity to be a BaseActivity, or the click
                            // throws ClassCastException after cache mode is already saved.
                            Preferences.setCacheMode(true);
                            ((BaseActivity)activity).displayNoInternetConnectionIcon(true);
                        }
                    });
                    theAlert.setButton(DialogInterface.BUTTON_NEUTRAL, activity.getString(R.string.BUTTON_NO), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    theAlert.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.BUTTON_WIFI_CONFIGURATION), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Opens the system wireless settings screen through its intent action
                            // string.
                            activity.startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));
                        }
                    });
                    try {
                        theAlert.show();
                    } catch (Exception e) {
                        // the dialog can't be shown, e.g. when the activity is finishing
                    }
                }
                else {
                    // Already in cache mode, this branch shows the caller's title and message with
                    // settings and cancel buttons, whose labels are fixed strings.
                    final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                    if (title != null)
                        alert.setTitle(title);
                    alert.setMessage(msg);
                    AlertDialog theAlert = alert.create();
                    theAlert.setCancelable(true);
                    theAlert.setButton(DialogInterface.BUTTON_POSITIVE, "Konfiguracja", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            activity.startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));
                        }
                    });
                    theAlert.setButton(DialogInterface.BUTTON_NEGATIVE, "Anuluj", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    try {
                        theAlert.show();
                    } catch (Exception e) {
                        // the dialog can't be shown, e.g. when the activity is finishing
                    }
                }
            }
        });
    }

    public static void report(Activity activity, String msg) {
        // Same alert with no title.
        report(activity, null, msg);
    }

    public static boolean isOnline(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Online only when an active network exists and is both connected and available.
        if (netInfo != null && netInfo.isConnected() && netInfo.isAvailable())
            return true;
        return false;
    }

    public static boolean isWiFiEnabled(Activity activity) {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getNetworkInfo(TYPE_WIFI) may return null, which counts as no WiFi. A connection still
        // being set up counts as enabled.
        NetworkInfo info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (info != null && info.isConnectedOrConnecting())
            return true;
        return false;
    }

    public static String getString(JSONObject object, String key) {
        try {
            // A missing key or JSON null yields "". Other values are returned as text, so {"a":5}
            // gives "5".
            return !object.isNull(key) ? object.getString(key) : "";
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only after a JSONException, which returns "" as well.
        return "";
    }
}
