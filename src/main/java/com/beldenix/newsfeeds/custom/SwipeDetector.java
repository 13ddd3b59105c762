/*
 * Touch listener that compares the raw screen positions of a DOWN and the following UP, and calls
 * one of four abstract callbacks when the distance passes a threshold. An enum tracks the last
 * phase seen, so a repeated DOWN or UP is ignored until the other arrives, and CANCEL resets it.
 * Horizontal movement wins: the vertical callbacks run only when the horizontal distance stays at
 * or below the threshold.
 */
package com.beldenix.newsfeeds.custom;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * Detects swipes across a view.
 */
public abstract class SwipeDetector implements View.OnTouchListener {

    /**
     * Last gesture phase. DOWN and UP carry the MotionEvent action codes that onTouch compares
     * against.
     */
    private enum DIRECTION {
        DOWN(MotionEvent.ACTION_DOWN),
        UP(MotionEvent.ACTION_UP),
        NONE(4);

        private final int value;

        DIRECTION(int val) {
            this.value = val;
        }

        public int getValue() {
            return value;
        }

        public static DIRECTION fromInt(int value) {
            switch (value) {
                case MotionEvent.ACTION_DOWN:
                    return DOWN;
                case MotionEvent.ACTION_UP:
                    return UP;
                default:
                    return NONE;
            }
        }

    }

    private float swipeThreshold = 100f;
    private DIRECTION direction;
    private float startX;
    private float startY;
    private float endX;
    private float endY;

    public abstract void onRightToLeftSwipe();

    public abstract void onLeftToRightSwipe();

    public abstract void onTopToBottomSwipe();

    public abstract void onBottomToTopSwipe();

    /**
     * @param swipeThreshold the detector will only consider swipes that travel more than this distance.
     *                       Smaller distances will be assumed to be scrolls or other touches.
     */
    public SwipeDetector(int swipeThreshold) {
        // The int threshold is stored as a float and compared with the absolute pixel distance,
        // which must be strictly greater.
        this.swipeThreshold = swipeThreshold;
        this.direction = DIRECTION.NONE;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A second DOWN before an UP or CANCEL is ignored, which keeps the first start
                // point.
                if (direction.getValue() == MotionEvent.ACTION_DOWN)
                    return false;

                direction = DIRECTION.fromInt(MotionEvent.ACTION_DOWN);

                // Raw coordinates are screen-relative, so the result does not change if the view
                // moves during the gesture.
                startX = event.getRawX();
                startY = event.getRawY();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture ends without a swipe, so the next DOWN starts afresh.
                direction = DIRECTION.NONE;
                break;
            case MotionEvent.ACTION_UP:
                if (direction.getValue() == MotionEvent.ACTION_UP)
                    return false;

                direction = DIRECTION.fromInt(MotionEvent.ACTION_UP);

                endX = event.getRawX();
                endY = event.getRawY();

                // Deltas are start minus end. A start x of 100 and an end x of 300 give -200,
                // which with a threshold of 100 is a left-to-right swipe.
                float horiDelta = (startX - endX);
                float vertDelta = (startY - endY);

                if (Math.abs(horiDelta) > swipeThreshold) {
                    if (horiDelta < 0) {
                        // swiped left to right
                        onLeftToRightSwipe();
                        return false;
                    } else if (horiDelta > 0) {
                        // swiped right to left
                        onRightToLeftSwipe();
                        return false;
                    }
                } else {
                    Log.i("SwipeDetector", "Swipe was only " + Math.abs(horiDelta)
                            + " long, need at least " + swipeThreshold);
                }

                // A start y of 100 and an end y of 400 give -300, a top-to-bottom swipe, but only
                // when the horizontal distance did not pass the threshold.
                if (Math.abs(vertDelta) > swipeThreshold) {
                    if (vertDelta < 0) {
                        // swiped top to bottom
                        onTopToBottomSwipe();
                    } else if (vertDelta > 0) {
                        // swiped bottom to top
                        onBottomToTopSwipe();
                    }
                }
                break;
        }
        // Returns false in every case, so the event is never consumed and the view still receives
        // it.
        return false;
    }

}
