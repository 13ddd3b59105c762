package com.beldenix.newsfeeds;

import com.beldenix.newsfeeds.activities.MainActivity;
import com.beldenix.newsfeeds.stubs.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.android.controller.ActivityController;

/**
 * A test of the app from its start: the app's static state is cleared, a folder is served on a
 * free port of this machine, and the started activity is destroyed at the end.
 */
public abstract class AppTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected LocalServer server;
    protected ActivityController<MainActivity> main;

    @Before
    public void serveFolder() throws Exception {
        AppTestSupport.resetApp();
        server = AppTestSupport.serve(folder.getRoot());
    }

    @After
    public void destroyApp() {
        if (main != null)
            main.pause().stop().destroy();
        server.stop();
    }
}
