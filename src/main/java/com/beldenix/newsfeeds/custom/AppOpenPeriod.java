/*
 * A lazily made singleton, bound to the application context, keeps the start time in memory.
 * stop() adds the elapsed span to a running total in the default preferences and clears the start
 * time. getPeriod() reads that total plus any open span. Calls should alternate start and stop; a
 * second start overwrites the first, so only time since the later one counts.
 */
package com.beldenix.newsfeeds.custom;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * How long the app has been open, over all runs: the time between each start() and stop() is
 * added up and kept in the default preferences.
 */
public class AppOpenPeriod {
    private static AppOpenPeriod sInstance;
    private final SharedPreferences preferences;
    private long startTime = 0;

    private AppOpenPeriod(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static AppOpenPeriod instance(Context context) {
        if (sInstance == null) sInstance = new AppOpenPeriod(context.getApplicationContext());
        return sInstance;
    }

    public void start() {
        startTime = System.currentTimeMillis();
    }

    public void stop() {
        // A startTime of 0 means not running, so a stop without a start, or a second stop, adds
        // nothing.
        if (startTime != 0) {
            long total = preferences.getLong("AppOpenPeriod.millis", 0L) + System.currentTimeMillis() - startTime;
            // apply writes to disk in the background, but the in-memory preferences already hold
            // the new total for getPeriod.
            preferences.edit().putLong("AppOpenPeriod.millis", total).apply();
            startTime = 0;
        }
    }

    /** The time the app has been open, in minutes, the current run included. */
    public long getPeriod() {
        long running = (startTime != 0) ? System.currentTimeMillis() - startTime : 0;
        // Integer division rounds down, e.g. 119999 ms counts as 1 minute.
        return (preferences.getLong("AppOpenPeriod.millis", 0L) + running) / 60000L;
    }
}
