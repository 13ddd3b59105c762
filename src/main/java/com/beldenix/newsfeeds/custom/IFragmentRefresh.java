/*
 * A one-method contract; each implementer defines what Refresh() redoes.
 */
package com.beldenix.newsfeeds.custom;

public interface IFragmentRefresh {
    void Refresh();
}
