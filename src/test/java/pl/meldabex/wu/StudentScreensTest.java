/*
 * Exercises the student screens reached from the home screen: grades per term, payments with
 * copyable accounts and sub-accounts, offered subjects, news, informations, search with voice
 * input and photos, and settings. Three small static helpers build a list row through its adapter,
 * read a TextView's text inside a view and read the clipboard's first item; other test classes use
 * them too. The grades and search tests also check that a late reply for an earlier choice is
 * dropped: they switch the choice and go offline in between, then check that the list still shows
 * the current choice.
 */
package pl.meldabex.wu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

import pl.meldabex.wu.data.entities.News;
import pl.meldabex.wu.singletons.Preferences;

public class StudentScreensTest extends AppTest {

	static View row(ListView list, int position) {
		// Asks the adapter for a fresh row view instead of reading the ListView's children, so no
		// layout pass is needed.
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static String clipboard() {
		ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		// getPrimaryClip returns null when nothing was copied, so this call fails the test in that
		// case.
		return cm.getPrimaryClip().getItemAt(0).getText().toString();
	}

	@Test
	public void gradesPerTermAndTheirAttempts() {
		AssessmentsActivity screen = from(studentHome(), R.id.buttonAssessment);
		Spinner terms = screen.findViewById(R.id.spinnerTerms);
		ListView grades = screen.findViewById(R.id.assessmentsListView);
		// Both terms and both grades of the default term must have arrived before rows are read.
		await(() -> terms.getAdapter().getCount() == 2 && grades.getAdapter().getCount() == 2);
		assertEquals("Bazy danych", text(row(grades, 0), R.id.courseNameTextView));
		assertEquals("5.0", text(row(grades, 0), R.id.textViewFinalTermScore));
		// Term 0 holds a single grade, Analiza matematyczna.
		terms.setSelection(0);
		await(() -> grades.getAdapter().getCount() == 1);
		assertEquals("Analiza matematyczna", text(row(grades, 0), R.id.courseNameTextView));

		// the reply for a term left behind offline is not taken for the term chosen then
		terms.getOnItemSelectedListener().onItemSelected(terms, null, 1, 1);
		StartLoginTest.offline();
		terms.getOnItemSelectedListener().onItemSelected(terms, null, 0, 0);
		// The indicator turning GONE marks that the loads have settled.
		await(() -> screen.findViewById(R.id.activityIndicator).getVisibility() == View.GONE);
		assertEquals(1, grades.getAdapter().getCount());
		assertEquals("Analiza matematyczna", text(row(grades, 0), R.id.courseNameTextView));

		shadowOf(grades).performItemClick(0);
		AssessmentDetailsActivity details = follow(screen);
		// The details show the final grade 4.0 and two attempts, the first of them 2.0.
		assertEquals("4.0", StudentScreensTest.text(details.getWindow().getDecorView(), R.id.textViewGrade));
		ViewGroup attempts = details.findViewById(R.id.listOfStudentsTermGrade);
		assertEquals(2, attempts.getChildCount());
		assertEquals("2.0", text(attempts.getChildAt(0), R.id.ProfAttrValue));
	}

	@Test
	public void paymentsWithCopyableAccountsAndSubAccounts() {
		PaymentActivity screen = from(studentHome(), R.id.buttonPayments);
		await(() -> AppTest.text(screen, R.id.textViewBankName).length() > 0);
		assertEquals("Bank Polski", AppTest.text(screen, R.id.textViewBankName));
		TextView balance = screen.findViewById(R.id.textViewBalance);
		assertEquals("-150,00 zł", balance.getText().toString());
		// A negative balance is shown in the red_text colour.
		assertEquals(screen.getResources().getColor(R.color.red_text), balance.getCurrentTextColor());

		// A long click only asks with a dialog; the number is copied after the positive button.
		screen.findViewById(R.id.textViewAccountNumber).performLongClick();
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("12 1020 1234 0000 1111 2222 3333", clipboard());

		screen.findViewById(R.id.subButtonPayments).performClick();
		SubAccountList accounts = follow(screen);
		ListView list = accounts.findViewById(R.id.subAccountListView);
		assertEquals(2, list.getAdapter().getCount());
		// The sub-account list only has children after measure and layout, done here on a 480 by
		// 800 pixel frame.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// The account name keeps its double quotes as they come in the data.
		assertEquals("Czesne \"Ekonomia\"", text(list.getChildAt(0), R.id.accountName));
		View second = list.getChildAt(1);
		assertEquals("Akademik", text(second, R.id.accountName));
		second.performLongClick();
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("22 1020 1234 0000 7777 8888 9999", clipboard());
	}

	@Test
	public void subjectsOfferedAreTickedAndRememberedPerLogin() {
		MainActivity home = studentHome();
		// The subjects entry becomes visible once offered subjects are known, so waiting for it
		// avoids opening an empty list.
		await(() -> home.findViewById(R.id.subjectsLayout).getVisibility() == View.VISIBLE);
		SubjectsListActivity subjects = from(home, R.id.buttonSubject);
		ListView list = subjects.findViewById(R.id.subjectsListView);
		assertEquals(2, list.getAdapter().getCount());
		assertFalse(((CheckBox) row(list, 0).findViewById(R.id.subjectCheckbox)).isChecked());
		// Clicking a row toggles its tick, and a freshly opened list still shows it ticked.
		shadowOf(list).performItemClick(0);
		SubjectsListActivity again = from(home, R.id.buttonSubject);
		ListView list2 = again.findViewById(R.id.subjectsListView);
		assertTrue(((CheckBox) row(list2, 0).findViewById(R.id.subjectCheckbox)).isChecked());
		shadowOf(list2).performItemClick(0);
		assertFalse(((CheckBox) row(list2, 0).findViewById(R.id.subjectCheckbox)).isChecked());
	}

	@Test
	public void newsOpenAndHide() {
		NewsListActivity screen = from(studentHome(), R.id.buttonNews);
		ListView list = screen.findViewById(R.id.newsListView);
		await(() -> list.getAdapter().getCount() == 2);
		// The test does not fix the row order, so the "Sesja zimowa" row is found by its title.
		int hidden = -1;
		for (int i = 0; i < 2; i++)
			if (text(row(list, i), R.id.informationsTitle).equals("Sesja zimowa"))
				hidden = i;
		shadowOf(list).performItemClick(hidden);
		// News details are started for a result, which the test hands back to the list itself with
		// receiveResult.
		Intent open = shadowOf(screen).getNextStartedActivityForResult().intent;
		NewsDetailsActivity details = open(open);
		assertEquals("Sesja zimowa", AppTest.text(details, R.id.newsTitle));
		// Hiding finishes the details; afterwards the list, the stored News rows and a reopened
		// list each have one entry left.
		details.findViewById(R.id.buttonHide).performClick();
		await(details::isFinishing);
		shadowOf(screen).receiveResult(open, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, UpdateTest.count(News.class));
		NewsListActivity reopened = open(NewsListActivity.class);
		await(() -> StudentTimetableTest.loaded(reopened));
		assertEquals(1, ((ListView) reopened.findViewById(R.id.newsListView)).getAdapter().getCount());
	}

	@Test
	public void informationsAlsoInDemo() {
		LoginActivity login = open(LoginActivity.class);
		// Demo mode also reaches informations; the details title must match the first line of the
		// clicked row.
		login.findViewById(R.id.buttonDemo).performClick();
		InformationsListActivity screen = from(follow(login), R.id.buttonInformations);
		ListView list = screen.findViewById(R.id.informationsListView);
		await(() -> list.getAdapter().getCount() == 2);
		shadowOf(list).performItemClick(0);
		InformationDetailsActivity details = follow(screen);
		assertEquals(text(row(list, 0), R.id.searchFirstLine), AppTest.text(details, R.id.informationsTitle));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void searchTeachersAndStudentsWithPhotosAndVoice() {
		speechRecognizerInstalled();
		SearchActivity screen = from(studentHome(), R.id.buttonSearch);
		TextView field = screen.findViewById(R.id.searchText);
		ListView list = screen.findViewById(R.id.searchListView);

		// An empty query sets the SEARCH_ERROR_NO_TEXT error on the field instead of searching.
		screen.findViewById(R.id.searchButton).performClick();
		assertEquals(screen.getString(R.string.SEARCH_ERROR_NO_TEXT), field.getError().toString());

		screen.findViewById(R.id.voiceButton).performClick();
		Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
		ArrayList<String> said = new ArrayList<String>();
		said.add("Nowak");
		// Plays the recognizer answering with a single phrase, which becomes the query text.
		shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, said));
		assertEquals("Nowak", field.getText().toString());
		screen.findViewById(R.id.searchButton).performClick();
		await(() -> list.getAdapter().getCount() == 1);
		shadowOf(list).performItemClick(0);
		Intent teacher = shadowOf(screen).getNextStartedActivity();
		assertEquals(TeacherTimetableActivity.class.getName(), teacher.getComponent().getClassName());
		// A teacher result opens TeacherTimetableActivity with TEACHER_ID 501.
		assertEquals(501, teacher.getIntExtra("TEACHER_ID", 0));

		// a teacher reply that comes after the switch to students is dropped
		screen.findViewById(R.id.searchButton).performClick();
		// Switching to students right after a teacher search must leave the list empty once
		// loading stops.
		screen.findViewById(R.id.radioSearchStudent).performClick();
		await(() -> screen.findViewById(R.id.activityIndicator).getVisibility() == View.GONE);
		assertEquals(0, list.getAdapter().getCount());
		// Lowercase "łuk" must still find Łukasz Wiśniewski.
		field.setText("łuk");
		screen.findViewById(R.id.searchButton).performClick();
		await(() -> list.getAdapter().getCount() == 1);
		View found = row(list, 0);
		assertTrue(text(found, R.id.searchFirstLine).startsWith("Łukasz Wiśniewski"));
		ImageView photo = found.findViewById(R.id.imageViewIcon);
		// The photo arrives after the row is built; a 64-pixel-wide bitmap marks it as loaded, and
		// native graphics mode is what lets Robolectric decode it.
		await(() -> photo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 64);
		shadowOf(list).performItemClick(0);
		// A student result opens with STUDENT_ID 1002.
		assertEquals(1002, shadowOf(screen).getNextStartedActivity().getIntExtra("STUDENT_ID", 0));
	}

	@Test
	public void settingsAreStoredAndHonoured() {
		MainActivity home = studentHome();
		NewsListActivity stored = from(home, R.id.buttonNews);
		// Loading news once online stores the two rows the offline part relies on.
		await(() -> ((ListView) stored.findViewById(R.id.newsListView)).getAdapter().getCount() == 2);
		SettingsActivity settings = open(SettingsActivity.class);
		// One click turns auto-update off; the save-games switch flips, and its button's selected
		// state follows.
		settings.findViewById(R.id.autoupdateButton).performClick();
		assertFalse(Preferences.isAutoupdateOn());
		boolean saveGames = Preferences.getSavingGameStatus();
		settings.findViewById(R.id.gamesSaveButton).performClick();
		assertEquals(!saveGames, Preferences.getSavingGameStatus());
		assertEquals(!saveGames, settings.findViewById(R.id.gamesSaveButton).isSelected());

		// auto-update off: stored data only, nothing asked
		whileServerDown(() -> {
			// With the server down and no dialog shown, the two rows can only come from storage.
			NewsListActivity news = from(home, R.id.buttonNews);
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(shownDialogText());
			assertEquals(2, ((ListView) news.findViewById(R.id.newsListView)).getAdapter().getCount());
		});

		settings.findViewById(R.id.autoupdateButton).performClick();
		// Auto-update goes back on and the Wi-Fi restriction is switched on.
		settings.findViewById(R.id.wifiRestrictionsButton).performClick();
		assertTrue(Preferences.getWiFiREstrictions());
		// on mobile data, without Wi-Fi
		WidgetTest.wifi(false);
		// The device is still online through mobile data, yet the news screen offers the cache
		// because Wi-Fi is required.
		assertTrue(pl.meldabex.wu.singletons.Utils.isOnline(home));
		NewsListActivity news = from(home, R.id.buttonNews);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(news.getString(R.string.NO_INTERNET_CONNECTION_USE_CACHE), shownDialogText());
	}
}
