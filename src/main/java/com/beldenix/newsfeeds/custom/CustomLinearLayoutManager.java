package com.beldenix.newsfeeds.custom;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * Vertical list layout for a RecyclerView inside a dialog; it sizes the list to its rows.
 */
public class CustomLinearLayoutManager extends LinearLayoutManager {
    public CustomLinearLayoutManager(Context context) {
        super(context);
        setAutoMeasureEnabled(true);
    }
}
