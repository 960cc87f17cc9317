/*
 * Shows the login screen, picks the UI language and the user type (student "stud" or teacher
 * "prac") and stores both in Preferences. It then sends the credentials through
 * Globals.getBackend().login and, from the JSON reply, opens the student, teacher or
 * field-of-study screen. Remembered credentials start a login automatically in onCreate. With no
 * network, a dialog offers cache mode, Wi-Fi settings or nothing. mLoginId ties the asynchronous
 * loginCallback to the latest request, and isLoginInProgress, saved across recreation, keeps the
 * waiting dialog up through pause and resume.
 */
package pl.meldabex.wu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wu.backend.Backend;
import pl.meldabex.wu.singletons.Constants;
import pl.meldabex.wu.singletons.Globals;
import pl.meldabex.wu.singletons.Preferences;
import pl.meldabex.wu.singletons.RegistrationHelper;
import pl.meldabex.wu.singletons.Utils;

public class LoginActivity extends Activity {
	private EditText mTextViewLogin;
	private EditText mTextViewPassword;
	private CheckBox mRememberMeCheckbox;
	private Button mButtonLogin;
	private Button mButtonDemo;
	
	/**
	 * Id the backend returned for the latest login request; loginCallback acts only on a reply
	 * carrying this id.
	 */
	private int mLoginId;
	/**
	 * Mirrors the remember-me checkbox through its listener; decides whether the password and the
	 * remember flag are kept after a login or a cache-mode entry.
	 */
	private boolean mRememberMe;
	/**
	 * Waiting dialog; onPause dismisses it and sets it to null, and onResume builds a new one
	 * while a login is pending.
	 */
	private ProgressDialog mProgressDialog;
	
	private RadioGroup mRadioUserType;
	private RadioButton radioStudent;
	
	/**
	 * True from login() until loginCallback runs; kept across recreation through the saved
	 * instance state.
	 */
	private boolean isLoginInProgress = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	 	super.onCreate(savedInstanceState);

	 	setContentView(R.layout.login);

	 	mRadioUserType = (RadioGroup) findViewById(R.id.radioGroupUserType);
	 	radioStudent = (RadioButton) findViewById(R.id.radioStudent);
	 	
	 	// Only Polish and English are used; any other default language, e.g. "de", falls back to
	 	// "pl".
	 	if (Locale.getDefault().getLanguage().equalsIgnoreCase("pl") ||
	 			Locale.getDefault().getLanguage().equalsIgnoreCase("en")) {
	 		Preferences.setLanguage(Locale.getDefault().getLanguage().toLowerCase());
	 	}
	 	else {
	 		Preferences.setLanguage("pl");
	 	}
	 	
	 	// Registered before the initial check below, so that check also updates the stored user
	 	// type.
	 	radioStudent.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					Preferences.setUserType("stud");
				}
				else {
					Preferences.setUserType("prac");
				}
			}
		});

	 	// && binds tighter than ||, so teacher is chosen when (a non-empty stored type with
	 	// selection enabled, or a nonzero default type) holds and the stored type is not "stud".
	 	// Example: stored "prac" with selection enabled gives teacher, while a stored "stud"
	 	// always gives student.
	 	if ((Preferences.getUserType() != null && !Preferences.getUserType().equals("") && Constants.EnableUserTypeSelectionAtLogin || Constants.DefaultUserTypeAtLogin.intValue() != 0) && !Preferences.getUserType().equals("stud")) {
	 		mRadioUserType.check(R.id.radioTeacher);
	 		// Set explicitly because check() fires no listener when the button is already checked.
	 		Preferences.setUserType("prac");
	 	}
	 	else {
	 		mRadioUserType.check(R.id.radioStudent);
	 		Preferences.setUserType("stud");
	 	}
	 	
	 	// Hidden but still checked, so the stored type still drives login and routing.
	 	if (!Constants.EnableUserTypeSelectionAtLogin)
	 		mRadioUserType.setVisibility(View.GONE);
	 	
	 	mTextViewLogin = (EditText) findViewById(R.id.textViewLogin);
	 	mTextViewPassword = (EditText) findViewById(R.id.textViewPassword);
	 	mButtonLogin = (Button) findViewById(R.id.buttonLogin);

	 	mButtonLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Online, a request is sent only if both fields are non-empty; offline, a dialog
				// offers cache mode instead.
				if (Utils.isOnline(LoginActivity.this)) {
					String login = mTextViewLogin.getText().toString();
					String password = mTextViewPassword.getText().toString();
					if (login.length() > 0 && password.length() > 0) {
						login(login, password, Preferences.getUserType());
					}
					else {
						Utils.report(LoginActivity.this, getString(R.string.LOGIN_NO_DATA));
					}
				}
				else {
					AlertDialog.Builder ad = new AlertDialog.Builder(LoginActivity.this);

					ad.setMessage(getString(R.string.NO_INTERNET_CONNECTION_USE_CACHE));

					final AlertDialog dialog = ad.create();
					dialog.setCancelable(true);
					dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.BUTTON_YES), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(
								DialogInterface dialogInterface,
								int which) {
							dialogInterface.dismiss();
							// Przejdz w tryb cache
							
							if (Preferences.getLogin().equals(mTextViewLogin.getText().toString())
									&& Preferences.getPassword().equals(mTextViewPassword.getText().toString())) {
								// The password is rewritten only with remember-me on; it already
								// equals the stored value here.
								if(mRememberMe)
									Preferences.setPassword(mTextViewPassword.getText().toString());
								Preferences.setRememberMeStatus(mRememberMe);
								Toast.makeText(LoginActivity.this, getString(R.string.OFFLINE_MODE), Toast.LENGTH_LONG).show();
								Preferences.setDemoMode(false, LoginActivity.this);
								Preferences.setCacheMode(true);
								// The stored user type picks the home screen: "stud" opens
								// MainActivity, anything else opens TeacherMainActivity.
								Class<?> clazz;
								
								if (Preferences.getUserType().equals("stud")) {
									clazz = MainActivity.class;
								}
								else {
									clazz = TeacherMainActivity.class;
								}
								Intent intent = new Intent(LoginActivity.this, clazz);
								startActivity(intent);
								finish();
								// Zero enter and exit animations make the switch instant.
								overridePendingTransition(0, 0);
							}
							else {
								Utils.report(LoginActivity.this, getString(R.string.WRONG_CACHE_USER));
							}
						}
					});
					dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.BUTTON_NO), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(
								DialogInterface dialogInterface,
								int which) {
							dialogInterface.dismiss();
							// Nie rób nic
						}
					});
					dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.BUTTON_WIFI_CONFIGURATION), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(
								DialogInterface dialogInterface,
								int which) {
							dialogInterface.dismiss();
							startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
							// Przejdz w ustawienia wi-fi
						}
					});
						// A failure to show the dialog is ignored, leaving the login screen as it
						// was.
						try
						{
							dialog.show();
						}
						catch (Exception e)
						{
						}
				}
			}
		});
	 	
	 	mButtonDemo = (Button) findViewById(R.id.buttonDemo);
	 	
	 	if (!Constants.AllowDemoMode)
	 		mButtonDemo.setVisibility(View.GONE);
	 	else {
	 		mButtonDemo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Preferences.logout runs before demo mode is set. Demo always opens
					// MainActivity, whatever user type is selected.
					Preferences.logout(LoginActivity.this);
					Preferences.setDemoMode(true, LoginActivity.this);
					Intent intent = new Intent(LoginActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
			        overridePendingTransition(0, 0);
				}
			});
	 	}
	 	
	 	mRememberMeCheckbox = (CheckBox) findViewById(R.id.checkboxRememberMe);
	 	// Registered before setChecked(true) below, so restoring the remembered state also sets
	 	// mRememberMe to true before the automatic login.
	 	mRememberMeCheckbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					mRememberMe = true;
				} else {
					mRememberMe = false;
				}
			}
		});
	 	
	 	// With remember-me stored, the fields are filled. If both stored values are non-empty, a
	 	// login starts at once, or the offline dialog appears.
	 	if(Preferences.getRememberMeStatus()) {
	 		mRememberMeCheckbox.setChecked(true);
	 		mTextViewLogin.setText(Preferences.getLogin());
	 		mTextViewPassword.setText(Preferences.getPassword());
	 		String login = Preferences.getLogin();
	 		String password = Preferences.getPassword();
	 		if (login.length() > 0 && password.length() > 0) {
	 			if(Utils.isOnline(this)) {
			 		login(login, password, Preferences.getUserType());
	 			} else {
					AlertDialog.Builder ad = new AlertDialog.Builder(LoginActivity.this);

					ad.setMessage(getString(R.string.NO_INTERNET_CONNECTION_USE_CACHE));

					final AlertDialog dialog = ad.create();
					dialog.setCancelable(true);
					dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.BUTTON_YES), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(
								DialogInterface dialogInterface,
								int which) {
							// No credential comparison here, unlike the manual path, because the
							// fields were just filled from the stored values.
							dialogInterface.dismiss();
							// Przejdz w tryb cache
							Toast.makeText(LoginActivity.this, getString(R.string.OFFLINE_MODE), Toast.LENGTH_LONG).show();
							Preferences.setDemoMode(false, LoginActivity.this);
							Preferences.setCacheMode(true);

							Class<?> clazz;
							if (Preferences.getUserType().equals("stud")) {
								clazz = MainActivity.class;
							}
							else {
								clazz = TeacherMainActivity.class;
							}
							
							Intent intent = new Intent(LoginActivity.this, clazz);
							startActivity(intent);
							finish();
					        overridePendingTransition(0, 0);
						}
					});
					dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.BUTTON_WIFI_CONFIGURATION), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(
								DialogInterface dialogInterface,
								int which) {
							dialogInterface.dismiss();
							startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
							// Przejdz w ustawienia wi-fi
						}
					});
					dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.BUTTON_NO), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(
								DialogInterface dialogInterface,
								int which) {
							dialogInterface.dismiss();
							// Nie rób nic
						}
					});
						try
						{
							dialog.show();
						}
						catch (Exception e)
						{
						}
	 			}
	 		}
	 	}
	}

	/**
	 * Builds the request from login, password, user type and Constants.APP_ID, shows a cancelable
	 * waiting dialog and stores the request id the backend returns. Demo mode is switched off
	 * first, so a real login always leaves demo mode.
	 */
	private void login(String login, String password, String type) {
		Preferences.setDemoMode(false, LoginActivity.this);
		JSONObject params = new JSONObject();
		try {
			params.put("login", login);
			params.put("password", password);
			params.put("type", type);
			params.put("app_id", Constants.APP_ID);
		} catch (JSONException e) {
			// A JSONException only logs its trace; the request is still sent with whatever fields
			// were put.
			e.printStackTrace();
		}
        mProgressDialog = new ProgressDialog(LoginActivity.this);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setMessage(getString(R.string.WAIT));
        mProgressDialog.show();
        
        // Set before the backend call, so the callback, whenever it runs, finds it true and
        // dismisses the dialog.
        isLoginInProgress = true;
		mLoginId = Globals.getBackend().login(params, loginCallback);
	}
	
	/**
	 * Handles the login reply: the keys "OK", "choose_przyn", "not_passed" and "Status" decide
	 * between saving credentials and navigating, reporting an error, or doing nothing.
	 */
	private Backend.Callback loginCallback = new Backend.Callback() {
		@SuppressWarnings("deprecation")
		@Override
		public void run(int commandId, JSONObject json) {
			// The dialog is dismissed only while a login is pending, but the flag is cleared for
			// every reply.
			if (isLoginInProgress) {
				if (mProgressDialog != null)
		            mProgressDialog.dismiss();
			}
			
			isLoginInProgress = false;
			
			// Replies with any other command id are ignored, so a stale request cannot navigate
			// away.
			if (mLoginId == commandId) {
				try {
					if (Preferences.getUserType().equals("stud")) {
						// A direct success and a field-of-study choice both count as a valid
						// login. Credentials are saved, with the password saved whatever
						// remember-me says. On API 8+ GCM registration is requested, and the SQL
						// database is reopened.
						if (!json.isNull("OK") || !json.isNull("choose_przyn")) {
							Preferences.setPassword(mTextViewPassword.getText().toString());
							Preferences.setLogin(mTextViewLogin.getText().toString());
							Preferences.setRememberMeStatus(mRememberMe);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
								// Make sure the device has the proper dependencies.
								GCMRegistrar.checkDevice(LoginActivity.this);
								// Make sure the manifest permissions was properly set 
								GCMRegistrar.checkManifest(LoginActivity.this);	
						 
								// Get GCM registration id
								Log.v("GCM", "Requesting registrationId from GCM service");
								GCMRegistrar.register(LoginActivity.this, Constants.GCM_SENDER_ID);
							}
							else
							{
								Log.v("GCM", "Device must be at least API Level 8 to support GCM. Push Notifications disabled.");
							}
							
							
							Globals.reopenSQLDatabase(LoginActivity.this);
						}
						// On success with no choice needed, the field id resets to 0. The JSON
						// database is cleared when no student data is cached or its album number
						// differs from the typed login.
						if (!json.isNull("OK")) {
							Preferences.setFieldOfStudyId(0);
							if (Globals.getStudentPersonalData() != null) {
								if (!Globals.getStudentPersonalData().getAlbumNumber().equals(mTextViewLogin.getText().toString())) {
									// Usun baze danych
									Preferences.setJSONDatabase("");
								}
							}
							else {
								// Usun baze danych
								Preferences.setJSONDatabase("");
							}
							
							// Drops any earlier field list so it is not offered again.
							Preferences.removeDatabaseKey("choose_przyn");
							Preferences.setCacheMode(false);
							Preferences.setDemoMode(false, LoginActivity.this);
							// go to main
							Intent intent = new Intent(LoginActivity.this, MainActivity.class);
							startActivity(intent);
							finish();
				            overridePendingTransition(0, 0);
						}
						else if (!json.isNull("choose_przyn"))
						{
							// The server's list of fields is stored under "choose_przyn" before
							// ChooseFieldOfStudyActivity opens.
							Preferences.setJSONDatabaseKey("choose_przyn", json.getJSONArray("choose_przyn"));
							Preferences.setDemoMode(false, LoginActivity.this);
							Preferences.setCacheMode(false);
							// go to choose
							Intent intent = new Intent(LoginActivity.this, ChooseFieldOfStudyActivity.class);
							startActivity(intent);
							finish();
				            overridePendingTransition(0, 0);
						}
						else if (!json.isNull("not_passed"))
						{
							// "not_passed" carries a server message that is shown as is, and
							// Status "httperror" maps to SERVER_NOT_RESPONDING. Any other reply
							// leaves the login screen with no message.
							Utils.report(LoginActivity.this, json.getString("not_passed"));
						}
						else if (!json.isNull("Status") && json.getString("Status").equals("httperror")) {
							Utils.report(LoginActivity.this, getString(R.string.SERVER_NOT_RESPONDING));
						}
					}
					else {
						// Teacher branch: the password is saved only with remember-me on. The
						// typed login is compared with the stored one before it is overwritten, so
						// a change of user clears the JSON database.
						if (!json.isNull("OK")) {
							if(mRememberMe) {
								Preferences.setPassword(mTextViewPassword.getText().toString());							
							}							
							if (!mTextViewLogin.getText().toString().equals(Preferences.getLogin()))
							{
								Preferences.setJSONDatabase("");
							}
							
							Preferences.setLogin(mTextViewLogin.getText().toString());
							Preferences.setRememberMeStatus(mRememberMe);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
								// Make sure the device has the proper dependencies.
								GCMRegistrar.checkDevice(LoginActivity.this);
								// Make sure the manifest permissions was properly set 
								GCMRegistrar.checkManifest(LoginActivity.this);	
						 
								// Get GCM registration id
								String storedRegistrationId = GCMRegistrar.getRegistrationId(LoginActivity.this);
								// An empty registration id means GCM has not registered this
								// device yet. Otherwise only the server-side registration is
								// retried, and only when Preferences says it is missing.
								if (storedRegistrationId.equals("")) {
									// Proceed with registration
									Log.v("GCM", "Requesting registrationId from GCM service");
									GCMRegistrar.register(LoginActivity.this, Constants.GCM_SENDER_ID);
								} else {
									Log.v("GCM", "GCM already registered in cloud: " + storedRegistrationId);
									if (!Preferences.isGCMRegistered()) {
										// device not registered on server - retry
										Log.v("GCM", "user not registered on server - try to register");
										RegistrationHelper.sendRegistrationId(storedRegistrationId);
									}
								}
								
							}
							else
							{
								Log.v("GCM", "Device must be at least API Level 8 to support GCM. Push Notifications disabled.");
							}
							
							
							Globals.reopenSQLDatabase(LoginActivity.this);
						}
						// Navigation is checked separately from the saving above; teacher replies
						// have no field-of-study step.
						if (!json.isNull("OK")) {
							Preferences.setCacheMode(false);
							Preferences.setDemoMode(false, LoginActivity.this);
							// go to main
							Intent intent = new Intent(LoginActivity.this, TeacherMainActivity.class);
							startActivity(intent);
							finish();
				            overridePendingTransition(0, 0);
						}
						else if (!json.isNull("not_passed"))
						{
							Utils.report(LoginActivity.this, json.getString("not_passed"));
						}
						else if (!json.isNull("Status") && json.getString("Status").equals("httperror")) {
							Utils.report(LoginActivity.this, getString(R.string.SERVER_NOT_RESPONDING));
						}
					}
				} catch (JSONException e) {
					// A malformed reply is only logged, leaving the user on the login screen.
					e.printStackTrace();
				}
			}
		}
	};
	
	@Override
    public void onResume()
    {
    	super.onResume();
    	// After a pause the dialog is null, so a new one is built while the login is still
    	// pending.
    	if (isLoginInProgress)
    	{
	        if (mProgressDialog != null) {
		       	mProgressDialog.show();
	        }
	        else
	        {
	        	mProgressDialog = new ProgressDialog(LoginActivity.this);
		        mProgressDialog.setCancelable(true);
		        mProgressDialog.setMessage(getString(R.string.WAIT));
		        mProgressDialog.show();
	        }
    	}
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
    	// Any exception is ignored, such as the NullPointerException raised when no dialog was
    	// ever created. Nulling the field lets onResume build a fresh dialog.
    	try
    	{
	    	mProgressDialog.dismiss();
	    	mProgressDialog = null;
    	}
    	catch (Exception e)
    	{}
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    	// Saving the flag lets a recreated activity show the waiting dialog again in onResume,
    	// which runs after onRestoreInstanceState.
    	outState.putBoolean("LOGIN_IN_PROGRESS", isLoginInProgress);
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	super.onRestoreInstanceState(savedInstanceState);
    	isLoginInProgress = savedInstanceState.getBoolean("LOGIN_IN_PROGRESS");
    }
}
