/*
 * Checks the first screen after a launcher start: enabled topics plus Bookmarks as tabs, the news
 * list showing, and the topic list saved to disk.
 */
package com.beldenix.newsfeeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    @Test
    public void launcherOpensTheNewsListWithEnabledTopicsAndBookmarks() {
        main = AppTestSupport.start(AppTestSupport.launcherIntent());

        // SCIENCE is not enabled by default, so it has no tab; Bookmarks always comes last.
        assertEquals(Arrays.asList("WORLD", "TECHNOLOGY", "Bookmarks"), AppTestSupport.tabTitles(main.get()));
        assertEquals(Global.SCREEN.NEWS_LIST, Global.cSCREEN);
        assertTrue(main.get().getFileStreamPath("topics.dat").exists());
    }
}
