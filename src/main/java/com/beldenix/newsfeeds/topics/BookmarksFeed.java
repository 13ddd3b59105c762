package com.beldenix.newsfeeds.topics;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;

import com.beldenix.newsfeeds.database.DataBaseHelper;

public class BookmarksFeed extends BaseFeed {

    /**
     * Not serialized, so a deserialized feed has no helper for getArticle.
     */
    transient private DataBaseHelper dbHelper;

    public BookmarksFeed(DataBaseHelper dbHelper) {
        super();
        this.dbHelper = dbHelper;
    }

    public BookmarksFeed(BaseFeed baseFeed, DataBaseHelper dbHelper) {
        super(baseFeed);
        this.dbHelper = dbHelper;
    }

    public BookmarksFeed(BookmarksFeed dbFeed) {
        super(dbFeed);
        this.dbHelper = dbFeed.dbHelper;
    }

    @Override
    public BaseFeed clone() {
        return new BookmarksFeed(this);
    }

    /**
     * size is unused; the row is found by this feed's uid. With no row, an empty Article is
     * returned. A null stored image falls back to the feed thumbnail. The database is closed
     * before returning.
     */
    @Override
    public Article getArticle(int size) {
        Article article = new Article();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String article_sql = String.format("SELECT * FROM %s WHERE %s = %s",
                "article",
                "feed_uid",
                uid);

        Cursor c = db.rawQuery(article_sql, null);

        if (c.moveToFirst()) {
            article.text = c.getString(c.getColumnIndex("text"));
            byte[] imageByteArray = c.getBlob(c.getColumnIndex("image"));
            if (imageByteArray != null)
                article.image = BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length);
            else
                article.image = image;
        }

        c.close();
        db.close();

        return article;
    }
}
