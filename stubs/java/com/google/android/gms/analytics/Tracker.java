/*
 * STAND-IN for Google Play services' com.google.android.gms.analytics.Tracker: holds the
 * tracker's fields and logs each hit with them, under the tag "GoogleAnalytics".
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    private final Map<String, String> fields = new TreeMap<String, String>();

    Tracker(String trackingId) {
        fields.put("&tid", trackingId);
    }

    public void setSampleRate(double sampleRate) {
        set("&sf", Double.toString(sampleRate));
    }

    public void setAppId(String appId) {
        set("&aid", appId);
    }

    public void setAppName(String appName) {
        set("&an", appName);
    }

    public void setAppVersion(String appVersion) {
        set("&av", appVersion);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public synchronized void set(String key, String value) {
        if (value == null) {
            fields.remove(key);
        } else {
            fields.put(key, value);
        }
    }

    public synchronized String get(String key) {
        return fields.get(key);
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<String, String>(fields);
        hit.putAll(params);
        // Only logs the merged hit, with params overriding fields on a shared key; Google's
        // Tracker queues hits for sending to Analytics instead.
        Log.i(GoogleAnalytics.LOG_TAG, "Hit " + hit);
    }
}
