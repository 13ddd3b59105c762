package com.beldenix.newsfeeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.beldenix.newsfeeds.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        AppTestSupport.resetApp();
    }

    @Test
    public void launcherOpensTheNewsListWithEnabledTopicsAndBookmarks() {
        ActivityController<MainActivity> main = AppTestSupport.start(AppTestSupport.launcherIntent());

        assertEquals(Arrays.asList("WORLD", "TECHNOLOGY", "Bookmarks"), AppTestSupport.tabTitles(main.get()));
        assertEquals(Global.SCREEN.NEWS_LIST, Global.cSCREEN);
        assertTrue(main.get().getFileStreamPath("topics.dat").exists());
        main.pause().stop().destroy();
    }
}
