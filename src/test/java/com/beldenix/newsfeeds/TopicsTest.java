/*
 * Drives the topics screen, which has one page per topic listing its sources and a last "All
 * topics" page. setUp serves three feeds plus a site page linking to feeds in several URL forms,
 * then opens the screen and waits for its tabs. Helpers switch pages, answer the latest dialog,
 * add through the floating button and send raw touch events. Changes are checked on the tabs, on
 * the topics saved to disk by a fresh XmlTopics, and on the main screen's tabs. The tests cover
 * enabling, renaming, deleting and adding topics, dragging rows, editing sources, recreation
 * during a link check, and finding feeds on a page.
 */
package com.beldenix.newsfeeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beldenix.newsfeeds.activities.MainActivity;
import com.beldenix.newsfeeds.adapter.AllTopicsAdapter;
import com.beldenix.newsfeeds.adapter.ScreenSlidePagerAdapter;
import com.beldenix.newsfeeds.custom.ViewPagerTabs;
import com.beldenix.newsfeeds.xmltopics.XmlTopic;
import com.beldenix.newsfeeds.xmltopics.XmlTopics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The topics screen. */
@RunWith(RobolectricTestRunner.class)
public class TopicsTest extends AppTest {
    private ViewPagerTabs tabs;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.write(new File(folder.getRoot(), "feeds/alpha.xml"), AppTestSupport.rss("Alpha news", "1", "http://localhost/a"));
        AppTestSupport.write(new File(folder.getRoot(), "feeds/beta.xml"), AppTestSupport.rss("Beta news", "2", "http://localhost/b"));
        AppTestSupport.write(new File(folder.getRoot(), "feeds/gamma.xml"), AppTestSupport.rss("Gamma news", "3", "http://localhost/c"));
        AppTestSupport.write(new File(folder.getRoot(), "site/rss.xml"), AppTestSupport.rss("Site news", "4", "http://localhost/s"));
        // The page links to feeds by a relative path, a root-relative path, a scheme-relative URL
        // and a plain name, and adds one non-feed page. Four feeds should be found and resolved to
        // absolute links.
        AppTestSupport.write(new File(folder.getRoot(), "site/index.html"), "<html><body><a href=\"../feeds/alpha.xml\">Alpha</a>"
                + "<a href=\"/feeds/beta.xml\">Beta</a><a href=\"rss-help.html\">About RSS</a>"
                + "<a href=\"" + server.url("feeds/gamma.xml").substring("http:".length()) + "\">Gamma</a><a href=\"rss.xml\">Site</a></body></html>");
        AppTestSupport.write(new File(folder.getRoot(), "site/rss-help.html"), "<html><body><p>Feeds explained</p></body></html>");
        main = AppTestSupport.start(AppTestSupport.launcherIntent());
        main.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_topics));
        // The lambda also stores the tabs in the field for the helpers below.
        AppTestSupport.waitFor(() -> (tabs = Global.TopicsInfo.viewPagerTabs) != null && tabs.getTabCount() > 0);
    }

    private List<String> topicTabs() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++)
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        return titles;
    }

    /**
     * Waits for pending saves, then loads the topics from storage in a new object, so the result
     * shows what was written and not the in-memory list. A trailing "-" marks a disabled topic.
     */
    private List<String> savedTopics() {
        AppTestSupport.waitForSaves(Global.xmlTopics);
        XmlTopics saved = new XmlTopics(RuntimeEnvironment.getApplication());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < saved.getTopicsCount(); i++)
            titles.add(saved.getTopic(i).getTitle() + (saved.getTopic(i).isEnabled() ? "" : "-"));
        return titles;
    }

    /** The list on the current page: a topic's sources, or All topics. */
    private RecyclerView pageList(int page) {
        Global.TopicsInfo.viewPager.setCurrentItem(page);
        View pageView = ((ScreenSlidePagerAdapter) Global.TopicsInfo.viewPager.getAdapter()).getItem(page).getView();
        // The last tab is All topics, with its own list id; every other page lists a topic's
        // sources.
        RecyclerView list = pageView.findViewById(page == tabs.getTabCount() - 1 ? R.id.allTopicsListView : R.id.topicSourcesListView);
        // Waits until every adapter item has a laid-out child, so getChildAt(i) matches position
        // i.
        AppTestSupport.waitFor(() -> list.getChildCount() == list.getAdapter().getItemCount());
        return list;
    }

    private void press(int button) {
        latestDialog().getButton(button).performClick();
        // The click's handlers are posted, so the main looper is idled before checking their
        // effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private void addFromFab(String text) {
        main.get().findViewById(R.id.fabButton).performClick();
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.topicTitleEditText) != null ? (EditText) dialog.findViewById(R.id.topicTitleEditText)
                : (EditText) dialog.findViewById(R.id.sourceLinkEditText)).setText(text);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Obtained events come from a pool, so each is recycled after dispatch.
        event.recycle();
    }

    @Test
    public void screenHasAPagePerTopicAndAllTopicsWithTabsHelpAndAddButton() {
        assertEquals(Arrays.asList("WORLD", "TECHNOLOGY", "SCIENCE", "All topics"), topicTabs());
        TextView firstTab = (TextView) ((android.view.ViewGroup) tabs.getTabAt(0).view).getChildAt(1);
        // The selected first tab is drawn in bold with the tabs typeface.
        assertEquals(Typeface.create(Global.tabsTypeface, Typeface.BOLD), firstTab.getTypeface());

        View help = ((android.view.ViewGroup) main.get().findViewById(R.id.helpTopicsFrameLayout)).getChildAt(0);
        assertEquals(View.VISIBLE, help.getVisibility());
        touch(help, MotionEvent.ACTION_DOWN, 10, 10);
        // Any touch dismisses the help overlay, and the dismissal is recorded under helpTopics.
        assertEquals(View.GONE, help.getVisibility());
        assertEquals(3.7f, PreferenceManager.getDefaultSharedPreferences(main.get()).getFloat("helpTopics", 0f), 0f);

        View fab = main.get().findViewById(R.id.fabButton);
        Global.TopicsInfo.viewPager.setCurrentItem(3);
        assertEquals(3, tabs.getSelectedTabPosition());
        assertEquals(main.get().getString(R.string.content_description_add_topic), fab.getContentDescription());
        Global.TopicsInfo.viewPager.setCurrentItem(1);
        // The button's description follows the page: adding a topic on All topics, adding a source
        // on a topic page.
        assertEquals(main.get().getString(R.string.content_description_add_topic_source), fab.getContentDescription());
    }

    @Test
    public void allTopicsEnablesRenamesDeletesAndAddsTopics() {
        RecyclerView topics = pageList(3);
        // Tapping the title toggles the topic, turning the disabled SCIENCE on.
        topics.getChildAt(2).findViewById(R.id.topicTitleTextView).performClick(); // SCIENCE on
        assertTrue(((CheckBox) topics.getChildAt(2).findViewById(R.id.enabledCheckBox)).isChecked());

        topics.getChildAt(0).findViewById(R.id.topicTitleTextView).performLongClick();
        ((EditText) latestDialog().findViewById(R.id.topicTitleEditText)).setText("Global");
        // In the edit dialog the neutral button saves the new title; the title is stored
        // upper-cased.
        press(DialogInterface.BUTTON_NEUTRAL);
        topics.getChildAt(1).findViewById(R.id.topicTitleTextView).performLongClick();
        // The positive button of the same dialog deletes the topic.
        press(DialogInterface.BUTTON_POSITIVE); // delete TECHNOLOGY
        addFromFab("sport");
        // Tabs are rebuilt after the add, so this waits for SPORT in third place.
        AppTestSupport.waitFor(() -> topicTabs().size() == 4 && topicTabs().get(2).equals("SPORT"));

        assertEquals(Arrays.asList("GLOBAL", "SCIENCE", "SPORT", "All topics"), topicTabs());
        // No "-" on any saved title, so SCIENCE was saved as enabled.
        assertEquals(Arrays.asList("GLOBAL", "SCIENCE", "SPORT"), savedTopics());
        topics.getChildAt(0).findViewById(R.id.topicTitleTextView).performLongClick();
        press(DialogInterface.BUTTON_POSITIVE); // delete the renamed GLOBAL
        assertEquals(Arrays.asList("SCIENCE", "SPORT", "All topics"), topicTabs());
        main.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        AppTestSupport.waitFor(() -> AppTestSupport.tabTitles(main.get()).size() == 3);
        // The main screen gets the change on return; Bookmarks stays last.
        assertEquals(Arrays.asList("SCIENCE", "SPORT", "Bookmarks"), AppTestSupport.tabTitles(main.get()));
    }

    @Test
    public void draggingATopicRowMovesItAndItsLongPressStillOpensTheDialog() {
        RecyclerView topics = pageList(3);
        View first = topics.getChildAt(0), third = topics.getChildAt(2);
        // Touches go 5 px from the right edge, where the drag starts, unlike the title-side touch
        // at the end of this test.
        float x = topics.getWidth() - 5;
        touch(topics, MotionEvent.ACTION_DOWN, x, first.getTop() + first.getHeight() / 2f);
        // Holding down raises the overlay image of the row being dragged.
        AppTestSupport.waitFor(() -> main.get().findViewById(R.id.overlayImageView).getVisibility() == View.VISIBLE);
        touch(topics, MotionEvent.ACTION_MOVE, x, first.getTop() + first.getHeight()); // picked up by the list
        // Dropped over the middle of the third row, so WORLD moves from index 0 to index 2.
        touch(topics, MotionEvent.ACTION_MOVE, x, third.getTop() + third.getHeight() / 2f);
        touch(topics, MotionEvent.ACTION_UP, x, third.getTop() + third.getHeight() / 2f);

        assertEquals(View.GONE, main.get().findViewById(R.id.overlayImageView).getVisibility());
        AppTestSupport.waitFor(() -> topicTabs().get(2).equals("WORLD"));
        assertEquals(Arrays.asList("TECHNOLOGY", "SCIENCE", "WORLD", "All topics"), topicTabs());
        // The order is saved too; SCIENCE is still disabled, as at start.
        assertEquals(Arrays.asList("TECHNOLOGY", "SCIENCE-", "WORLD"), savedTopics());

        RecyclerView moved = pageList(3); // WORLD back up to the top in one move
        ((AllTopicsAdapter) moved.getAdapter()).moveItem(2, 0);
        ((ScreenSlidePagerAdapter) Global.TopicsInfo.viewPager.getAdapter()).moveItem(2, 0);
        // The tabs are rebuilt from the pager only when told.
        tabs.notifyDataSetChanged();
        assertEquals(Arrays.asList("WORLD", "TECHNOLOGY", "SCIENCE", "All topics"), topicTabs());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 3; i++) // the row each position will show, as the adapter told the list
            rows.add(((TextView) moved.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.topicTitleTextView)).getText().toString());
        assertEquals(Arrays.asList("WORLD", "TECHNOLOGY", "SCIENCE"), rows);

        RecyclerView list = pageList(3);
        // Row 1 is now TECHNOLOGY.
        View title = list.getChildAt(1).findViewById(R.id.topicTitleTextView);
        ShadowAlertDialog.reset();
        // A press held on the title side, away from the edge, is not a drag; held long enough it
        // opens the edit dialog.
        touch(list, MotionEvent.ACTION_DOWN, title.getLeft() + 5, list.getChildAt(1).getTop() + list.getChildAt(1).getHeight() / 2f);
        AppTestSupport.waitFor(() -> latestDialog() != null);
        assertEquals("TECHNOLOGY", ((EditText) latestDialog().findViewById(R.id.topicTitleEditText)).getText().toString());
        assertEquals(View.GONE, main.get().findViewById(R.id.overlayImageView).getVisibility());
    }

    @Test
    public void sourcesAreToggledAndUpdatedOnlyWithATitledFeedLink() {
        RecyclerView sources = pageList(0);
        XmlTopic world = Global.xmlTopics.getTopic(0);
        // Tapping a source row toggles it, turning WORLD's second source off.
        sources.getChildAt(1).performClick();
        assertFalse(world.getFeedSource(1).isEnabled());
        assertFalse(((CheckBox) sources.getChildAt(1).findViewById(R.id.enabledCheckBox)).isChecked());

        // An empty title, a link to an HTML page, then a titled feed link. Only the last is
        // accepted.
        String[][] updates = {{"", server.url("feeds/alpha.xml")}, {"Alpha", server.url("site/index.html")},
                {"Alpha", server.url("feeds/alpha.xml")}};
        String[] toasts = {main.get().getString(R.string.rss_title_cannot_be_empty), main.get().getString(R.string.rss_link_error), null};
        for (int i = 0; i < updates.length; i++) {
            ShadowToast.reset();
            sources.getChildAt(0).performLongClick();
            ((EditText) latestDialog().findViewById(R.id.sourceTitleEditText)).setText(updates[i][0]);
            ((EditText) latestDialog().findViewById(R.id.sourceLinkEditText)).setText(updates[i][1]);
            // Neutral saves the edit; the link is checked asynchronously before anything is
            // stored.
            press(DialogInterface.BUTTON_NEUTRAL);
            if (toasts[i] != null) {
                AppTestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
                assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
                // A rejected edit leaves the source as it was.
                assertEquals("World Wire", world.getFeedSource(0).getTitle());
            }
        }
        // The accepted edit arrives only after its link check, so this waits for it.
        AppTestSupport.waitFor(() -> world.getFeedSource(0).getTitle().equals("Alpha"));
        assertEquals(server.url("feeds/alpha.xml"), world.getFeedSource(0).getLink());
        assertEquals("Alpha", ((TextView) sources.getChildAt(0).findViewById(R.id.sourceTitleTextView)).getText().toString());
    }

    @Test
    public void recreatedScreenListsItsSourcesAndDropsTheLinkCheckItOutlived() {
        pageList(1);
        ShadowAlertDialog.reset();
        addFromFab(server.url("feeds/beta.xml")); // checked for at least two seconds
        // Recreating while the link check runs rebuilds the screen from scratch.
        main.recreate();
        AppTestSupport.waitFor(() -> Global.TopicsInfo.viewPager.getAdapter() != null);
        RecyclerView sources = Global.TopicsInfo.viewPager.findViewById(R.id.topicSourcesListView);
        // Page 0 is the first in the new pager, so this finds WORLD's two sources.
        AppTestSupport.waitFor(() -> sources.getAdapter() != null && sources.getChildCount() == 2);
        assertEquals("World Wire", ((TextView) sources.getChildAt(0).findViewById(R.id.sourceTitleTextView)).getText().toString());

        long checked = System.currentTimeMillis() + 2500;
        AppTestSupport.waitFor(() -> System.currentTimeMillis() > checked);
        // After the check would have ended, the latest dialog is still the progress dialog, so the
        // outlived check opened no result dialog.
        assertTrue(ShadowAlertDialog.getLatestDialog() instanceof android.app.ProgressDialog);
    }

    private RecyclerView foundFeeds() {
        // The found-feeds dialog appears only after the link has been checked.
        AppTestSupport.waitFor(() -> latestDialog() != null && latestDialog().findViewById(R.id.foundFeedsRecyclerView) != null);
        RecyclerView found = latestDialog().findViewById(R.id.foundFeedsRecyclerView);
        AppTestSupport.waitFor(() -> found.getChildCount() == found.getAdapter().getItemCount());
        return found;
    }

    @Test
    @Config(qualifiers = "h1000dp") // room for every found feed
    public void addingSourcesTakesAFeedLinkOrTheFeedsFoundOnAPage() {
        pageList(1); // TECHNOLOGY
        XmlTopic technology = Global.xmlTopics.getTopic(1);
        addFromFab(server.url("feeds/alpha.xml"));
        RecyclerView direct = foundFeeds();
        assertEquals(1, direct.getChildCount());
        CheckBox enabled = direct.getChildAt(0).findViewById(R.id.enabledCheckBox);
        // A found row starts unchecked.
        assertFalse(enabled.isChecked());
        ((EditText) direct.getChildAt(0).findViewById(R.id.linkTitleEditText)).setText("Beta");
        ((EditText) direct.getChildAt(0).findViewById(R.id.linkEditText)).setText(server.url("feeds/beta.xml"));
        // Editing the row's title and link checks it.
        assertTrue(enabled.isChecked());
        enabled.performClick(); // off, and still off when the row is bound again
        // The checkbox state is kept by the adapter, so rebinding the row must show it still off.
        direct.getAdapter().notifyItemChanged(0);
        AppTestSupport.waitFor(() -> !direct.isLayoutRequested());
        assertFalse(((CheckBox) direct.getChildAt(0).findViewById(R.id.enabledCheckBox)).isChecked());
        // On again before confirming, so the row is added.
        direct.getChildAt(0).findViewById(R.id.enabledCheckBox).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // TECHNOLOGY had one source, so the new one is at index 1.
        assertEquals(Arrays.asList("Beta", server.url("feeds/beta.xml")), Arrays.asList(technology.getFeedSource(1).getTitle(),
                technology.getFeedSource(1).getLink()));

        ShadowAlertDialog.reset();
        addFromFab(server.url("site/index.html"));
        RecyclerView found = foundFeeds();
        assertEquals(4, found.getChildCount());
        // The first title is taken from the link's text; "../feeds/alpha.xml" resolves against
        // site/ to feeds/alpha.xml.
        assertEquals("Alpha", ((EditText) found.getChildAt(0).findViewById(R.id.linkTitleEditText)).getText().toString());
        assertEquals(server.url("feeds/beta.xml"), ((EditText) found.getChildAt(1).findViewById(R.id.linkEditText)).getText().toString());
        assertEquals(server.url("feeds/gamma.xml"), ((EditText) found.getChildAt(2).findViewById(R.id.linkEditText)).getText().toString());
        // The help page is not listed even though its name mentions RSS, since it is not a feed.
        assertEquals(server.url("site/rss.xml"), ((EditText) found.getChildAt(3).findViewById(R.id.linkEditText)).getText().toString());
        for (int row = 1; row < 4; row++)
            ((EditText) found.getChildAt(row).findViewById(R.id.linkTitleEditText)).setText("");
        press(DialogInterface.BUTTON_POSITIVE);
        // One source at start, Beta and Alpha added: 3.
        assertEquals(3, technology.getFeedSourcesCount());
        assertEquals(server.url("feeds/alpha.xml"), technology.getFeedSource(2).getLink());

        ShadowToast.reset();
        addFromFab(server.url("site/rss-help.html"));
        AppTestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        // A page with no feed links gives the link error instead of a found-feeds dialog.
        assertEquals(main.get().getString(R.string.rss_link_error), ShadowToast.getTextOfLatestToast());

        main.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        RecyclerView news = AppTestSupport.newsList(main.get(), 1);
        // TECHNOLOGY's original source is not served, so the rows are the header plus the two
        // added feeds.
        AppTestSupport.waitFor(() -> AppTestSupport.rows(news).size() == 3);
        // Alpha's age 1 puts it above Beta's 2.
        assertEquals("Alpha news", AppTestSupport.rows(news).get(1).get(0));
        assertEquals("Beta news", AppTestSupport.rows(news).get(2).get(0));
    }
}
