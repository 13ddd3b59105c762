/*
 * Sets one typeface on the paint both when text is measured and when it is drawn, so the widths
 * worked out in layout match the glyphs drawn.
 */
package com.beldenix.newsfeeds.custom;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws the spanned text in the given typeface, as the action bar titles use it.
 */
public class CustomTypefaceSpan extends MetricAffectingSpan {
    private final Typeface typeface;

    public CustomTypefaceSpan(Typeface typeface) {
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        // Drawing goes through the measuring step, so both always use the same typeface.
        updateMeasureState(paint);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        if (typeface != null)
            paint.setTypeface(typeface);
    }
}
