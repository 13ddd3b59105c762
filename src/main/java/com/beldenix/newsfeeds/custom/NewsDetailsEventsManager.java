/*
 * A process-wide singleton keyed by string id. Registering again under an id replaces that
 * listener but keeps its original place in the order, and unregister removes it. Each broadcast
 * copies the listeners while holding the lock and calls them after releasing it. A listener may
 * therefore register or unregister during a call without a ConcurrentModificationException, and
 * the change applies from the next broadcast.
 */
package com.beldenix.newsfeeds.custom;

import com.beldenix.newsfeeds.topics.BaseFeed;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Passes "go back" and "load this feed" to every registered part of the news screen (the pager
 * and the details page), in the order they registered.
 */
public class NewsDetailsEventsManager {

    public interface NewsDetailsEventsListener {
        void goBack();

        void loadNewsDetails(BaseFeed feed);
    }

    private static NewsDetailsEventsManager instance;
    private final LinkedHashMap<String, NewsDetailsEventsListener> listeners = new LinkedHashMap<>();

    public static synchronized NewsDetailsEventsManager getInstance() {
        if (instance == null)
            instance = new NewsDetailsEventsManager();
        return instance;
    }

    public synchronized void register(String id, NewsDetailsEventsListener listener) {
        listeners.put(id, listener);
    }

    public synchronized void unregister(String id) {
        listeners.remove(id);
    }

    private synchronized ArrayList<NewsDetailsEventsListener> registered() {
        return new ArrayList<>(listeners.values());
    }

    public void goBack() {
        for (NewsDetailsEventsListener listener : registered())
            listener.goBack();
    }

    public void loadNewsDetails(BaseFeed feed) {
        for (NewsDetailsEventsListener listener : registered())
            listener.loadNewsDetails(feed);
    }
}
