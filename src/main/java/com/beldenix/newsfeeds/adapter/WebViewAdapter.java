/*
 * Loads each requested link inside the same WebView, using two flags to track whether a page has
 * finished loading or a redirect happened mid-load.
 */
package com.beldenix.newsfeeds.adapter;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewAdapter extends WebViewClient {

  boolean pageReady = true;
  boolean redirected = false;

  @Override
  public void onPageFinished(WebView view, String url) {
    if (!redirected) {
      pageReady = true;
    }
    // A finished load clears the redirect mark, so the next finish can set pageReady.
    if (!pageReady || redirected) {
      redirected = false;
    }
  }

  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    pageReady = false;
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    // A new URL requested before the current page finished counts as a redirect.
    if (!pageReady) {
      redirected = true;
    }
    pageReady = false;
    view.loadUrl(url);
    return true;
  }
}
