package pl.meldabex.wu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import pl.meldabex.wu.singletons.Constants;

/**
 * Activity with application splash screen.
 *
 */
public class SplashActivity extends Activity {

	private SplashKeeper mKeeper = new SplashKeeper();
	private Handler handler = new Handler();
	/**
	 * Set on back so the delayed release does not open the login screen after the splash was left.
	 */
	private Boolean backPressed = false;
	

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		

		// The login screen opens only when every hold is released and back was not pressed; here
		// one hold is released after SPLASH_TIME.
		mKeeper.hold();
		handler.postDelayed(new Runnable() {
			public void run() {
				mKeeper.release();
			}
		}, Constants.SPLASH_TIME);
	}

	@Override
	public void onBackPressed() {
		backPressed=true;
		finish();
	}
	
	@Override
	protected void onDestroy() {
		// A screen that is gone, e.g. recreated on rotation, opens no login screen of its own.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	private void closeSplash() {
		
		Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
		startActivity(intent);
		finish();
		overridePendingTransition(0, 0);
		
	}
	
	private class SplashKeeper {
		private int mRefCount = 0;

		public void hold() {
			mRefCount++;
		}

		public void release() {
			mRefCount--;
			if (mRefCount == 0 && !backPressed) {
				closeSplash();
			}
		}
	}
}
