/*
 * Process-wide singleton that caches the night-mode settings from the default SharedPreferences:
 * an on/off flag and a start and end hour. Setters write through to the preferences and update the
 * cache, and isNow compares the current hour against the window.
 */
package com.beldenix.newsfeeds.custom.settings;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.text.SimpleDateFormat;

public class AutoNightMode {
    private static AutoNightMode sInstance;
    private SharedPreferences preferences;
    private boolean active;
    private int from;
    private int to;

    private AutoNightMode(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        active = preferences.getBoolean("AutoNightMode.active", true);
        from = preferences.getInt("AutoNightMode.from", 19);
        to = preferences.getInt("AutoNightMode.to", 8);
    }

    public static AutoNightMode instance(Context context) {
        // Later calls ignore their context and return the first instance.
        if (sInstance == null) sInstance = new AutoNightMode(context);
        return sInstance;
    }

    public boolean getActive() {
        return active;
    }

    public int getFrom() {
        // Clamps to 0..23 only for readers; the stored field, and isNow, keep the raw value.
        if (from < 0) return 0;
        if (from > 23) return 23;
        return from;
    }

    public int getTo() {
        if (to < 0) return 0;
        if (to > 23) return 23;
        return to;
    }

    public boolean isNow() {
        if (!active) return false;
        // The "kk" pattern gives hours 1 to 24, so midnight comes out as 24.
        int now = Integer.parseInt(new SimpleDateFormat("kk").format(System.currentTimeMillis()));

        if (now == 24) now = 0;

        // A start after the end wraps past midnight: with 19 and 8, hour 22 matches the first
        // test, hour 3 the second, and hour 12 neither; both ends are inclusive, so 8:59 still
        // counts.
        if (from > to) {
            if (from <= now && now <= 23) return true;
            if (0 <= now && now <= to) return true;
        } else {
            if (from <= now && now <= to) return true;
        }
        return false;
    }

    public void setActive(boolean active) {
        // apply writes in the background, while the cached field changes at once.
        preferences.edit().putBoolean("AutoNightMode.active", active).apply();
        this.active = active;
    }

    public void setFrom(int from) {
        preferences.edit().putInt("AutoNightMode.from", from).apply();
        this.from = from;
    }

    public void setTo(int to) {
        preferences.edit().putInt("AutoNightMode.to", to).apply();
        this.to = to;
    }
}
