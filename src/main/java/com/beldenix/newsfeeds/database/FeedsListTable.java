/*
 * Table and column names for the feeds table, where uid is the autoincrementing key.
 */
package com.beldenix.newsfeeds.database;

public interface FeedsListTable {
    String NAME = "feeds";

    String uid = "uid";
    String title = "title";
    String description = "description";
    String source = "source";
    String date = "date";
    String link = "link";
    String image = "image";
}
