/*
 * Tests NotificationsManager against a local server that serves notifications/version.txt and
 * notifications/list.xml from a temporary folder. The version file decides whether the list is
 * fetched, the list becomes Notification objects, and the list, its version and the read IDs carry
 * over between managers. setUp writes a one-entry list; each test then writes a version and calls
 * update, which builds a fresh manager, so anything carried between calls comes from what the
 * manager stored.
 */
package com.beldenix.newsfeeds.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.beldenix.newsfeeds.AppTestSupport;
import com.beldenix.newsfeeds.stubs.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The version rule, the list's parsing and the read state, on the address the settings name. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private LocalServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).get();
        // The port is fixed, unlike the free port the topics tests take, because the manager uses
        // the address the settings name rather than one taken from the server.
        server = AppTestSupport.serve(8765, folder.getRoot());
        list("<notification id=\"7\" type=\"1\" topic=\"T\" date=\"01.02.2026 10:00:00\" title=\"Hi\" message=\"M\" link=\"L\"/>");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void version(String text) throws Exception {
        // The number before x becomes getVersion. The part after it is the app version the list
        // needs, which 3.7 meets and 3.8 does not.
        AppTestSupport.write(new File(folder.getRoot(), "notifications/version.txt"), text);
    }

    private void list(String notifications) throws Exception {
        AppTestSupport.write(new File(folder.getRoot(), "notifications/list.xml"), "<notifications>" + notifications + "</notifications>");
    }

    private NotificationsManager update() {
        NotificationsManager manager = new NotificationsManager(activity, null);
        manager.update(false);
        return manager;
    }

    @Test
    public void listIsFetchedForANewVersionTheAppMeets() throws Exception {
        version("3x3.8");
        assertEquals(0, update().getNotifications().size());
        version("3x3.7");
        NotificationsManager manager = update();
        assertEquals(1, manager.getNotifications().size());
        assertEquals(3, manager.getVersion());

        list("");
        assertEquals(1, update().getNotifications().size()); // same version: the cached list stays
        new File(folder.getRoot(), "notifications/list.xml").delete();
        version("4x3.7");
        manager = update();
        assertEquals(1, manager.getNotifications().size()); // a failed list download keeps list and version
        assertEquals(3, manager.getVersion());
        // With the list back under the new version, it is fetched and its empty content replaces
        // the cached entry.
        list("");
        assertEquals(0, update().getNotifications().size());
    }

    @Test
    public void base64AttributesAreDecodedAndAMissingZoneFallsBack() throws Exception {
        version("1x1.0");
        Notification notification = update().getNotifications().get(0);
        assertEquals(7, notification.id);
        assertEquals(NotificationsManager.NOTIFICATION_TYPE.GOOGLE_PLAY_LINK.getInt(), notification.type);
        // The list entry has no zone attribute, so this fallback zone is used.
        assertEquals("Europe/Bucharest", notification.timeZone);
        // The date stays the string given in the list; it is not parsed.
        assertEquals("01.02.2026 10:00:00|Hi|M|L|T", String.join("|", notification.date, notification.title, notification.message,
                notification.link, notification.topic));
    }

    @Test
    public void readStateIsKeptWithTheCachedList() throws Exception {
        version("1x1.0");
        NotificationsManager manager = update();
        assertTrue(manager.areUnread());
        manager.setAllRead();
        // setAllRead lasts: a fresh manager reading the cached list finds nothing unread and
        // exactly one read ID.
        assertFalse(update().areUnread());
        assertEquals(1, update().getNotifications().getReadNotificationsIDs().size());
    }
}
