/*
 * STAND-IN for Google Play services' com.google.android.gms.analytics.GoogleAnalytics (served by
 * none of the package registries reached here; an analytics service is not rebuilt). It makes
 * Trackers, whose hits are written to the log instead of being sent.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
    static final String LOG_TAG = "GoogleAnalytics";

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setLocalDispatchPeriod(int seconds) {
        Log.i(LOG_TAG, "Local dispatch period " + seconds + "s");
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    /**
     * Only logs; Play services would send the queued hits.
     */
    public void dispatchLocalHits() {
        Log.i(LOG_TAG, "Dispatch requested; hits are logged as they are sent");
    }
}
