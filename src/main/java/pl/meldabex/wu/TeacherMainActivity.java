/*
 * Teacher home screen: six styled buttons open other activities, and timetable, profile and news
 * are dimmed and answer with a toast in demo mode. onResume reads the launching intent's extras to
 * log out, close, or forward a notification to news or the timetable. Back presses close the
 * screen only when Utils.exitOnBackPressed allows it.
 */
package pl.meldabex.wu;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import pl.meldabex.wu.singletons.Preferences;
import pl.meldabex.wu.singletons.Utils;

public class TeacherMainActivity extends BaseActivity {
	private Button mButtonTimetable;
	private Button mButtonProfile;
	private Button mButtonInfo;
	private Button mButtonAssements;
	private Button mButtonSearch;
	private Button mButtonNews;
	private Toast mCurrentToast = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.teachermain);

		// The font is loaded once from assets and shared by all six buttons.
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/pip.ttf");

		// initialize the timetable button
		mButtonTimetable = ((Button) findViewById(R.id.buttonTimetable));
		mButtonTimetable.setTypeface(font);
		mButtonTimetable.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!Preferences.isDemoMode()) {
					Intent i = new Intent(TeacherMainActivity.this, TeacherTimetableActivity.class);
					i.putExtra("TEACHER_ID", 0);
					startActivity(i);
					overridePendingTransition(0, 0);
				}
				else {
					showToast(getString(R.string.FOR_LOGED));
				}
			}
		});
		// initialize the account button
		mButtonProfile = ((Button) findViewById(R.id.buttonProfile));
		mButtonProfile.setTypeface(font);
		mButtonProfile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!Preferences.isDemoMode()) {
					Intent i = new Intent(TeacherMainActivity.this, TeacherProfileActivity.class);
					startActivity(i);
					overridePendingTransition(0, 0);
				}
				else {
					showToast(getString(R.string.FOR_LOGED));
				}
			}
		});
		// initialize the Informations Button
		mButtonInfo = ((Button) findViewById(R.id.buttonInformations));
		mButtonInfo.setTypeface(font);
		mButtonInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(TeacherMainActivity.this, InformationsListActivity.class);
				startActivity(i);
				overridePendingTransition(0, 0);
			}
		});

		// Initialize the Assements Button
		mButtonAssements = ((Button) findViewById(R.id.buttonAssessements));
		mButtonAssements.setTypeface(font);
		mButtonAssements.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

					// The assessments button has no demo-mode check and always opens
					// TeacherAssessmentsActivity.
					Intent i = new Intent(TeacherMainActivity.this, TeacherAssessmentsActivity.class);
					startActivity(i);
					overridePendingTransition(0, 0);

			}
		});

		// initialize the search button
		mButtonSearch = ((Button) findViewById(R.id.buttonSearch));
		mButtonSearch.setTypeface(font);
		mButtonSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(TeacherMainActivity.this, SearchActivity.class);
				startActivity(i);
				overridePendingTransition(0, 0);

			}

		});
		
		// initialize the news button
		mButtonNews = ((Button) findViewById(R.id.buttonNews));
		mButtonNews.setTypeface(font);
		mButtonNews.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!Preferences.isDemoMode()) {
					Intent i = new Intent(TeacherMainActivity.this, NewsListActivity.class);
					startActivity(i);
					overridePendingTransition(0, 0);
				}
				else {
					showToast(getString(R.string.FOR_LOGED));
				}
			}
		});
		
		// for demo mode
		if (Preferences.isDemoMode()) {
			setEnabled(mButtonTimetable, false);
			setEnabled(mButtonNews, false);
			setEnabled(mButtonProfile, false);
		}
		else {
			setEnabled(mButtonTimetable, true);
			setEnabled(mButtonNews, true);
			setEnabled(mButtonProfile, true);
		}
		setEnabled(mButtonInfo, true);
	}

	/**
	 * Cancels the toast still on screen, so rapid taps replace the message instead of queuing
	 * several.
	 */
	private void showToast(String message) {
		if (mCurrentToast != null)
			mCurrentToast.cancel();
		mCurrentToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		mCurrentToast.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The extras are read again on every resume, so any key left in the intent acts again on
		// the next resume.
		Bundle parameters = getIntent().getExtras();
		if (parameters != null) {
			try {
				// LOGOUT wins over every other key: it opens LoginActivity, finishes and returns.
				if (parameters.containsKey("LOGOUT")) {
					Log.i("dbg", "jest logout");
					Intent i = new Intent(this, LoginActivity.class);
					startActivity(i);
					finish();
					overridePendingTransition(0, 0);
					return;
				}

			}
			catch (Exception ex) {

			}
		}

		try {
			if (parameters != null) {
				// CLOSE finishes the activity without returning, so the notification check below
				// still runs.
				if (parameters.containsKey("CLOSE")) {
					Log.i("dbg", "zamykanie aplikacji");
					finish();
				}
			}
		}
		catch (Exception ex) {

		}

		// checking if redirected from notification
		if (parameters != null && parameters.containsKey("NOTIFICATION_REDIRECT")) {
			int notificationCategory = parameters.getInt("NOTIFICATION_CATEGORY");

			// Without remember-me or a stored password, a notification leads to the login screen
			// and the redirect is dropped.
			if (!Preferences.getRememberMeStatus() || Preferences.getPassword().length() <= 0) {
				try {
					Intent i = new Intent(this, LoginActivity.class);
					startActivity(i);
					finish();
					overridePendingTransition(0, 0);
					return;
				}
				catch (Exception ex) {

				}
			}

			Intent intent = null;

			// Only category 1 (news) and category 2 (timetable) create an intent; any other
			// category does nothing.
			if (notificationCategory == 1) { // news
				intent = new Intent(this, NewsDetailsActivity.class);
			}
			else if (notificationCategory == 2) { // timetable
				intent = new Intent(this, TeacherTimetableActivity.class);
			}

			if (intent != null) {
				Log.d("main", "notyfication: " + notificationCategory + ", " + parameters.getInt("NOTIFICATION_ELEMENT_ID") + ", " + parameters.getString("NOTIFICATION_START_DATE"));
				if (notificationCategory == 1) { // news - parameter - news id
					intent.putExtra("NEWS_PIP_ID", parameters.getInt("NOTIFICATION_ELEMENT_ID"));
				}
				else if (notificationCategory == 2) { // timetable - parameter - date
					intent.putExtra("START_DATE", parameters.getString("NOTIFICATION_START_DATE"));
				}
				else if (notificationCategory == 3) { // assessments - parameter - assessment id
					intent.putExtra("ASSESSMENT_PIP_ID", parameters.getInt("NOTIFICATION_ELEMENT_ID"));
				}

				// clear parameters
				getIntent().removeExtra("NOTIFICATION_REDIRECT");
				getIntent().removeExtra("NOTIFICATION_ELEMENT_ID");
				getIntent().removeExtra("NOTIFICATION_START_DATE");
				getIntent().removeExtra("NOTIFICATION_ELEMENT_ID");

				startActivity(intent);
			}
		}
	}

	/**
	 * Only opacity is changed, not the enabled state: 255 is fully opaque and 76 is about 30% (76
	 * / 255 ≈ 0.3).
	 */
	private void setEnabled(ImageButton button, boolean enabled) {
		Log.d("dbg", "button " + enabled);
		if (enabled) {
			button.getBackground().setAlpha(255);
			button.getDrawable().setAlpha(255);
		}
		else {
			button.getBackground().setAlpha(76);
			button.getDrawable().setAlpha(76);
		}
	}

	/**
	 * Same dimming as the ImageButton overload, applied to the background only.
	 */
	private void setEnabled(Button button, boolean enabled) {
		Log.d("dbg", "button " + enabled);
		if (enabled) {
			button.getBackground().setAlpha(255);
		}
		else {
			button.getBackground().setAlpha(76);
		}
	}

	@Override
	public void onBackPressed() {
		// When exitOnBackPressed returns false, nothing happens, because the default back handling
		// is not called.
		if (Utils.exitOnBackPressed(this)) {
			finish();
		}
	}
}
