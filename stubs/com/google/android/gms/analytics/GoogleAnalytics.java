// Stand-in for Google Analytics' GoogleAnalytics (its implementation is not served here): it makes
// the trackers, which write their hits to the Android log instead of sending them.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    public static GoogleAnalytics getInstance(Context context) {
        // A new object on each call, unlike the SDK's shared instance.
        return new GoogleAnalytics();
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
