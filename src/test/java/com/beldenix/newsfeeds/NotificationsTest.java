/*
 * Checks the notifications the app fetches from the server at start. The test serves a version
 * file and a list, then checks three things: the bell icon on the options menu, the rows of the
 * notifications screen, the store button and the read state. A restart shows that an unchanged
 * version brings back the cached list even when the served list is gone. The default time zone is
 * pinned to UTC for each test, so the dates shown are fixed, and it is put back afterwards.
 */
package com.beldenix.newsfeeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.beldenix.newsfeeds.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/** Notifications, served on the address the app's settings name. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends AppTest {
    private TimeZone zone;

    /**
     * The app fetches notifications from a fixed address, so the server must listen on this port
     * and not on the one AppTest would pick.
     */
    @Override
    protected int port() {
        return 8765;
    }

    @Before
    public void setUp() throws Exception {
        // Saved so restoreZone can put it back; the default zone is JVM-wide and would otherwise
        // leak into later tests.
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        AppTestSupport.write(new File(folder.getRoot(), "notifications/version.txt"), "5x3.5");
        // The first notification carries its own time zone and an empty link. The second has no
        // zone and a store link. The &#10; entity puts a real newline into the message.
        AppTestSupport.write(new File(folder.getRoot(), "notifications/list.xml"), "<notifications>"
                + "<notification id=\"1\" type=\"0\" topic=\"News\" timeZone=\"Europe/Bucharest\" date=\"15.12.2026 01:00:00\""
                + " title=\"Welcome\" message=\"First line&#10;second line\" link=\"\"/>"
                + "<notification id=\"2\" type=\"1\" topic=\"Update\" date=\"16.12.2026 12:00:00\" title=\"New version\""
                + " message=\"Get it\" link=\"https://play.google.com/store/apps/details?id=com.beldenix.newsfeeds\"/></notifications>");
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** The bell's icon, once the menu exists. */
    private int bell() {
        // Returns 0 until the menu is created, so waitFor keeps polling instead of failing on a
        // null menu. getCreatedFromResId gives the drawable resource the icon was made from.
        return MainActivity.menu == null ? 0 : shadowOf(MainActivity.menu.findItem(R.id.action_notifications).getIcon()).getCreatedFromResId();
    }

    private RecyclerView showNotifications() {
        main.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_notifications));
        // The screen switch is posted, so the returned list view is valid only once the current
        // screen says NOTIFICATIONS.
        AppTestSupport.waitFor(() -> Global.cSCREEN == Global.SCREEN.NOTIFICATIONS);
        return Global.NotificationsInfo.notificationsListView;
    }

    @Test
    public void notificationsAreFetchedShownMarkedReadAndKept() throws Exception {
        main = AppTestSupport.start(AppTestSupport.launcherIntent());
        AppTestSupport.waitFor(() -> Global.NotificationsInfo.notificationsManager.getNotifications().size() == 2);
        AppTestSupport.waitFor(() -> bell() == R.drawable.notifications_unread);

        RecyclerView list = showNotifications();
        List<List<String>> rows = AppTestSupport.rows(list);
        // The first notification's zone is ahead of UTC, so its early-morning time falls on the
        // previous day once shown in UTC. Its message keeps the line break.
        assertEquals(Arrays.asList("News", "Welcome", "Mon, 14 Dec 2026", "First line\nsecond line"), rows.get(0));
        // An empty link hides the store button.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.gotoGooglePlayButton).getVisibility());
        assertEquals(Arrays.asList("Update", "New version", "Wed, 16 Dec 2026", "Get it", "Open in Google Play"), rows.get(1));
        list.getChildAt(1).findViewById(R.id.gotoGooglePlayButton).performClick();
        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The store's https link is opened as a market: URI carrying the same app id.
        assertEquals("market://details?id=com.beldenix.newsfeeds", market.getDataString());
        // Showing the list marks every notification read.
        assertFalse(Global.NotificationsInfo.notificationsManager.areUnread());
        AppTestSupport.waitFor(() -> bell() == R.drawable.notifications_read);

        // Same version: the cached list shows, read, though the server's list is gone.
        new File(folder.getRoot(), "notifications/list.xml").delete();
        // Same served version, so the app is expected to use its cached copy and not the deleted
        // list.
        restart(AppTestSupport.launcherIntent());
        AppTestSupport.waitFor(() -> Global.NotificationsInfo.notificationsManager.getNotifications().size() == 2);
        assertEquals(5, Global.NotificationsInfo.notificationsManager.getVersion());
        assertEquals(2, AppTestSupport.rows(showNotifications()).size());
        assertFalse(Global.NotificationsInfo.notificationsManager.areUnread());
    }

    @Test
    public void unreachableServerLeavesNoNotifications() {
        // Stopped before start, so the first fetch at start fails.
        server.stop();
        main = AppTestSupport.start(AppTestSupport.launcherIntent());
        RecyclerView list = showNotifications();

        // With nothing fetched or cached, the list is a single row of the no-notification text,
        // and the bell shows read.
        assertEquals(Arrays.asList(Arrays.asList(main.get().getString(R.string.nonotification_available))), AppTestSupport.rows(list));
        AppTestSupport.waitFor(() -> bell() == R.drawable.notifications_read);
    }
}
