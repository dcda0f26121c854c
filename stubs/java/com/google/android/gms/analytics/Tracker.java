// Stand-in for Google Analytics Tracker: keeps the screen name and adds tracker fields to every hit it sends.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics analytics;
    private final Map<String, String> fields = new HashMap<String, String>();

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        if (trackingId != null) {
            fields.put("&tid", trackingId);
        }
    }

    public void setScreenName(String screenName) {
        fields.put("&cd", screenName);
    }

    /** Merges the tracker's fields under the hit's own and queues it for dispatch. */
    public void send(Map<String, String> hit) {
        Map<String, String> merged = new HashMap<String, String>(fields);
        merged.putAll(hit);
        analytics.queue(merged);
    }
}
