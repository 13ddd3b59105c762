/*
 * A list of feeds kept newest first by date, where two feeds count as the same when date, source
 * name and title all match. insert places a feed with a binary search. indexOf, and the lookups
 * built on it, skip feeds flagged delete. Removing sets that flag so other holders of the object
 * can see it, and refresh drops entries that were flagged elsewhere.
 */
package com.beldenix.newsfeeds.topics;

import com.beldenix.newsfeeds.Global;

import java.util.ArrayList;

public class BaseFeeds extends ArrayList<BaseFeed> {

    private static final long serialVersionUID = 0x1l;

    public enum SORT {
        NEWEST_FIRST(0), OLDEST_FIRST(1);

        private int type;

        SORT(int type) {
            this.type = type;
        }

        public int getInt() {
            return type;
        }
    }

    /**
     * Only NEWEST_FIRST lets insert add anything; under OLDEST_FIRST, insert returns false and
     * leaves the list unchanged.
     */
    SORT ORDER;

    public BaseFeeds() {
        ORDER = SORT.NEWEST_FIRST;
    }

    public BaseFeeds(SORT FEEDS_ORDER) {
        ORDER = FEEDS_ORDER;
    }

    /**
     * This overload is picked when the argument's static type is BaseFeed, and it matches by date,
     * source and title instead of equals.
     */
    public boolean contains(BaseFeed feed) {
        return (indexOf(feed) != -1);
    }

    /**
     * Global.FILTER_ALL keeps every feed; otherwise only exact source-name matches are kept. The
     * result shares the same feed objects.
     */
    public BaseFeeds filterFeeds(String sourceName) {
        BaseFeeds filteredFeeds = new BaseFeeds();

        for (int i = 0; i < size(); i++) {
            BaseFeed currentFeed = get(i);
            if (sourceName.compareTo(Global.FILTER_ALL) == 0 || currentFeed.source.name.compareTo(sourceName) == 0)
                filteredFeeds.add(currentFeed);
        }

        return filteredFeeds;
    }

    public BaseFeed getFeed(BaseFeed feed) {
        int index = indexOf(feed);
        return (index != -1) ? get(index) : null;
    }

    /**
     * A linear scan in which feeds flagged delete are never matched; a null date on either side
     * throws.
     */
    public int indexOf(BaseFeed feed) {
        for (int i = 0; i < size(); i++) {
            BaseFeed currentFeed = get(i);
            //compare date
            if (!currentFeed.delete)
                if (currentFeed.date.compareTo(feed.date) == 0)
                    //compare source
                    if (currentFeed.source.name.compareTo(feed.source.name) == 0)
                        //compare title
                        if (currentFeed.title.compareTo(feed.title) == 0)
                            return i;
        }

        return -1;
    }

    /**
     * Binary search over a list sorted newest first. Example with dates 10, 8, 5 and a new date 7:
     * index 1 holds 8, which is later, so min becomes 2; index 2 holds 5, which is earlier, so max
     * becomes 1. The range is now empty and 5 is not later than 7, so 7 goes in at index 2, giving
     * 10, 8, 7, 5. A feed with an equal date is inserted before the matching entry.
     */
    public boolean insert(BaseFeed feed) {
        boolean inserted = false;
        if (ORDER == SORT.NEWEST_FIRST) {
            if (size() > 0) {
                int minIndex = 0, maxIndex = size() - 1, currentIndex;
                BaseFeed currentFeed;
                while (true) {
                    currentIndex = (maxIndex + minIndex) / 2;
                    currentFeed = get(currentIndex);
                    int comp = currentFeed.date.compareTo(feed.date);
                    if (comp > 0) {
                        minIndex = currentIndex + 1;
                    } else if (comp < 0) {
                        maxIndex = currentIndex - 1;
                    } else {
                        add(currentIndex, feed);
                        inserted = true;
                        break;
                    }
                    if (minIndex > maxIndex) {
                        if (currentFeed.date.compareTo(feed.date) > 0) {
                            add(currentIndex + 1, feed);
                            inserted = true;
                            break;
                        } else {
                            add(currentIndex, feed);
                            inserted = true;
                            break;
                        }
                    }
                }
            } else {
                add(feed);
                inserted = true;
            }
        }//NEWS_NEWEST_FIRST


        return inserted;
    }

    /**
     * Returns only the last insert's result, and false for null or empty input.
     */
    public boolean insert(BaseFeeds feeds) {
        boolean inserted = false;
        if (feeds != null && feeds.size() != 0) {
            for (int i = 0; i < feeds.size(); i++)
                inserted = insert(feeds.get(i));
        }

        return inserted;
    }

    /**
     * Unlike indexOf, this also matches feeds already flagged delete; only the first match is
     * removed.
     */
    public boolean remove(BaseFeed feed) {
        boolean removed = false;
        for (int i = 0; i < size(); i++) {
            BaseFeed currentFeed = get(i);
            //compare date
            if (currentFeed.date.compareTo(feed.date) == 0)
                //compare source
                if (currentFeed.source.name.compareTo(feed.source.name) == 0)
                    //compare title
                    if (currentFeed.title.compareTo(feed.title) == 0) {
                        remove(i);
                        removed = true;
                        break;
                    }
        }
        return removed;
    }

    @Override
    public BaseFeed remove(int index) {
        BaseFeed feed = get(index);
        // Setting the flag before removal lets anyone still holding this object see that it left
        // the list.
        feed.delete = true;
        return super.remove(index);
    }
    public boolean refresh() {
        boolean feedsRemoved = false;
        if (size() == 0)
            return feedsRemoved;

        // Walks backwards so that removing an index does not shift the entries still to visit.
        for (int i = size() - 1; i >= 0; i--) {
            BaseFeed feed = get(i);
            if (feed.delete) {
                this.remove(i);
                feedsRemoved = true;
            }
        }
        return feedsRemoved;
    }

    public boolean refreshAndInsert(BaseFeeds feeds) {
        refresh();
        return insert(feeds);
    }

}
