/*
 * Tests the rules behind the news list: BaseFeeds ordering, removal and filtering, FeedSource date
 * parsing and HTTP timestamps, the string form of Metadata.Source, refreshing FeedSources and
 * Topic from a local server, feed serialization and bookmark storage. setUp resets the app, sets
 * two Global statics, and starts a server on a free port that serves files the tests write into a
 * temporary folder. The helpers feed, titles, world and serve build inputs, and lists are compared
 * by their concatenated titles.
 */
package com.beldenix.newsfeeds.topics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.beldenix.newsfeeds.AppTestSupport;
import com.beldenix.newsfeeds.Global;
import com.beldenix.newsfeeds.articleextractor.Metadata;
import com.beldenix.newsfeeds.database.DataBaseHelper;
import com.beldenix.newsfeeds.stubs.LocalServer;
import com.beldenix.newsfeeds.xmltopics.XmlTopic;
import com.beldenix.newsfeeds.xmltopics.XmlTopics;

import org.jsoup.nodes.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/** The rules the news list rests on: feed lists, feed sources, dates, timestamps and storage. */
@RunWith(RobolectricTestRunner.class)
public class TopicsRulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
        // The filter test passes this same value and expects every feed back.
        Global.FILTER_ALL = "All sources";
        Global.cSCREEN = Global.SCREEN.NEWS_LIST;
        // Port 0 takes any free port, so tests build their addresses with server.url.
        server = AppTestSupport.serve(0, folder.getRoot());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Feeds match by title, source name and date, so a fresh copy with the same three values finds
     * an inserted feed.
     */
    private static Feed feed(String title, String source, long time) {
        Feed feed = new Feed();
        feed.title = title;
        feed.source.name = source;
        feed.date = new Date(time);
        return feed;
    }

    /**
     * Concatenating titles in iteration order gives a compact check of the ordering.
     */
    private static String titles(BaseFeeds feeds) {
        StringBuilder titles = new StringBuilder();
        for (BaseFeed feed : feeds)
            titles.append(feed.title);
        return titles.toString();
    }

    @Test
    public void insertKeepsNewestFirstAndPutsAnEqualDateBeforeItsMatch() {
        BaseFeeds feeds = new BaseFeeds();
        for (String[] f : new String[][]{{"c", "3"}, {"e", "5"}, {"a", "1"}, {"d", "4"}})
            assertTrue(feeds.insert(feed(f[0], "s", Long.parseLong(f[1]))));
        Feed same = feed("x", "s", 3);
        // x has the same date as c and lands before it, which gives the newest-first "edxca".
        feeds.insert(same);

        assertEquals("edxca", titles(feeds));
        // In a list sorted OLDEST_FIRST, insert reports false even when the list is empty.
        assertFalse(new BaseFeeds(BaseFeeds.SORT.OLDEST_FIRST).insert(same));
    }

    @Test
    public void deleteFlagHidesAFeedRemovedFromAnotherListUntilRefreshDropsIt() {
        Feed shared = feed("a", "s", 1);
        BaseFeeds one = new BaseFeeds(), two = new BaseFeeds();
        one.insert(shared);
        two.insert(shared);
        two.insert(feed("b", "s", 2));

        // The index is 1 because b, with the later date, sorts first; a copy with another source
        // name does not match.
        assertEquals(1, two.indexOf(feed("a", "s", 1)));
        assertEquals(-1, two.indexOf(feed("a", "other", 1)));
        // Removing an equal copy from one list flags the shared object as deleted, so the other
        // list no longer finds it, even by the same reference.
        assertTrue(one.remove(feed("a", "s", 1)));
        assertEquals(-1, two.indexOf(shared));
        // refresh drops flagged feeds and returns true only when it removed one, so the second
        // call has nothing left to drop.
        assertTrue(two.refresh());
        assertEquals("b", titles(two));
        assertFalse(two.refresh());
    }

    @Test
    public void filterKeepsEveryFeedForAllSourcesOrOneSourcesFeeds() {
        BaseFeeds feeds = new BaseFeeds();
        feeds.insert(feed("a", "One", 2));
        feeds.insert(feed("b", "Two", 1));

        assertEquals("ab", titles(feeds.filterFeeds(Global.FILTER_ALL)));
        assertEquals("b", titles(feeds.filterFeeds("Two")));
    }

    /**
     * Wraps the text in a pubDate element for parseDate and maps an unparsable text, which gives
     * null, to -1.
     */
    private static long parse(String text, String[] formats) {
        Date date = FeedSource.parseDate(new Element("pubDate").text(text), formats);
        return date == null ? -1 : date.getTime();
    }

    @Test
    public void parseDateReadsTheRssAndAtomFormsOfRealFeeds() {
        long utc = 1767607200000L; // Mon, 05 Jan 2026 10:00:00 GMT
        // A numeric offset, a one-digit day with surrounding whitespace, GMT and EST must all give
        // the same instant: 11:00 at +0100 and 05:00 EST are both 10:00 UTC.
        for (String rss : new String[]{"Mon, 05 Jan 2026 10:00:00 +0000", " Mon, 5 Jan 2026 11:00:00 +0100\n", "Mon, 05 Jan 2026 10:00:00 GMT",
                "Mon, 5 Jan 2026 05:00:00 EST"})
            assertEquals(rss, utc, parse(rss, Global.DATE_FORMAT_RSS));
        for (String atom : new String[]{"2026-01-05T10:00:00Z", "2026-01-05T11:00:00+01:00", "2026-01-05T10:00:00.000Z",
                "2026-01-05T05:00:00.250-05:00"})
            assertEquals(atom, utc, parse(atom, Global.DATE_FORMAT_ATOM) / 1000 * 1000);
        assertEquals(-1, parse("yesterday", Global.DATE_FORMAT_RSS));
    }

    /**
     * Builds a URLConnection whose headers come from the given name-value pairs. connect does
     * nothing, so no network is touched, and an absent header reads as null.
     */
    private static URLConnection headers(String... pairs) throws Exception {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            map.put(pairs[i], pairs[i + 1]);
        return new URLConnection(new URL("http://localhost/")) {
            @Override
            public void connect() {
            }

            @Override
            public String getHeaderField(String name) {
                return map.get(name);
            }
        };
    }

    @Test
    public void timeStampTakesLastModifiedElseTheLaterOfDateAndExpiresElseNow() throws Exception {
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        String early = "Mon, 05 Jan 2026 10:00:00 GMT", late = "Mon, 05 Jan 2026 11:30:00 GMT";

        // Last-Modified is taken even though Date is later, and ETag supplies the tag.
        TimeStamp modified = FeedSource.getTimeStamp(headers("Last-Modified", early, "Date", late, "ETag", "\"v1\""));
        assertEquals(http.parse(early), modified.lastModified);
        assertEquals("\"v1\"", modified.eTag);
        // Without Last-Modified, the later of Date and Expires wins, and If-None-Match supplies
        // the tag when ETag is absent.
        TimeStamp expires = FeedSource.getTimeStamp(headers("Date", early, "Expires", late, "If-None-Match", "\"v2\""));
        assertEquals(http.parse(late), expires.lastModified);
        assertEquals("\"v2\"", expires.eTag);
        // 90 is the gap in minutes between 10:00 and 11:30.
        assertEquals(90, modified.difference(expires));
        assertFalse(modified.equals(expires));
        // Two stamps with the same Last-Modified and tag are equal; the Date header plays no part
        // while Last-Modified is present.
        assertTrue(modified.equals(FeedSource.getTimeStamp(headers("Last-Modified", early, "ETag", "\"v1\""))));
        TimeStamp none = FeedSource.getTimeStamp(headers());
        assertEquals("", none.eTag);
        // With no headers, the tag is empty and the time falls back to the current clock, checked
        // to within a minute.
        assertTrue(Math.abs(none.lastModified.getTime() - System.currentTimeMillis()) < 60000);
    }

    @Test
    public void sourceStringFormSplitsNameAndUrlAtTheStar() {
        // The star character separates the name from the URL, and toString of a clone rejoins them
        // in the same form.
        Metadata.Source source = new Metadata.Source("Wire☆http://wire");
        assertEquals(Arrays.asList("Wire", "http://wire"), Arrays.asList(source.name, source.url));
        assertEquals("Wire☆http://wire", source.clone().toString());
        Metadata.Source plain = new Metadata.Source("Wire");
        // Without the separator, the name and the URL both take the whole string.
        assertEquals(Arrays.asList("Wire", "Wire"), Arrays.asList(plain.name, plain.url));
    }

    /**
     * Takes topic 0 of the app's XmlTopics and points the links of its first feed sources at the
     * given addresses.
     */
    private XmlTopic world(String... links) {
        XmlTopics topics = new XmlTopics(RuntimeEnvironment.getApplication());
        XmlTopic world = topics.getTopic(0);
        for (int i = 0; i < links.length; i++)
            world.getFeedSource(i).setLink(links[i], false);
        return world;
    }

    private void serve(String name, String... items) throws Exception {
        AppTestSupport.write(new File(folder.getRoot(), name), AppTestSupport.rss(items));
    }

    @Test
    public void feedSourcesRefreshKeepsMatchingSourcesAddsNewOnesAndDropsTheRest() throws Exception {
        AppTestSupport.write(new File(folder.getRoot(), "u.xml"), "<rss><channel><item><title>Undated</title></item></channel></rss>");
        // The item has no date, so it is not kept.
        assertEquals(0, FeedSource.getFeeds(server.url("u.xml"), UUID.randomUUID(), "U").size()); // no date to keep it by
        serve("a.xml", "A", "1", "http://localhost/a");
        serve("b.xml", "B", "1", "http://localhost/b");
        serve("c.xml", "C", "1", "http://localhost/c");
        XmlTopic world = world(server.url("a.xml"), server.url("b.xml"));
        FeedSources sources = new FeedSources();
        // add returns the feeds of the topic's enabled sources.
        assertEquals("AB", titles(sources.add(world)));
        FeedSource kept = sources.get(0);

        world.getFeedSource(1).setEnabled(false);
        world.addFeedSource(true, "Cee", "", server.url("c.xml"));
        // Refresh returns only the feeds that are new, those of the added source. The disabled
        // source is dropped and the unchanged one is kept.
        assertEquals("C", titles(sources.refresh(world, BaseTopic.REFRESH.AUTOMATIC, Global.FILTER_ALL)));

        assertEquals(2, sources.size());
        // The kept source is the same object, not a rebuilt one.
        assertSame(kept, sources.get(0));
        assertEquals("Cee", sources.get(1).title);
    }

    @Test
    public void manualRefreshSkipsTheDownloadWhileTheTimestampIsUnchanged() throws Exception {
        serve("a.xml", "Old", "2", "http://localhost/o", "Kept", "3", "http://localhost/k");
        File feedFile = new File(folder.getRoot(), "a.xml");
        long modified = feedFile.lastModified();
        FeedSources sources = new FeedSources();
        sources.add(world(server.url("a.xml")).getFeedSource(0));
        FeedSource source = sources.get(0);

        serve("a.xml", "New", "1", "http://localhost/n", "Kept", "3", "http://localhost/k");
        // Restoring the modification time after rewriting the file keeps the feed's timestamp
        // unchanged. The manual refresh therefore returns nothing and the old feeds stay.
        feedFile.setLastModified(modified);
        assertEquals(0, source.refresh(BaseTopic.REFRESH.MANUAL).size());
        assertEquals("OldKept", titles(source.feeds));

        // A minute later counts as a change: refresh returns only the new item, Old leaves the
        // source's feeds and Kept remains.
        feedFile.setLastModified(modified + 60000);
        assertEquals("New", titles(source.refresh(BaseTopic.REFRESH.MANUAL)));
        assertEquals("KeptNew", titles(source.feeds));
    }

    @Test
    public void feedSerializationKeepsItsFieldsAndImage() throws Exception {
        Feed withImage = feed("t", "s", 1234), without = feed("u", "s", 5678);
        withImage.link = "http://l";
        withImage.description = "d";
        withImage.read = true;
        // Bitmap does not implement Serializable, so this checks the feed's own handling of its
        // image.
        withImage.image = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        withImage.image.eraseColor(Color.RED);
        BaseFeeds feeds = new BaseFeeds();
        feeds.add(withImage);
        feeds.add(without);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(feeds);
        }
        BaseFeeds read;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            read = (BaseFeeds) in.readObject();
        }

        BaseFeed first = read.get(0);
        assertEquals(Arrays.asList("t", "d", "http://l", "s"), Arrays.asList(first.title, first.description, first.link, first.source.name));
        assertEquals(1234, first.date.getTime());
        assertTrue(first.read);
        assertEquals(3, first.image.getWidth());
        assertEquals(Color.RED, first.image.getPixel(1, 1));
        // A feed without an image reads back with a null image.
        assertNull(read.get(1).image);
        assertEquals(5678, read.get(1).date.getTime());
    }

    @Test
    public void topicIsSavedAndReadBackWithItsSources() throws Exception {
        serve("a.xml", "A", "1", "http://localhost/a", "B", "2", "http://localhost/b");
        XmlTopic world = world(server.url("a.xml"), server.url("none.xml"));
        Topic topic = new Topic(RuntimeEnvironment.getApplication(), world, world.getUid());
        // Marks the feed at index 1 of the sorted list as read; the reloaded topic must still show
        // it read.
        topic.setRead(1);
        // With the server stopped, the second Topic can only get its feeds from storage.
        server.stop();

        Topic again = new Topic(RuntimeEnvironment.getApplication(), world, world.getUid());
        assertEquals("AB", titles(again.getSortedFeeds()));
        assertTrue(again.getSortedFeeds().get(1).read);
        // The list holds one name, although the topic has two sources and one of them points at a
        // file the server never had.
        assertEquals(Arrays.asList("World Wire"), again.getFeedSourcesList());
    }

    @Test
    public void bookmarksAreStoredWithTheirArticleUpdatedAndRemoved() {
        BookmarksTopic bookmarks = new BookmarksTopic(RuntimeEnvironment.getApplication());
        Feed older = feed("older", "s", 1000), newer = feed("newer", "s", 2000);
        Article article = new Article();
        article.text = "the text";
        assertTrue(bookmarks.addFeed(older, article));
        assertTrue(bookmarks.addFeed(newer, new Article()));
        // A copy equal by title, source and date counts as a duplicate and is refused.
        assertFalse(bookmarks.addFeed(feed("older", "s", 1000), article));
        article.text = "edited";
        // updateFeed finds the bookmark by an equal copy and stores the changed article with it.
        assertTrue(bookmarks.updateFeed(feed("older", "s", 1000), article));

        BookmarksTopic again = new BookmarksTopic(RuntimeEnvironment.getApplication());
        // A fresh BookmarksTopic reads the bookmarks back from storage, newest first, along with
        // the edited article.
        assertEquals("newerolder", titles(again.getSortedFeeds()));
        assertEquals("edited", again.getFeed(feed("older", "s", 1000)).getArticle(0).text);
        assertTrue(again.removeFeed(feed("newer", "s", 2000)));
        // Removing a bookmark that is already gone reports false.
        assertFalse(again.removeFeed(feed("newer", "s", 2000)));
        assertEquals("older", titles(new BookmarksTopic(RuntimeEnvironment.getApplication()).getSortedFeeds()));
        // The bookmarks topic carries this fixed uid.
        assertEquals(UUID.fromString("b502aecb-b15d-4fe0-a374-f351df008cb3"), again.uid);

        DataBaseHelper helper = new DataBaseHelper(RuntimeEnvironment.getApplication());
        // Upgrading the database from its current version leaves no bookmarks.
        helper.onUpgrade(helper.getWritableDatabase(), DataBaseHelper.VERSION, DataBaseHelper.VERSION + 1);
        helper.close();
        assertEquals(0, new BookmarksTopic(RuntimeEnvironment.getApplication()).getSortedFeeds().size());
    }
}
