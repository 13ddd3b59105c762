/*
 * Shows the page named by the "url" extra in a WebView, with a progress bar and the page title in
 * the action bar, and can hand the last followed link to Global.SharedUri. onCreate reads the
 * extra and shows the no-data card when it is empty. Otherwise it installs a WebViewClient that
 * loads each navigation itself and records it in currentUrl, and a WebChromeClient that either
 * shows the title or reloads the original URL. The WebView stays hidden until a page finishes with
 * no such reload pending. The action bar is kept in a static field so the static updateActionBar
 * can restyle the title, which needs onCreate to have run first.
 */
package com.beldenix.newsfeeds.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.beldenix.newsfeeds.Global;
import com.beldenix.newsfeeds.R;
import com.beldenix.newsfeeds.custom.CustomTypefaceSpan;

import java.lang.reflect.Method;

public class BrowserActivity extends AppCompatActivity {
    /**
     * Shared by every instance and set in onCreate, so updateActionBar targets the activity
     * created last; it is null before any onCreate.
     */
    static ActionBar actionBar;
    WebView webView;
    CardView noDataCardView;
    Menu menu;
    String currentUrl;
    /**
     * Set by onReceivedTitle and read by onPageFinished, which keeps the WebView hidden while the
     * original URL is being reloaded.
     */
    boolean isYahooRedirect = false;

    /**
     * Spans the whole title, from 0 to its length, with the app title typeface; an empty title
     * gives an empty span and a blank title bar.
     */
    public static void updateActionBar(String title) {
        Spannable spannablePageTitle = new SpannableString(title);
        spannablePageTitle.setSpan(new CustomTypefaceSpan(Global.appTitleTypeface), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(spannablePageTitle);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so resources resolve with the user's font scale.
        super.attachBaseContext(Global.adjustFontScale(newBase, Global.SettingsInfo.appFontScale));
    }

    /**
     * Hands the last followed link to Global.SharedUri and leaves the browser. currentUrl starts
     * as the shown page's address and follows each intercepted navigation.
     */
    void extractArticle()
    {
        Global.SharedUri.setLink(currentUrl);
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Global.adjustFontScale(this, Global.SettingsInfo.appFontScale);

        actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setElevation(0);
        // Blank until the page reports its own title.
        updateActionBar("");

        setContentView(R.layout.activity_browser);
        webView = findViewById(R.id.browserWebView);
        noDataCardView = findViewById(R.id.nodataCardView);
        // Stays hidden until onPageFinished, so a redirected page is never shown.
        webView.setVisibility(View.INVISIBLE);
        // Text zoom is a percent: a font scale of 1.25 gives 125.
        webView.getSettings().setTextZoom((int)(Global.SettingsInfo.appFontScale * 100.0f));
        webView.getSettings().setJavaScriptEnabled(Global.SettingsInfo.browserWebViewJavaScriptEnabled);
        final ProgressBar progressBar = findViewById(R.id.loadingProgressBar);

        final Intent intent = getIntent();
        final String url = intent.getStringExtra("url");
        currentUrl = url;
        // With no URL nothing is loaded, and currentUrl stays null or empty for extractArticle.
        if (url == null || url.length() == 0) {
            noDataCardView.setVisibility(View.VISIBLE);
        } else {
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    if (!isYahooRedirect)
                        view.setVisibility(View.VISIBLE);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                    // Loading the link here and returning true keeps navigation inside this
                    // WebView and lets currentUrl follow it.
                    view.loadUrl(urlNewString);
                    currentUrl = urlNewString;
                    return true;
                }
            });
            webView.setWebChromeClient(new WebChromeClient() {
                @SuppressLint("DefaultLocale")
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    // A title containing "YAHOO!" in any letter case reloads the original extra
                    // URL instead of showing that page, unless that page is the one shown.
                    if (title.toUpperCase().contains("YAHOO!") && !url.equals(view.getUrl()))
                    {
                        // The flag is set before the reload so the finishing page stays hidden.
                        isYahooRedirect = true;
                        webView.loadUrl(url);
                    } else {
                        isYahooRedirect = false;
                        updateActionBar(title);
                    }
                }

                // Progress 0 shows the bar and 100 hides it; values in between only move it.
                public void onProgressChanged(WebView view, int progress) {
                    if (progress == 0) {
                        progressBar.setVisibility(View.VISIBLE);
                    } else if (progress == 100) {
                        // WebView loading has finished
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                    progressBar.setProgress(progress);
                    super.onProgressChanged(view, progress);
                }
            });
            webView.loadUrl(url);
        }
    }

    @SuppressLint("PrivateApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.browser, menu);
        try {
            // Reflection makes the overflow menu show item icons; if the menu class lacks this
            // method, the exception is printed and the menu appears without icons.
            Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
            m.setAccessible(true);
            m.invoke(menu, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.menu = menu;
        return true;
    }

    @Override
    protected void onDestroy() {
        // Blank page stops the current load before the view is dropped.
        webView.loadUrl("about:blank");
        webView = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_extract_article)
        {
            extractArticle();
            return true;
        } else
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
