/*
 * Declares one method that returns a news count.
 */
package com.beldenix.newsfeeds.adapter;

public interface INewsCounter {
    int getNewsCount();
}
