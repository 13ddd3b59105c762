package com.beldenix.newsfeeds.custom.ViewPager2;

import android.view.View;

import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

/**
 * Depth effect: pages at or left of center stay put, while the page coming in from the right stays
 * in place behind them, fades in and grows from 75% to full size.
 */
public class DepthPageTransformer implements ViewPager2.PageTransformer, ViewPager.PageTransformer {
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();

        if (position < -1.f) { // [-Infinity,-1) This page is way off-screen to the left
            view.setAlpha(0f);
        } else if (position <= 0) { // [-1,0] This page is selected or to the left of the center
            view.setAlpha(1f);
            view.setTranslationX(0f);
            view.setTranslationZ(0f);
            view.setScaleX(1f);
            view.setScaleY(1f);
        } else if (position <= 1) { // (0,1] Moving page right
            view.setAlpha(1f - position);
            view.setTranslationX(pageWidth * -position); // Counteract the default slide transition
            view.setTranslationZ(-1f); // Move it behind the left page
            // Example: position 0.5 gives 0.75 + 0.5 * 0.25 = 0.875.
            float scaleFactor = 0.75f + (1f - Math.abs(position)) * 0.25f; // Scale the page down (between 0.75 and 1)
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);
        } else { // (1,+Infinity) This page is way off-screen to the right
            view.setAlpha(0f);
        }
    }
}
