/*
 * Adds nothing to LinearLayoutManager: its one constructor passes the context on, which gives the
 * default vertical, non-reversed layout.
 */
package com.beldenix.newsfeeds.custom;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * Vertical list layout for the RecyclerView of a dialog, which it sizes to its rows.
 */
public class CustomLinearLayoutManager extends LinearLayoutManager {
    public CustomLinearLayoutManager(Context context) {
        super(context);
    }
}
