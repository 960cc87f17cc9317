/*
 * Tests the student timetable screen: day, week and month views with their navigation, lesson
 * details, export to the device calendar, another student's timetable and opening a day from a
 * push notice. Static helpers count lessons, tell when loading has ended and click a control and
 * then wait; StudentScreensTest and TeacherTest call them too. The expected counts, such as eight
 * lessons a week, are those of the test server's data.
 */
package pl.meldabex.wu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import pl.meldabex.wu.data.entities.StudentTimetable;
import pl.meldabex.wu.singletons.Preferences;

public class StudentTimetableTest extends AppTest {

	/** Lessons on the list, headers left out, once the screen has its reply. */
	static int lessons(android.app.Activity screen) {
		ListView list = screen.findViewById(R.id.timetableListView);
		int n = 0;
		// Header rows are disabled in the adapter, so only enabled positions are counted as
		// lessons.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().isEnabled(i))
				n++;
		return n;
	}

	static boolean loaded(android.app.Activity screen) {
		// Any state other than VISIBLE, GONE or INVISIBLE, counts as loaded.
		return screen.findViewById(R.id.activityIndicator).getVisibility() != View.VISIBLE;
	}

	StudentTimetableActivity timetable(MainActivity home) {
		StudentTimetableActivity screen = from(home, R.id.buttonTimetable);
		await(() -> loaded(screen));
		return screen;
	}

	static void click(android.app.Activity screen, int id) {
		// Each view switch or navigation reloads the list, so waiting here keeps assertions from
		// reading the old one.
		screen.findViewById(id).performClick();
		await(() -> loaded(screen));
	}

	@Test
	public void daysWeeksAndMonthsFromTheServerKeptForOffline() {
		StudentTimetableActivity screen = timetable(studentHome());
		// The day view comes first, titled with today's date in yyyy-MM-dd.
		String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Calendar.getInstance().getTime());
		assertEquals(today, text(screen, R.id.currentPeriod));

		click(screen, R.id.weekView);
		String week = text(screen, R.id.currentPeriod);
		// A week title is a range with " - "; ISO dates compare correctly as strings, so a later
		// week sorts after.
		assertTrue(week.contains(" - "));
		assertEquals(8, lessons(screen));
		click(screen, R.id.nextButton);
		assertEquals(8, lessons(screen));
		assertTrue(text(screen, R.id.currentPeriod).compareTo(week) > 0);
		// Next and then two prevs end one week before the starting week.
		click(screen, R.id.prevButton);
		click(screen, R.id.prevButton);
		assertTrue(text(screen, R.id.currentPeriod).compareTo(week) < 0);

		click(screen, R.id.monthView);
		// The month title is the yyyy-MM prefix of today.
		assertEquals(today.substring(0, 7), text(screen, R.id.currentPeriod));
		assertTrue(lessons(screen) >= 32);

		click(screen, R.id.todayButton);
		assertEquals(today, text(screen, R.id.currentPeriod));
		// In the server's data, a Monday has two lessons and any other day one.
		assertEquals(dayOfWeek(today) == Calendar.MONDAY ? 2 : 1, lessons(screen));

		// In cache mode with the server down, the week still shows its 8 lessons from storage.
		Preferences.setCacheMode(true);
		whileServerDown(() -> {
			StudentTimetableActivity offline = open(StudentTimetableActivity.class);
			click(offline, R.id.weekView);
			assertEquals(8, lessons(offline));
		});
	}

	static int dayOfWeek(String day) {
		Calendar c = Calendar.getInstance();
		try {
			c.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(day));
		} catch (java.text.ParseException e) {
			// A day that doesn't parse fails the test as an assertion.
			throw new AssertionError(e);
		}
		return c.get(Calendar.DAY_OF_WEEK);
	}

	@Test
	public void aLessonOpensItsRoomAndDetails() {
		StudentTimetableActivity screen = timetable(studentHome());
		click(screen, R.id.weekView);
		ListView list = screen.findViewById(R.id.timetableListView);
		// Position 0 may be a header; the first lesson is then at 1.
		int first = list.getAdapter().isEnabled(0) ? 0 : 1;
		StudentTimetable lesson = ((StudentTimetableActivity.StudentTimetablItem) list.getAdapter().getItem(first)).getStudentTimetable();
		shadowOf(list).performItemClick(first);
		await(() -> shadowOf(screen).peekNextStartedActivity() != null);
		StudentTimetableDetailsActivity details = follow(screen);
		assertEquals(lesson.getBuildingName(), text(details, R.id.textViewBuildingName));
		assertEquals(lesson.getSubject(), text(details, R.id.textViewSubjectName));
		assertEquals(lesson.getTeacher(), text(details, R.id.textViewInstructor));
	}

	@Test
	public void exportWritesOneEventPerLessonAlsoAfterARefresh() {
		StudentTimetableActivity screen = timetable(studentHome());
		click(screen, R.id.weekView);
		// without a calendar on the device there is nothing to export to
		screen.findViewById(R.id.exportButton).performClick();
		assertFalse(follow(screen).findViewById(R.id.doExportButton).isEnabled());
		// A provider registered under the com.android.calendar authority gives the app a calendar
		// to write events to.
		FakeCalendarProvider calendar = Robolectric.buildContentProvider(FakeCalendarProvider.class).create("com.android.calendar").get();
		screen.findViewById(R.id.exportButton).performClick();
		ExportToCalendarActivity export = follow(screen);
		assertEquals("Zajęć do eksportu: 8", text(export, R.id.studentLessonsNumber));
		export.findViewById(R.id.doExportButton).performClick();
		await(() -> calendar.events.size() == 8 && export.findViewById(R.id.doExportButton).isEnabled());
		// The events go to calendar id 7 of the fake provider.
		assertEquals("7", calendar.events.values().iterator().next().getAsString("calendar_id"));

		// After the week is loaded again, a second export must still leave 8 events, with none
		// added twice.
		click(open(StudentTimetableActivity.class), R.id.weekView);
		ExportToCalendarActivity again = open(ExportToCalendarActivity.class);
		again.findViewById(R.id.doExportButton).performClick();
		await(() -> again.findViewById(R.id.doExportButton).isEnabled());
		assertEquals(8, calendar.events.size());
	}

	@Test
	public void anotherStudentsTimetableComesFromTheServerOnly() {
		studentHome();
		// Another student's timetable is opened through the STUDENT_ID extra.
		StudentTimetableActivity screen = open(new Intent(RuntimeEnvironment.getApplication(), StudentTimetableActivity.class).putExtra("STUDENT_ID", 1002));
		await(() -> loaded(screen));
		click(screen, R.id.weekView);
		assertEquals(1, lessons(screen));
		// Export is hidden for another student's timetable.
		assertEquals(View.GONE, screen.findViewById(R.id.exportButton).getVisibility());
		// a day without that student's lesson
		click(screen, R.id.dayView);
		// That student's one weekly lesson falls on a Tuesday, so the day view moves on when it
		// shows Tuesday.
		if (dayOfWeek(text(screen, R.id.currentPeriod)) == Calendar.TUESDAY)
			click(screen, R.id.nextButton);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.textViewNoData).getVisibility());
		assertEquals(0, lessons(screen));
		// Another student's lessons are not stored in the database.
		assertEquals(0, UpdateTest.count(StudentTimetable.class));
	}

	@Test
	public void aPushNoticeOpensItsDay() {
		studentHome();
		Calendar monday = Calendar.getInstance();
		// Adding 7 days and then setting Monday lands on a Monday of the following week, with week
		// bounds as the default locale sets them.
		monday.add(Calendar.DAY_OF_MONTH, 7);
		monday.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		String day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(monday.getTime());
		// Category 2 with a start date makes the home screen redirect to the timetable at that
		// day.
		MainActivity home = open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("NOTIFICATION_REDIRECT", true)
				.putExtra("NOTIFICATION_CATEGORY", 2).putExtra("NOTIFICATION_START_DATE", day));
		StudentTimetableActivity screen = follow(home);
		await(() -> loaded(screen) && lessons(screen) > 0);
		assertEquals(day, text(screen, R.id.currentPeriod));
		// That Monday has two lessons.
		assertEquals(2, lessons(screen));
	}
}
