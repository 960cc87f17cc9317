/*
 * Tests the teacher side of the app: the own and another teacher's timetable with room lookup,
 * terms and groups with the group's grades, storing grades for assessments, and the teacher
 * profile filled from the update screen and cleared at logout. The last test checks the student
 * profile built from stored data. teacherHome logs in as t501 and follows to TeacherMainActivity;
 * timetable waits and counts reuse StudentTimetableTest's static helpers.
 */
package pl.meldabex.wu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import pl.meldabex.wu.data.SQLUtils;
import pl.meldabex.wu.data.entities.Assessment;
import pl.meldabex.wu.data.entities.TeacherAssessment;
import pl.meldabex.wu.model.ProfileInfoElement;
import pl.meldabex.wu.singletons.Globals;
import pl.meldabex.wu.singletons.Preferences;

public class TeacherTest extends AppTest {

	TeacherMainActivity teacherHome() {
		return follow(login("t501", "haslo5", true, true));
	}

	@Test
	public void ownAndSearchedTeachersTimetableWithRoomLookup() {
		TeacherMainActivity home = teacherHome();
		TeacherTimetableActivity screen = from(home, R.id.buttonTimetable);
		await(() -> StudentTimetableTest.loaded(screen));
		StudentTimetableTest.click(screen, R.id.weekView);
		// Teacher 501's week has 4 lessons.
		assertEquals(4, StudentTimetableTest.lessons(screen));
		// Today shows the day, also when the screen comes back
		screen.findViewById(R.id.todayButton).performClick();
		// onResume is called by hand so the test checks that the day view chosen by Today stays
		// selected when the screen comes back.
		screen.onResume();
		assertTrue(screen.findViewById(R.id.dayView).isSelected());
		StudentTimetableTest.click(screen, R.id.weekView);

		ListView list = screen.findViewById(R.id.timetableListView);
		int first = list.getAdapter().isEnabled(0) ? 0 : 1;
		// Clicking the first lesson starts RoomDetailsActivity; clicking it again starts
		// TeacherTimetableDetailsActivity, which shows the group.
		shadowOf(list).performItemClick(first);
		await(() -> shadowOf(screen).peekNextStartedActivity() != null);
		RoomDetailsActivity room = follow(screen);
		assertEquals("Budynek Główny", text(room, R.id.textViewBuildingName));
		shadowOf(list).performItemClick(first);
		TeacherTimetableDetailsActivity details = follow(screen);
		assertEquals("INF-3A", text(details, R.id.textViewGroup));

		TeacherTimetableActivity other = open(new Intent(RuntimeEnvironment.getApplication(), TeacherTimetableActivity.class).putExtra("TEACHER_ID", 502));
		await(() -> StudentTimetableTest.loaded(other));
		StudentTimetableTest.click(other, R.id.weekView);
		// Teacher 502's week, opened through TEACHER_ID, has 6 lessons.
		assertEquals(6, StudentTimetableTest.lessons(other));
	}

	@Test
	public void termsGroupsAndTheGroupsGrades() {
		TeacherMainActivity home = teacherHome();
		TeacherAssessmentsActivity screen = from(home, R.id.buttonAssessements);
		Spinner terms = screen.findViewById(R.id.spinnerTerms);
		ListView groups = screen.findViewById(R.id.assessmentsListView);
		await(() -> terms.getAdapter().getCount() == 2 && groups.getAdapter().getCount() == 1);
		// The group of the first shown term is kept so it can be compared after switching back.
		String firstTermGroup = text(groups.getAdapter().getView(0, null, groups), R.id.TextViewGroup);

		// the other term's groups aren't stored, and nothing is fetched
		Preferences.setAutoupdateStatus(false);
		// With auto-update off, the other term has nothing stored, so its list stays empty.
		terms.setSelection(terms.getSelectedItemPosition() == 0 ? 1 : 0);
		await(() -> true);
		assertEquals(0, groups.getAdapter().getCount());
		Preferences.setAutoupdateStatus(true);
		// Back on the first term with auto-update on, its one group is listed again.
		terms.setSelection(terms.getSelectedItemPosition() == 0 ? 1 : 0);
		await(() -> groups.getAdapter().getCount() == 1);
		assertEquals(firstTermGroup, text(groups.getAdapter().getView(0, null, groups), R.id.TextViewGroup));

		shadowOf(groups).performItemClick(0);
		TeacherGroupAssessmentsActivity group = follow(screen);
		ListView students = group.findViewById(R.id.assessmentsListView);
		await(() -> students.getAdapter().getCount() > 0);
		// The first student row must name Kowalska and hold at least one term grade.
		ViewGroup row = (ViewGroup) students.getAdapter().getView(0, null, students);
		assertTrue(text(row, R.id.TextViewSubject).contains("Kowalska"));
		assertTrue(((ViewGroup) row.findViewById(R.id.listOfStudentsTermGradeTeacherGroup)).getChildCount() > 0);

		// the groups reply for a term left behind offline is not taken for the term chosen then
		int shown = terms.getSelectedItemPosition();
		// Firing the other term, going offline and then firing the shown term means the other
		// term's reply must not replace the shown group.
		terms.getOnItemSelectedListener().onItemSelected(terms, null, 1 - shown, 1 - shown);
		StartLoginTest.offline();
		terms.getOnItemSelectedListener().onItemSelected(terms, null, shown, shown);
		await(() -> screen.findViewById(R.id.activityIndicator).getVisibility() == android.view.View.GONE);
		assertEquals(1, groups.getAdapter().getCount());
		assertEquals(firstTermGroup, text(groups.getAdapter().getView(0, null, groups), R.id.TextViewGroup));
	}

	static String text(android.view.View row, int id) {
		return ((android.widget.TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void gradesSentAsSeparateKeysKeepTheirAssessment() throws Exception {
		teacherHome();
		android.content.Context c = RuntimeEnvironment.getApplication();
		Assessment assessment = new Assessment(new JSONObject("{\"ocena_id\":1,\"przedmiot\":\"Fizyka\",\"wystawil\":\"\"}"), 5);
		Globals.getSQLiteHandler(c, Assessment.class).save(assessment);
		// The termin_1 and poprawa keys each become a term grade of this assessment, two in all.
		assessment.registerGrades(c, new JSONObject("{\"termin_1\":\"2.0\",\"poprawa\":\"3.0\"}"), assessment.getId());
		assertEquals(2, SQLUtils.getAllTermGradesForAssessment(c, assessment.getId()).size());

		TeacherAssessment teacherAssessment = new TeacherAssessment(new JSONObject("{\"lp\":1,\"nazwisko\":\"Nowak\"}"), 1, 2, 3, 4);
		Globals.getSQLiteHandler(c, TeacherAssessment.class).save(teacherAssessment);
		// For a teacher assessment the ocena_termin_1 key gives one term grade.
		teacherAssessment.registerGrades(c, new JSONObject("{\"ocena_termin_1\":\"4.0\"}"), teacherAssessment.getId());
		assertEquals(1, SQLUtils.getAllTermGradesForTeacherAssessment(c, teacherAssessment.getId()).size());
	}

	@Test
	public void teacherProfileComesFromTheUpdateScreenAndGoesAtLogout() {
		TeacherMainActivity home = teacherHome();
		TeacherProfileActivity profile = from(home, R.id.buttonProfile);
		// The update menu opens UpdateActivity with the profile group shown; updating shows the
		// profile info once done.
		shadowOf(profile).clickMenuItem(R.id.menuUpdate);
		UpdateActivity update = follow(profile);
		assertTrue(UpdateTest.shown(update, R.id.profileGroup));
		update.findViewById(R.id.updateButton).performClick();
		await(() -> UpdateTest.shown(update, R.id.profileInfo));
		TeacherProfileActivity again = open(TeacherProfileActivity.class);
		ListView rows = again.findViewById(R.id.listOfTeachersAttr);
		// The name value is trimmed before comparing, so spaces around it don't matter.
		assertEquals("dr Jan Nowak", ((ProfileInfoElement) rows.getAdapter().getItem(0)).Value.trim());
		assertEquals("Instytut Informatyki", ((ProfileInfoElement) rows.getAdapter().getItem(1)).Value);

		// After logout and a login as t502, the profile list has no adapter, so the t501 profile
		// is not shown.
		shadowOf(again).clickMenuItem(R.id.menuLogout);
		follow(login("t502", "haslo6", true, false));
		ListView other = open(TeacherProfileActivity.class).findViewById(R.id.listOfTeachersAttr);
		assertEquals(null, other.getAdapter());
	}

	@Test
	public void studentProfileShowsTheStoredData() throws Exception {
		MainActivity home = studentHome();
		updateProfile();
		ProfileActivity profile = from(home, R.id.buttonProfile);
		ListView rows = profile.findViewById(R.id.listOfStudentsAttr);
		// After the update, row 1 holds the album number and row 7 the formatted correspondence
		// address.
		assertEquals("1001", ((ProfileInfoElement) rows.getAdapter().getItem(1)).Value);
		assertEquals("Prosta 5/12, 00-850 Warszawa", ((ProfileInfoElement) rows.getAdapter().getItem(7)).Value);

		// built from its parts, without a flat number
		JSONObject stored = Globals.getJSONDatabase().getJSONObject("dane_personalne_stud");
		// Without the preformatted address and with an empty nr_miesz, the screen builds the
		// address from its parts and leaves out the "/12" part.
		stored.remove("adres_do_korespondencji_format");
		stored.getJSONObject("adres_do_korespondencji").put("nr_miesz", "");
		Preferences.setJSONDatabaseKey("dane_personalne_stud", stored);
		rows = open(ProfileActivity.class).findViewById(R.id.listOfStudentsAttr);
		assertEquals("Prosta 5, 00-850 Warszawa", ((ProfileInfoElement) rows.getAdapter().getItem(7)).Value);
	}
}
