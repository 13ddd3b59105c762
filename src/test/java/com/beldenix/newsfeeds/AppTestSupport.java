/*
 * Helpers for Robolectric tests that drive the app from end to end. Everything runs on the test
 * thread. waitFor idles the main looper in 10 ms steps, sleeping between them, until a condition
 * holds, so posted work and results from real AsyncTask threads get delivered. start replays the
 * launcher flow: the splash screen first, then the intent it fires. resetApp clears the static
 * state a run leaves behind. The remaining helpers build feeds and intents, serve files and read
 * texts from laid-out views.
 */
package com.beldenix.newsfeeds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.beldenix.newsfeeds.activities.MainActivity;
import com.beldenix.newsfeeds.activities.SplashScreenActivity;
import com.beldenix.newsfeeds.stubs.LocalServer;
import com.beldenix.newsfeeds.xmltopics.XmlTopic;
import com.beldenix.newsfeeds.xmltopics.XmlTopics;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as the launcher does and waits on its background work, under Robolectric.
 */
public class AppTestSupport {

    /** Clears the static state a previous run of the app left in this JVM. */
    public static void resetApp() {
        // Each value matches the one declared in Global, so a new run starts as a fresh process
        // would; setLink("") also clears received.
        Global.cSCREEN = Global.SCREEN.NEWS_LIST;
        Global.xmlTopics = null;
        Global.topics = null;
        Global.nightModeActive = false;
        Global.NewsInfo.topicsFilters.clear();
        Global.NewsInfo.bookmarksTabFragment = null;
        Global.NewsInfo.bookmarksTabSelected = false;
        Global.NewsInfo.updateBookmarksPage = false;
        Global.SharedUri.setLink("");
        Global.TopicsInfo.viewPager = null;
        MainActivity.menu = null;
        Global.TopicsInfo.viewPagerTabs = null;
        // Singletons held in private static fields are cleared by reflection, so the next
        // getInstance builds one bound to this run's application. A missing class or field ends
        // the test with an AssertionError rather than leaving old state behind.
        for (String[] field : new String[][]{{"custom.settings.AutoNightMode", "sInstance"}, {"custom.AppOpenPeriod", "sInstance"},
                {"custom.TTS", "instance"}, {"FirebaseUtils", "instance"}}) {
            try {
                Field f = Class.forName("com.beldenix.newsfeeds." + field[0]).getDeclaredField(field[1]);
                // The fields are private, so access checks are lifted first; a null target works
                // because the fields are static.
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

    /**
     * Before the app starts: points the sources of a topic of the topics file at the given links,
     * in order, as the topics screen's update does, and saves the topics.
     */
    public static void setSourceLinks(int topic, String... links) {
        // Uses its own XmlTopics rather than Global.xmlTopics, so no running app is needed.
        XmlTopics topics = new XmlTopics(RuntimeEnvironment.getApplication());
        XmlTopic xmlTopic = topics.getTopic(topic);
        // Source i gets links[i], and sources past the last link keep the links they had.
        for (int i = 0; i < links.length; i++)
            xmlTopic.getFeedSource(i).setLink(links[i], false);
        topics.saveTopicsOrder();
    }

    /** Serves the files of a folder on a port of this machine; 0 takes a free one. */
    public static LocalServer serve(int port, File folder) throws IOException {
        LocalServer server = new LocalServer(port, folder);
        server.start();
        return server;
    }

    public static void write(File file, String text) throws IOException {
        // Creates missing folders, so a nested path needs one call.
        file.getParentFile().mkdirs();
        // Overwrites any file already there, writing the text as UTF-8.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** An RSS feed of items given as title, hours ago (a {{rss:-N}} date) and link. */
    public static String rss(String... items) {
        // Items come in triples, so items.length must be a multiple of three or items[i + 2]
        // throws. Titles and links go in unescaped, so they must already be valid XML text.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>t</title>");
        // E.g. rss("A", "2", "L") gives one item titled A, described as "About A", dated
        // {{rss:-2}} and linked to L.
        for (int i = 0; i < items.length; i += 3)
            xml.append("<item><title>").append(items[i]).append("</title><link>").append(items[i + 2])
                    .append("</link><description>About ").append(items[i]).append("</description><pubDate>{{rss:-")
                    .append(items[i + 1]).append("}}</pubDate></item>");
        return xml.append("</channel></rss>").toString();
    }

    public static Intent launcherIntent() {
        // The class is set to SplashScreenActivity directly, the activity a launch starts from.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashScreenActivity.class);
    }

    /** What another app sends when text is shared to this one. */
    public static Intent sharedTextIntent(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .setClass(RuntimeEnvironment.getApplication(), SplashScreenActivity.class);
        // A null text leaves EXTRA_TEXT out entirely, as a share with no text would.
        return (text == null) ? intent : intent.putExtra(Intent.EXTRA_TEXT, text);
    }

    /** Runs the splash screen on the intent until it starts MainActivity, then starts that. */
    public static ActivityController<MainActivity> start(Intent launch) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearNextStartedActivities(); // what an earlier run started, such as its permission request
        // setup() creates, starts, resumes and shows the splash activity.
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup();
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda hand back the intent it saw. The intent for
        // MainActivity may be fired from later looper work, so the looper is idled until one
        // appears.
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        // The splash is torn down before MainActivity is built, so the two are never live at once.
        splash.pause().stop().destroy();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        // A first tab title shows that the topics have loaded and the pager is filled.
        waitFor(() -> tabTitles(main.get()).size() > 0);
        return main;
    }

    /** Runs the main looper, a little at a time, until the condition holds; fails after 30 s. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline uses the wall clock, not looper time. idleFor moves Robolectric's clock
        // forward 10 ms each pass, so posted delays pass quickly, while real background threads
        // get the 10 ms sleep.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Idles before checking, so pending work runs once even when the condition already
            // holds.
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

    /**
     * Runs the main looper until no background save is running or waiting and the topics file is
     * unlocked; a save handed to the pool a moment ago gets 300 ms to start first.
     */
    public static void waitForSaves(XmlTopics topics) {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // started is a moment 300 ms ahead, not a start time; the wait cannot end before it
        // passes, even if the pool looks idle.
        long started = System.currentTimeMillis() + 300;
        // All conditions must hold at the same check: the deadline has passed, no task is running,
        // the queue is empty and XmlTopics reports its file unlocked.
        waitFor(() -> System.currentTimeMillis() > started && pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && !topics.isLocked());
    }

    public static List<String> tabTitles(Activity activity) {
        List<String> titles = new ArrayList<>();
        com.google.android.material.tabs.TabLayout tabs = activity.findViewById(R.id.topicsViewPagerTabs);
        // A screen with no tab layout gives an empty list rather than an exception.
        for (int i = 0; tabs != null && i < tabs.getTabCount(); i++)
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        return titles;
    }

    /** The fragment of a news tab, once its view exists. */
    public static Fragment newsTab(MainActivity main, int position) {
        Fragment[] tab = new Fragment[1];
        waitFor(() -> {
            // The news screen fragment is found by the enum's name. The pagers inside it use the
            // "f" + position tags that FragmentStateAdapter gives its pages, with the outer
            // pager's page at f0.
            Fragment news = main.getSupportFragmentManager().findFragmentByTag(Global.SCREEN.NEWS_LIST.name());
            Fragment tabs = (news == null) ? null : news.getChildFragmentManager().findFragmentByTag("f0");
            tab[0] = (tabs == null) ? null : tabs.getChildFragmentManager().findFragmentByTag("f" + position);
            // Waiting for getView() ensures onCreateView has run, so callers can look up views at
            // once.
            return tab[0] != null && tab[0].getView() != null;
        });
        return tab[0];
    }

    /** The news list of a tab, once its topic has loaded. */
    public static RecyclerView newsList(MainActivity main, int position) {
        RecyclerView list = newsTab(main, position).getView().findViewById(R.id.newsFeedListView);
        // The list's parent must be the SwipeRefreshLayout; the cast throws otherwise.
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) list.getParent();
        // The refresh indicator turning off marks the end of the topic's load, so the rows then
        // reflect the served feeds.
        waitFor(() -> !refresh.isRefreshing());
        return list;
    }

    /** Lays the list out on a tall screen and gives the texts of each row. */
    public static List<List<String>> rows(RecyclerView list) {
        // An explicit measure and layout at 1080 by 8000 px makes RecyclerView create a child for
        // each row that fits, without waiting for a frame.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        List<List<String>> rows = new ArrayList<>();
        // Only rows the layout created are read, so rows past 8000 px are missing from the result.
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(texts(list.getChildAt(i)));
        return rows;
    }

    /** The texts of the visible TextViews under view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is not VISIBLE adds nothing, and neither do its children, whatever their own
        // visibility.
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        // Subclasses such as Button and CheckBox count as text views, so their labels are
        // included.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
