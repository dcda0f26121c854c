// Stand-in for Google Analytics (play-services-analytics): one instance per process; hits are queued and dispatched to the log.
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {
    private static final String TAG = "GAv4";
    private static GoogleAnalytics instance;

    private final Context context;
    private final List<Map<String, String>> localHits = new ArrayList<Map<String, String>>();

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A different application context replaces the instance and drops its queued hits, while
        // the library keeps one instance per process.
        if (instance == null || instance.context != app) {
            instance = new GoogleAnalytics(app);
        }
        return instance;
    }

    /** newTracker(int configResId): reads ga_trackingId from the tracker's XML configuration. */
    public Tracker newTracker(int configResId) {
        String trackingId = null;
        XmlResourceParser parser = context.getResources().getXml(configResId);
        try {
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && "string".equals(parser.getName())
                        && "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
                    // Other settings in the file, such as ga_sampleFrequency, are ignored here,
                    // while the library applies them.
                    trackingId = parser.nextText();
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "cannot read tracker configuration", e);
        } finally {
            parser.close();
        }
        return new Tracker(this, trackingId);
    }

    synchronized void queue(Map<String, String> hit) {
        localHits.add(hit);
    }

    /** Sends every queued hit (here: to the log) and empties the queue. */
    public synchronized void dispatchLocalHits() {
        for (Map<String, String> hit : localHits) {
            Log.i(TAG, "dispatched hit " + hit);
        }
        localHits.clear();
    }
}
