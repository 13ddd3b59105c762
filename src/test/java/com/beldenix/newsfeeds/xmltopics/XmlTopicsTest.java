/*
 * Checks, under Robolectric, that XmlTopics reads its defaults when no topics.dat exists, then
 * saves edits to topics, their order and their feed sources, and reads them back. Every test
 * starts from a reset app. The reload helper waits for pending background saves and then builds a
 * fresh XmlTopics, so whatever it returns came from the file and not from memory.
 */
package com.beldenix.newsfeeds.xmltopics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.beldenix.newsfeeds.AppTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The topics file: seeded from the assets, then kept in topics.dat. */
@RunWith(RobolectricTestRunner.class)
public class XmlTopicsTest {

    @Before
    public void setUp() {
        // The first test asserts that no topics.dat exists at its start, so this reset must leave
        // none behind from earlier tests.
        AppTestSupport.resetApp();
    }

    /**
     * Collects titles in index order, so one list comparison checks both the names and the order.
     */
    private static List<String> titles(XmlTopics topics) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < topics.getTopicsCount(); i++)
            titles.add(topics.getTopic(i).getTitle());
        return titles;
    }

    /** Reads the file again once the background saves are done. */
    private static XmlTopics reload(XmlTopics saved) {
        // Without this wait the new instance could read a file that a save has not yet written.
        AppTestSupport.waitForSaves(saved);
        return new XmlTopics(RuntimeEnvironment.getApplication());
    }

    @Test
    public void topicsComeFromTheAssetsFirstAndFromTheirFileAfter() {
        assertFalse(RuntimeEnvironment.getApplication().getFileStreamPath("topics.dat").exists());
        XmlTopics topics = new XmlTopics(RuntimeEnvironment.getApplication());
        assertEquals(Arrays.asList("WORLD", "TECHNOLOGY", "SCIENCE"), titles(topics));
        XmlFeedSource wire = topics.getTopic(0).getFeedSource(0);
        assertEquals(Arrays.asList("World Wire", "world_wire", "http://localhost:8765/feeds/world-wire.xml"),
                Arrays.asList(wire.getTitle(), wire.getImage(), wire.getLink()));
        assertTrue(wire.isEnabled());
        assertFalse(topics.getTopic(2).isEnabled());

        topics.getTopic(1).setTitle("TECH");
        XmlTopics again = reload(topics);
        assertEquals(Arrays.asList("WORLD", "TECH", "SCIENCE"), titles(again));
        // The uid survives the save and reload, so it can identify a topic across instances.
        assertEquals(topics.getTopic(0).getUid(), again.getTopic(0).getUid());
    }

    @Test
    public void topicsAreAddedMovedAndRemovedWithTheirIndexes() {
        XmlTopics topics = new XmlTopics(RuntimeEnvironment.getApplication());
        XmlTopic sport = topics.addTopic(true, "SPORT");
        // A new topic goes at the end: its index is the count before adding, 3 after the three
        // seeded topics.
        assertEquals(3, sport.getIndex());
        assertEquals(3, topics.getPosition(3));

        // Moving from 3 to 1 takes SPORT out and reinserts it at 1, so TECHNOLOGY and SCIENCE each
        // shift one place down.
        assertTrue(topics.moveTopic(3, 1));
        assertEquals(Arrays.asList("WORLD", "SPORT", "TECHNOLOGY", "SCIENCE"), titles(topics));
        // With four topics the last valid index is 3, so moving to 4 is refused and returns false.
        assertFalse(topics.moveTopic(0, 4));

        // After index() and a removal, the remaining topics must again be numbered 0, 1, 2 with no
        // gap.
        topics.index();
        topics.removeTopic(topics.getTopic(0).getUid());
        for (int i = 0; i < topics.getTopicsCount(); i++)
            assertEquals(i, topics.getTopic(i).getIndex());
        assertEquals(Arrays.asList("SPORT", "TECHNOLOGY", "SCIENCE"), titles(reload(topics)));
    }

    @Test
    public void sourceChangesAreSaved() {
        XmlTopics topics = new XmlTopics(RuntimeEnvironment.getApplication());
        XmlTopic world = topics.getTopic(0);
        // The setters return the source, so the title and link changes chain in one statement.
        world.getFeedSource(0).setTitle("Wire").setLink("http://localhost/wire.xml");
        world.getFeedSource(1).setEnabled(false);
        world.addFeedSource(true, "Extra", "rss_custom", "http://localhost/extra.xml");
        XmlTopic saved = reload(topics).getTopic(0);
        assertEquals(Arrays.asList("Wire", "http://localhost/wire.xml"), Arrays.asList(saved.getFeedSource(0).getTitle(), saved.getFeedSource(0).getLink()));
        assertFalse(saved.getFeedSource(1).isEnabled());
        assertEquals("Extra", saved.getFeedSource(2).getTitle());

        // The source removes itself from its topic, and reloading shows that removal was saved
        // too.
        world.getFeedSource(2).remove();
        assertEquals(2, reload(topics).getTopic(0).getFeedSourcesCount());
    }
}
