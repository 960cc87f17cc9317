/*
 * Builds the widget views for platforms older than Honeycomb. onCreate registers this service as
 * the application's listener, and onStart keeps the starting intent and asks the application for
 * its re-login check. OnReLoginChecked waits a second, then requests teacher or student events
 * depending on the user type. The matching result callback renders up to three upcoming entries
 * into every widget id taken from the stored intent, pushes the views and stops the service. The
 * callbacks depend on mIntent having been set by onStart.
 */
package pl.meldabex.wu.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.meldabex.wu.R;
import pl.meldabex.wu.SplashActivity;
import pl.meldabex.wu.WUApplication;
import pl.meldabex.wu.data.entities.StudentTimetable;
import pl.meldabex.wu.data.entities.TeacherCourse;

@SuppressWarnings("deprecation")//for versions< HC
public class WidgetServiceStatic extends Service implements WUApplication.IJsonExecutionCompleted {
    private final static String TAG = "WidgetServiceStatic";


    private WUApplication application;
    private List<StudentTimetable> studentCourses;
    private List<TeacherCourse> teacherCourses;
    private final SimpleDateFormat df_date = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
    /**
     * The HH:mm form gives zero-padded 24-hour strings, so plain string comparison with course
     * start times orders them by time.
     */
    private DateFormat df = new SimpleDateFormat("HH:mm", Locale.US);
    /**
     * Null until onStart runs; the result callbacks read the widget id array from it.
     */
    private Intent mIntent = null;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("widget", "onCreate");
        application = (WUApplication) getApplication();
        // Registers this service with the application as the receiver of its result callbacks.
        application.setListenerStatic(this);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.d("widget", "onStartStatic");
        // Stored before the check starts, so it is in place for the callbacks that read it.
        mIntent = intent;
        application.checkIfWeShouldReLogin();
        super.onStart(intent, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("widget", "onBind");
        // Started only, never bound.
        return null;
    }

    @Override
    public void OnNoConnection() {
    }

    @Override
    public void OnTeacherTimeTableReaded(List<TeacherCourse> result) {
        teacherCourses = result;
        Log.d("widget", "OnTeacherTimeTableReaded");

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

        // These are the ids that WidgetProvider.onUpdateStatic put into the start intent.
        int[] appWidgetIds = mIntent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);

        for (int widgetId : appWidgetIds) {

            RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.widget);

            // A null result returns at once and leaves the widgets as they were.
            if (teacherCourses == null) return;
            // addView appends, so the frame is emptied first to avoid stacking entries from
            // earlier updates.
            remoteView.removeAllViews(R.id.frame_widget);
            Log.d("widget", "OnTeacherTimeTableReaded+update ekranu");
            // Visibility depends only on whether the list has entries, so a list in which every
            // course has already started still shows the frame, with no items in it.
            if (teacherCourses.size() > 0) {
                remoteView.setViewVisibility(R.id.frame_widget, View.VISIBLE);
                remoteView.setViewVisibility(R.id.txt_widget_no_entry, View.GONE);
            } else {
                remoteView.setViewVisibility(R.id.frame_widget, View.GONE);
                remoteView.setViewVisibility(R.id.txt_widget_no_entry, View.VISIBLE);
            }

            Date curr_date = Calendar.getInstance().getTime();
            String current_time = df.format(curr_date);
            int counter = 0;
            // show at most three courses that have not started yet
            for (TeacherCourse sc : teacherCourses) {
                // Lexical comparison of "HH:mm" strings: at "13:05" a course from "12:30" gives a
                // negative result and is skipped, while one from "13:05" is kept.
                if (sc.getmOd().compareTo(current_time) < 0)
                    continue;
                RemoteViews remoteViewItem = new RemoteViews(getPackageName(), R.layout.widget_item);
                remoteViewItem.setTextViewText(R.id.txt_widget_item_title, sc.getmPrzedmiot());
                remoteViewItem.setTextViewText(R.id.txt_widget_item_room, sc.getmSala());
                remoteViewItem.setTextViewText(R.id.txt_widget_item_time, sc.getmOd() + " - " + sc.getmDo());

                remoteView.addView(R.id.frame_widget, remoteViewItem);
                counter++;
                // Stops after the third added item; skipped courses do not count.
                if (counter == 3)
                    break;
            }

            Locale locale = Locale.getDefault();
            remoteView.setTextViewText(R.id.txt_widget_date_1, (new DateFormatSymbols(locale)).getWeekdays()[Calendar.getInstance().get(Calendar.DAY_OF_WEEK)]);
            remoteView.setTextViewText(R.id.txt_widget_date_2, df_date.format(curr_date));//dd.MM.yyyy

            PendingIntent click = PendingIntent.getActivity(this, 0, new Intent(this, SplashActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
            remoteView.setOnClickPendingIntent(R.id.img_widget_home, click);

            Intent active = new Intent(this, WidgetProvider.class);
            // The refresh button sends the standard update broadcast with all ids, which
            // WidgetProvider routes to onUpdate and, on these versions, back into this service.
            active.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras with the current id array.
            PendingIntent actionPendingIntent = PendingIntent.getBroadcast(this, 0, active, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteView.setOnClickPendingIntent(R.id.btn_widget_refresh, actionPendingIntent);
            appWidgetManager.updateAppWidget(widgetId, remoteView);
        }
        // Runs only after every widget id has been updated.
        stopSelf();
    }

    @Override
    public void OnReLoginChecked(boolean refresh) {
        try {
            // Pauses the calling thread one second before the events are requested.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Non-students get the teacher timetable and students get the student one, each answered
        // by its own callback.
        if (!application.IsUserStudent())
            application.getTeacherEvents(0, refresh);
        else
            application.getEvents(0, refresh);
    }

    @Override
    public void OnStudentTimeTableReaded(List<StudentTimetable> result) {
        studentCourses = result;

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

        int[] appWidgetIds = mIntent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);

        for (int widgetId : appWidgetIds) {

            RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.widget);

            // The result is not checked until after this line, but on null the built view is
            // dropped before it is pushed.
            remoteView.removeAllViews(R.id.frame_widget);

            if (studentCourses == null) return;
            if (studentCourses.size() > 0) {
                remoteView.setViewVisibility(R.id.frame_widget, View.VISIBLE);
                remoteView.setViewVisibility(R.id.txt_widget_no_entry, View.GONE);
            } else {
                remoteView.setViewVisibility(R.id.frame_widget, View.GONE);
                remoteView.setViewVisibility(R.id.txt_widget_no_entry, View.VISIBLE);
            }

            Date curr_date = Calendar.getInstance().getTime();
            String current_time = df.format(curr_date);
            int counter = 0;
            // show at most three classes that have not started yet
            for (StudentTimetable sc : studentCourses) {
                // Uses the same HH:mm string comparison as the teacher path: classes that started
                // before now are skipped, and one starting this minute is kept.
                if (sc.getHourFrom().compareTo(current_time) < 0)
                    continue;
                RemoteViews remoteViewItem = new RemoteViews(getPackageName(), R.layout.widget_item);
                remoteViewItem.setTextViewText(R.id.txt_widget_item_title, sc.getSubject());
                remoteViewItem.setTextViewText(R.id.txt_widget_item_room, sc.getRoomName());
                remoteViewItem.setTextViewText(R.id.txt_widget_item_time, sc.getHourFrom() + " - " + sc.getHourTo());

                remoteView.addView(R.id.frame_widget, remoteViewItem);
                counter++;
                if (counter == 3)
                    break;
            }

            Locale locale = Locale.getDefault();
            remoteView.setTextViewText(R.id.txt_widget_date_1, (new DateFormatSymbols(locale)).getWeekdays()[Calendar.getInstance().get(Calendar.DAY_OF_WEEK)]);
            remoteView.setTextViewText(R.id.txt_widget_date_2, df_date.format(curr_date));//dd.MM.yyyy

            PendingIntent click = PendingIntent.getActivity(this, 0, new Intent(this, SplashActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
            remoteView.setOnClickPendingIntent(R.id.img_widget_home, click);

            Intent active = new Intent(this, WidgetProvider.class);
            active.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            PendingIntent actionPendingIntent = PendingIntent.getBroadcast(this, 0, active, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteView.setOnClickPendingIntent(R.id.btn_widget_refresh, actionPendingIntent);
            appWidgetManager.updateAppWidget(widgetId, remoteView);
        }
        // Ends the service once every widget has its new view.
        stopSelf();
    }
}
