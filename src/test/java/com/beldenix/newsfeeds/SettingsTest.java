/*
 * Checks the settings screen against the values it keeps and the effect of each change. Helpers
 * open the screen through the options menu, read and set spinners by their shown text, and drag
 * seek bars. One test changes many settings, restarts and checks both what the screen shows and
 * what the news list, the pager, the article and the browser do. Two smaller tests cover night
 * mode and the app font scale. The first source serves a two-item feed and the second points at a
 * file that is never written, so only the first source gives rows.
 */
package com.beldenix.newsfeeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.cardview.widget.CardView;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.beldenix.newsfeeds.activities.BrowserActivity;
import com.beldenix.newsfeeds.activities.MainActivity;
import com.beldenix.newsfeeds.custom.ViewPager2.DepthPageTransformer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

/** Settings: each control shows the kept value, and a change is kept and takes effect. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTest {

    @Before
    public void setUp() throws Exception {
        // Four copies of a long sentence, so the page body is taken as the article instead of the
        // feed's description.
        AppTestSupport.write(new File(folder.getRoot(), "page.html"), "<html><head><title>Page</title></head><body><p>"
                + "A story long enough to be the article, not the feed's description. ".repeat(4) + "</p></body></html>");
        // Ages 1 and 50, so only "Today" is still in range once the max age is set to 1.
        AppTestSupport.write(new File(folder.getRoot(), "wire.xml"), AppTestSupport.rss("Today", "1", server.url("page.html"),
                "Two days ago", "50", server.url("page.html")));
        AppTestSupport.setSourceLinks(0, server.url("wire.xml"), server.url("none.xml"));
    }

    /**
     * The settings screen is shown asynchronously; the scroll view appears only once it is in
     * place.
     */
    private View openSettings() {
        main.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        AppTestSupport.waitFor(() -> main.get().findViewById(R.id.settingsScrollView) != null);
        return main.get().findViewById(R.id.settingsScrollView);
    }

    private static String selected(View settings, int spinner) {
        return String.valueOf(((Spinner) settings.findViewById(spinner)).getSelectedItem());
    }

    /**
     * Selects every item whose text matches, so with no match nothing changes and with duplicates
     * the last one wins.
     */
    private static void select(View settings, int spinner, String value) {
        Spinner view = settings.findViewById(spinner);
        for (int i = 0; i < view.getCount(); i++)
            if (String.valueOf(view.getItemAtPosition(i)).equals(value))
                view.setSelection(i, false);
        shadowOf(Looper.getMainLooper()).idle(); // the spinner reports its selection from the queue
    }

    /**
     * Settings apply on stopTrackingTouch, so that call must follow setProgress or the value would
     * only move the bar.
     */
    private static void slide(View settings, int seekBar, int progress) {
        SeekBar bar = settings.findViewById(seekBar);
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    @Test
    public void changedSettingsAreShownAfterARestartAndTakeEffect() {
        main = AppTestSupport.start(AppTestSupport.launcherIntent());
        // A header plus the two items, under the default max age.
        assertEquals(3, AppTestSupport.rows(AppTestSupport.newsList(main.get(), 0)).size());
        View settings = openSettings();
        // The stored defaults, read back as spinner texts.
        assertEquals(Arrays.asList("15", "4", "Compact", "Zoom out"), Arrays.asList(selected(settings, R.id.feedSourcesRefreshIntervalSpinner),
                selected(settings, R.id.maxFeedsAgeSpinner), selected(settings, R.id.feedsViewTypeSpinner), selected(settings, R.id.newsTabsAnimationSpinner)));
        select(settings, R.id.feedSourcesRefreshIntervalSpinner, "30");
        select(settings, R.id.maxFeedsAgeSpinner, "1");
        select(settings, R.id.feedsViewTypeSpinner, "Classic");
        select(settings, R.id.newsTabsAnimationSpinner, "Depth");
        select(settings, R.id.topicsTabsAnimationSpinner, "None");
        ((CheckBox) settings.findViewById(R.id.showArticleCardCheckBox)).setChecked(true);
        ((CheckBox) settings.findViewById(R.id.enableJavaScriptCheckBox)).setChecked(true);
        // Expected to show as 24px, which the article script also receives.
        slide(settings, R.id.articleFontSizeValueSeekBar, 8);

        restart(AppTestSupport.launcherIntent());
        settings = openSettings();
        assertEquals(Arrays.asList("30", "1", "Classic", "Depth", "None"), Arrays.asList(selected(settings, R.id.feedSourcesRefreshIntervalSpinner),
                selected(settings, R.id.maxFeedsAgeSpinner), selected(settings, R.id.feedsViewTypeSpinner),
                selected(settings, R.id.newsTabsAnimationSpinner), selected(settings, R.id.topicsTabsAnimationSpinner)));
        assertTrue(((CheckBox) settings.findViewById(R.id.showArticleCardCheckBox)).isChecked());
        assertTrue(((CheckBox) settings.findViewById(R.id.enableJavaScriptCheckBox)).isChecked());
        assertEquals("24px", ((TextView) settings.findViewById(R.id.articleFontSizeValueTextView)).getText().toString());

        main.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        RecyclerView list = AppTestSupport.newsList(main.get(), 0);
        // Max age 1 now cuts the 50-aged item, leaving the header and "Today".
        assertEquals(2, AppTestSupport.rows(list).size()); // the two-day-old item is past the new max age
        assertEquals("About Today", AppTestSupport.rows(list).get(1).get(1)); // classic rows show the description
        ViewPager2 tabs = main.get().findViewById(R.id.topicsViewPager);
        // ViewPager2 keeps its transformer inside a private adapter, so reflection is the only way
        // to read which transformer is in use.
        Object transformer = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(tabs, "mPageTransformerAdapter"), "getPageTransformer");
        // The Depth choice made in the news tabs spinner is the transformer read back here.
        assertTrue(transformer instanceof DepthPageTransformer);

        openRow(list, 1);
        // The font size from the seek bar reaches the article script as its last argument.
        assertTrue(articleScript("A story").endsWith(", 24)"));
        WebView article = details().findViewById(R.id.articleWebView);
        // With the article card on, the web view is placed inside a CardView.
        assertTrue(article.getParent() instanceof CardView);

        details().findViewById(R.id.gotoSourceButton).performClick();
        Intent browse = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The browser activity is not started by Robolectric, so it is built from the captured
        // intent and torn down after the check.
        ActivityController<BrowserActivity> browser = Robolectric.buildActivity(BrowserActivity.class, browse).setup();
        assertTrue(((WebView) browser.get().findViewById(R.id.browserWebView)).getSettings().getJavaScriptEnabled());
        browser.pause().stop().destroy();
    }

    @Test
    public void nightModeSwitchAndAutoNightModeTurnTheScreenNight() {
        // Stored before start: auto night mode on over hours 0 to 23, so the app starts in night
        // mode.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("AutoNightMode.active", true).putInt("AutoNightMode.from", 0).putInt("AutoNightMode.to", 23).commit();
        main = AppTestSupport.start(AppTestSupport.launcherIntent());
        assertTrue(Global.nightModeActive);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, main.get().getDelegate().getLocalNightMode());

        View settings = openSettings();
        CheckBox auto = settings.findViewById(R.id.autoNightModeCheckBox);
        assertTrue(auto.isChecked());
        assertEquals("23:00", selected(settings, R.id.autoNightModeToSpinner));
        // Turning auto off drops night mode at once and disables the hour spinners.
        auto.setChecked(false);
        assertFalse(Global.nightModeActive);
        assertFalse(settings.findViewById(R.id.autoNightModeFromSpinner).isEnabled());

        // Opened again to get a fresh view of the settings after the change.
        settings = openSettings();
        settings.findViewById(R.id.nightModeSwitch).performClick();
        assertTrue(Global.nightModeActive);
        // The night configuration reaches the resources only after the activity is recreated, so
        // this polls for it.
        AppTestSupport.waitFor(() -> (main.get().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);

        restart(AppTestSupport.launcherIntent());
        assertFalse(Global.nightModeActive); // auto night mode stays off
    }

    @Test
    public void appFontScaleRecreatesTheScreenWithIt() {
        main = AppTestSupport.start(AppTestSupport.launcherIntent());
        View settings = openSettings();
        // Expected to give a scale of 1.5, shown as 150%; the screen is recreated to apply it.
        slide(settings, R.id.appFontScaleValueSeekBar, 10);
        AppTestSupport.waitFor(() -> main.get().getResources().getConfiguration().fontScale == 1.5f);

        restart(AppTestSupport.launcherIntent());
        assertEquals(1.5f, main.get().getResources().getConfiguration().fontScale, 0f);
        assertEquals("150%", ((TextView) openSettings().findViewById(R.id.appFontScaleValueTextView)).getText().toString());
    }
}
