/*
 * Keeps the home-screen timetable widgets current, choosing by platform version between a list
 * widget fed by WidgetServiceHC (Honeycomb and later) and views built by the started
 * WidgetServiceStatic (older). Refresh taps, Wi-Fi state changes and system update broadcasts all
 * end in onUpdate. The refresh and Wi-Fi paths first gather every widget id of this provider, so
 * all placed widgets are rebuilt together. On newer versions each widget gets its own adapter
 * intent, date header and home and refresh buttons, while older versions hand the whole id list to
 * the static service.
 */
package pl.meldabex.wu.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.RemoteViews;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import pl.meldabex.wu.R;
import pl.meldabex.wu.SplashActivity;

public class WidgetProvider extends AppWidgetProvider {
    private final static String TAG = "WidgetProvider";
    public static String PREV_ACTION = "pl.meldabex.wu.widget.PREV";
    public static String NEXT_ACTION = "pl.meldabex.wu.widget.NEXT";
    public static String REFRESH_ACTION = "pl.meldabex.wu.widget.REFRESH";
    /**
     * A fixed US locale keeps the day.month.four-digit-year text in ASCII digits whatever the
     * device language is.
     */
    private final SimpleDateFormat df_date = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
    public static final String EXTRA_FIRST_END_DATE = "pl.meldabex.wu.widget.first_end";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        final String action = intent.getAction();

        Log.d("widget", "onReceive");
        // Below Honeycomb a refresh broadcast does nothing here; on those versions the refresh
        // button sends ACTION_APPWIDGET_UPDATE instead.
        if (action.equals(REFRESH_ACTION)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                onRefreshHC(ctx);
        } else if (action.equals(NEXT_ACTION) || action.equals(NEXT_ACTION)) {

        } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            // A broadcast without the state extra yields WIFI_STATE_UNKNOWN, which matches neither
            // branch, so no refresh happens.
            int extra = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            if (extra == WifiManager.WIFI_STATE_ENABLED) {
                // The widgets are updated 10 s later, once Wi-Fi is up, without holding the main
                // thread in the meantime.
                final Context context = ctx.getApplicationContext();
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        onRefreshHC(context);
                    }
                }, 10000);
            } else if (extra == WifiManager.WIFI_STATE_DISABLED) {
                // When Wi-Fi goes off the widgets are rebuilt at once.
                onRefreshHC(ctx);
            }
        }
        // The base class routes the standard widget broadcasts, such as ACTION_APPWIDGET_UPDATE,
        // to onUpdate and the other callbacks.
        super.onReceive(ctx, intent);
    }

    /**
     * Gathers the ids of every widget of this provider and funnels them into onUpdate, so one
     * refresh rebuilds all of them and not just the tapped one.
     */
    private void onRefreshHC(Context context) {
        Log.d("widget", "onRefreshHC");
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
        onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("widget", "onUpdate");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            onUpdateHC(context, appWidgetManager, appWidgetIds);
        } else {
            onUpdateStatic(context, appWidgetManager, appWidgetIds);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    private void onUpdateHC(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("widget", "onUpdateHC");
        for (int i = 0; i < appWidgetIds.length; ++i) {
            Intent svcIntent = new Intent(context, WidgetServiceHC.class);

            svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // Intent.filterEquals ignores extras, so the widget id is encoded into the data URI to
            // make each widget's service intent distinct. Without it the system could hand one
            // shared factory to every widget.
            svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));


            RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.widget);
            widget.setRemoteAdapter(appWidgetIds[i], R.id.list_widget, svcIntent);
            // The empty view is shown in place of the list whenever the adapter reports no items.
            widget.setEmptyView(R.id.list_widget, R.id.empty_view);

            Date curr_date = Calendar.getInstance().getTime();
            Locale locale = Locale.getDefault();
            // DAY_OF_WEEK runs from 1 (Sunday) to 7, and getWeekdays() is indexed the same way
            // with slot 0 unused, so the value indexes the array directly.
            widget.setTextViewText(R.id.txt_widget_date_1, new DateFormatSymbols(locale).getWeekdays()[Calendar.getInstance().get(Calendar.DAY_OF_WEEK)]);
            widget.setTextViewText(R.id.txt_widget_date_2, df_date.format(curr_date));

            // FLAG_CANCEL_CURRENT drops any earlier pending intent with the same request code
            // before a new one is made.
            PendingIntent click = PendingIntent.getActivity(context, 0, new Intent(context, SplashActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
            widget.setOnClickPendingIntent(R.id.img_widget_home, click);

            // refresh button. Calls onUpdate
            Intent active = new Intent(context, WidgetProvider.class);
            active.setAction(REFRESH_ACTION);
            // Every widget uses request code 0 and the same intent, so all of them share this one
            // PendingIntent. That is enough because a refresh covers all ids anyway.
            PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0, active, PendingIntent.FLAG_UPDATE_CURRENT);
            widget.setOnClickPendingIntent(R.id.btn_widget_refresh, actionPendingIntent);
            Log.d("widget", "before updateAppWidget");
            appWidgetManager.updateAppWidget(appWidgetIds[i], widget);
            Log.d("widget", "after updateAppWidget");
        }
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        // Runs after every updateAppWidget call and makes each widget's factory reload its data
        // for list_widget, so the list content matches the new header.
        widgetManager.notifyAppWidgetViewDataChanged(widgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class)), R.id.list_widget);
    }

    private void onUpdateStatic(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("widget", "onUpdateStatic");

        ComponentName cn = new ComponentName(context, WidgetProvider.class);
        // The ids passed in are replaced with every id of this provider, so the service always
        // rebuilds all widgets.
        appWidgetIds = appWidgetManager.getAppWidgetIds(cn);

        // The static service builds the views for all widget ids itself
        Intent intent = new Intent(context.getApplicationContext(), WidgetServiceStatic.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

        // Work continues in WidgetServiceStatic, which reads the id array back from this intent's
        // extra.
        context.startService(intent);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }
}
