/*
 * JUnit runs serveFolder before each test and destroyApp after it. A subclass writes files into
 * folder, starts the app into main and drives it through these helpers. restart acts like quitting
 * and relaunching: it destroys the activity, waits for pending topic saves, clears static state
 * and starts again. This is needed because the static fields in Global outlive an activity in the
 * same JVM.
 */
package com.beldenix.newsfeeds;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.beldenix.newsfeeds.activities.MainActivity;
import com.beldenix.newsfeeds.stubs.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.android.controller.ActivityController;

/**
 * A test of the app from its start: the app's static state is cleared, a folder is served on a
 * port of this machine (a free one unless port() names it), and the started activity is destroyed
 * at the end.
 */
public abstract class AppTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected LocalServer server;
    protected ActivityController<MainActivity> main;
    private String seenScript;

    /** The port the folder is served on; 0 takes a free one. */
    protected int port() {
        // A subclass returns a fixed number when its files must name a known port.
        return 0;
    }

    @Before
    public void serveFolder() throws Exception {
        // The reset comes first, so this test sees no state from an earlier test in the same JVM.
        AppTestSupport.resetApp();
        server = AppTestSupport.serve(port(), folder.getRoot());
    }

    /** Ends the started app and starts it again, as a new run, on the intent. */
    protected void restart(Intent launch) {
        main.pause().stop().destroy();
        AppTestSupport.waitForSaves(Global.xmlTopics); // the topics file is whole before the next run reads it
        AppTestSupport.resetApp();
        main = AppTestSupport.start(launch);
    }

    /** The details page's scroll view, which holds the article. */
    protected View details() {
        return main.get().findViewById(R.id.newsDetailsScrollView);
    }

    /** The next setArticle(...) call the details page sends to www/article.html, once one holds expected. */
    protected String articleScript(String expected) {
        WebView article = details().findViewById(R.id.articleWebView);
        // Compares by reference with the script returned last time, so a newly evaluated script
        // counts as new even if its text matches. seenScript starts null, so the first wait ends
        // only once some script has been evaluated.
        AppTestSupport.waitFor(() -> shadowOf(article).getLastEvaluatedJavascript() != seenScript
                && String.valueOf(shadowOf(article).getLastEvaluatedJavascript()).contains(expected));
        return seenScript = shadowOf(article).getLastEvaluatedJavascript();
    }

    /** Taps a row of a news list, as opening an item does. */
    protected static void openRow(RecyclerView list, int row) {
        // rows lays the list out first, so getChildAt finds the child; row counts laid-out
        // children, not adapter positions.
        AppTestSupport.rows(list);
        list.getChildAt(row).findViewById(R.id.readMoreLayout).performClick();
    }

    @After
    public void destroyApp() {
        // main is null when the test never started the app.
        if (main != null)
            main.pause().stop().destroy();
        server.stop();
    }
}
