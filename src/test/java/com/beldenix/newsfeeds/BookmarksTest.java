/*
 * Covers the bookmark toggle and highlight editing on the details page, and how both persist.
 * setUp serves a bridge page of three paragraphs and a feed holding that page plus an item whose
 * link has no file; both source links name this same feed. toggleBookmark clicks the bookmark
 * icon, waits until no dialog is open and checks the icon's new content description, which names
 * the next action. bookmarks() takes the topic held in Global.topics. A fresh BookmarksTopic built
 * from the activity gives a second count that does not come from that instance.
 */
package com.beldenix.newsfeeds;

import static com.beldenix.newsfeeds.AppTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.beldenix.newsfeeds.activities.MainActivity;
import com.beldenix.newsfeeds.adapter.ArticleWebAppInterface;
import com.beldenix.newsfeeds.topics.BookmarksTopic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;
import java.util.UUID;

/** Bookmarks and highlights, from the details page. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest extends AppTest {
    private static final String BODY = "The council approved the new bridge after a long debate in the town hall. ";

    @Before
    public void setUp() throws Exception {
        File root = folder.getRoot();
        // Each paragraph holds two copies of BODY, so an offline reopen can be checked against the
        // first paragraph exactly.
        AppTestSupport.write(new File(root, "bridge.html"), "<html><head><title>Bridge</title></head><body><div>"
                + ("<p>" + BODY.repeat(2) + "</p>").repeat(3) + "</div></body></html>");
        AppTestSupport.write(new File(root, "wire.xml"), AppTestSupport.rss("Bridge approved", "1", server.url("bridge.html"),
                "Market moves", "3", server.url("none.html")));
        AppTestSupport.setSourceLinks(0, server.url("wire.xml"), server.url("wire.xml"));
    }

    private WebView articleView() {
        return details().findViewById(R.id.articleWebView);
    }

    private void toggleBookmark(String expectedDescription) {
        View bookmark = details().findViewById(R.id.bookmarkImageView);
        bookmark.performClick();
        // The wait passes when no dialog was ever shown or the latest one is closed, so it covers
        // toggles that ask nothing and those that show a dialog.
        AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestDialog() == null || !ShadowAlertDialog.getLatestDialog().isShowing());
        assertEquals(expectedDescription, bookmark.getContentDescription());
    }

    private BookmarksTopic bookmarks() {
        // Looks the topic up by its fixed UUID and casts it, so its count reflects the instance in
        // memory.
        return (BookmarksTopic) Global.topics.get(UUID.fromString("b502aecb-b15d-4fe0-a374-f351df008cb3"));
    }

    @Test
    public void bookmarkIsSavedListedOpenedOfflineAndRemoved() {
        main = AppTestSupport.start(AppTestSupport.launcherIntent());
        RecyclerView bookmarkList = AppTestSupport.newsList(main.get(), 2);
        // Tab 2 is the bookmarks list; when empty, it shows a single row holding the no-bookmark
        // message.
        assertEquals(Arrays.asList(Arrays.asList(main.get().getString(R.string.nobookmark_available))), rows(bookmarkList));

        openRow(AppTestSupport.newsList(main.get(), 0), 1);
        articleScript("council");
        toggleBookmark(main.get().getString(R.string.content_description_remove_bookmark));
        assertEquals(1, bookmarks().getSortedFeeds().size());
        toggleBookmark(main.get().getString(R.string.content_description_bookmark));
        // Saving, removing and saving again must leave exactly one bookmark, both in memory and in
        // a freshly built topic.
        toggleBookmark(main.get().getString(R.string.content_description_remove_bookmark)); // saved again on the same page
        assertEquals(1, new BookmarksTopic(main.get()).getSortedFeeds().size());

        // android.R.id.home returns from the details page to the list.
        main.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        openRow(AppTestSupport.newsList(main.get(), 0), 1); // the page names no site: saved under the source's title
        articleScript("council");
        assertEquals(main.get().getString(R.string.content_description_remove_bookmark), details().findViewById(R.id.bookmarkImageView).getContentDescription());

        main.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        ViewPager2 tabs = main.get().findViewById(R.id.topicsViewPager);
        tabs.setCurrentItem(2);
        // The bookmarks list then has row 0 plus the bookmark at row 1.
        AppTestSupport.waitFor(() -> rows(bookmarkList).size() == 2);
        assertEquals("Bridge approved", rows(bookmarkList).get(1).get(0));

        // With the server stopped, the bookmark must open from saved text, and the script must
        // still start with the first paragraph's two sentences.
        server.stop();
        openRow(bookmarkList, 1);
        assertTrue(articleScript("council").startsWith("setArticle(\"" + BODY.repeat(2).trim()));

        // Removing the bookmark from its own page empties both the shared topic and a rebuilt one.
        toggleBookmark(main.get().getString(R.string.content_description_bookmark));
        assertEquals(0, bookmarks().getSortedFeeds().size());
        assertEquals(0, new BookmarksTopic(main.get()).getSortedFeeds().size());
    }

    @Test
    public void highlightIsMarkedEditedDeletedAndStoredWithTheBookmark() {
        main = AppTestSupport.start(AppTestSupport.launcherIntent());
        openRow(AppTestSupport.newsList(main.get(), 0), 1);
        articleScript("council");
        toggleBookmark(main.get().getString(R.string.content_description_remove_bookmark));

        // The contextual highlight item only makes the page run setHighlight() with no arguments.
        // The page's answer is played below by calling manageHighlight on the Android interface.
        main.get().onContextualMenuItemClicked(new RoboMenuItem(R.id.highlight));
        assertEquals("javascript:setHighlight()", shadowOf(articleView()).getLastLoadedUrl());

        ArticleWebAppInterface page = (ArticleWebAppInterface) shadowOf(articleView()).getJavascriptInterface("Android");
        // manageHighlight(id, colour, flag, note) opens the edit dialog. The swatch matching the
        // colour gets a foreground mark, the other swatches get none, and the note box is
        // prefilled.
        page.manageHighlight("h1", "#ffeb3b", false, "first note");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        LinearLayout swatches = dialog.findViewById(R.id.highlightColors);
        assertNotNull(((FrameLayout) swatches.getChildAt(0)).getForeground());
        assertNull(((FrameLayout) swatches.getChildAt(1)).getForeground());
        assertEquals("first note", ((EditText) dialog.findViewById(R.id.editTextNote)).getText().toString());
        // Picking swatch 1, typing a new note and pressing OK sends setHighlight with that
        // swatch's colour, the unchanged flag and the new note.
        swatches.getChildAt(1).performClick();
        ((EditText) dialog.findViewById(R.id.editTextNote)).setText("second note");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(() -> shadowOf(articleView()).getLastLoadedUrl().startsWith("javascript:setHighlight(\"h1\""));
        assertEquals("javascript:setHighlight(\"h1\", \"#a5d6a7\", false, \"second note\")", shadowOf(articleView()).getLastLoadedUrl());

        // Reopening the dialog and pressing the negative button deletes the highlight, so the page
        // receives removeHighlight with only the id.
        page.manageHighlight("h1", "#a5d6a7", false, "second note");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppTestSupport.waitFor(() -> shadowOf(articleView()).getLastLoadedUrl().startsWith("javascript:removeHighlight"));
        assertEquals("javascript:removeHighlight(\"h1\")", shadowOf(articleView()).getLastLoadedUrl());

        page.manageHighlight("h1", "#123456", true, "own colour"); // no swatch has it
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // OK on a colour that no swatch matches passes the colour and the true flag back
        // unchanged.
        AppTestSupport.waitFor(() -> shadowOf(articleView()).getLastLoadedUrl().contains("own colour"));
        assertEquals("javascript:setHighlight(\"h1\", \"#123456\", true, \"own colour\")", shadowOf(articleView()).getLastLoadedUrl());

        // updateArticle stores the page's marked-up HTML with the bookmark, so reopening it
        // offline must keep the span.
        String marked = "The <span class=\"highlight\" id=\"h2\" data-color=\"#ffeb3b\">council</span> approved";
        page.updateArticle(marked);
        server.stop();
        main.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        ((ViewPager2) main.get().findViewById(R.id.topicsViewPager)).setCurrentItem(2);
        RecyclerView bookmarkList = AppTestSupport.newsList(main.get(), 2);
        AppTestSupport.waitFor(() -> rows(bookmarkList).size() == 2);
        openRow(bookmarkList, 1);
        // Inside the script the markup's quotes appear escaped as \", so the expected text is
        // escaped the same way before matching.
        assertTrue(articleScript("h2").contains(marked.replace("\"", "\\\"")));
    }
}
