package pl.meldabex.wu.data.entities;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import pl.meldabex.wu.R;
import pl.meldabex.wu.WUApplication;

/**
 * Serves the widget's list: today's classes that have not started yet, from the server when the
 * remembered login works on Wi-Fi, otherwise from the stored rows. Replies from the server come
 * later on the main thread; the list is then told to reload, and that reload starts no new fetch.
 */
public class ListRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory, WUApplication.IJsonExecutionCompleted {

	private final Context mContext;
	private final WUApplication mApp;
	private final int mAppWidgetId;
	// title, room, time of each row shown
	private List<String[]> mRows = new ArrayList<String[]>();
	private boolean mFresh;
	private boolean mLoading;

	public ListRemoteViewsFactory(Context context, WUApplication app, Intent intent) {
		mContext = context;
		mApp = app;
		mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	}

	@Override
	public void onCreate() {
		mApp.setListener(this);
	}

	@Override
	public void onDataSetChanged() {
		if (mFresh) {
			mFresh = false;
			return;
		}
		// the application keeps one listener, and each widget has its own factory
		mApp.setListener(this);
		mLoading = true;
		if (mApp.IsUserLogged() && mApp.isWiFiEnabled())
			mApp.checkIfWeShouldReLogin();
		else
			OnReLoginChecked(true);
		mLoading = false;
	}

	@Override
	public void OnNoConnection() {
		OnReLoginChecked(true);
	}

	@Override
	public void OnReLoginChecked(boolean onlyFromCache) {
		if (mApp.IsUserStudent())
			mApp.getEvents(0, onlyFromCache);
		else
			mApp.getTeacherEvents(0, onlyFromCache);
	}

	@Override
	public void OnStudentTimeTableReaded(List<StudentTimetable> result) {
		List<String[]> rows = new ArrayList<String[]>();
		for (StudentTimetable lesson : result)
			rows.add(new String[] { lesson.getSubject(), lesson.getRoomName(), lesson.getHourFrom(), lesson.getHourTo() });
		show(rows);
	}

	@Override
	public void OnTeacherTimeTableReaded(List<TeacherCourse> result) {
		List<String[]> rows = new ArrayList<String[]>();
		for (TeacherCourse course : result)
			rows.add(new String[] { course.getmPrzedmiot(), course.getmSala(), course.getmOd(), course.getmDo() });
		show(rows);
	}

	/** Keeps the classes that start now or later ("HH:mm" compares as text). */
	private void show(List<String[]> rows) {
		String now = new SimpleDateFormat("HH:mm", Locale.US).format(Calendar.getInstance().getTime());
		List<String[]> coming = new ArrayList<String[]>();
		for (String[] row : rows)
			if (row[2] != null && row[2].compareTo(now) >= 0)
				coming.add(row);
		mRows = coming;
		if (!mLoading) {
			mFresh = true;
			AppWidgetManager.getInstance(mContext).notifyAppWidgetViewDataChanged(mAppWidgetId, R.id.list_widget);
		}
	}

	@Override
	public int getCount() {
		return mRows.size();
	}

	@Override
	public RemoteViews getViewAt(int position) {
		RemoteViews item = new RemoteViews(mContext.getPackageName(), R.layout.widget_item);
		if (position < mRows.size()) {
			String[] row = mRows.get(position);
			item.setTextViewText(R.id.txt_widget_item_title, row[0]);
			item.setTextViewText(R.id.txt_widget_item_room, row[1]);
			item.setTextViewText(R.id.txt_widget_item_time, row[2] + " - " + row[3]);
		}
		return item;
	}

	@Override
	public RemoteViews getLoadingView() {
		return null;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public void onDestroy() {
		mRows = new ArrayList<String[]>();
	}
}
