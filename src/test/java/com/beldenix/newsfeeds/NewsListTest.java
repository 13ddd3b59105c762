/*
 * Drives the news list of the first topic from start to finish. setUp writes an RSS feed and an
 * Atom feed into the folder the test server serves and points the topic's two sources at them.
 * Each test then starts the app and reads the list back as rows of cell texts. Row 0 is always the
 * source-filter header, so every expected title list begins with its text. The tests cover
 * ordering and the max-age cut, filtering by source, the on-disk cache, refresh, the classic row
 * layout and a topic that gets no data.
 */
package com.beldenix.newsfeeds;

import static com.beldenix.newsfeeds.AppTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beldenix.newsfeeds.activities.MainActivity;
import com.beldenix.newsfeeds.fragments.NewsListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewsListTest extends AppTest {

    @Before
    public void setUp() throws Exception {
        // Three items aged 2, 50 and 240. Under the default max age only the first two are
        // expected, so "Wire ten days" is the one cut by age.
        AppTestSupport.write(new File(folder.getRoot(), "wire.xml"), AppTestSupport.rss(
                "Wire two hours", "2", "http://localhost/a", "Wire two days", "50", "http://localhost/b",
                "Wire ten days", "240", "http://localhost/c"));
        // A one-entry Atom feed, written by hand rather than through rss(), so the list is shown
        // merging RSS and Atom items.
        AppTestSupport.write(new File(folder.getRoot(), "globe.xml"), "<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\">"
                + "<updated>{{atom:0}}</updated><entry><title>Globe one hour</title><link href=\"http://localhost/d\"/>"
                + "<published>{{atom:-1}}</published><content>Atom item</content></entry></feed>");
        // Each test calls start() only after this, so the topic's sources already point at the
        // served files on the first fetch.
        AppTestSupport.setSourceLinks(0, server.url("wire.xml"), server.url("globe.xml"));
    }

    /**
     * Keeps the first cell of each row: an item's title, or for row 0 the filter header's current
     * text.
     */
    private static List<String> titles(RecyclerView list) {
        List<List<String>> rows = rows(list);
        String[] titles = new String[rows.size()];
        for (int i = 0; i < rows.size(); i++)
            titles[i] = rows.get(i).get(0);
        return Arrays.asList(titles);
    }

    @Test
    public void topicTabListsItsFeedsNewestFirstWithinMaxAgeAndFiltersBySource() {
        main = AppTestSupport.start(AppTestSupport.launcherIntent());
        RecyclerView list = AppTestSupport.newsList(main.get(), 0);

        // Globe's entry sits between nothing and the Wire items, so the sources are merged by age
        // rather than listed one after the other.
        assertEquals(Arrays.asList("All sources", "Globe one hour", "Wire two hours", "Wire two days"), titles(list));

        // The filter spinner lives in the header, which is the list's first child.
        Spinner filter = list.getChildAt(0).findViewById(R.id.newsSourceFilterSpinner);
        // The two sources plus the "All sources" entry.
        assertEquals(3, filter.getCount());
        filter.setSelection(2, false); // World Wire
        // The list is rebuilt after the selection, so this waits for three rows: the header plus
        // the two Wire items.
        AppTestSupport.waitFor(() -> titles(list).size() == 3);
        assertEquals(Arrays.asList("World Wire", "Wire two hours", "Wire two days"), titles(list));
    }

    @Test
    public void topicIsCachedAndShownOnTheNextStartWithoutTheServer() {
        main = AppTestSupport.start(AppTestSupport.launcherIntent());
        AppTestSupport.newsList(main.get(), 0);
        // The cache file is named after the topic's uid and kept in the app's files directory.
        String uid = Global.xmlTopics.getTopic(0).getUid().toString();
        assertTrue(main.get().getFileStreamPath(uid + ".dat").exists());
        // With the server down, the list after the restart can only come from that file.
        server.stop();
        restart(AppTestSupport.launcherIntent());
        RecyclerView list = AppTestSupport.newsList(main.get(), 0);
        assertEquals(Arrays.asList("All sources", "Globe one hour", "Wire two hours", "Wire two days"), titles(list));
    }

    @Test
    public void pullToRefreshTakesInAChangedFeed() throws Exception {
        main = AppTestSupport.start(AppTestSupport.launcherIntent());
        RecyclerView list = AppTestSupport.newsList(main.get(), 0);
        File wire = new File(folder.getRoot(), "wire.xml");
        // The rewritten feed adds an item aged 0 and drops the two-day item.
        AppTestSupport.write(wire, AppTestSupport.rss("Wire just now", "0", "http://localhost/e",
                "Wire two hours", "2", "http://localhost/a"));
        // Moves the file's modification time 120000 ms (two minutes) past now, so the rewritten
        // feed never carries the same time as the copy already fetched.
        wire.setLastModified(System.currentTimeMillis() + 120000);

        ((NewsListFragment) AppTestSupport.newsTab(main.get(), 0)).onRefresh();
        // onRefresh fetches off the main thread, so this polls until the new title shows.
        AppTestSupport.waitFor(() -> titles(list).contains("Wire just now"));

        // "Wire two days" is gone because the new feed no longer carries it, not because of its
        // age.
        assertEquals(Arrays.asList("All sources", "Wire just now", "Globe one hour", "Wire two hours"), titles(list));
    }

    @Test
    public void classicLayoutShowsSourceDescriptionAndDate() {
        // Stored before start, so the rows are bound in the classic layout from the first bind.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("feedsViewType", Global.FEEDS_DISPLAY_MODE.CLASSIC.getInt()).commit();
        main = AppTestSupport.start(AppTestSupport.launcherIntent());
        // Row 1 is the newest item, just under the header.
        List<String> row = rows(AppTestSupport.newsList(main.get(), 0)).get(1);

        assertEquals("Globe one hour", row.get(0));
        assertEquals("Atom item", row.get(1));
        assertEquals("Daily Globe", row.get(2));
        // The date cell: abbreviated weekday, two-digit day, abbreviated month, four-digit year
        // and a 24-hour time.
        assertTrue(row.get(3).matches("\\w{3}, \\d{2} \\w{3} \\d{4} \\d{2}:\\d{2}:\\d{2}"));
    }

    @Test
    public void topicWithNoReachableSourceShowsTheNoDataRow() {
        main = AppTestSupport.start(AppTestSupport.launcherIntent());
        RecyclerView list = AppTestSupport.newsList(main.get(), 1); // TECHNOLOGY: its source is not served

        // The whole list is one row holding the no-data text, with no filter header.
        assertEquals(Arrays.asList(Arrays.asList(main.get().getString(R.string.nodata_available))), rows(list));
    }
}
