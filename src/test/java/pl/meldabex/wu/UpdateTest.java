/*
 * Robolectric tests of UpdateActivity. Each test opens the screen from a menu or directly, ticks
 * sections and presses the update button. It then waits for each section's info view to show, and
 * checks what the local database and Globals hold afterwards. SECTIONS lets one loop check the
 * visibility of every section or tick every section. count reads a table back through
 * Globals.getSQLiteHandler, so stored row counts can be compared with what the server sent.
 * Further tests cover the demo login, cancelling a run, a server that does not answer, and the
 * details screens that fetch one item.
 */
package pl.meldabex.wu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import pl.meldabex.wu.data.entities.Assessment;
import pl.meldabex.wu.data.entities.Building;
import pl.meldabex.wu.data.entities.Game;
import pl.meldabex.wu.data.entities.Information;
import pl.meldabex.wu.data.entities.News;
import pl.meldabex.wu.data.entities.Room;
import pl.meldabex.wu.data.entities.StudentTimetable;
import pl.meldabex.wu.data.entities.Term;
import pl.meldabex.wu.singletons.Globals;

public class UpdateTest extends AppTest {
	/**
	 * Each row is {group, checkbox, info} for one section. The loops use section[0] for
	 * visibility, section[1] to tick the section and section[2] to await the end of that section's
	 * run.
	 */
	static final int[][] SECTIONS = {
			{ R.id.profileGroup, R.id.profileCheckbox, R.id.profileInfo }, { R.id.paymentGroup, R.id.paymentCheckbox, R.id.paymentInfo },
			{ R.id.timetableGroup, R.id.timetableCheckbox, R.id.timetableInfo }, { R.id.gamesGroup, R.id.gamesCheckbox, R.id.gamesInfo },
			{ R.id.assessmentsGroup, R.id.assessmentsCheckbox, R.id.assessmentsInfo }, { R.id.newsGroup, R.id.newsCheckbox, R.id.newsInfo },
			{ R.id.informationsGroup, R.id.informationsCheckbox, R.id.informationsInfo }, { R.id.roomsGroup, R.id.roomsCheckbox, R.id.roomsInfo },
			{ R.id.buildingsGroup, R.id.buildingsCheckbox, R.id.buildingsInfo } };

	/**
	 * Size of an unfiltered load() of the entity's table, read through the application context, so
	 * it works after the screens are gone.
	 */
	static int count(Class<?> table) {
		return Globals.getSQLiteHandler(RuntimeEnvironment.getApplication(), table).load().size();
	}

	/**
	 * Only VISIBLE counts, so INVISIBLE and GONE both give false. An id that is not in the
	 * screen's layout throws NullPointerException.
	 */
	static boolean shown(Activity screen, int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void fromTheProfileMenuItUpdatesTheProfileOnly() {
		MainActivity home = studentHome();
		ProfileActivity profile = from(home, R.id.buttonProfile);
		// The list starts with no adapter, so the name checked at the end can only come from the
		// update run.
		assertEquals(null, ((ListView) profile.findViewById(R.id.listOfStudentsAttr)).getAdapter());
		shadowOf(profile).clickMenuItem(R.id.menuUpdate);
		UpdateActivity update = follow(profile);
		for (int[] section : SECTIONS)
			assertEquals(section[0] == R.id.profileGroup, shown(update, section[0]));
		assertTrue(((CheckBox) update.findViewById(R.id.profileCheckbox)).isChecked());
		update.findViewById(R.id.updateButton).performClick();
		// The profile's info view showing is what marks its run as finished.
		await(() -> shown(update, R.id.profileInfo));
		ProfileActivity again = open(ProfileActivity.class);
		ListView rows = again.findViewById(R.id.listOfStudentsAttr);
		assertEquals("Anna Kowalska", ((pl.meldabex.wu.model.ProfileInfoElement) rows.getAdapter().getItem(0)).Value);
	}

	@Test
	public void fromTheHomeMenuEveryTickedSectionRunsInTurnAndIsStored() {
		MainActivity home = studentHome();
		shadowOf(home).clickMenuItem(R.id.menuUpdate);
		UpdateActivity update = follow(home);
		// From the home screen every group must be visible, and all nine checkboxes are ticked so
		// that one run covers every section.
		for (int[] section : SECTIONS) {
			assertTrue(shown(update, section[0]));
			((CheckBox) update.findViewById(section[1])).setChecked(true);
		}
		update.findViewById(R.id.updateButton).performClick();
		// The button stays disabled for the whole run and is enabled again only after the last
		// info view has shown.
		assertFalse(update.findViewById(R.id.updateButton).isEnabled());
		for (int[] section : SECTIONS)
			await(() -> shown(update, section[2]));
		assertTrue(update.findViewById(R.id.updateButton).isEnabled());
		// Exact counts are those of the server's data for this student. The timetable is only
		// bounded from below because its row count depends on the range of days requested.
		assertTrue(count(StudentTimetable.class) > 50);
		assertEquals(2, count(Term.class));
		assertEquals(3, count(Assessment.class));
		assertEquals(2, count(News.class));
		assertEquals(2, count(Information.class));
		assertEquals(4, count(Room.class));
		assertEquals(2, count(Building.class));
		assertEquals(2, count(Game.class));
		// Payments are not kept in a table but as JSON in Globals, so they are read from there.
		assertEquals("Bank Polski", Globals.getPayments().optString("nazwa_banku"));
	}

	@Test
	public void sectionsTheServerAnswersWithoutDataStillEndTheRun() {
		// a teacher has no field of study, so the stand-in answers timetable and terms with an error
		TeacherMainActivity home = follow(login("t501", "haslo5", true, false));
		shadowOf(home).clickMenuItem(R.id.menuUpdate);
		UpdateActivity update = follow(home);
		((CheckBox) update.findViewById(R.id.timetableCheckbox)).setChecked(true);
		((CheckBox) update.findViewById(R.id.assessmentsCheckbox)).setChecked(true);
		((CheckBox) update.findViewById(R.id.newsCheckbox)).setChecked(true);
		update.findViewById(R.id.updateButton).performClick();
		// The end of the run is awaited through the re-enabled button, which holds whether or not
		// each section showed its info. News, which the server does answer, must still show its
		// info.
		await(() -> update.findViewById(R.id.updateButton).isEnabled());
		assertTrue(shown(update, R.id.newsInfo));
	}

	@Test
	public void demoShowsOnlyThePublicSections() {
		open(LoginActivity.class).findViewById(R.id.buttonDemo).performClick();
		UpdateActivity update = open(UpdateActivity.class);
		// The four visible groups are those whose server commands (get_gry, get_informacje,
		// get_sale, get_budynki) the server accepts without a logged-in session.
		for (int[] section : SECTIONS)
			assertEquals(section[0] == R.id.gamesGroup || section[0] == R.id.informationsGroup || section[0] == R.id.roomsGroup
					|| section[0] == R.id.buildingsGroup, shown(update, section[0]));
	}

	@Test
	public void cancelStopsTheRunAndServerErrorResetsIt() {
		studentHome();
		UpdateActivity update = open(UpdateActivity.class);
		((CheckBox) update.findViewById(R.id.newsCheckbox)).setChecked(true);
		update.findViewById(R.id.updateButton).performClick();
		update.findViewById(R.id.cancelButton).performClick();
		await(() -> update.findViewById(R.id.updateButton).isEnabled());
		// Cancelling also unticks the section, so pressing update again would not repeat it.
		assertFalse(((CheckBox) update.findViewById(R.id.newsCheckbox)).isChecked());
		// Awaiting a condition that is already true gives pending work a turn before the count, so
		// news stored after the cancel would show here.
		await(() -> true);
		assertEquals(0, count(News.class));

		((CheckBox) update.findViewById(R.id.newsCheckbox)).setChecked(true);
		whileServerDown(() -> {
			update.findViewById(R.id.updateButton).performClick();
			await(() -> shownDialogText() != null);
		});
		// A server that does not answer ends the run in a dialog, and the screen is reset just as
		// after a cancel: the button is enabled and the checkbox unticked.
		assertEquals(update.getString(R.string.SERVER_NOT_RESPONDING), shownDialogText());
		assertTrue(update.findViewById(R.id.updateButton).isEnabled());
		assertFalse(((CheckBox) update.findViewById(R.id.newsCheckbox)).isChecked());
	}

	@Test
	public void detailsScreensFetchAMissingItemOrReportTheError() {
		studentHome();
		Intent news = new Intent(RuntimeEnvironment.getApplication(), NewsDetailsActivity.class).putExtra("NEWS_PIP_ID", 7001);
		whileServerDown(() -> {
			// A news item that is not stored has to be fetched, so with the server down the screen
			// can only report the error as a toast.
			open(news);
			await(() -> ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.SERVER_NOT_RESPONDING)));
		});

		Intent gone = new Intent(RuntimeEnvironment.getApplication(), NewsDetailsActivity.class).putExtra("NEWS_PIP_ID", 1);
		// The test expects id 1 to be unknown to the server, so the screen reports the
		// notification as outdated instead of showing it.
		open(gone);
		await(() -> RuntimeEnvironment.getApplication().getString(R.string.NOTIFICATION_DEPRECATED).equals(ShadowToast.getTextOfLatestToast()));

		// A notification redirect of category 3 with element 9001 makes MainActivity forward to
		// AssessmentDetailsActivity, which has to fetch that grade.
		MainActivity home = open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("NOTIFICATION_REDIRECT", true)
				.putExtra("NOTIFICATION_CATEGORY", 3).putExtra("NOTIFICATION_ELEMENT_ID", 9001));
		AssessmentDetailsActivity grade = follow(home);
		await(() -> text(grade, R.id.textViewSubjectTitle).length() > 0);
		assertEquals("Analiza matematyczna", text(grade, R.id.textViewSubjectTitle));
		assertEquals(2, ((android.view.ViewGroup) grade.findViewById(R.id.listOfStudentsTermGrade)).getChildCount());

		// screens that found their grade stored, or were opened by its row, wait for no update
		AssessmentDetailsActivity stored = open(new Intent(RuntimeEnvironment.getApplication(), AssessmentDetailsActivity.class).putExtra("ASSESSMENT_PIP_ID", 9001));
		open(new Intent(RuntimeEnvironment.getApplication(), AssessmentDetailsActivity.class).putExtra("ASSESSMENT_ID", 1));
		// A finished-assessments broadcast, sent as UpdateActivity would send it, must leave these
		// screens as they are. The grade list keeps its two rows.
		android.support.v4.content.LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(
				new Intent(UpdateActivity.UPDATE_IS_DONE).putExtra("UPDATE_ELEMENT", UpdateActivity.UpdateElements.ASSESSMENTS.ordinal()));
		await(() -> true);
		assertEquals(2, ((android.view.ViewGroup) stored.findViewById(R.id.listOfStudentsTermGrade)).getChildCount());
	}
}
