/*
 * Clips a RelativeLayout's children to a rounded rectangle inset by the padding, and gives the
 * layout a rounded-corner background. onSizeChanged rebuilds the shared clip path each time the
 * size changes, and dispatchDraw applies that path before the children are drawn, so the clip
 * always follows the latest size.
 */
package com.beldenix.newsfeeds.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.beldenix.newsfeeds.R;

public class RelativeLayoutCorner extends RelativeLayout {

    private final Path clipPath = new Path();

    public RelativeLayoutCorner(Context context) {
        super(context);
        setupView();
    }

    public RelativeLayoutCorner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView();
    }

    public RelativeLayoutCorner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupView();
    }

    private void setupView() {
        if (Build.VERSION.SDK_INT >= 11) {
            // Mark itself for rendering to an offscreen buffer.
            this.setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        // In the layout editor the background resource is not applied, so previews show a plain
        // layout.
        if (!isInEditMode())
            setBackgroundResource(R.drawable.layout_bg_rounded_corners);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // In edit mode neither the clip nor super.dispatchDraw runs, so children are not drawn in
        // the layout editor.
        if (!isInEditMode()) {
            canvas.clipPath(clipPath);
            super.dispatchDraw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (!isInEditMode()) {
            super.onSizeChanged(w, h, oldw, oldh);
            float radius;

            // The path is reset first so each resize replaces the old rounded rectangle instead of
            // adding a second one to the path.
            clipPath.reset();

            radius = getResources().getDimension(R.dimen.clipping_radius);

            // For example, w=200 and h=100 with 8 pixels of padding on every side give a rect from
            // (8,8) to (192,92), with corners of the clipping_radius dimension.
            clipPath.addRoundRect(new RectF(getPaddingLeft(), getPaddingTop(),
                    w - getPaddingRight(), h - getPaddingBottom()), radius, radius, Path.Direction.CW);
        }
    }

}
