/*
 * Keeps one process-wide AnalyticsTrackers, created by initialize and fetched by getInstance; each
 * throws IllegalStateException when called out of order. getTracker builds a target's Google
 * Analytics tracker from the app_tracker XML config on first request and returns the cached one
 * afterwards. Its methods are synchronized, so concurrent callers share one tracker per target.
 */
package com.zalrevik;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsTrackers {

  public static enum TrackerTarget {
	  APP
  }

  private static AnalyticsTrackers instance;

  /**
   * Must be called exactly once, before getInstance; ZalrevikApplication.onCreate does this.
   */
  public static synchronized void initialize(Context context) {
    if (instance != null) {
      throw new IllegalStateException("Extra call to initialize analytics trackers");
    }

    instance = new AnalyticsTrackers(context);
  }

  public static synchronized AnalyticsTrackers getInstance() {
    if (instance == null) {
      throw new IllegalStateException("Call initialize() before getInstance()");
    }

    return instance;
  }

  private final Map<TrackerTarget, Tracker> trackers;
  private final Context mContext;

  /**
   * Don't instantiate directly - use {@link #getInstance()} instead.
   */
  private AnalyticsTrackers(Context context) {
    trackers = new HashMap<TrackerTarget, Tracker>();
    // The application context is kept so that the long-lived singleton does not hold on to the
    // Activity or other context passed in.
    mContext = context.getApplicationContext();
  }

  public synchronized Tracker getTracker(TrackerTarget target) {
    if (!trackers.containsKey(target)) {
      Tracker tracker;
      switch (target) {
        case APP:
          tracker = GoogleAnalytics.getInstance(mContext).newTracker(R.xml.app_tracker);
          break;
        default:
          throw new IllegalArgumentException("Unhandled analytics target " + target);
      }

      trackers.put(target, tracker);
    }

    return trackers.get(target);
  }
}
