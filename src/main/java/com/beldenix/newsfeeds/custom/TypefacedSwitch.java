/*
 * Switch with the app's control typeface and a default text size when no resource value is given
 * for android:textSize. In night mode it uses the night primary text color unless the
 * useCustomTextColor styleable attribute is true. The styled attributes are read first and
 * recycled as soon as that flag is taken.
 */
package com.beldenix.newsfeeds.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Switch;

import com.beldenix.newsfeeds.Global;
import com.beldenix.newsfeeds.R;

public class TypefacedSwitch extends Switch {
    public TypefacedSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Global.appControlsTypeface);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TypefacedSwitch, 0, 0);

        // if android:textSize attribute was not specified
        if (!isInEditMode()) {
            String ns = "http://schemas.android.com/apk/res/android";
            // -1 is the default returned when no resource value is found. The font_size_normal
            // dimension is already in pixels, which matches COMPLEX_UNIT_PX.
            int textSizeIdx = attrs.getAttributeResourceValue(ns, "textSize", -1);
            if (textSizeIdx == -1)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_normal));
        }

        // False when the attribute is absent.
        boolean useCustomTextColor = a.getBoolean(R.styleable.TypefacedSwitch_useCustomTextColor, false);
        a.recycle();

        // use text color with night theme
        if (Global.nightModeActive && !useCustomTextColor) {
            int color = context.getResources().getColor(R.color.textColorPrimaryNight);
            setTextColor(color);
        }
    }
}
