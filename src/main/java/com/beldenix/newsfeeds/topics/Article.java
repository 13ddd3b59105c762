/*
 * Holds an article's text and image; a new one starts empty.
 */
package com.beldenix.newsfeeds.topics;

import android.graphics.Bitmap;

public class Article {
    public String text;
    public Bitmap image;

    public Article() {
        this.text = "";
        this.image = null;
    }
}
