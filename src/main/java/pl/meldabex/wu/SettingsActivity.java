/*
 * Shows three toggle buttons that mirror boolean preferences: autoupdate, saving games and WiFi
 * restrictions. Each click flips the button's selected state and writes the new state to
 * Preferences. onResume reloads all three from Preferences, so the buttons match the stored values
 * whenever the screen comes to the front. The game settings block is hidden for one user type.
 */
package pl.meldabex.wu;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pl.meldabex.wu.singletons.Preferences;

public class SettingsActivity extends BaseActivity {

	ImageButton mAutoupdateButton;
	ImageButton mGamesSaveButton;
	ImageButton mWifiRestrictionsButton;
	RelativeLayout mGameSettings;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		TextView headerTitle = (TextView)((ViewGroup)findViewById(R.id.header)).findViewById(R.id.pageTitle);
		headerTitle.setText(getString(R.string.SETTINGS_TITLE));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mAutoupdateButton = (ImageButton) findViewById(R.id.autoupdateButton);
		mAutoupdateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Flip first, then store the flipped state, so the button and the preference
				// always agree after a click.
				mAutoupdateButton.setSelected(!mAutoupdateButton.isSelected());
				Preferences.setAutoupdateStatus(mAutoupdateButton.isSelected());
			}
		});
		

		mGamesSaveButton = (ImageButton) findViewById(R.id.gamesSaveButton);
		mGamesSaveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mGamesSaveButton.setSelected(!mGamesSaveButton.isSelected());
				Preferences.setSavingGameStatus(mGamesSaveButton.isSelected());
			}
		});
		
		mWifiRestrictionsButton = (ImageButton) findViewById(R.id.wifiRestrictionsButton);
		mWifiRestrictionsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mWifiRestrictionsButton.setSelected(!mWifiRestrictionsButton.isSelected());
				Preferences.setWiFiREstrictions(mWifiRestrictionsButton.isSelected());
			}
		});
		
		mGameSettings = (RelativeLayout) findViewById(R.id.gameSettings);
		// The comparison ignores case, so "PRAC" hides the game settings as well.
		if (Preferences.getUserType().equalsIgnoreCase("prac")) {
			mGameSettings.setVisibility(View.GONE);
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs after onCreate and again on every return to this screen, so changes made elsewhere
		// show up here.
		mAutoupdateButton.setSelected(Preferences.isAutoupdateOn());
		mGamesSaveButton.setSelected(Preferences.getSavingGameStatus());
		mWifiRestrictionsButton.setSelected(Preferences.getWiFiREstrictions());
	}
}
