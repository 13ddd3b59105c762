/*
 * Declares one method that returns a filter string.
 */
package com.beldenix.newsfeeds.adapter;

public interface IFilter {

    String getFilter();
}
