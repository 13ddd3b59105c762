/*
 * Stores bookmarked feeds in SQLite and mirrors them in sortedFeeds. Construction loads every
 * feeds row, newest first. addFeed writes a feeds row and an article row linked by feed_uid,
 * updateFeed rewrites both rows, and removeFeed deletes the feeds row; on success each then
 * updates lastUpdate, and adding or removing also changes the in-memory list. Every method opens
 * its own database through dbHelper and closes it before returning.
 */
package com.beldenix.newsfeeds.topics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.beldenix.newsfeeds.R;
import com.beldenix.newsfeeds.Utils;
import com.beldenix.newsfeeds.database.DataBaseHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class BookmarksTopic extends BaseTopic {

    private DataBaseHelper dbHelper;
    private ArrayList<String> sourceNames;

    public BookmarksTopic(Context context) {
        // A fixed id, so this topic has the same uid on every run.
        init(context, UUID.fromString("b502aecb-b15d-4fe0-a374-f351df008cb3"));
    }

    private void init(Context context, UUID UID) {
        // The topic starts locked, so BaseTopic.lock blocks until some caller runs unlock.
        locked = true;
        uid = UID;
        this.context = context;
        sourceNames = new ArrayList<String>();
        sortedFeeds = new BaseFeeds();
        dbHelper = new DataBaseHelper(context);
        loadFeeds();
    }

    /**
     * Rows come out sorted by date descending and are appended with add, so the list's
     * newest-first order relies on the query. Rows with no image blob keep a null image. The
     * result is always false.
     */
    private boolean loadFeeds() {
        BookmarksFeed feed;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String feeds_sql = String.format("SELECT * FROM %s ORDER BY %s DESC",
                "feeds",
                "date");

        // Cursor to point to rows in the table
        Cursor c = db.rawQuery(feeds_sql, null);

        if (c.moveToFirst()) {
            while (c.isAfterLast() == false) {
                feed = new BookmarksFeed(dbHelper);
                byte[] imageByteArray = c.getBlob(c.getColumnIndex("image"));
                feed.uid          = c.getLong(c.getColumnIndex("uid"));
                feed.title        = c.getString(c.getColumnIndex("title"));
                feed.description  = c.getString(c.getColumnIndex("description"));
                feed.source.fromString(c.getString(c.getColumnIndex("source")));
                feed.date         = new Date(c.getLong(c.getColumnIndex("date")));
                feed.link         = c.getString(c.getColumnIndex("link"));
                if (imageByteArray != null)
                    feed.image = BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length);
                sortedFeeds.add(feed);

                // sourceNames is filled only here; getFeedSourcesList recomputes its list from
                // sortedFeeds instead.
                if(!sourceNames.contains(feed.source.name))
                    sourceNames.add(feed.source.name);

                c.moveToNext();
            }
        }

        c.close();
        db.close();
        return false;
    }

    /**
     * Does nothing and returns false when an equal feed is already bookmarked. Otherwise the feeds
     * row is inserted first, so its row id can become the feed's uid and the article row's
     * feed_uid. Returns false if either insert fails, else the result of inserting into
     * sortedFeeds.
     */
    public boolean addFeed(BaseFeed feed, Article article) {
        if (!sortedFeeds.contains(feed)) {
            long id;
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("date", feed.date.getTime());
            values.put("title", feed.title);
            values.put("description", feed.description);
            values.put("source", feed.source.toString());
            values.put("link", feed.link);

            //get feed image
            if (article.image != null && feed.image == null) {
                // A feed with no thumbnail takes the article image scaled to the thumbnailWidth
                // dimension, and it is set on the caller's object.
                int maxSize = (int) this.context.getResources().getDimension(R.dimen.thumbnailWidth);
                feed.image = Utils.resizeImage(article.image, maxSize);
            }
            if (feed.image != null) {
                byte[] byteArray = Utils.toByteArray(feed.image);
                values.put("image", byteArray);
            }

            // insert returns the new row id, or -1 on failure.
            id = db.insert("feeds", null, values);
            if (id != -1) {
                feed.uid = id;
            }
            else {
                db.close();
                return false;
            }

            values.clear();
            // The article row stores the article image, else the feed thumbnail; with neither, the
            // row gets no image value.
            values.put("feed_uid", id);
            values.put("text", article.text);
            //get image
            if (article.image != null) {
                byte[] byteArray = Utils.toByteArray(article.image);
                values.put("image", byteArray);
            } else {
                if (feed.image != null) {
                    byte[] byteArray = Utils.toByteArray(feed.image);
                    values.put("image", byteArray);
                }
            }


            id = db.insert("article", null, values);
            if (id == -1) {
                db.close();
                return false;
            }
            // lastUpdate changes only after both rows are written.
            lastUpdate = System.currentTimeMillis();
            db.close();

            // The caller's object itself goes into sortedFeeds, so later changes to it show there.
            // It may still be flagged delete from an earlier removeFeed.
            feed.delete = false;
            return sortedFeeds.insert(feed);
        }
        return false;
    }

    /**
     * Returns a copy bound to this topic's dbHelper. The feed must be bookmarked: otherwise
     * getFeed yields null and the copy constructor dereferences it.
     */
    public BookmarksFeed getFeed(BaseFeed feed) {
        return new BookmarksFeed(sortedFeeds.getFeed(feed), dbHelper);
    }

    @Override
    public ArrayList<String> getFeedSourcesList() {
        ArrayList<String> list = new ArrayList<String>();

        for (int i = 0; i < sortedFeeds.size(); i++) {
            if(!list.contains(sortedFeeds.get(i).source.name))
                list.add(sortedFeeds.get(i).source.name);
        }

        return list;
    }

    @Override
    public long getLastUpdate() {
        return lastUpdate;
    }

    @Override
    public BaseFeeds getSortedFeeds() {
        return sortedFeeds;
    }

    public int indexOfFeed(BaseFeed feed) {
        return sortedFeeds.indexOf(feed);
    }

    /**
     * Deletes the feeds row by the stored feed's uid, then removes it from memory, which flags it
     * delete. Returns false when the feed is not bookmarked or no row was deleted.
     */
    public boolean removeFeed(BaseFeed feed) {
        BaseFeed f = sortedFeeds.getFeed(feed);
        if (f == null)
            return false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String where = "uid = ?";

        //delete feed
        int deletedRows = db.delete("feeds",
                where,
                new String[]{String.valueOf(f.uid)});
        if (deletedRows == 0) {
            db.close();
            return false;
        }
        lastUpdate = System.currentTimeMillis();
        db.close();

        // Removing through BaseFeeds flags the removed entry delete, so other holders of it can
        // tell it is gone.
        return sortedFeeds.remove(f);
    }

    /**
     * Copies references only, keeping the input order without sorting.
     */
    public BaseFeeds toBaseFeedList(ArrayList<BookmarksFeed> list) {
        BaseFeeds baseFeeds = new BaseFeeds();

        for (int i = 0; i < list.size(); i++)
            baseFeeds.add(list.get(i));

        return baseFeeds;
    }

    /**
     * Bookmarks track no read state here, so this does nothing.
     */
    @Override
    public void setRead(int index) {

    }

    /**
     * Rewrites both rows from the stored copy f, so only article comes from the caller. Returns
     * false when the feed is not bookmarked or a row was not updated.
     */
    public boolean updateFeed(BaseFeed feed, Article article) {
        BaseFeed f = sortedFeeds.getFeed(feed);
        if (f != null) {
            long id;
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("date", f.date.getTime());
            values.put("title", f.title);
            values.put("description", f.description);
            values.put("source", f.source.toString());
            values.put("link", f.link);

            //get feed image
            if (f.image != null) {
                byte[] byteArray = Utils.toByteArray(f.image);
                values.put("image", byteArray);
            }

            // update returns the number of rows changed; fewer than 1 means the stored uid has no
            // feeds row.
            id = db.update("feeds",
                    values,
                    "uid = ?",
                    new String[]{String.valueOf(f.uid)});
            if (id < 1) {
                db.close();
                return false;
            }

            values.clear();
            values.put("feed_uid", f.uid);
            values.put("text", article.text);
            //get image
            if (article.image != null) {
                byte[] byteArray = Utils.toByteArray(article.image);
                values.put("image", byteArray);
            } else {
                if (f.image != null) {
                    byte[] byteArray = Utils.toByteArray(f.image);
                    values.put("image", byteArray);
                }
            }


            // The article row is located by feed_uid, the id that addFeed's feeds insert assigned.
            id = db.update("article",
                    values,
                    "feed_uid = ?",
                    new String[]{String.valueOf(f.uid)});
            if (id < 1) {
                db.close();
                return false;
            }
            lastUpdate = System.currentTimeMillis();
            db.close();

            return true;
        }
        return false;
    }

}
