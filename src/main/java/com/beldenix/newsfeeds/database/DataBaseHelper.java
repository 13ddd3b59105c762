/*
 * Creates the SQLite schema: a feeds table and an article table whose feed_uid references
 * feeds.uid with cascading delete. An upgrade drops both tables and rebuilds them, so every stored
 * row is lost.
 */
package com.beldenix.newsfeeds.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseHelper extends SQLiteOpenHelper {
    public static final String NAME = "bookmarks.db";
    public static final int VERSION = 1;

    public DataBaseHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void onCreate(SQLiteDatabase db) {
        String commaSep = ", ";
        // AUTOINCREMENT keeps SQLite from reusing the uid of a deleted feed.
        String feedList = "("+FeedsListTable.uid+" INTEGER PRIMARY KEY AUTOINCREMENT";
        feedList += commaSep+FeedsListTable.title+" TEXT";
        feedList += commaSep+FeedsListTable.description+" TEXT";
        feedList += commaSep+FeedsListTable.source+" TEXT";
        feedList += commaSep+FeedsListTable.date+" INTEGER";
        feedList += commaSep+FeedsListTable.link+" TEXT";
        feedList += commaSep+FeedsListTable.image+" BLOB";

        db.execSQL(String.format("CREATE TABLE %s %s", FeedsListTable.NAME, feedList + ")"));

        String article = "("+ArticleTable.feedUid+" INTEGER";
        article += commaSep+ArticleTable.text+" TEXT";
        article += commaSep+ArticleTable.image+" BLOB";
        // The cascade only fires on a connection where SQLite foreign key enforcement is turned
        // on.
        article += ", FOREIGN KEY("+ArticleTable.feedUid+") REFERENCES " +FeedsListTable.NAME+"("+FeedsListTable.uid+") ON DELETE CASCADE)";

        db.execSQL(String.format("CREATE TABLE %s %s", ArticleTable.NAME, article));
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Defers to SQLiteOpenHelper, whose default refuses a downgrade by throwing.
        super.onDowngrade(db, oldVersion, newVersion);
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Article goes first because its foreign key points at feeds.
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", ArticleTable.NAME));
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", FeedsListTable.NAME));
        onCreate(db);
    }
}
