/*
 * Shows one news item in detail: its title, image and article body, with buttons to bookmark it,
 * share its link or open it in the in-app browser. The item arrives through loadNewsDetails from
 * the events manager, from a shared link in Global.SharedUri, or from saved state, and is kept in
 * feed. refreshArticle resets the view and starts two background tasks. One loads the HTML
 * template into the WebView. The other fetches the Article and checks the bookmarks topic, then
 * pushes text and metadata into the page through a setArticle script call. Every UI callback first
 * checks Global.cSCREEN, so results that arrive after the user leaves the news screens are
 * dropped.
 */
package com.beldenix.newsfeeds.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.beldenix.newsfeeds.AdMobUtils;
import com.beldenix.newsfeeds.Global;
import com.beldenix.newsfeeds.R;
import com.beldenix.newsfeeds.SlowAsyncTask;
import com.beldenix.newsfeeds.Utils;
import com.beldenix.newsfeeds.activities.BrowserActivity;
import com.beldenix.newsfeeds.adapter.ArticleWebAppInterface;
import com.beldenix.newsfeeds.articleextractor.Metadata;
import com.beldenix.newsfeeds.custom.NewsDetailsEventsManager;
import com.beldenix.newsfeeds.topics.Article;
import com.beldenix.newsfeeds.topics.BaseFeed;
import com.beldenix.newsfeeds.topics.BookmarksTopic;
import com.beldenix.newsfeeds.topics.Feed;
import com.google.common.io.ByteStreams;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class NewsDetailsFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener, NewsDetailsEventsManager.NewsDetailsEventsListener {

    private WebView webView;
    private ImageView articleImageView;
    private ImageView bookmarkImageView;
    private SwipeRefreshLayout swipeRefresh;
    private TextView titleView;
    private ScrollView scrollView;

    /**
     * The item being shown; null means refreshArticle leaves the content hidden and starts no
     * tasks.
     */
    public BaseFeed feed;
    /**
     * Written by both background tasks and read in BookmarkToggleTask.onPreExecute to choose
     * between the saving and removing dialog messages.
     */
    boolean bookmarked;
    private Drawable bookmarkSavedDrawable;
    private Drawable bookmarkDrawable;
    /**
     * Stops a second toggle from starting while one is running; only
     * BookmarkToggleTask.onPostExecute clears it.
     */
    boolean bookmarkTaskRunning = false;

    /**
     * Filled by ArticleLoadTask and handed to addFeed when bookmarking, so the stored bookmark
     * carries the fetched article.
     */
    public Article article;

    /**
     * A random key per instance, so registering and unregistering with NewsDetailsEventsManager
     * always refer to this fragment only.
     */
    private String listenerId;

    private BookmarksTopic bookmarksTopic;

    public NewsDetailsFragment() {
        super();
        listenerId = UUID.randomUUID().toString();
    }

    private void openSource(View clickedView) {
        Intent intent = new Intent(getActivity(), BrowserActivity.class);
        intent.putExtra("url", feed.link);
        getActivity().startActivity(intent);
    }

    private void onBookmarkClicked(View clickedView) {
        if (!bookmarkTaskRunning) {
            bookmarkTaskRunning = true;
            new BookmarkToggleTask(bookmarkImageView).execute();
        }
    }

    /**
     * Builds the body of a double-quoted JavaScript string literal. Backslashes are doubled first
     * so the backslashes added later before quotes are not doubled again. CRLF is matched before
     * lone CR or LF so it becomes one <br>. For example, C:\x "y" becomes C:\\x \"y\".
     */
    private String escapeForScript(String s) {
        return s.replace("\\", "\\\\").replaceAll("(\\r\\n|\\r|\\n)", "<br>").replaceAll("\"", "\\\\\"");
    }

    /**
     * Looks up a drawable resource by name in the app package. An empty name gives null, and so
     * does any lookup failure, such as an unknown name, because the exception is caught.
     */
    private Drawable loadDrawable(String name) {
        Drawable d = null;
        try {
            if (name.length() > 0) {
                Resources resources = requireActivity().getResources();
                int resId = resources.getIdentifier("drawable/" + name, null, "com.beldenix.newsfeeds");
                d = resources.getDrawable(resId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return d;
    }

    private void refreshArticle() {
        // Hidden until updateContent makes it visible again, so the previous item's text never
        // shows while the new one loads.
        scrollView.setVisibility(View.INVISIBLE);
        titleView.setText("");
        bookmarked = false;
        scrollView.scrollTo(0, 0);
        if (feed != null) {
            titleView.setText(feed.title);
            // Posted so the spinner is set once the layout has been attached, which matters when
            // this runs from onCreateView.
            swipeRefresh.post(() -> showRefreshing());
            new ArticleHtmlLoadTask(webView).execute();
            new ArticleLoadTask().execute();
        }
    }

    private void showRefreshing() {
        swipeRefresh.setRefreshing(true);
    }

    private class ArticleHtmlLoadTask extends AsyncTask<Void, Void, Void> {
        WebView webView;
        String html;

        public ArticleHtmlLoadTask(WebView webView) {
            this.webView = webView;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Off the news screens nothing is read, and html stays null.
            if (Global.cSCREEN == Global.SCREEN.NEWS_LIST || Global.cSCREEN == Global.SCREEN.NEWS_DETAILS) {
                InputStream inputStream = null;
                try {
                    inputStream = requireActivity().getAssets().open("www/article.html");
                    html = new String(ByteStreams.toByteArray(inputStream));
                    inputStream.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    Utils.close(inputStream);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Requires an attached fragment, because getResources throws once it is detached.
            if (getActivity() != null && isAdded() &&
                    (Global.cSCREEN == Global.SCREEN.NEWS_LIST || Global.cSCREEN == Global.SCREEN.NEWS_DETAILS)) {
                if (Global.nightModeActive) {
                    // Night mode adds class 'night' to the body tag, which only works if the
                    // template contains the exact text <body>. The WebView background colour is
                    // set to match the theme.
                    webView.loadDataWithBaseURL("file:///android_asset/www/", html.replace("<body>", "<body class='night'>"), "text/html", "utf-8", null);
                    webView.setBackgroundColor(getResources().getColor(R.color.backgroundSecondaryNight));
                } else {
                    webView.loadDataWithBaseURL("file:///android_asset/www/", html, "text/html", "utf-8", null);
                    webView.setBackgroundColor(getResources().getColor(R.color.backgroundSecondary));
                }
            }
        }
    }

    /**
     * Decides in the background whether the item is bookmarked and gets its Article. A bookmarked
     * item reads the article from its stored copy in the bookmarks topic; any other item reads it
     * from feed. Results are held in fields and applied by posted UI runnables.
     */
    private class ArticleLoadTask extends SlowAsyncTask<Void, Void, Void> {
        boolean isError;
        Drawable icon;
        String contentDescription;

        public ArticleLoadTask() {
            super();
        }

        private void hideRefresh() {
            swipeRefresh.setRefreshing(false);
        }

        private void updateImage() {
            // Prefers the article image, then the feed image, and otherwise clears the view so the
            // previous item's picture is not left behind.
            if (article != null && article.image != null) {
                articleImageView.setImageBitmap(article.image);
            } else {
                if (feed.image != null) {
                    articleImageView.setImageBitmap(feed.image);
                } else {
                    articleImageView.setImageDrawable(null);
                }
            }
        }

        private void updateBookmarkIcon() {
            bookmarkImageView.setImageDrawable(icon);
            bookmarkImageView.setContentDescription(contentDescription);
        }

        /**
         * Emits one call, setArticle(text, provider label plus host, source label, source name,
         * source URL, formatted date, font size). For a link on example.com, the second argument
         * is the rss_provider string followed by a space and example.com. String.valueOf turns a
         * null value into the text null instead of throwing.
         */
        private void updateContent() {
            if (isError) {
                String message = "Article download error";
                if (!Global.internetActive) {
                    message += ": No internet connection.";
                } else {
                    message += ". Swipe down to refresh.";
                }
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }
            // An invalid source URL is replaced by the link's domain, and this writes into feed
            // itself, so later reads see the replacement.
            if (!URLUtil.isValidUrl(feed.source.url)) {
                feed.source.url = Metadata.getDomain(feed.link);
            }
            titleView.setText(feed.title);
            String output;
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH);
            String host = Uri.parse(feed.link).getHost();
            output = "setArticle(\"" + escapeForScript(article.text) + "\"";
            output += ", \"" + getResources().getString(R.string.rss_provider) + " " + escapeForScript(String.valueOf(host)) + "\"";
            output += ", \"" + getResources().getString(R.string.article_source) + "\"";
            output += ", \"" + escapeForScript(String.valueOf(feed.source.name)) + "\"";
            output += ", \"" + escapeForScript(String.valueOf(feed.source.url)) + "\"";
            output += ", \"" + format.format(feed.date) + "\"";
            // Inserted without quotes, so the script receives a number.
            output += ", " + Global.SettingsInfo.articleFontSize;
            output += ")";

            // Works only because JavaScript is enabled in onCreateView; the result callback is
            // null, so the return value is ignored.
            webView.evaluateJavascript(output, null);

            scrollView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The bookmarks topic is found under a fixed UUID and cached in a field shared
                // with BookmarkToggleTask. If it is missing, the index stays -1 and the item
                // counts as not bookmarked.
                if (bookmarksTopic == null) {
                    bookmarksTopic = (BookmarksTopic) Global.topics.get(UUID.fromString("b502aecb-b15d-4fe0-a374-f351df008cb3"));
                }
                // Check if feed is bookmarked
                int indexOfFeed = -1;
                if (bookmarksTopic != null) {
                    indexOfFeed = bookmarksTopic.indexOfFeed(feed);
                }
                if (indexOfFeed == -1) {
                    bookmarked = false;
                    icon = bookmarkDrawable;
                    contentDescription = getResources().getString(R.string.content_description_bookmark);
                    // The screen width in pixels is passed through to getArticle.
                    article = feed.getArticle(Global.displayMetrics.widthPixels);
                } else {
                    bookmarked = true;
                    icon = bookmarkSavedDrawable;
                    contentDescription = getResources().getString(R.string.content_description_remove_bookmark);
                    article = bookmarksTopic.getFeed(feed).getArticle(Global.displayMetrics.widthPixels);
                }
                sleep(startTimestamp, System.currentTimeMillis());
            } catch (Exception ex) {
                ex.printStackTrace();
                // The page then shows an empty article and the error message.
                article = new Article();
                isError = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A fragment detached meanwhile has no resources to show the article with.
            if (isAdded() && (Global.cSCREEN == Global.SCREEN.NEWS_LIST || Global.cSCREEN == Global.SCREEN.NEWS_DETAILS)) {
                // Four separate runnables update the spinner, image, bookmark icon and page
                // content, each on its own view's queue.
                if (swipeRefresh != null) {
                    swipeRefresh.post(() -> hideRefresh());
                }
                articleImageView.post(() -> updateImage());
                bookmarkImageView.post(() -> updateBookmarkIcon());
                webView.post(() -> updateContent());
            }
        }
    }

    /**
     * Toggles the bookmark behind a modal dialog that neither the back key nor an outside touch
     * can dismiss, so the user waits for the result.
     */
    private class BookmarkToggleTask extends SlowAsyncTask<Void, Void, Void> {

        ImageView bookmarkImage;
        private ProgressDialog progressDialog;

        public BookmarkToggleTask(ImageView bookmarkImage) {
            this.bookmarkImage = bookmarkImage;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            if (bookmarked) {
                progressDialog.setMessage(getActivity().getResources().getText(R.string.removing_bookmark));
            } else {
                progressDialog.setMessage(getActivity().getResources().getText(R.string.saving_bookmark));
            }
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Refresh the bookmarks page when the user navigates to it.
                Global.NewsInfo.updateBookmarksPage = true;
                // Add or remove the feed from the bookmarks topic.
                if (bookmarksTopic == null) {
                    bookmarksTopic = (BookmarksTopic) Global.topics.get(UUID.fromString("b502aecb-b15d-4fe0-a374-f351df008cb3"));
                }
                // Adds the item when absent, taking bookmarked from addFeed's result; otherwise
                // removes it. When removal succeeds, removeFeed is true, so bookmarked becomes
                // false. A failed removal leaves the item marked as bookmarked.
                if (bookmarksTopic.indexOfFeed(feed) == -1) {
                    bookmarked = bookmarksTopic.addFeed(feed, article);
                    bookmarkImage.setContentDescription(getResources().getString(R.string.content_description_remove_bookmark));
                } else {
                    bookmarked = !bookmarksTopic.removeFeed(feed);
                    bookmarkImage.setContentDescription(getResources().getString(R.string.content_description_bookmark));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Runs even when the toggle threw, since it sits outside the try.
            sleep(startTimestamp, System.currentTimeMillis());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The icon is only redrawn on the news screens, but the dialog is always dismissed and
            // the flag cleared, so the button never stays locked.
            if (Global.cSCREEN == Global.SCREEN.NEWS_LIST || Global.cSCREEN == Global.SCREEN.NEWS_DETAILS) {
                if (bookmarked) {
                    bookmarkImage.setImageDrawable(bookmarkSavedDrawable);
                } else {
                    bookmarkImage.setImageDrawable(bookmarkDrawable);
                }
            }
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            bookmarkTaskRunning = false;
        }
    }

    /**
     * Sends the title as the subject and the link as the text through a system chooser.
     */
    private void shareFeed(View view) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, feed.title);
        sendIntent.putExtra(Intent.EXTRA_TEXT, feed.link);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getActivity().getResources().getText(R.string.share_to)));
    }

    /**
     * Shows the help overlay in the child frame whenever the stored float differs from 3.7,
     * including the default 0 when nothing is stored. This method never writes that preference,
     * and onCreateView ignores the return value.
     */
    boolean showHelpIfNeeded() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        float helpNewsDetails = prefs.getFloat("helpNewsDetails", 0);
        boolean showHelp = false;
        if (helpNewsDetails != Float.parseFloat("3.7")) {
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Fragment helpFragment = new HelpNewsDetailsFragment();
            fragmentTransaction.replace(R.id.helpNewsDetailsFrameLayout, helpFragment);
            fragmentTransaction.commit();
            showHelp = true;
        }
        return showHelp;
    }

    @Override
    public void loadNewsDetails(BaseFeed feed) {
        // If cloning throws, feed keeps its previous value and refreshArticle reloads that item.
        try {
            this.feed = feed.clone();
            Global.NewsDetailsInfo.feed = feed.clone();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        refreshArticle();
    }

    @Override
    public void goBack() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // The context returned by adjustFontScale is what super receives, so the app's font scale
        // takes effect for this fragment.
        context = Global.adjustFontScale(context, Global.SettingsInfo.appFontScale);
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Global.adjustFontScale(getActivity(), Global.SettingsInfo.appFontScale);
        // After recreation only the item is restored; article is cleared so ArticleLoadTask
        // fetches it again.
        if (savedInstanceState != null) {
            feed = (BaseFeed) savedInstanceState.getSerializable("feed");
            article = null;
        }
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility", "SetJavaScriptEnabled"})
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v;
        // Paired with unregister in onDestroyView under the same listenerId, so events only reach
        // a live view.
        NewsDetailsEventsManager.getInstance().register(listenerId, this);

        bookmarkSavedDrawable = loadDrawable("bookmark_saved");
        bookmarkDrawable = loadDrawable("bookmark");

        // The showArticleCard setting chooses between two layouts. Both must contain every view ID
        // looked up below.
        if (Global.SettingsInfo.showArticleCard)
            v = inflater.inflate(R.layout.fragment_newsdetails, container, false);
        else
            v = inflater.inflate(R.layout.fragment_newsdetails_nocard, container, false);
        RelativeLayout adMobViewContainer = v.findViewById(R.id.adMobViewContainer);
        RelativeLayout altAdView = v.findViewById(R.id.altAdView);

        showHelpIfNeeded();

        titleView = v.findViewById(R.id.titleTextView);
        webView = v.findViewById(R.id.articleWebView);
        Global.NewsDetailsInfo.articleWebView = webView;
        // Scripts in the page reach ArticleWebAppInterface through the global name Android.
        webView.addJavascriptInterface(new ArticleWebAppInterface(getActivity(), this), "Android");

        // Remote WebView debugging is switched on only for debuggable builds.
        if ((getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        webView.getSettings().setJavaScriptEnabled(true);
        // Text zoom is a percentage, so a font scale of 1.2 gives 120.
        webView.getSettings().setTextZoom((int) (100 * Global.SettingsInfo.appFontScale));
        Button gotoSourceLink = v.findViewById(R.id.gotoSourceButton);
        ImageView shareImageView = v.findViewById(R.id.shareImageView);
        articleImageView = v.findViewById(R.id.articleImageView);
        scrollView = v.findViewById(R.id.newsDetailsScrollView);
        scrollView.setNestedScrollingEnabled(true);

        bookmarkImageView = v.findViewById(R.id.bookmarkImageView);
        titleView.setTypeface(Global.newsTitleTypeface);
        gotoSourceLink.setTypeface(Global.newsContentTypeface);

        shareImageView.setOnClickListener(e -> {
            shareFeed(e);
        });
        gotoSourceLink.setOnClickListener(e -> {
            openSource(e);
        });
        bookmarkImageView.setOnClickListener(e -> {
            onBookmarkClicked(e);
        });

        swipeRefresh = v.findViewById(R.id.newsDetailsSwipeRefreshLayout);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        int toolbarHeight = Utils.getActionBarHeight(getActivity());
        // Both offsets are pixels. With a toolbar of 168, the spinner starts at 168 and comes to
        // rest at 264, so it appears below the toolbar.
        swipeRefresh.setProgressViewOffset(true, toolbarHeight, toolbarHeight + 96);

        AdMobUtils adMobUtils = new AdMobUtils(getActivity(), adMobViewContainer, altAdView);
        adMobUtils.loadAd();

        // Checked before refreshArticle so a pending shared link replaces the current item on
        // first display.
        loadSharedFeed();
        refreshArticle();

        return v;
    }

    @Override
    public void onDestroyView() {
        NewsDetailsEventsManager.getInstance().unregister(listenerId);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRefresh() {
        refreshArticle();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only reloads when a shared link arrived while paused; otherwise the shown article stays
        // as it is.
        if (loadSharedFeed()) {
            refreshArticle();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate when the fragment is recreated.
        outState.putSerializable("feed", feed);
    }

    /**
     * Takes a pending shared link once. It builds a bare Feed holding only the link and the
     * current date, then clears the global so the link is not loaded twice, and returns true. An
     * empty link returns false. A null link throws inside the try, is caught and also returns
     * false.
     */
    boolean loadSharedFeed() {
        try {
            if (Global.SharedUri.link.length() != 0) {
                feed = new Feed();
                feed.link = Global.SharedUri.link;
                feed.date = new Date();
                // Cleared before cloning, so a clone that throws still never causes the same link
                // to be processed again.
                Global.SharedUri.link = "";
                Global.NewsDetailsInfo.feed = feed.clone();
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }
}
