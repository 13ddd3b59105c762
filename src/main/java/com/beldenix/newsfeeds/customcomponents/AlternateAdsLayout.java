/*
 * A RelativeLayout with no behaviour of its own, whose three constructors pass straight to the
 * parent so it can be built in code or inflated from XML.
 */
package com.beldenix.newsfeeds.customcomponents;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class AlternateAdsLayout extends RelativeLayout {

    public AlternateAdsLayout(Context context) {
        super(context);
    }

    public AlternateAdsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlternateAdsLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
