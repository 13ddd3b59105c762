/*
 * Exercises read-aloud through the toolbar's speak item against Robolectric's TextToSpeech. setUp
 * serves three article pages and two feeds for the first topic, so each item has a page with
 * enough body text. The tests report the engine's init result themselves through its init
 * listener, then tap the item and read back the spoken texts and the item's icon. Each read item
 * speaks its title and then its page text, so n items give 2n entries. The tests also cover
 * stopping, skipping read items, the loading and unsupported states, and pitch and rate from
 * settings.
 */
package com.beldenix.newsfeeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.beldenix.newsfeeds.activities.MainActivity;
import com.beldenix.newsfeeds.custom.TTS;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** Read aloud, with Robolectric's TextToSpeech standing in for the engine. */
@RunWith(RobolectricTestRunner.class)
public class ReadAloudTest extends AppTest {

    @Before
    public void setUp() throws Exception {
        // Each page has two paragraphs of one sentence repeated eight times, so the body, not the
        // title, is what gets read as the article.
        for (String name : new String[]{"alpha", "beta", "gamma"})
            AppTestSupport.write(new File(folder.getRoot(), name + ".html"), "<html><head><title>" + name + "</title></head><body><div>"
                    + ("<p>" + ("The " + name + " story goes on. ").repeat(8) + "</p>").repeat(2) + "</div></body></html>");
        // Alpha and Gamma come from the first source and Beta from the second; ages 1, 2 and 3
        // give the newest-first order Alpha, Beta, Gamma.
        AppTestSupport.write(new File(folder.getRoot(), "wire.xml"), AppTestSupport.rss("Alpha", "1", server.url("alpha.html"),
                "Gamma", "3", server.url("gamma.html")));
        AppTestSupport.write(new File(folder.getRoot(), "globe.xml"), AppTestSupport.rss("Beta", "2", server.url("beta.html")));
        AppTestSupport.setSourceLinks(0, server.url("wire.xml"), server.url("globe.xml"));
        main = AppTestSupport.start(AppTestSupport.launcherIntent());
    }

    private ShadowTextToSpeech engine() {
        // The app creates the engine itself; the last instance Robolectric saw is the one in use.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    private MenuItem speakItem() {
        AppTestSupport.waitFor(() -> MainActivity.menu != null);
        // The menu is created asynchronously, so this waits for it before looking up the item.
        return MainActivity.menu.findItem(R.id.action_toggle_tts);
    }

    private int icon() {
        return shadowOf(speakItem().getIcon()).getCreatedFromResId();
    }

    /**
     * Polls until at least count texts were spoken; the list may hold more by the time it returns.
     */
    private List<String> spokenAfter(int count) {
        AppTestSupport.waitFor(() -> engine().getSpokenTextList().size() >= count);
        return engine().getSpokenTextList();
    }

    @Test
    public void speakReadsTheTabsFilteredItemsOneAfterAnotherAndStopsOnTheSecondTap() {
        RecyclerView list = AppTestSupport.newsList(main.get(), 0);
        // The engine is not ready until its listener hears SUCCESS; speaking earlier only shows
        // the loading toast.
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Called to wait until the rows, and with them the header holding the filter spinner, are
        // laid out.
        AppTestSupport.rows(list);
        ((Spinner) list.getChildAt(0).findViewById(R.id.newsSourceFilterSpinner)).setSelection(1, false); // World Wire

        main.get().onOptionsItemSelected(speakItem());
        // The icon flips to stop as soon as reading starts.
        assertEquals(R.drawable.tts_stop, icon());
        AppTestSupport.waitFor(() -> !TTS.getInstance().isReading()); // the engine reports each item done
        List<String> spoken = engine().getSpokenTextList();
        // Two items filtered in, each spoken as title then body: 2 × 2 = 4.
        assertEquals(4, spoken.size());
        assertEquals(Arrays.asList("Alpha", "Gamma"), Arrays.asList(spoken.get(0), spoken.get(2)));
        assertTrue(spoken.get(1).startsWith("The alpha story goes on."));
        AppTestSupport.waitFor(() -> icon() == R.drawable.tts_start);

        main.get().onOptionsItemSelected(speakItem());
        assertTrue(TTS.getInstance().isReading());
        // A tap while reading stops it, even before the first page has been fetched.
        main.get().onOptionsItemSelected(speakItem()); // while the first page is still fetched
        assertFalse(TTS.getInstance().isReading());
        assertEquals(R.drawable.tts_start, icon());
        // Waits 1.5 s past now to show that the page fetch still running produces no late speech.
        long fetched = System.currentTimeMillis() + 1500;
        AppTestSupport.waitFor(() -> System.currentTimeMillis() > fetched);
        assertEquals(4, engine().getSpokenTextList().size());
    }

    @Test
    public void speakEndsAfterTheTitleOfAPageWithNothingElseToRead() throws Exception {
        AppTestSupport.write(new File(folder.getRoot(), "empty.html"), "<html><head><title>Empty</title></head><body></body></html>");
        // A shared link opens the page straight on the details screen.
        restart(AppTestSupport.sharedTextIntent(server.url("empty.html")));
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Called for its wait: the details page must have handed its article to the web view
        // before speaking starts.
        articleScript("setArticle");

        main.get().onOptionsItemSelected(speakItem());
        AppTestSupport.waitFor(() -> !engine().getSpokenTextList().isEmpty() && !TTS.getInstance().isReading());
        // Only the title is spoken; an empty body adds no second entry and reading still ends.
        assertEquals(Arrays.asList("Empty"), engine().getSpokenTextList());
    }

    @Test
    public void speakSkipsReadItemsWhenSetAndReadsTheOpenArticle() {
        RecyclerView list = AppTestSupport.newsList(main.get(), 0);
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // With this on, items already marked read are passed over when reading the list.
        TTS.getInstance().settings.setSkipReadArticles(main.get(), true);
        openRow(list, 1); // Alpha, now read
        // Opening the row marks Alpha read; index 0 of the sorted feeds is Alpha, the newest.
        AppTestSupport.waitFor(() -> Global.topics.getSelected().getSortedFeeds().get(0).read);

        main.get().onOptionsItemSelected(speakItem()); // on the details page: Alpha itself
        // On the details page only the open article is read: its title and body make two entries.
        AppTestSupport.waitFor(() -> engine().getSpokenTextList().size() == 2 && !TTS.getInstance().isReading());
        assertEquals("Alpha", engine().getSpokenTextList().get(0));

        main.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        AppTestSupport.waitFor(() -> Global.cSCREEN == Global.SCREEN.NEWS_LIST);
        main.get().onOptionsItemSelected(speakItem());
        // Back on the list, Alpha is skipped as read, so the next entry after the two from the
        // details page is Beta's title, at index 2.
        assertEquals("Beta", spokenAfter(3).get(2));
    }

    @Test
    public void speakTellsWhenTheEngineIsLoadingOrUnsupported() {
        main.get().onOptionsItemSelected(speakItem());
        // Before init has been reported, the tap only shows the loading toast.
        assertEquals(main.get().getString(R.string.tts_loading), ShadowToast.getTextOfLatestToast());

        // After an ERROR init the item shows the unsupported toast and icon.
        engine().getOnInitListener().onInit(TextToSpeech.ERROR);
        main.get().onOptionsItemSelected(speakItem());
        AppTestSupport.waitFor(() -> main.get().getString(R.string.tts_unsupported).equals(ShadowToast.getTextOfLatestToast()));
        AppTestSupport.waitFor(() -> icon() == R.drawable.tts_unsupported);
    }

    @Test
    public void pitchAndRateSetInSettingsReachTheEngineAndAreKept() {
        main.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        AppTestSupport.waitFor(() -> main.get().findViewById(R.id.pitchValueSeekBar) != null);
        for (int id : new int[]{R.id.pitchValueSeekBar, R.id.speechRateValueSeekBar}) {
            SeekBar bar = main.get().findViewById(id);
            // A progress of 15 gives pitch 1.5 and a progress of 5 gives rate 0.5; the listener
            // applies them on stopTrackingTouch.
            bar.setProgress(id == R.id.pitchValueSeekBar ? 15 : 5);
            shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        }
        // TextToSpeech keeps pitch and rate in its private bundle as hundredths, so 1.5 is stored
        // as 150 and 0.5 as 50.
        Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
        assertEquals(150, params.getInt("pitch"));
        assertEquals(50, params.getInt("rate"));

        // After the restart the values come from storage and are applied again to the new engine.
        restart(AppTestSupport.launcherIntent());
        assertEquals(1.5f, TTS.getInstance().settings.getPitch(), 0f);
        assertEquals(0.5f, TTS.getInstance().settings.getSpeechRate(), 0f);
        params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
        assertEquals(150, params.getInt("pitch"));
    }
}
