/*
 * Wraps a single FirebaseAnalytics handle, created lazily from the application context so the
 * singleton holds no activity. logEvent copies a map of string parameters into a Bundle before
 * sending, and trackCurrentScreen names the screen an activity shows.
 */
package com.beldenix.newsfeeds;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs the app's events and screens through Firebase Analytics.
 */
public class FirebaseUtils {

    private static FirebaseUtils instance;
    private final FirebaseAnalytics analytics;

    private FirebaseUtils(Context context) {
        analytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
    }

    /**
     * Synchronized so that two threads asking at once still share one instance. Only the context
     * of the first call is used.
     */
    public static synchronized FirebaseUtils getInstance(Context context) {
        if (instance == null)
            instance = new FirebaseUtils(context);
        return instance;
    }

    /**
     * params must not be null, since its entry set is read at once; an empty map logs the event
     * with no parameters.
     */
    public void logEvent(String event, HashMap<String, String> params) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> param : params.entrySet())
            bundle.putString(param.getKey(), param.getValue());
        analytics.logEvent(event, bundle);
    }

    public void trackCurrentScreen(Activity activity, String screenName) {
        analytics.setCurrentScreen(activity, screenName, null);
    }
}
