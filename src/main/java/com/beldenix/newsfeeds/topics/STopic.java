/*
 * Bundles a topic's feed sources and sorted feeds into the single object that Topic serializes to
 * its file.
 */
package com.beldenix.newsfeeds.topics;

import java.io.Serializable;

public class STopic implements Serializable {
    private static final long serialVersionUID = 1L;

    public FeedSources feedSources;
    public BaseFeeds sortedFeeds;

    public STopic() {
    }

    public STopic(FeedSources feedSources, BaseFeeds sortedFeeds) {
        this.feedSources = feedSources;
        this.sortedFeeds = sortedFeeds;
    }
}
