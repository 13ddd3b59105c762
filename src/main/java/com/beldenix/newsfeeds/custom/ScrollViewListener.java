/*
 * Callback for scroll position changes of an ExtendedScrollView, with the new and old offsets.
 */
package com.beldenix.newsfeeds.custom;

public interface ScrollViewListener {
    void onScrollChanged(ExtendedScrollView scrollView, int x, int y, int oldX, int oldY);
}
