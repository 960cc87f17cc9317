/*
 * Covers push registration on login and unregistration on logout, the shared menu of the base
 * screen, and a push message turning into a notification that leads to the news item. Push intents
 * aren't delivered to the service automatically here, so runPushService hands them to
 * GCMIntentService, and checks read the server's records of devices and sessions.
 */
package pl.meldabex.wu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import pl.meldabex.wu.singletons.Preferences;

public class MenuPushTest extends AppTest {

	/** Hands the intents that the push client's receiver started to GCMIntentService, as Android would. */
	static void runPushService() {
		// Idling first lets queued broadcast receivers run and start their service intents.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		// Drains every queued service intent, handling each synchronously in a fresh
		// GCMIntentService, whatever component the intent names.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
	}

	static String registerAfterLogin() {
		runPushService();
		// Waits for the stored registration flag, then returns the push id that the server has
		// recorded for the logged-in user.
		await(Preferences::isGCMRegistered);
		return server.deviceOf(Preferences.getLogin());
	}

	@Test
	public void loginRegistersThePushIdAndLogoutUnregistersIt() {
		MainActivity home = studentHome();
		String id = registerAfterLogin();
		assertNotNull(id);
		assertEquals(id, Preferences.getGCMRegistrationId());

		Activity profile = from(home, R.id.buttonProfile);
		shadowOf(profile).clickMenuItem(R.id.menuLogout);
		// Logout must remove both the device record and the session on the server.
		await(() -> server.deviceOf("1001") == null && !server.hasSession("1001"));
		Intent back = shadowOf(profile).getNextStartedActivity();
		assertTrue(back.hasExtra("LOGOUT"));
		MainActivity again = open(back);
		// The reopened home screen, given LOGOUT, must finish, start the login screen and leave
		// remember-me off.
		assertTrue(again.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertFalse(Preferences.getRememberMeStatus());
	}

	@Test
	public void menuOpensUpdateForTheScreenSettingsAndCloses() {
		MainActivity home = studentHome();
		Activity payments = from(home, R.id.buttonPayments);

		shadowOf(payments).clickMenuItem(R.id.menuUpdate);
		Intent update = shadowOf(payments).getNextStartedActivity();
		assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());
		// The payments screen sends its class's simple name as the Update screen's section.
		assertEquals("PaymentActivity", update.getStringExtra("SOURCE_ACTIVITY"));

		shadowOf(payments).clickMenuItem(R.id.menuSettings);
		assertEquals(SettingsActivity.class.getName(), shadowOf(payments).getNextStartedActivity().getComponent().getClassName());

		shadowOf(payments).clickMenuItem(R.id.menuClose);
		MainActivity closing = open(shadowOf(payments).getNextStartedActivity());
		// Close brings the home screen up with an extra that makes it finish straight away.
		assertTrue(closing.isFinishing());

		shadowOf(payments).clickMenuItem(android.R.id.home);
		assertTrue(payments.isFinishing());
	}

	@Test
	public void pushMessageShowsANotificationThatOpensTheNews() {
		studentHome();
		registerAfterLogin();
		Context app = RuntimeEnvironment.getApplication();
		// Fakes an incoming push message addressed to the app's package, with news category and
		// element id extras.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).addCategory(app.getPackageName())
				.putExtra("contentTitle", "Ogłoszenie").putExtra("message", "Sesja zimowa").putExtra("categoryNotification", "1").putExtra("idElement", "7002"));
		runPushService();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up under id 1, and its text is the message.
		Notification notification = shadowOf(nm).getNotification(1);
		assertEquals("Sesja zimowa", shadowOf(notification).getContentText().toString());

		// Opening the notification's intent lands on the home screen, which forwards to the news
		// details with the element id as NEWS_PIP_ID.
		MainActivity home = open(shadowOf(notification.contentIntent).getSavedIntent());
		Intent details = shadowOf(home).getNextStartedActivity();
		assertEquals(NewsDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(7002, details.getIntExtra("NEWS_PIP_ID", 0));
		NewsDetailsActivity news = open(details);
		await(() -> text(news, R.id.newsTitle).length() > 0);
		assertEquals("Sesja zimowa", text(news, R.id.newsTitle));
	}
}
