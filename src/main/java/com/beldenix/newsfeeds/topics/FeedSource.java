/*
 * Fetches an RSS or Atom document, turns its recent items into Feed objects, and keeps one
 * source's feed list in step with the server. getTimeStamp reads freshness headers; refresh
 * compares them with the stored TimeStamp to decide whether to download, merges fetched items by
 * date and case-insensitive title, and prunes entries that vanished or aged past maxFeedsAge days.
 * refresh stops early unless Global.cSCREEN is the news list or details screen.
 */
package com.beldenix.newsfeeds.topics;

import android.util.Log;

import com.beldenix.newsfeeds.Global;
import com.beldenix.newsfeeds.Utils;

import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

class FeedSource implements Serializable {

    private static final long serialVersionUID = 1L;

    UUID uid;
    String title;
    String link;

    TimeStamp timeStamp;

    BaseFeeds feeds;

    boolean visible = true;

    /**
     * Whole days from d1 to d2, truncated toward zero: 36 hours gives 1, and a d1 later than d2
     * gives a negative count, which passes any age check against a non-negative limit.
     */
    private static long daysBetween(Date d1, Date d2) {
        return TimeUnit.DAYS.convert(d2.getTime() - d1.getTime(), TimeUnit.MILLISECONDS);
    }

    /**
     * Prefers the item's pubDate in RSS formats, then its published element in Atom formats, and
     * otherwise returns the feed-level date passed in, which may be null. An unparseable item date
     * throws, which aborts the whole getFeeds call.
     */
    private static Date getFeedDate(Element item, Date lastbuildDate) throws Exception {
        Element pubDate = item.select("pubDate").first();
        if ((pubDate != null) && (pubDate.text().length() != 0)) {
            if ((lastbuildDate = parseDate(pubDate, Global.DATE_FORMAT_RSS)) == null) {
                throw new Exception("FeedSource.getFeedDate(): Invalid DATE_FORMAT_RSS");
            }
        } else {
            pubDate = item.select("published").first();
            if ((pubDate != null) && (pubDate.text().length() != 0)) {
                if ((lastbuildDate = parseDate(pubDate, Global.DATE_FORMAT_ATOM)) == null) {
                    throw new Exception("FeedSource.getFeeds(): Invalid DATE_FORMAT_ATOM");
                }
            }
        }
        return lastbuildDate;
    }

    public static BaseFeeds getFeeds(String url, UUID uuid, String title) throws Exception {
        BaseFeeds feeds = new BaseFeeds();
        Date lastbuildDate = null;
        Date currentDate = new Date();

        Log.i("************** getFeeds", title + " " + url);

        Document document = Jsoup.connect(url)
                .ignoreContentType(true).maxBodySize(0)
                .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/79.0.3945.130 Safari/537.36")
                .get();

        Elements items = null;
        Element pubDate;
        // For RSS the feed date comes from lastBuildDate or, failing that, the first pubDate
        // anywhere in the document, which may belong to an item.
        if (document.select("rss").first() != null) { // RSS_DOCUMENT
            items = document.select("item");
            pubDate = document.select("lastBuildDate").first();
            if ((pubDate == null) || (pubDate.text().length() == 0)) {
                pubDate =  document.select("pubDate").first();
            }

            if ((pubDate != null) && (pubDate.text().length() != 0)) {
                if ((lastbuildDate = parseDate(pubDate, Global.DATE_FORMAT_RSS)) == null) {
                    throw new Exception("FeedSource.getFeeds(): Invalid DATE_FORMAT_RSS");
                }
            }
        } else if (document.select("feed").first() != null) { // ATOM_DOCUMENT
            items = document.select("entry");
            pubDate =  document.select("updated").first();
            if ((pubDate != null) && (pubDate.text().length() != 0)) {
                if ((lastbuildDate = parseDate(pubDate, Global.DATE_FORMAT_ATOM)) == null) {
                    throw new Exception("FeedSource.getFeeds(): Invalid DATE_FORMAT_ATOM");
                }
            }
        }

        if (items == null) {
            return feeds;
        }

        for (Element item : items) {
            Date date = getFeedDate(item, lastbuildDate);
            // Items older than maxFeedsAge days, or with no date of their own or of the feed, are
            // never added.
            if (date != null && daysBetween(date, currentDate) <= Global.SettingsInfo.maxFeedsAge) {
                BaseFeed singleFeed = new Feed();
                singleFeed.date = date;
                singleFeed.source.name = title;
                singleFeed.title = Jsoup.parse(item.select("title").text(), "UTF-8", Parser.xmlParser()).text();

                // media|content is jsoup's selector for the namespaced media:content tag; the
                // thumbnail is tried only without it.
                Node content = item.select("media|content").first();
                if (content != null) {
                    singleFeed.image = Utils.downloadImage(content.attr("url"));
                } else {
                    content = item.select("media|thumbnail").first();
                    if (content != null) {
                        singleFeed.image = Utils.downloadImage(content.attr("url"));
                    }
                }

                Element link = item.select("link").first();

                // Atom puts the URL in href and RSS in the element text; the last branch covers
                // parses where link is left empty and its URL becomes the following sibling node.
                if (link.attr("href").length() != 0) { // ATOM
                    singleFeed.link = link.attr("href");
                } else if (link.text().length() != 0) {  // RSS
                    singleFeed.link = item.select("link").first().text();
                } else { // RSS
                    singleFeed.link = item.select("link").first().nextSibling().toString();
                }

                Element description = item.select("description").first();
                if (description != null) {
                    singleFeed.description = Jsoup.parse(description.text(), "UTF-8", Parser.xmlParser()).text();
                } else {
                    description = item.select("content").first();
                    if (description != null) {
                        singleFeed.description = Jsoup.parse(description.text(), "UTF-8", Parser.xmlParser()).text();
                    }
                }
                feeds.add(singleFeed);
            }
        }

        return feeds;
    }

    /**
     * Reading a header makes the connection send its own request. The ETag falls back to
     * If-None-Match, then to an empty string; lastModified comes from Last-Modified, else from
     * Date raised to a later Expires (10:00 and 10:30 give 10:30), else the current time.
     * Unparseable dates throw ParseException.
     */
    public static TimeStamp getTimeStamp(URLConnection connection) throws ParseException {
        SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);

        TimeStamp timeStamp = new TimeStamp();

        String value = connection.getHeaderField("ETag");
        if (value != null) {
            timeStamp.eTag = value;
        } else {
            value = connection.getHeaderField("If-None-Match");
            if (value != null) {
                timeStamp.eTag = value;
            } else {
                timeStamp.eTag = "";
            }
        }

        value = connection.getHeaderField("Last-Modified");
        if(value != null) {
            timeStamp.lastModified = formatter.parse(value);
        } else {
            value = connection.getHeaderField("Date");
            if (value != null) {
                timeStamp.lastModified = formatter.parse(value);

                value = connection.getHeaderField("Expires");
                if (value != null) {
                    if (timeStamp.lastModified.before(formatter.parse(value))) {
                        timeStamp.lastModified = formatter.parse(value);
                    }
                }
            } else {
                timeStamp.lastModified = new Date();
            }
        }

        return timeStamp;
    }

    /**
     * Removes line breaks and trims, then tries each pattern in order and returns the first
     * success, or null. The text is cut to the pattern length minus quote characters: a
     * 21-character pattern with one quoted letter parses only the first 19 characters, ignoring
     * any suffix, and shorter text throws so the next pattern is tried.
     */
    static Date parseDate(Element pubDate, String formats[]) {
        String stringDate = pubDate.text();
        stringDate = stringDate.replaceAll("(\\r|\\n|\\r\\n)", "");
        stringDate = stringDate.trim();

        for (String format : formats) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ENGLISH);
                format = format.replaceAll("'", "");
                return sdf.parse(stringDate.substring(0, format.length()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public void destroy() {
        if (feeds != null && feeds.size() != 0) {
            for (int i = feeds.size() - 1; i >= 0; i--) {
                feeds.remove(i);
            }
        }
    }

    /**
     * Returns only items added in this call, while feeds is updated in place. Any exception or
     * OutOfMemoryError is printed and the call returns what it gathered.
     */
    BaseFeeds refresh(BaseTopic.REFRESH refresh) {
        BaseFeeds newFeeds = new BaseFeeds();

        if (Global.cSCREEN != Global.SCREEN.NEWS_DETAILS && Global.cSCREEN != Global.SCREEN.NEWS_LIST) {
            return newFeeds;
        }

        try {
            Log.i("*************** refresh", title);
            Date currentDate = new Date();

            // s is the size before any appends, so the loops below touch only the old entries.
            int s = feeds.size();

            URL url = new URL(link);
            URLConnection urlConnection = url.openConnection();

            TimeStamp timeStamp = FeedSource.getTimeStamp(urlConnection);
            // The download is skipped when items exist and the stamps are equal, or when a
            // non-manual refresh finds the lastModified times within feedSourcesRefreshInterval
            // minutes: with 30, times 10:00 and 10:20 differ by 20 and skip. A skip only drops
            // aged items.
            if ((feeds.size() != 0) && ((this.timeStamp.equals(timeStamp)) || ((refresh != BaseTopic.REFRESH.MANUAL)
                    && (this.timeStamp.difference(timeStamp) <= Global.SettingsInfo.feedSourcesRefreshInterval)))) {

                for (int j = s - 1; j >= 0; j--) {
                    if (daysBetween(feeds.get(j).date, currentDate) > Global.SettingsInfo.maxFeedsAge) {
                        feeds.remove(j);
                    }
                }
                return newFeeds;
            }

            BaseFeeds fetchedFeeds = FeedSource.getFeeds(link, uid, title);

            ArrayList<Boolean> flags = new ArrayList<>();

            for (int i = 0; i < s; i++) {
                flags.add(false);
            }

            for (int i = 0; i < fetchedFeeds.size(); i++) {
                boolean add = true;

                BaseFeed feed = fetchedFeeds.get(i);
                if (daysBetween(feed.date, currentDate) <= Global.SettingsInfo.maxFeedsAge) {
                    for(int j = 0; j < s; j++) {
                        // Leaving here returns early, skipping the pruning and the timestamp
                        // update, while items already appended stay in feeds.
                        if (Global.cSCREEN != Global.SCREEN.NEWS_DETAILS && Global.cSCREEN != Global.SCREEN.NEWS_LIST) {
                            return newFeeds;
                        }
                        BaseFeed oldFeed = feeds.get(j);
                        // An old item matches when its date is identical and its title equal
                        // ignoring case; the match is flagged so the item survives the pruning
                        // below.
                        if ((oldFeed.date.compareTo(feed.date) == 0) && (oldFeed.title.equalsIgnoreCase(feed.title))) {
                            add = false;
                            flags.set(j, true);
                            break;
                        }
                    }
                    if (add) {
                        feeds.add(feed);
                        newFeeds.add(feed);
                    }
                }
            }

            // Walks old indices downward so removals don't shift unchecked entries; items appended
            // at index s or later stay. Old items missing from the fetch or past maxFeedsAge are
            // dropped.
            for (int i = s - 1; i >= 0; i--) {
                if (!flags.get(i)){
                    feeds.remove(i);
                } else if (daysBetween(feeds.get(i).date, currentDate) > Global.SettingsInfo.maxFeedsAge) {
                    feeds.remove(i);
                }
            }

            // Stored only after a full merge, so a failed fetch keeps the old stamp.
            this.timeStamp = timeStamp;
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }

        return newFeeds;
    }
}
