/*
 * Drives the app's start and login flow end to end under Robolectric. It covers the splash delay,
 * student and teacher logins with their error dialogs, remembered logins, offline cache mode,
 * session expiry against the test server, choosing a field of study and demo mode. Most tests
 * start from the helpers inherited from AppTest (studentHome, login, follow, open, await, press),
 * then check the activity started next, the dialog or toast text shown and the values left in
 * Preferences. The static choose and offline helpers are also called from other test classes, so
 * changing them changes those tests as well.
 */
package pl.meldabex.wu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import pl.meldabex.wu.model.ProfileInfoElement;
import pl.meldabex.wu.singletons.Globals;
import pl.meldabex.wu.singletons.Preferences;

public class StartLoginTest extends AppTest {

	@Test
	public void splashOpensLoginAfterThreeSeconds() {
		SplashActivity splash = open(SplashActivity.class);
		// Idling 2900 ms and then 200 ms more brackets the splash delay: nothing may be started
		// before 2.9 s, and the login screen must have been started by 3.1 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertNull(shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backOnSplashLeavesWithoutLogin() {
		SplashActivity splash = open(SplashActivity.class);
		// Back pressed before the delay ends must finish the splash and also cancel the pending
		// switch, so even after 4 s of idling no activity is started.
		splash.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue(splash.isFinishing());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void studentLogsInToHome() {
		MainActivity home = studentHome();
		assertEquals("1001", Preferences.getLogin());
		// The server itself must hold a session for 1001, not only the preference on the device.
		assertTrue(server.hasSession("1001"));
		assertFalse(home.isFinishing());
	}

	@Test
	public void wrongPasswordShowsServersText() {
		// "zle" is a wrong password here, and the dialog is expected to carry the server's own
		// message text.
		LoginActivity screen = login("1001", "zle", false, false);
		assertEquals("Nieprawidłowy login lub hasło.", shownDialogText());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void emptyFieldAsksForData() {
		// An empty password field is answered with the app's LOGIN_NO_DATA text, not a server
		// message.
		LoginActivity screen = login("1001", "", false, false);
		assertEquals(screen.getString(R.string.LOGIN_NO_DATA), shownDialogText());
	}

	@Test
	public void unreachableServerIsReported() {
		whileServerDown(() -> {
			LoginActivity screen = login("1001", "haslo1", false, false);
			assertEquals(screen.getString(R.string.SERVER_NOT_RESPONDING), shownDialogText());
		});
	}

	@Test
	public void anExpiredSessionLogsInAgainAndTheCommandIsAnswered() throws Exception {
		studentHome();
		// Resetting the server stands for an expired session, so the next command can only be
		// answered after the backend logs in again.
		server.reset();
		// A one-element array lets the callback lambda hand the reply to the await condition.
		org.json.JSONObject[] reply = new org.json.JSONObject[1];
		pl.meldabex.wu.singletons.Globals.getBackend().invokerRequest(new org.json.JSONObject("{\"get_dane_finansowe\":true}"), (id, json) -> reply[0] = json);
		await(() -> reply[0] != null);
		// Financial data in the reply shows the command was sent again after the relogin rather
		// than dropped.
		assertEquals("Bank Polski", reply[0].getJSONObject("dane_finansowe").getString("nazwa_banku"));
		assertTrue(server.hasSession("1001"));

		// a relogin that is refused answers the command with its reply, once
		server.reset();
		// With the stored password now wrong, the relogin after the next reset is refused, yet the
		// command's callback still gets a reply, whose dane_finansowe is null.
		Preferences.setPassword("zle");
		org.json.JSONObject[] refused = new org.json.JSONObject[1];
		pl.meldabex.wu.singletons.Globals.getBackend().invokerRequest(new org.json.JSONObject("{\"get_dane_finansowe\":true}"), (id, json) -> refused[0] = json);
		await(() -> refused[0] != null);
		assertTrue(refused[0].isNull("dane_finansowe"));
	}

	@Test
	public void teacherLogsInToTeacherHome() {
		// A teacher login ends on TeacherMainActivity and stores the user type "prac".
		TeacherMainActivity home = follow(login("t501", "haslo5", true, false));
		assertEquals("prac", Preferences.getUserType());
		assertFalse(home.isFinishing());
	}

	@Test
	public void rememberedLoginLogsInOnNextStart() {
		studentHome();
		// With a remembered login, reopening the login screen prefills the login and moves on to
		// MainActivity by itself.
		LoginActivity next = open(LoginActivity.class);
		assertEquals("1001", text(next, R.id.textViewLogin));
		await(next::isFinishing);
		assertEquals(MainActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void offlineLoginOffersCacheOfTheStoredUserOnly() {
		studentHome();
		// Remember-me off keeps the login screen open on the following attempts, so the offline
		// dialogs can be driven.
		Preferences.setRememberMeStatus(false);
		offline();
		// Offline, a login other than the stored user's is still offered the cache, and accepting
		// the offer ends in WRONG_CACHE_USER.
		LoginActivity screen = login("1002", "x", false, false);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(screen.getString(R.string.WRONG_CACHE_USER), shownDialogText());
		// the stored user with another password is refused too
		screen = login("1001", "x", false, false);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(screen.getString(R.string.WRONG_CACHE_USER), shownDialogText());
		// Neither refused attempt may leave cache mode switched on.
		assertFalse(Preferences.isCacheMode());

		// Only the stored login with its own password gets past the offer, into MainActivity in
		// cache mode, with the offline toast and the no-internet icon.
		screen = login("1001", "haslo1", false, false);
		assertEquals(screen.getString(R.string.NO_INTERNET_CONNECTION_USE_CACHE), shownDialogText());
		press(AlertDialog.BUTTON_POSITIVE);
		MainActivity home = follow(screen);
		assertTrue(Preferences.isCacheMode());
		assertEquals(home.getString(R.string.OFFLINE_MODE), ShadowToast.getTextOfLatestToast());
		assertEquals(android.view.View.VISIBLE, home.findViewById(R.id.noInternetIcon).getVisibility());
	}

	@Test
	public void cacheModeShowsTheStoredPayments() {
		// The first, online visit to payments stores the financial data; waiting for the bank name
		// ensures it is stored before going offline.
		PaymentActivity online = from(studentHome(), R.id.buttonPayments);
		await(() -> text(online, R.id.textViewBankName).length() > 0);
		Preferences.setRememberMeStatus(false);
		offline();
		LoginActivity screen = login("1001", "haslo1", false, false);
		press(AlertDialog.BUTTON_POSITIVE);
		PaymentActivity payments = from(follow(screen), R.id.buttonPayments);
		assertEquals("Bank Polski", text(payments, R.id.textViewBankName));
		assertEquals("12 1020 1234 0000 1111 2222 3333", text(payments, R.id.textViewAccountNumber));
		assertEquals("-150,00 zł", text(payments, R.id.textViewBalance));
		// No dialog may be shown over the stored payments in cache mode.
		assertNull(shownDialogText());
	}

	@Test
	public void storedDataStaysForTheSameStudentOnly() {
		// The profile stored for 1001 must survive a second login as the same student but must be
		// gone once 1002 logs in.
		follow(login("1001", "haslo1", false, false));
		updateProfile();

		follow(login("1001", "haslo1", false, false));
		ListView rows = open(ProfileActivity.class).findViewById(R.id.listOfStudentsAttr);
		assertEquals("Anna Kowalska", ((ProfileInfoElement) rows.getAdapter().getItem(0)).Value);

		// Student 1002 has two fields of study, so login stops at the chooser; place 0 picks the
		// first.
		ChooseFieldOfStudyActivity choose = follow(login("1002", "haslo2", false, false));
		choose(choose, 0);
		// A null adapter means the profile screen found no stored data for this student.
		assertNull(((ListView) open(ProfileActivity.class).findViewById(R.id.listOfStudentsAttr)).getAdapter());
	}

	@Test
	public void anExpiredSessionKeepsTheChosenFieldOfStudy() throws Exception {
		ChooseFieldOfStudyActivity choose = follow(login("1002", "haslo2", false, true));
		choose(choose, 1);
		// The request covers today 00:00:01 through six days later 23:59:59, one week of lessons.
		String week = "{\"get_plan_zajec\":{\"od\":\"" + java.time.LocalDate.now() + " 00:00:01\",\"do\":\"" + java.time.LocalDate.now().plusDays(6) + " 23:59:59\"}}";
		// the replay raced the field's choice, so it is tried a few times
		for (int i = 0; i < 10; i++) {
			// Each pass expires the session again, so every reply comes after a fresh relogin that
			// has to keep field 1.
			server.reset();
			JSONObject[] reply = new JSONObject[1];
			Globals.getBackend().invokerRequest(new JSONObject(week), (id, json) -> reply[0] = json);
			await(() -> reply[0] != null);
			// Every returned lesson must be of the subject that belongs to the field chosen at
			// place 1.
			JSONArray lessons = reply[0].getJSONArray("plan_zajec");
			assertTrue(lessons.length() > 0);
			for (int l = 0; l < lessons.length(); l++)
				assertEquals("Podstawy zarządzania", lessons.getJSONObject(l).getString("przedmiot"));
		}
	}

	@Test
	public void studentWithTwoFieldsChoosesOne() throws Exception {
		ChooseFieldOfStudyActivity choose = follow(login("1002", "haslo2", false, true));
		// the profile stored while the other field was in use
		Preferences.setJSONDatabaseKey("dane_personalne_stud", new org.json.JSONObject("{\"przyn\":21,\"nr_albumu\":\"1002\"}"));
		// The chooser must list exactly two fields; the second one is ticked before choosing.
		RadioGroup group = choose.findViewById(R.id.radioGroupFieldOfStudy);
		assertEquals(2, group.getChildCount());
		((RadioButton) group.getChildAt(1)).performClick();
		// With the server down the choice fails with a dialog, and the choose button must be
		// enabled again so the choice can be retried.
		whileServerDown(() -> {
			choose.findViewById(R.id.buttonChoose).performClick();
			await(() -> shownDialogText() != null);
		});
		assertTrue(choose.findViewById(R.id.buttonChoose).isEnabled());
		choose.findViewById(R.id.buttonChoose).performClick();
		await(choose::isFinishing);
		// The retried choice stores field id 22.
		assertEquals(22, Preferences.getFieldOfStudyId());
		MainActivity home = follow(choose);
		assertFalse(home.isFinishing());
	}

	@Test
	public void demoDimsPersonalButtons() {
		LoginActivity screen = open(LoginActivity.class);
		// The demo button leads straight to MainActivity in demo mode.
		screen.findViewById(R.id.buttonDemo).performClick();
		MainActivity home = follow(screen);
		assertTrue(demo());
		// In demo, personal buttons are dimmed to alpha 76 out of 255 and only show the FOR_LOGED
		// toast when clicked; public ones keep full alpha and still open their screens.
		assertEquals(76, home.findViewById(R.id.buttonTimetable).getBackground().getAlpha());
		assertEquals(255, home.findViewById(R.id.buttonInformations).getBackground().getAlpha());
		home.findViewById(R.id.buttonTimetable).performClick();
		assertEquals(home.getString(R.string.FOR_LOGED), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(home).getNextStartedActivity());
		home.findViewById(R.id.buttonInformations).performClick();
		assertEquals(InformationsListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backTwiceOnHomeLeaves() {
		MainActivity home = studentHome();
		// The first back only shows EXIT_INFO; the second one finishes the activity.
		home.onBackPressed();
		assertEquals(home.getString(R.string.EXIT_INFO), ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}

	/** Chooses the field of study at the given place on the list. */
	static void choose(ChooseFieldOfStudyActivity choose, int place) {
		((RadioButton) ((RadioGroup) choose.findViewById(R.id.radioGroupFieldOfStudy)).getChildAt(place)).performClick();
		// Waiting for the chooser to finish makes sure the choice is done before the caller goes
		// on.
		choose.findViewById(R.id.buttonChoose).performClick();
		await(choose::isFinishing);
	}

	static void offline() {
		// Clearing the active network makes the app's connectivity check fail;
		// WidgetTest.wifi(false) turns Wi-Fi off as well.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		WidgetTest.wifi(false);
	}
}
