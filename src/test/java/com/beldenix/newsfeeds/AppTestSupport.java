package com.beldenix.newsfeeds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;

import com.beldenix.newsfeeds.activities.MainActivity;
import com.beldenix.newsfeeds.activities.SplashScreenActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as the launcher does and waits on its background work, under Robolectric.
 */
public class AppTestSupport {

    /** Clears the static state a previous run of the app left in this JVM. */
    public static void resetApp() {
        Global.cSCREEN = Global.SCREEN.NEWS_LIST;
        Global.xmlTopics = null;
        Global.topics = null;
        Global.nightModeActive = false;
        Global.NewsInfo.topicsFilters.clear();
        Global.NewsInfo.bookmarksTabFragment = null;
        Global.NewsInfo.bookmarksTabSelected = false;
        Global.NewsInfo.updateBookmarksPage = false;
        Global.SharedUri.setLink("");
        for (String[] field : new String[][]{{"custom.settings.AutoNightMode", "sInstance"}, {"custom.AppOpenPeriod", "sInstance"},
                {"custom.TTS", "instance"}, {"FirebaseUtils", "instance"}}) {
            try {
                Field f = Class.forName("com.beldenix.newsfeeds." + field[0]).getDeclaredField(field[1]);
                f.setAccessible(true);
                f.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        // Day mode whatever the hour, unless a test sets it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("AutoNightMode.active", false).commit();
    }

    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashScreenActivity.class);
    }

    /** What another app sends when text is shared to this one. */
    public static Intent sharedTextIntent(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .setClass(RuntimeEnvironment.getApplication(), SplashScreenActivity.class);
        return (text == null) ? intent : intent.putExtra(Intent.EXTRA_TEXT, text);
    }

    /** Runs the splash screen on the intent until it starts MainActivity, then starts that. */
    public static ActivityController<MainActivity> start(Intent launch) {
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup();
        Application app = RuntimeEnvironment.getApplication();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        splash.pause().stop().destroy();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        waitFor(() -> tabTitles(main.get()).size() > 0);
        return main;
    }

    /** Runs the main looper, a little at a time, until the condition holds; fails after 30 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static List<String> tabTitles(Activity activity) {
        List<String> titles = new ArrayList<>();
        com.google.android.material.tabs.TabLayout tabs = activity.findViewById(R.id.topicsViewPagerTabs);
        for (int i = 0; tabs != null && i < tabs.getTabCount(); i++)
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        return titles;
    }

    /** The texts of the visible TextViews under view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
