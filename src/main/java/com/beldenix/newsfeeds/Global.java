/*
 * Holds plain static fields that activities, fragments and tasks read and write directly, with no
 * locking except in the topic-filter map. The enums pair each option with the int that screens,
 * spinners and pager positions use, and getInt gives that int back. SharedUri keeps received true
 * exactly when link is non-empty, and AppTestSupport.resetApp sets these fields back to the values
 * declared here between runs.
 */
package com.beldenix.newsfeeds;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.beldenix.newsfeeds.custom.ViewPagerTabs;
import com.beldenix.newsfeeds.fragments.NewsListFragment;
import com.beldenix.newsfeeds.notifications.NotificationsManager;
import com.beldenix.newsfeeds.topics.BaseFeed;
import com.beldenix.newsfeeds.topics.Topics;
import com.beldenix.newsfeeds.xmltopics.XmlTopics;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * State shared by the screens of the app: the current screen, the loaded topics, the settings and
 * the typefaces loaded by the splash screen.
 */
public class Global {

    /**
     * The screens of MainActivity. NEWS_LIST and NEWS_DETAILS are also the page positions of
     * NewsPlaceholderScreenSlidePagerAdapter.
     */
    public enum SCREEN {
        /**
         * Values run from 0 to 7 in declaration order, so getInt() equals ordinal(); reordering
         * the constants without their numbers would break that match.
         */
        NEWS_LIST(0), NEWS_DETAILS(1), TOPICS(2), SETTINGS(3), NOTIFICATIONS(4), ABOUT(5), TUTORIAL(6), EXIT(7);

        private final int value;

        SCREEN(int value) {
            this.value = value;
        }

        public int getInt() {
            return value;
        }
    }

    /**
     * Positions in R.array.feeds_view_type; the settings spinner stores the position.
     */
    public enum FEEDS_DISPLAY_MODE {
        /**
         * COMPACT, position 1, is the default stored in SettingsInfo.feedsViewType.
         */
        CLASSIC(0), COMPACT(1);

        private final int value;

        FEEDS_DISPLAY_MODE(int value) {
            this.value = value;
        }

        public int getInt() {
            return value;
        }
    }

    /**
     * Positions in R.array.view_animation; the settings spinners store the position.
     */
    public enum TABS_ANIMATIONS {
        /**
         * The spinner positions depend on this order: NONE is entry 2 of the array.
         */
        ZOOM_OUT(0), DEPTH(1), NONE(2);

        private final int value;

        TABS_ANIMATIONS(int value) {
            this.value = value;
        }

        public int getInt() {
            return value;
        }
    }

    /**
     * The screen MainActivity shows now; tests set it back to NEWS_LIST before each run.
     */
    public static SCREEN cSCREEN = SCREEN.NEWS_LIST;

    /** The "all sources" filter option; MainActivity sets it from R.string.filter_all. */
    public static String FILTER_ALL = "All";

    /**
     * Patterns tried in turn by FeedSource.parseDate, which parses only as many leading characters
     * as a pattern has (quotes aside), and skips a pattern longer than the text. So each pattern
     * is as long as the date form it reads, the longest first; in the Atom ones extra year letters
     * pad a 3-letter zone to its 6 characters ("+01:00").
     */
    public static final String[] DATE_FORMAT_RSS = {
            "EEE, dd MMM yyyy HH:mm:ss ZZZZZ",
            "EEE, d MMM yyyy HH:mm:ss ZZZZZ",
            "EEE, dd MMM yyyy HH:mm:ss zzz",
            "EEE, d MMM yyyy HH:mm:ss zzz"
    };
    /**
     * The patterns run from the most detailed form to the least, so the last one, with no zone at
     * all, is tried only after the four zoned forms have not matched.
     */
    public static final String[] DATE_FORMAT_ATOM = {
            "yyyyyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyyyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSX",
            "yyyy-MM-dd'T'HH:mm:ssX",
            "yyyy-MM-dd'T'HH:mm:ss"
    };

    /** Extracted article text up to this length is replaced by the feed's description. */
    public static final int MINIMUM_ARTICLE_LENGTH = 200;

    /**
     * Both stay null until loaded; tests set them back to null between runs.
     */
    public static XmlTopics xmlTopics;
    public static Topics topics;
    public static boolean nightModeActive = false;
    public static boolean internetActive = true;
    public static DisplayMetrics displayMetrics;
    public static int tabHeight;

    /**
     * Each typeface may be null until the splash screen loads it; CustomTypefaceSpan leaves the
     * paint unchanged for a null typeface.
     */
    public static Typeface appNameTypeface;
    public static Typeface appTitleTypeface;
    public static Typeface tabsTypeface;
    public static Typeface newsTitleTypeface;
    public static Typeface newsContentTypeface;
    public static Typeface appControlsTypeface;

    /**
     * Returns a context whose configuration has the given font scale. Callers that keep the
     * result (attachBaseContext, onAttach) get their resources scaled.
     */
    public static Context adjustFontScale(Context context, float scale) {
        // A null context comes back as null instead of throwing, so a caller with no attached
        // context gets nothing.
        if (context == null)
            return null;
        // Works on a copy, so the context's own configuration is never changed and only the
        // returned context carries the new scale.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        // Compares exactly, e.g. a scale of 1.0f on a context already at 1.0f returns that same
        // context, and no new one is made.
        if (configuration.fontScale == scale)
            return context;
        configuration.fontScale = scale;
        return context.createConfigurationContext(configuration);
    }

    /** The values SplashScreenActivity.loadSettings reads, with the same defaults. */
    public static class SettingsInfo {
        public static int feedSourcesRefreshInterval = 15;
        public static int maxFeedsAge = 4;
        /**
         * Defaults to COMPACT, that is position 1.
         */
        public static int feedsViewType = FEEDS_DISPLAY_MODE.COMPACT.getInt();
        public static boolean showArticleCard = false;
        public static int newsTabsAnimation = TABS_ANIMATIONS.ZOOM_OUT.getInt();
        public static int topicsTabsAnimation = TABS_ANIMATIONS.ZOOM_OUT.getInt();
        public static float appFontScale = 1.0f;
        public static boolean browserWebViewJavaScriptEnabled = false;
        public static int articleFontSize = 18;
    }

    public static class NewsInfo {
        /** The source filter chosen on each topic's tab, by topic uid. */
        public static ConcurrentHashMap<UUID, String> topicsFilters = new ConcurrentHashMap<>();
        public static NewsListFragment bookmarksTabFragment;
        public static boolean bookmarksTabSelected = false;
        public static boolean updateBookmarksPage = false;
    }

    public static class NewsDetailsInfo {
        public static BaseFeed feed;
        public static WebView articleWebView;
    }

    public static class NotificationsInfo {
        public static NotificationsManager notificationsManager;
        public static RecyclerView notificationsListView;
    }

    public static class TopicsInfo {
        public static ViewPager viewPager;
        public static ViewPagerTabs viewPagerTabs;
    }

    /** A link shared to the app, waiting to be opened on the details page. */
    public static class SharedUri {
        /**
         * Starts empty, so received stays false until setLink gets a non-empty link.
         */
        public static String link = "";
        public static boolean received = false;

        public static void setLink(String newLink) {
            // null becomes the empty string, so readers never see a null link; e.g. setLink(null)
            // leaves link empty and received false, while setLink("a") sets received true.
            link = (newLink == null) ? "" : newLink;
            received = link.length() != 0;
        }
    }
}
