/*
 * Moves the app on from the splash screen exactly once, after a fixed delay. It goes to the home
 * screen or to the language choice, depending on whether a user id is stored. navigateAfterSplash
 * posts the navigation Runnable on a Handler, navigationScheduled stops repeat calls from posting
 * it twice, and onDestroy removes any pending post.
 */
package com.cydatia;

import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.util.Log;

import com.alnolor.LandingScreenActivity;
import com.bririza.SelectLanguageActivity;
import com.utilities.AppUtils;
import com.zalrevik.GCMBaseActivity;

/**
 * Base of the splash screen. Being a GCMBaseActivity, it registers for push messages on every
 * start, which stores REGISTRATION_ID. Once the splash has dealt with the location settings it
 * calls navigateAfterSplash(), which leaves the splash after a short delay.
 */
public class RegisterActivity extends GCMBaseActivity {

	/** How long the splash stays up before it moves on. */
	private static final int SPLASH_DELAY_MS = 2000;

	/**
	 * Created while the activity is constructed on the main thread, so the navigation runs there.
	 */
	private final Handler handler = new Handler();

	private boolean navigationScheduled = false;

	private final Runnable navigation = new Runnable() {
		@Override
		public void run() {
			// A screen that is already closing, e.g. after Back during the delay, starts nothing.
			if (isFinishing()) {
				return;
			}
			// USER_ID is stored only for a verified user, and logout clears it.
			Intent intent;
			// The empty default means no stored id, and so no logged-in user.
			if (AppUtils.getPreference(RegisterActivity.this, "USER_ID", "").length() > 0) {
				intent = new Intent(RegisterActivity.this, LandingScreenActivity.class);
			} else {
				intent = new Intent(RegisterActivity.this, SelectLanguageActivity.class);
				// Tells the language screen that it was opened from the splash.
				intent.putExtra("IS_FROM_SPLASH", true);
			}
			startActivity(intent);
			// Back must not return to the splash.
			finish();
		}
	};

	/**
	 * Opens the home screen when a user is logged in, else the language choice; then the splash
	 * finishes. Only the first call counts.
	 */
	protected void navigateAfterSplash() {
		if (navigationScheduled) {
			return;
		}
		navigationScheduled = true;
		// With the 2000 ms delay, a call made at launch leaves the splash two seconds later.
		handler.postDelayed(navigation, SPLASH_DELAY_MS);
	}

	/** Each location fix, before the splash stores it. */
	public void onLocationChanged(Location location) {
		Log.d("RegisterActivity", "location fix: " + location.getLatitude() + "," + location.getLongitude());
	}

	@Override
	protected void onDestroy() {
		// A pending post is dropped so a destroyed splash never starts the next screen.
		handler.removeCallbacks(navigation);
		super.onDestroy();
	}
}
