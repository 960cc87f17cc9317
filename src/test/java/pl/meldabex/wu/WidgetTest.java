/*
 * Robolectric tests of the home-screen widget. WidgetProvider draws today's date, a home button
 * that starts SplashActivity and a refresh button whose broadcast goes back to the provider.
 * WidgetServiceHC supplies the lesson list through a RemoteViewsFactory, and only lessons that
 * start at or after the current minute are listed. With Wi-Fi connected, today's lessons come from
 * the server and end up in the timetable table. Without Wi-Fi, lessons already stored are listed.
 * The helpers set the shadowed Wi-Fi state, format the clock as the widget and database use it,
 * and read text out of a RemoteViews item.
 */
package pl.meldabex.wu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import pl.meldabex.wu.data.entities.StudentTimetable;
import pl.meldabex.wu.singletons.Globals;
import pl.meldabex.wu.singletons.Preferences;
import pl.meldabex.wu.widget.WidgetProvider;
import pl.meldabex.wu.widget.WidgetServiceHC;

public class WidgetTest extends AppTest {

	/**
	 * Replaces only the TYPE_WIFI entry of the shadowed ConnectivityManager, so any code asking
	 * for that network type sees it connected or disconnected. Other network types keep their
	 * state.
	 */
	static void wifi(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	/** The list that the launcher binds for the widget, through the app's WidgetServiceHC. */
	static RemoteViewsService.RemoteViewsFactory list(int widgetId) {
		// The service is built and created as the system would do it. The factory then gets
		// onCreate and onDataSetChanged, the calls a launcher makes before asking for the count
		// and the views. The widget id only travels in the intent's extra.
		RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(WidgetServiceHC.class).create().get()
				.onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
		factory.onCreate();
		factory.onDataSetChanged();
		return factory;
	}

	static String now() {
		// Zero-padded HH:mm, so String.compareTo orders times as the clock does; for example
		// "09:05" sorts before "10:00" but "9:05" would not.
		return new SimpleDateFormat("HH:mm", Locale.ROOT).format(Calendar.getInstance().getTime());
	}

	static String today() {
		// In the yyyy-MM-dd form, the query in stored matches it against the TimetableDate column.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Calendar.getInstance().getTime());
	}

	static String shown(RemoteViews item, int id) {
		// Inflates the item into a throwaway parent. An id that is missing, or that is not a
		// TextView, throws instead of returning text.
		View view = item.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void launcherShowsTodayHomeAndRefresh() {
		Context app = RuntimeEnvironment.getApplication();
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		int id = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget);
		View widget = shadowOf(manager).getViewFor(id);
		// The widget header is expected to show the date in dd.MM.yyyy form.
		String date = new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(Calendar.getInstance().getTime());
		assertEquals(date, ((TextView) widget.findViewById(R.id.txt_widget_date_2)).getText().toString());
		widget.findViewById(R.id.img_widget_home).performClick();
		assertEquals(SplashActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		widget.findViewById(R.id.btn_widget_refresh).performClick();
		Intent refresh = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(WidgetProvider.class.getName(), refresh.getComponent().getClassName());
		((TextView) widget.findViewById(R.id.txt_widget_date_2)).setText("");
		new WidgetProvider().onReceive(app, refresh);
		assertEquals(date, ((TextView) shadowOf(manager).getViewFor(id).findViewById(R.id.txt_widget_date_2)).getText().toString());

		// Wi-Fi coming on updates the widget 10 s later, without holding the main thread meanwhile
		((TextView) shadowOf(manager).getViewFor(id).findViewById(R.id.txt_widget_date_2)).setText("");
		long start = System.currentTimeMillis();
		new WidgetProvider().onReceive(app, new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
		// Two seconds is far below the 10 s delay, so the test fails if onReceive itself waits for
		// the update.
		assertTrue(System.currentTimeMillis() - start < 2000);
		// Advancing the main looper's clock by 10 s runs what the provider posted with that delay.
		// Only then must the date be back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(date, ((TextView) shadowOf(manager).getViewFor(id).findViewById(R.id.txt_widget_date_2)).getText().toString());
	}

	@Test
	public void todaysComingLessonsFromTheServer() {
		studentHome();
		wifi(true);
		// Indexed by Calendar.DAY_OF_WEEK, which runs from 1 (Sunday) to 7 (Saturday), so slot 0
		// is unused. The student's plan should give two lessons on Monday and one on every other
		// day; a Wednesday (4), for example, expects 1.
		int[] perDay = { 0, 1, 2, 1, 1, 1, 1, 1 };
		int expected = perDay[Calendar.getInstance().get(Calendar.DAY_OF_WEEK)];
		RemoteViewsService.RemoteViewsFactory factory = list(1);
		await(() -> stored().size() == expected);
		// A day without lessons would let the comparison below pass with nothing in it.
		assertTrue(expected > 0);
		await(() -> true);
		int coming = 0;
		// Counts lessons starting at or after the current minute, the same rule the widget
		// applies, by comparing the zero-padded strings.
		for (StudentTimetable lesson : stored())
			if (lesson.getHourFrom().compareTo(now()) >= 0)
				coming++;
		assertEquals(coming, factory.getCount());
		for (int i = 0; i < factory.getCount(); i++)
			assertTrue(shown(factory.getViewAt(i), R.id.txt_widget_item_time).compareTo(now()) >= 0);
	}

	/**
	 * The remaining load arguments are null, so no ordering or further filter applies.
	 */
	static List<StudentTimetable> stored() {
		return Globals.getSQLiteHandler(RuntimeEnvironment.getApplication(), StudentTimetable.class).load("TimetableDate = ?", new String[] { today() }, null, null, null);
	}

	@Test
	public void withoutWifiTheStoredLessonsOrTheEmptyView() throws Exception {
		studentHome();
		wifi(false);
		RemoteViewsService.RemoteViewsFactory empty = list(2);
		// Without Wi-Fi and with nothing stored for today, the factory has no rows.
		assertEquals(0, empty.getCount());

		// Both lessons are written straight to the database with today's date. From 00:01 to 23:59
		// the early one has already started and the late one has not, so one row is listed.
		for (String[] lesson : new String[][] { { "1", "00:00", "Wczesne zajęcia" }, { "2", "23:59", "Późne zajęcia" } })
			new StudentTimetable(new JSONObject().put("idZajElem", lesson[0]).put("idSali", 101).put("idPietro", 1).put("przedmiot", lesson[2])
					.put("prowadzacy", "dr Jan Nowak").put("forma", "wykład").put("od", lesson[1]).put("do", "23:59").put("data", today())
					.put("sala", "A101").put("budynek", "Budynek Główny"), Preferences.getFieldOfStudyId(), Preferences.getLogin())
					.registerInDatabase(RuntimeEnvironment.getApplication());
		RemoteViewsService.RemoteViewsFactory factory = list(3);
		assertEquals(1, factory.getCount());
		assertEquals("Późne zajęcia", shown(factory.getViewAt(0), R.id.txt_widget_item_title));
		assertEquals("A101", shown(factory.getViewAt(0), R.id.txt_widget_item_room));

		// a device without Wi-Fi at all
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null Wi-Fi entry must not break the factory: it still lists the stored lesson.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		assertEquals(1, list(4).getCount());
	}
}
