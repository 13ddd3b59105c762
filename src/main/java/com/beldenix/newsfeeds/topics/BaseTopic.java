package com.beldenix.newsfeeds.topics;

import android.content.Context;

import java.util.ArrayList;
import java.util.UUID;

/**
 * locked is a volatile flag that lock takes under the topic's monitor. unlock clears it for any
 * caller.
 */
public abstract class BaseTopic {

    public enum REFRESH {
        MANUAL,
        AUTOMATIC
    }

    protected Context context;
    protected volatile boolean locked;
    public UUID uid;
    protected FeedSources feedSources;
    protected BaseFeeds sortedFeeds;
    protected long lastUpdate;

    public abstract ArrayList<String> getFeedSourcesList();

    public long getLastUpdate() {
        return lastUpdate;
    }

    public abstract BaseFeeds getSortedFeeds();

    public abstract void setRead(int index);

    public boolean isLocked() {
        return locked;
    }

    /**
     * Blocks the calling thread, polling every 100 ms, until locked is false, then sets it. One
     * thread at a time checks and sets it.
     */
    public synchronized void lock() throws InterruptedException {
        while (locked) {
            Thread.sleep(100);
        }

        locked = true;
    }

    public void unlock() {
        locked = false;
    }
}
