/*
 * Keeps a topic's list of feed sources in step with its XmlTopic configuration and gathers the
 * feeds each new or refreshed source brings. add builds a source for each enabled entry; refresh
 * matches stored sources to enabled entries by uid, title and link, refreshes the matched ones
 * according to the mode and filter title, fetches unmatched entries as new, and drops stored
 * sources with no enabled match. Callers get only the new feeds back, for insertion into the
 * topic's sorted list.
 */
package com.beldenix.newsfeeds.topics;

import com.beldenix.newsfeeds.Global;
import com.beldenix.newsfeeds.xmltopics.XmlFeedSource;
import com.beldenix.newsfeeds.xmltopics.XmlTopic;

import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.UUID;

class FeedSources extends ArrayList<FeedSource> {

    private static final long serialVersionUID = 1L;

    public BaseFeeds add(XmlTopic topic) {
        BaseFeeds newRSS = new BaseFeeds();

        for (int i = 0; i < topic.getFeedSourcesCount(); i++) {
            XmlFeedSource feedSource = topic.getFeedSource(i);
            if (feedSource.isEnabled()) {
                newRSS.addAll(add(feedSource));
            }
        }

        return newRSS;
    }

    public BaseFeeds refresh(XmlTopic xmlTopic, BaseTopic.REFRESH refresh, String title) {
        BaseFeeds newFeeds = new BaseFeeds();

        if (Global.cSCREEN != Global.SCREEN.NEWS_DETAILS && Global.cSCREEN != Global.SCREEN.NEWS_LIST) {
            return newFeeds;
        }

        int s = this.size();

        ArrayList<Boolean> flags = new ArrayList<>();

        for (int i = 0; i < s; i++) {
            flags.add(false);
        }

        for (int i = 0; i < xmlTopic.getFeedSourcesCount(); i++) { // load news feeds
            XmlFeedSource xmlFeedSource = xmlTopic.getFeedSource(i);
            if (xmlFeedSource.isEnabled()) {
                boolean add = true;
                for(int j = 0; j < s; j++) {
                    if (Global.cSCREEN != Global.SCREEN.NEWS_DETAILS && Global.cSCREEN != Global.SCREEN.NEWS_LIST) {
                        return newFeeds;
                    }
                    FeedSource feedSource = this.get(j);
                    if (feedSource.uid.compareTo(xmlFeedSource.getUid()) == 0
                            && feedSource.title.compareTo(xmlFeedSource.getTitle()) == 0
                            && feedSource.link.compareTo(xmlFeedSource.getLink()) == 0) {
                        add = false;
                        flags.set(j, true);

                        // Automatic refreshes, and manual ones with the FILTER_ALL title, refresh
                        // every matched source; a manual refresh with another title refreshes only
                        // the source of that title. Any other case keeps the source without
                        // refreshing it.
                        if ((refresh == BaseTopic.REFRESH.AUTOMATIC) || ((refresh == BaseTopic.REFRESH.MANUAL) && (title != null) && (title.compareTo(Global.FILTER_ALL) == 0))) {
                            newFeeds.addAll(feedSource.refresh(refresh));
                        } else if ((refresh == BaseTopic.REFRESH.MANUAL) && (title != null) && (!title.equals(Global.FILTER_ALL))) {
                            if (xmlFeedSource.getTitle().compareTo(title) == 0) {
                                newFeeds.addAll(feedSource.refresh(refresh));
                            }
                        }
                        break;
                    }
                }
                if (add) {
                    newFeeds.addAll(add(xmlFeedSource));
                }
            }
        }

        // Sources flagged false had no enabled matching entry, including disabled ones, and are
        // removed downward so indices stay valid.
        for (int i = s - 1; i >= 0; i--) {
            if (!flags.get(i)){
                remove(i);
            }
        }

        return newFeeds;
    }

    public void remove(UUID feedSourceUuid) {
        for (int i = 0; i < this.size(); i++) {
            if (this.get(i).uid.compareTo(feedSourceUuid) == 0) {
                remove(i);
                return;
            }
        }
    }

    /**
     * Empties the source's feed list before taking it out, so remove(UUID) and refresh both go
     * through this.
     */
    @Override
    public FeedSource remove(int index) {
        get(index).destroy();
        return super.remove(index);
    }

    /**
     * Opens a connection, fetches the feed list through jsoup, then reads headers from the
     * connection, which sends a separate request. On any failure nothing is stored and whatever
     * was fetched is returned, so the next refresh treats the entry as new.
     */
    public BaseFeeds add(XmlFeedSource xmlFeedSource) {
        BaseFeeds newFeeds = new BaseFeeds();

        TimeStamp ts = new TimeStamp();

        try {
            URL url = new URL(xmlFeedSource.getLink());

            URLConnection urlConnection = url.openConnection();

            newFeeds = FeedSource.getFeeds(xmlFeedSource.getLink(), xmlFeedSource.getUid(), xmlFeedSource.getTitle());

            ts = FeedSource.getTimeStamp(urlConnection);
        } catch (Exception e) {
            e.printStackTrace();
            return newFeeds;
        }


        FeedSource feed = new FeedSource();
        feed.uid = xmlFeedSource.getUid();
        feed.title = xmlFeedSource.getTitle();
        feed.link = xmlFeedSource.getLink();

        feed.timeStamp = ts;

        feed.feeds = newFeeds;

        add(feed);

        return newFeeds;
    }
}
