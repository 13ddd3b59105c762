/*
 * Drives the main activity through its menu and side features: the about page with its share and
 * rate actions, the tutorial and its start button, the help overlays that show only once, the
 * share, feedback, rate and exit items, the timed rate dialog, and the network-change toasts.
 * setUp writes one feed whose single item links to a page long enough to be taken as the article.
 * It passes that feed to setSourceLinks with index 0, together with a second link that has no file
 * behind it. Each test starts the activity through AppTestSupport.start. The helpers menu and
 * nextStarted turn a menu click into the intent the app then fired.
 */
package com.beldenix.newsfeeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.beldenix.newsfeeds.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** About, tutorial and help, sharing and the rest of the menu. */
@RunWith(RobolectricTestRunner.class)
public class AroundTheAppTest extends AppTest {

    @Before
    public void setUp() throws Exception {
        // Four copies of the sentence make the page body far longer than the item's description,
        // which is the case the article extraction has to pick.
        AppTestSupport.write(new File(folder.getRoot(), "page.html"), "<html><head><title>Page</title></head><body><p>"
                + "A story long enough to be the article, not the feed's description. ".repeat(4) + "</p></body></html>");
        AppTestSupport.write(new File(folder.getRoot(), "wire.xml"), AppTestSupport.rss("Today", "1", server.url("page.html")));
        // none.xml is not written in this class, so only wire.xml supplies items.
        AppTestSupport.setSourceLinks(0, server.url("wire.xml"), server.url("none.xml"));
    }

    /**
     * Takes the oldest started intent that has not been read yet, and each call consumes it, so
     * the checks must read intents in the order the app started them.
     */
    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Hands a fake item with the given id straight to onOptionsItemSelected, with no inflated menu
     * involved. It then drains the main looper so that posted work, toasts and started intents are
     * all in place before the caller checks them.
     */
    private void menu(int id) {
        main.get().onOptionsItemSelected(new RoboMenuItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aboutShowsItsTextAndSharesOrRatesTheApp() {
        main = AppTestSupport.start(AppTestSupport.launcherIntent());
        menu(R.id.action_about);
        TextView about = main.get().findViewById(R.id.AboutTextView);
        // The about text may not be set when the menu call returns, so the test waits until it is
        // non-empty before checking how it starts and ends.
        AppTestSupport.waitFor(() -> about.getText().length() > 0);
        assertTrue(about.getText().toString().startsWith("News Feeds gathers the news"));
        assertTrue(about.getText().toString().endsWith("Email: feedback@beldenix.com\n\nVersion: 3.7"));

        // The share action wraps an ACTION_SEND intent in a chooser, so the share itself is read
        // from the chooser's EXTRA_INTENT.
        main.get().actionShareApp(about);
        Intent chooser = nextStarted();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.beldenix.newsfeeds", share.getStringExtra(Intent.EXTRA_TEXT));
        // Rating opens the store's details link and also sets appRated to true in the default
        // preferences.
        main.get().actionRateApp(about);
        assertEquals("market://details?id=com.beldenix.newsfeeds", nextStarted().getDataString());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main.get()).getBoolean("appRated", false));
    }

    @Test
    public void tutorialEndsWithTheStartButtonThatOpensTheNewsList() {
        main = AppTestSupport.start(AppTestSupport.launcherIntent());
        menu(R.id.action_tutorial);
        WebView page = main.get().findViewById(R.id.tutorialWebView);
        // The tutorial HTML arrives through loadDataWithBaseURL, so waiting for that call
        // guarantees there is data to inspect.
        AppTestSupport.waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Android.TutorialFinished()"));

        // The test plays the part of the page's script: it fetches the object registered as
        // Android and calls TutorialFinished by reflection, as the page's JavaScript would.
        Object android = shadowOf(page).getJavascriptInterface("Android");
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(android, "TutorialFinished");
        View start = main.get().findViewById(R.id.startReadingButton);
        AppTestSupport.waitFor(() -> start.getVisibility() == View.VISIBLE);
        start.performClick();
        // Clicking start must both switch Global.cSCREEN to NEWS_LIST and take the tutorial view
        // out of the layout.
        AppTestSupport.waitFor(() -> Global.cSCREEN == Global.SCREEN.NEWS_LIST && main.get().findViewById(R.id.tutorialWebView) == null);
    }

    @Test
    public void helpOverlaysShowOnceOnTheNewsListAndTheDetails() {
        main = AppTestSupport.start(AppTestSupport.launcherIntent());
        AppTestSupport.rows(AppTestSupport.newsList(main.get(), 0));
        // Each help frame holds its overlay as its first child, and a single ACTION_DOWN at (5, 5)
        // must hide it.
        for (int frame : new int[]{R.id.helpNewsListFrameLayout, R.id.helpNewsDetailsFrameLayout}) {
            View help = ((ViewGroup) main.get().findViewById(frame)).getChildAt(0);
            assertEquals(View.VISIBLE, help.getVisibility());
            MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0);
            help.dispatchTouchEvent(touch);
            assertEquals(View.GONE, help.getVisibility());
        }
        // After a restart both frames are empty, so the shown-once state outlives the activity
        // instance.
        restart(AppTestSupport.launcherIntent());
        assertEquals(0, ((ViewGroup) main.get().findViewById(R.id.helpNewsListFrameLayout)).getChildCount());
        assertEquals(0, ((ViewGroup) main.get().findViewById(R.id.helpNewsDetailsFrameLayout)).getChildCount());
    }

    @Test
    public void shareButtonAndMenuItemsSendTheirIntents() {
        main = AppTestSupport.start(AppTestSupport.launcherIntent());
        // Row 0 of the list holds the source filter spinner (see ArticleTest), so the feed's only
        // item is row 1.
        openRow(AppTestSupport.newsList(main.get(), 0), 1);
        AppTestSupport.waitFor(() -> Global.cSCREEN == Global.SCREEN.NEWS_DETAILS);
        // The share icon sends the item's title as the subject and its link as the text, again
        // wrapped in a chooser.
        main.get().findViewById(R.id.shareImageView).performClick();
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Today", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(server.url("page.html"), share.getStringExtra(Intent.EXTRA_TEXT));

        // Each menu item is checked right after its click, because nextStarted consumes intents in
        // order and a skipped read would shift every later check.
        menu(R.id.action_recommended);
        assertTrue(nextStarted().getDataString().startsWith("market://search?q=pub:"));
        menu(R.id.action_feedback);
        Intent email = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@beldenix.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        menu(R.id.action_rate_app);
        assertEquals("market://details?id=com.beldenix.newsfeeds", nextStarted().getDataString());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main.get()).getBoolean("appRated", false));

        // Exit shows the save-and-exit toast, finishes the activity and leaves Global.cSCREEN at
        // EXIT.
        menu(R.id.action_exit);
        assertEquals(main.get().getString(R.string.save_and_exit), ShadowToast.getTextOfLatestToast());
        AppTestSupport.waitFor(() -> main.get().isFinishing());
        assertEquals(Global.SCREEN.EXIT, Global.cSCREEN);
    }

    @Test
    public void rateDialogAppearsAfterAnHourOfUseAndLaterPostponesIt() {
        // Stores 61 minutes of open time (61 × 60,000 = 3,660,000 ms) before the activity starts,
        // so the hour of use is already passed.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("AppOpenPeriod.millis", 61 * 60000L).commit();
        main = AppTestSupport.start(AppTestSupport.launcherIntent());
        // The dialog is expected within six seconds of simulated time after start, so the looper
        // is advanced that far rather than merely idled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(android.R.id.button1));
        assertEquals(main.get().getString(R.string.rate_later), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Choosing later stores rateAppDlgDelay as now plus 48 hours (48 × 3,600,000 = 172,800,000
        // ms). It is checked within one minute, because the app's clock reading and the test's
        // differ.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        long delay = PreferenceManager.getDefaultSharedPreferences(main.get()).getLong("rateAppDlgDelay", 0);
        assertEquals(System.currentTimeMillis() + 48 * 3600000L, delay, 60000);

        // Starting the activity also requests WRITE_EXTERNAL_STORAGE, which shows up as the first
        // permission of the last request.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main.get()).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void losingAndRegainingTheNetworkIsToasted() {
        main = AppTestSupport.start(AppTestSupport.launcherIntent());
        ConnectivityManager connectivity = (ConnectivityManager) main.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network followed by a CONNECTIVITY_ACTION broadcast stands for losing the
        // connection, and idling lets the receiver run before the toast is read.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.get().getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());

        // A connected Wi-Fi NetworkInfo stands for regaining it, and the latest toast changes to
        // the swipe-to-refresh hint.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        main.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.get().getString(R.string.internet_activated_swipe_to_refresh), ShadowToast.getTextOfLatestToast());
    }
}
