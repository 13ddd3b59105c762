/*
 * Runs off the main thread: doInBackground downloads the first link with Jsoup, taking any content
 * type and an unlimited body size, and returns true when the parsed document holds an rss or feed
 * element.
 */
package com.beldenix.newsfeeds;

import android.content.Context;
import android.os.AsyncTask;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Fetches a link and tells whether it is an RSS or Atom feed, as FeedSource reads them: a
 * document with an rss or a feed element.
 */
public class CheckIfValidFeedLink extends AsyncTask<String, Void, Boolean> {

    protected Context context;

    public CheckIfValidFeedLink(Context context) {
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(String... links) {
        try {
            Document document = Jsoup.connect(links[0])
                    .ignoreContentType(true)
                    .maxBodySize(0)
                    .get();
            // Jsoup parses any markup, so an HTML page also parses; only the presence of one of
            // the two elements decides the answer.
            return document.select("rss, feed").first() != null;
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
            // Any failure gives false rather than an error, whether it is a network failure, a
            // parse failure or running out of memory on a huge body.
            return false;
        }
    }
}
