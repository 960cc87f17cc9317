package pl.meldabex.wu;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import pl.meldabex.wu.singletons.Preferences;

/**
 * Base of the app's screens: the header's activity indicator, the cache-mode mark and the menu
 * (Update, Settings, Logout, Close) that every screen shares.
 */
public class BaseActivity extends AppCompatActivity {

	protected View mActivityIndicator;

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		mActivityIndicator = findViewById(R.id.activityIndicator);
	}

	@Override
	protected void onResume() {
		super.onResume();
		displayNoInternetConnectionIcon(Preferences.isCacheMode());
	}

	public void displayNoInternetConnectionIcon(boolean show) {
		View icon = findViewById(R.id.noInternetIcon);
		if (icon != null)
			icon.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.base, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
		} else if (id == R.id.menuUpdate) {
			// the home screens open it with every section: an empty name counts as none
			boolean home = this instanceof MainActivity || this instanceof TeacherMainActivity;
			startActivity(new Intent(this, UpdateActivity.class).putExtra("SOURCE_ACTIVITY", home ? "" : getClass().getSimpleName()));
		} else if (id == R.id.menuSettings) {
			startActivity(new Intent(this, SettingsActivity.class));
		} else if (id == R.id.menuLogout) {
			Preferences.logout(this);
			goHome("LOGOUT");
		} else if (id == R.id.menuClose) {
			goHome("CLOSE");
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Brings the user's home screen to the front with the given extra, which it acts on when it
	 * resumes.
	 */
	private void goHome(String extra) {
		Class<?> home = "prac".equals(Preferences.getUserType()) && !Preferences.isDemoMode() ? TeacherMainActivity.class : MainActivity.class;
		startActivity(new Intent(this, home).putExtra(extra, true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		overridePendingTransition(0, 0);
	}
}
