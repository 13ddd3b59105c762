/*
 * Button that applies the app's control typeface and, outside the layout editor, a default text
 * size when the layout gives no resource value for android:textSize.
 */
package com.beldenix.newsfeeds.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatButton;

import com.beldenix.newsfeeds.Global;
import com.beldenix.newsfeeds.R;

public class TypefacedButton extends AppCompatButton {
    public TypefacedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Global.appControlsTypeface);

        // if android:textSize attribute was not specified
        if (!isInEditMode()) {
            String ns = "http://schemas.android.com/apk/res/android";
            // -1 is the default returned when no resource value is found. getDimension already
            // yields pixels, hence COMPLEX_UNIT_PX.
            int textSizeIdx = attrs.getAttributeResourceValue(ns, "textSize", -1);
            if (textSizeIdx == -1)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_normal));
        }
    }
}
