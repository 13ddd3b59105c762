/*
 * Table and column names for article rows tied to a feed row.
 */
package com.beldenix.newsfeeds.database;

public interface ArticleTable {
    String NAME = "article";

    String feedUid = "feed_uid";
    String text = "text";
    String image = "image";
}
