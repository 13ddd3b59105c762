/*
 * Extends TabLayout so that every tab, whether it exists already or is added later, gets the
 * stored typeface and style on each TextView inside it. setViewPager binds the tabs to a ViewPager
 * and adds the listener stored earlier, so setOnPageChangeListener must come first.
 * notifyDataSetChanged reaches the pager adapter, and the observer that setupWithViewPager
 * installed then rebuilds the tabs from its titles.
 */
package com.beldenix.newsfeeds.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * The topics screen's tab strip for a classic ViewPager: one tab per page title, in the given
 * typeface, following the pager and reporting its page changes to a listener.
 */
public class ViewPagerTabs extends TabLayout {
    private Typeface typeface;
    private int style;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;

    public ViewPagerTabs(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTypeface(Typeface typeface, int style) {
        this.typeface = typeface;
        this.style = style;
        // Restyles the tabs that exist now; addTab styles any later ones.
        for (int i = 0; i < getTabCount(); i++)
            applyTypeface(getTabAt(i).view);
    }

    /** The listener is added to the pager that setViewPager follows. */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        setupWithViewPager(viewPager);
        // A listener set after this call is never added to the pager.
        if (listener != null)
            viewPager.addOnPageChangeListener(listener);
    }

    /** Rebuilds the tabs (and the pages) after the pager adapter's titles changed. */
    public void notifyDataSetChanged() {
        if (viewPager != null && viewPager.getAdapter() != null)
            viewPager.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void addTab(@NonNull Tab tab, int position, boolean setSelected) {
        // Every other addTab overload and setupWithViewPager's rebuild pass through this method,
        // so each new tab gets styled.
        super.addTab(tab, position, setSelected);
        // Before any setTypeface call the typeface is null, and TextView then uses the default
        // face in the given style.
        applyTypeface(tab.view);
    }

    /**
     * Walks the whole view tree, since a tab's text sits inside its layout rather than being the
     * tab view itself.
     */
    private void applyTypeface(View view) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface, style);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                applyTypeface(group.getChildAt(i));
        }
    }
}
