/*
 * Scroller that scales the duration of every startScroll call by a settable factor, which defaults
 * to 1, and leaves all other scrolling to the base class.
 */
package com.beldenix.newsfeeds.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class ScrollerCustomDuration extends Scroller {
    private double scrollDurationFactor = 1;

    public ScrollerCustomDuration(Context context) {
        super(context);
    }

    public ScrollerCustomDuration(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    @SuppressLint("NewApi")
    public ScrollerCustomDuration(Context context, Interpolator interpolator, boolean flywheel) {
        super(context, interpolator, flywheel);
    }

    public void setScrollDurationFactor(double factor) {
        scrollDurationFactor = factor;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy,
                            int duration){
        // A factor of 2 turns a 250 ms scroll into 500 ms. The product is truncated to int, so a
        // factor of 0.5 on 251 ms gives 125.
        super.startScroll(startX, startY, dx, dy,
                (int)(duration * scrollDurationFactor));
    }

}
