/*
 * Application subclass that installs MultiDex, exposes itself through a static getInstance, and
 * starts analytics and the Mint session on creation. It applies the saved language again after
 * configuration changes. trackScreen reports screen views through the shared APP tracker.
 */
package com.zalrevik;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.support.multidex.MultiDex;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.splunk.mint.Mint;
import com.utilities.AppUtils;

import java.util.Locale;

public class ZalrevikApplication extends Application {
	public static final String TAG = ZalrevikApplication.class
			.getSimpleName();

	private static ZalrevikApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Must run exactly once, before any AnalyticsTrackers.getInstance call; a second call throws
		// IllegalStateException.
		AnalyticsTrackers.initialize(this);
		// Builds the APP tracker now, so the first trackScreen call finds it already cached.
		AnalyticsTrackers.getInstance().getTracker(
				AnalyticsTrackers.TrackerTarget.APP);
		Mint.initAndStartSession(this , "YOUR_MINT_API_KEY");
	}
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// attachBaseContext runs before onCreate, so secondary dex files are loaded before any
		// class in them is used.
		MultiDex.install(base);
	}

	public static synchronized ZalrevikApplication getInstance() {
		return instance;
	}
	
	synchronized public Tracker getTracker() {
	    return AnalyticsTrackers.getInstance().getTracker(
	                  AnalyticsTrackers.TrackerTarget.APP);
	}
	
	public void trackScreen(String screenName) {
	   Tracker t = getTracker();
	   // The screen name stays on the tracker and applies to later hits until it is changed.
	   t.setScreenName(screenName);
	   t.send(new HitBuilders.ScreenViewBuilder().build());
	   // Sends queued hits right away instead of waiting for the periodic dispatch.
	   GoogleAnalytics.getInstance(this).dispatchLocalHits();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A configuration change can bring back the system locale, so the saved language,
		// defaulting to "en", is applied again.
		setLanguage(AppUtils.getPreference(this ,  "SELECTED_LANGUAGE" , "en"));
	}
	
	private void setLanguage(String localeName) {
        Locale locale = new Locale(localeName);
        Locale.setDefault(locale);

        Configuration conf = new Configuration();
        conf.locale = locale;
        getBaseContext().getResources().updateConfiguration(conf, getBaseContext().getResources().getDisplayMetrics());
    }
}
