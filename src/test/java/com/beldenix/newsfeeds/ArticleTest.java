/*
 * Checks the details page as it is reached three ways: by tapping a list row, by a shared-text
 * intent, and by a link handed back from BrowserActivity. setUp serves a bridge page whose text
 * sits only in its ld+json articleBody, with og tags naming a site and an image. It also serves a
 * market page whose text is plain paragraphs, and two feeds. The first feed lists both pages; the
 * second has one item whose link has no file. Most checks read the script returned by
 * articleScript, whose setArticle call carries the extracted text.
 */
package com.beldenix.newsfeeds;

import static com.beldenix.newsfeeds.AppTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.beldenix.newsfeeds.activities.BrowserActivity;
import com.beldenix.newsfeeds.activities.MainActivity;
import com.beldenix.newsfeeds.topics.BaseFeed;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The details page: opened from the list, from a shared link, and from the browser. */
@RunWith(RobolectricTestRunner.class)
public class ArticleTest extends AppTest {
    /**
     * Five copies form the bridge page's articleBody. The script must start with those copies
     * trimmed, which drops the trailing space of the last copy.
     */
    private static final String BODY = "The council approved the new bridge after a long debate. ";

    @Before
    public void setUp() throws Exception {
        File root = folder.getRoot();
        // A real drawable file is served as the og:image, so the details page can decode it into
        // an ImageView drawable.
        Files.copy(Paths.get("src/main/res/drawable/world_wire.png"), new File(root, "photo.png").toPath());
        // The visible body holds only "Menu", so a passing test shows the article came from the
        // ld+json articleBody and not from the paragraphs.
        AppTestSupport.write(new File(root, "bridge.html"), "<html lang=\"en\"><head><title>Bridge</title>"
                + "<meta property=\"og:site_name\" content=\"Wire Site\"><meta property=\"og:image\" content=\"" + server.url("photo.png") + "\">"
                + "<script type=\"application/ld+json\">{\"articleBody\": \"" + BODY.repeat(5) + "\"}</script></head>"
                + "<body><p>Menu</p></body></html>");
        // Three paragraphs of two sentences each give the market page enough running text to be
        // extracted as its article.
        AppTestSupport.write(new File(root, "market.html"), "<html><head><title>Market moves</title></head><body><div>"
                + ("<p>" + "The market moves to the old station hall, with room for twice the stalls. ".repeat(2) + "</p>").repeat(3)
                + "</div></body></html>");
        AppTestSupport.write(new File(root, "wire.xml"), AppTestSupport.rss("Bridge approved", "1", server.url("bridge.html"),
                "Market moves", "3", server.url("market.html")));
        AppTestSupport.write(new File(root, "globe.xml"), AppTestSupport.rss("Globe story", "2", server.url("none.html")));
        AppTestSupport.setSourceLinks(0, server.url("wire.xml"), server.url("globe.xml"));
    }

    @Test
    public void tappingAnItemOpensItsArticleAndBackReturnsToTheList() {
        main = AppTestSupport.start(AppTestSupport.launcherIntent());
        RecyclerView list = AppTestSupport.newsList(main.get(), 0);
        // Row 1 is the bridge item, whose title is checked below.
        openRow(list, 1);

        String script = articleScript("World Wire"); // the source's title, not the page's og:site_name
        ViewPager2 pager = main.get().findViewById(R.id.newsViewPager);
        // The pager's current item equals NEWS_DETAILS.getInt(), so the screen values double as
        // pager page indexes.
        assertEquals(Global.SCREEN.NEWS_DETAILS.getInt(), pager.getCurrentItem());
        assertTrue(script.startsWith("setArticle(\"" + BODY.repeat(5).trim() + "\""));
        assertTrue(script.contains("\"" + server.url("").replaceAll("/$", "").replaceAll(":\\d+$", "") + "\""));
        assertEquals("Bridge approved", ((TextView) details().findViewById(R.id.titleTextView)).getText().toString());
        assertNotNull(((ImageView) details().findViewById(R.id.articleImageView)).getDrawable());
        // Opening the item marks its row read, which shows as a fixed prefix on the row's first
        // text.
        assertTrue(rows(list).get(1).get(0).startsWith("\uD83D\uDC41"));

        main.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppTestSupport.waitFor(() -> pager.getCurrentItem() == Global.SCREEN.NEWS_LIST.getInt());
        assertEquals(Global.SCREEN.NEWS_LIST, Global.cSCREEN);
    }

    @Test
    public void openingAFilteredItemMarksThatItemRead() {
        main = AppTestSupport.start(AppTestSupport.launcherIntent());
        RecyclerView list = AppTestSupport.newsList(main.get(), 0);
        // Reading the rows first makes sure row 0, with the filter spinner, exists before the
        // spinner is looked up.
        rows(list);
        ((Spinner) list.getChildAt(0).findViewById(R.id.newsSourceFilterSpinner)).setSelection(1, false); // World Wire
        // With the filter on, the list shows row 0 plus that source's two items, three rows in
        // all.
        AppTestSupport.waitFor(() -> rows(list).size() == 3);
        openRow(list, 2); // Market moves, second of the filtered list, third of the topic
        articleScript("old station");

        // The read flags are checked on the topic's sorted feeds, where Market moves is at index
        // 2, after Globe story; only that feed may be marked read.
        AppTestSupport.waitFor(() -> Global.topics.getSelected().getSortedFeeds().get(2).read);
        for (BaseFeed feed : Global.topics.getSelected().getSortedFeeds())
            assertEquals(feed.title, feed.title.equals("Market moves"), feed.read);
    }

    @Test
    public void sharedLinkOpensItsArticle() {
        main = AppTestSupport.start(AppTestSupport.sharedTextIntent(server.url("market.html")));

        String script = articleScript("old station");
        assertTrue(script.startsWith("setArticle(\"The market moves"));
        assertEquals("Market moves", ((TextView) details().findViewById(R.id.titleTextView)).getText().toString());
        assertEquals(Global.SCREEN.NEWS_DETAILS, Global.cSCREEN);
    }

    @Test
    public void sharedTextThatIsNoLinkGivesTheToastAndTheList() {
        main = AppTestSupport.start(AppTestSupport.sharedTextIntent("see this"));

        assertEquals(main.get().getString(R.string.url_invalid), ShadowToast.getTextOfLatestToast());
        assertEquals(Global.SCREEN.NEWS_LIST.getInt(), ((ViewPager2) main.get().findViewById(R.id.newsViewPager)).getCurrentItem());

        // A shared-text intent with null text must leave the list screen and an empty
        // Global.SharedUri.link after a restart.
        restart(AppTestSupport.sharedTextIntent(null));
        assertEquals(Global.SCREEN.NEWS_LIST, Global.cSCREEN);
        assertEquals("", Global.SharedUri.link);
    }

    @Test
    public void browserOpensTheSourceAndHandsTheFollowedLinkBackToTheDetails() {
        main = AppTestSupport.start(AppTestSupport.launcherIntent());
        openRow(AppTestSupport.newsList(main.get(), 0), 1);
        articleScript("World Wire");
        details().findViewById(R.id.gotoSourceButton).performClick();
        Intent browse = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browse.getComponent().getClassName());
        // The source button starts BrowserActivity with the item's link in the url extra.
        assertEquals(server.url("bridge.html"), browse.getStringExtra("url"));

        // Pausing main stands for leaving it while the browser runs; after resume, main shows the
        // link the browser left in Global.SharedUri.link.
        main.pause();
        ActivityController<BrowserActivity> browser = Robolectric.buildActivity(BrowserActivity.class, browse).setup();
        WebView web = browser.get().findViewById(R.id.browserWebView);
        assertEquals(server.url("bridge.html"), shadowOf(web).getLastLoadedUrl());
        // Calling shouldOverrideUrlLoading directly stands for the user following a link to the
        // market page, so extract hands back that page and not the first one.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.url("market.html"));
        browser.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_extract_article));
        assertTrue(browser.get().isFinishing());
        browser.pause().stop().destroy();
        main.resume();

        assertTrue(articleScript("old station").startsWith("setArticle(\"The market moves"));
    }

    @Test
    public void browserHandsBackItsOwnPageAndShowsItWhateverItsTitle() {
        ActivityController<BrowserActivity> browser = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class).putExtra("url", server.url("bridge.html"))).setup();
        WebView web = browser.get().findViewById(R.id.browserWebView);
        // The action bar title follows whatever title the page reports through onReceivedTitle.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Yahoo! News");
        assertEquals("Yahoo! News", String.valueOf(browser.get().getSupportActionBar().getTitle()));

        browser.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_extract_article)); // no link followed
        assertEquals(server.url("bridge.html"), Global.SharedUri.link);
        browser.pause().stop().destroy();
    }

    @Test
    public void browserWithoutALinkShowsTheNoDataCard() {
        // Without a url extra the browser has nothing to load and shows the no-data card.
        ActivityController<BrowserActivity> browser = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class)).setup();

        assertEquals(View.VISIBLE, browser.get().findViewById(R.id.nodataCardView).getVisibility());
        browser.pause().stop().destroy();
    }
}
