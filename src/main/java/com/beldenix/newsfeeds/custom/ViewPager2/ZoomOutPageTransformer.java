/*
 * One transformPage serves both ViewPager and ViewPager2. Each pager calls it with a page's offset
 * from the centre: 0 when centred, -1 one page to the left, 1 one page to the right.
 */
package com.beldenix.newsfeeds.custom.ViewPager2;

import android.view.View;

import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

/**
 * Zoom-out effect for either pager: the pages shrink to 85% and fade to half while they move,
 * and pages off-screen are hidden.
 */
public class ZoomOutPageTransformer implements ViewPager2.PageTransformer, ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();
        int pageHeight = view.getHeight();

        if (position < -1 || position > 1) { // off-screen on either side
            // Off-screen pages only become transparent; their scale and translation keep the last
            // values set.
            view.setAlpha(0f);
        } else {
            // The scale drops from 1 at the centre and stops at 0.85, e.g. position 0.1 gives 0.9,
            // and from 0.15 on it stays 0.85.
            float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
            float vertMargin = pageHeight * (1 - scaleFactor) / 2;
            float horzMargin = pageWidth * (1 - scaleFactor) / 2;
            // Keeps the shrinking page next to its neighbour instead of leaving a gap.
            if (position < 0)
                view.setTranslationX(horzMargin - vertMargin / 2);
            else
                view.setTranslationX(-horzMargin + vertMargin / 2);
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);
            // Maps scales 0.85 to 1 onto alphas 0.5 to 1, e.g. a scale of 0.9 gives 0.5 + 0.333 *
            // 0.5, about 0.67.
            view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
        }
    }
}
