package pl.meldabex.wu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import pl.meldabex.wu.singletons.Preferences;
import standin.StandInServer;

/**
 * Runs the app under Robolectric against the server stand-in on 127.0.0.1 (one per test JVM,
 * its sessions forgotten before each test).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestWUApplication.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {
	static StandInServer server;

	/** Starts the stand-in once and points the app at it, before the app reads the setting. */
	static void startServer() {
		if (server != null)
			return;
		try {
			server = StandInServer.start(0);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		System.setProperty("wu.backend.url", server.url());
	}

	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	@Before
	public void resetServer() {
		server.reset();
		// the device has a multi-touch screen (the map zooms by pinching)
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(android.content.pm.PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH, true);
		if (System.getProperty("wu.log") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
	}

	@After
	public void closeScreens() {
		for (ActivityController<?> c : controllers) {
			try {
				c.pause().stop().destroy();
			} catch (RuntimeException ignored) {
			}
		}
	}

	/** Runs the action while the server can't be reached, then brings a fresh one up on its port. */
	static void whileServerDown(Runnable action) {
		int port = Integer.parseInt(server.url().replaceAll(".*:", ""));
		try {
			server.stop();
			action.run();
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		} finally {
			try {
				server = StandInServer.start(port);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs the main looper until the condition holds: server replies come from other threads. */
	static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	<T extends Activity> T open(Class<T> screen) {
		return open(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), screen));
	}

	@SuppressWarnings("unchecked")
	<T extends Activity> T open(Intent intent) {
		try {
			ActivityController<T> c = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
			controllers.add(c);
			return c.setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Opens the screen that the given one started last, as Android would. */
	<T extends Activity> T follow(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null)
			throw new AssertionError("no screen started from " + from.getClass().getSimpleName());
		return open(next);
	}

	/** Taps the button on the screen and opens the screen that it starts. */
	<T extends Activity> T from(Activity screen, int button) {
		screen.findViewById(button).performClick();
		return follow(screen);
	}

	/** Logs in through the login screen and waits for the next screen to be started. */
	LoginActivity login(String login, String password, boolean teacher, boolean remember) {
		LoginActivity screen = open(LoginActivity.class);
		((TextView) screen.findViewById(R.id.textViewLogin)).setText(login);
		((TextView) screen.findViewById(R.id.textViewPassword)).setText(password);
		screen.findViewById(teacher ? R.id.radioTeacher : R.id.radioStudent).performClick();
		if (remember)
			screen.findViewById(R.id.checkboxRememberMe).performClick();
		screen.findViewById(R.id.buttonLogin).performClick();
		await(() -> screen.isFinishing() || shownDialogText() != null);
		return screen;
	}

	/** The home screen of a logged-in student. */
	MainActivity studentHome() {
		return follow(login("1001", "haslo1", false, true));
	}

	/** Runs the Update screen's profile section, as the Profile screen opens it, to its end. */
	void updateProfile() {
		UpdateActivity update = open(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), UpdateActivity.class).putExtra("SOURCE_ACTIVITY", "ProfileActivity"));
		update.findViewById(R.id.updateButton).performClick();
		await(() -> UpdateTest.shown(update, R.id.profileInfo));
	}

	/** The device has a speech recognizer (the host's). */
	static void speechRecognizerInstalled() {
		android.content.pm.ResolveInfo recognizer = new android.content.pm.ResolveInfo();
		recognizer.activityInfo = new android.content.pm.ActivityInfo();
		recognizer.activityInfo.packageName = "com.example.speech";
		recognizer.activityInfo.name = "Recognizer";
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
	}

	/** Presses the given button of the dialog shown last and runs what it starts. */
	static void press(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String shownDialogText() {
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		if (!(d instanceof AlertDialog) || d instanceof android.app.ProgressDialog || !d.isShowing())
			return null;
		return String.valueOf(shadowOf((AlertDialog) d).getMessage());
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static boolean demo() {
		return Preferences.isDemoMode();
	}
}
