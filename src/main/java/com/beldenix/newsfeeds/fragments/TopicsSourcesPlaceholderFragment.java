/*
 * Builds the topics screen: a pager with one page per stored topic, a final all-topics page, and
 * an add button whose action depends on the current page. A background task builds the page
 * fragments and keeps the refresh spinner up for at least two seconds. It then installs the
 * adapter and tabs on the UI thread, but only if the view still exists and the topics screen is
 * still current. On the all-topics page the button asks for a new topic name; on other pages it
 * asks for a link. A second task checks that link with Jsoup, either accepting it as a feed
 * directly or scanning its anchors for feed-like hrefs and testing each one, then lists the
 * results in a dialog whose enabled entries go to the current topic page. The pager, tabs, topic
 * list and screen marker are shared through Global, which the tasks and the dialog callbacks all
 * read.
 */
package com.beldenix.newsfeeds.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.beldenix.newsfeeds.FirebaseUtils;
import com.beldenix.newsfeeds.Global;
import com.beldenix.newsfeeds.R;
import com.beldenix.newsfeeds.SlowAsyncTask;
import com.beldenix.newsfeeds.Utils;
import com.beldenix.newsfeeds.activities.MainActivity;
import com.beldenix.newsfeeds.adapter.AllTopicsAdapter;
import com.beldenix.newsfeeds.adapter.FoundTopicSourcesAdapter;
import com.beldenix.newsfeeds.adapter.ScreenSlidePagerAdapter;
import com.beldenix.newsfeeds.custom.CustomLinearLayoutManager;
import com.beldenix.newsfeeds.custom.ViewPager2.DepthPageTransformer;
import com.beldenix.newsfeeds.custom.ViewPagerTabs;
import com.beldenix.newsfeeds.custom.ViewPager2.ZoomOutPageTransformer;
import com.beldenix.newsfeeds.xmltopics.XmlTopic;

import java.util.ArrayList;
import java.util.UUID;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

@SuppressLint("InflateParams")
public class TopicsSourcesPlaceholderFragment extends Fragment {

    /**
     * Titles in pager order, filled by TopicsLoadTask; entry i names page i, and the all-topics
     * title is appended last, which showAddDialog relies on when it looks up the current page.
     */
    ArrayList<String> tabTitles;
    /**
     * Read by TopicsLoadTask.onPostExecute so that a load finishing after the view is gone does
     * not touch the dead views.
     */
    private boolean viewDestroyed;
    InputMethodManager inputMethodManager;
    /**
     * Static, so every instance shares it; the pager's scroll listener reads it to pin the action
     * bar hide offset.
     */
    static int actionBarHeight;

    /**
     * Taken from the all-topics page inside the background task, so it stays null until that task
     * has run; addNewTopic notifies it of new rows.
     */
    AllTopicsAdapter allTopicsAdapter;

    public static TopicsSourcesPlaceholderFragment newInstance() {
        return new TopicsSourcesPlaceholderFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        FirebaseUtils.getInstance(getContext()).trackCurrentScreen(getActivity(), "TOPICS");
        // TopicsLoadTask checks this marker, so leaving for another screen before loading ends
        // makes it skip installing the pager.
        Global.cSCREEN = Global.SCREEN.TOPICS;

        showHelpIfNeeded();

        actionBarHeight = Utils.getActionBarHeight(getActivity());

        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        View rootView = inflater.inflate(R.layout.fragment_topics, container, false);

        SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.topicsSwipeRefreshLayout);
        // The swipe gesture does nothing here; the layout only serves as a loading spinner and is
        // disabled once pages arrive.
        swipeRefreshLayout.setOnRefreshListener(null);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // The spinner starts just below the action bar and travels 96 pixels further down.
        swipeRefreshLayout.setProgressViewOffset(true, actionBarHeight, actionBarHeight + 96);
        // Posted so the spinner is turned on after the view is attached.
        swipeRefreshLayout.post(() -> swipeRefreshLayout.setRefreshing(true));

        ImageButton addButton = rootView.findViewById(R.id.fabButton);
        // Hidden until the pages exist, because showAddDialog indexes tabTitles by the current
        // page and the list is empty before loading ends.
        addButton.setVisibility(View.INVISIBLE);

        // Published through Global so the dialog callbacks and FeedSearchTask's add button can
        // reach the pager.
        Global.TopicsInfo.viewPager = rootView.findViewById(R.id.topicsViewPager);

        Global.TopicsInfo.viewPagerTabs = rootView.findViewById(R.id.topicsViewPagerTabs);
        Global.TopicsInfo.viewPagerTabs.setTypeface(Global.tabsTypeface, Typeface.BOLD);

        // A matching setting picks a transformer; NONE or any other value leaves the pager's
        // default page motion.
        if (Global.SettingsInfo.topicsTabsAnimation == Global.TABS_ANIMATIONS.ZOOM_OUT.getInt())
            Global.TopicsInfo.viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        else if (Global.SettingsInfo.topicsTabsAnimation == Global.TABS_ANIMATIONS.DEPTH.getInt())
            Global.TopicsInfo.viewPager.setPageTransformer(true, new DepthPageTransformer());
        else if (Global.SettingsInfo.topicsTabsAnimation == Global.TABS_ANIMATIONS.NONE.getInt()) {

        }

        tabTitles = new ArrayList<>();
        // The same button is passed in both button roles: the task makes it visible after loading
        // and updates its content description on each page change.
        new TopicsLoadTask(Global.TopicsInfo.viewPager, tabTitles, Global.TopicsInfo.viewPagerTabs,
                getChildFragmentManager(), addButton, swipeRefreshLayout, addButton).execute();

        addButton.setOnClickListener(this::showAddDialog);

        return rootView;
    }

    /**
     * Chooses the dialog by comparing the current page title, ignoring case, with the all-topics
     * title; e.g. with topics A and B the titles are [A, B, All], so page 2 asks for a topic name
     * and pages 0 and 1 ask for a link.
     */
    private void showAddDialog(View view) {
        if (tabTitles.get(Global.TopicsInfo.viewPager.getCurrentItem()).compareToIgnoreCase(getResources().getText(R.string.all_topics_tab).toString()) == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogLayout = inflater.inflate(R.layout.alertdialog_add_new_topic, null);
            EditText editText = dialogLayout.findViewById(R.id.topicTitleEditText);
            editText.setSingleLine();
            builder.setView(dialogLayout);
            builder.setNegativeButton(getResources().getString(R.string.cancel), null);
            builder.setPositiveButton(getResources().getString(R.string.add_topic), (dialog, which) -> addNewTopic(editText, dialog, which));
            builder.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogLayout = inflater.inflate(R.layout.alertdialog_add_new_topic_source, null);
            EditText editText = dialogLayout.findViewById(R.id.sourceLinkEditText);
            editText.setSingleLine();
            builder.setView(dialogLayout);
            builder.setNegativeButton(getResources().getString(R.string.cancel), null);
            builder.setPositiveButton(getResources().getString(R.string.check_link), (dialog, which) -> checkSourceLink(editText, dialog, which));
            builder.show();
        }
    }

    /**
     * Upper-cases the name, registers it through Global.xmlTopics.addTopic, appends a page for it
     * to the pager adapter, refreshes the tabs and jumps to the adapter's last page. It then
     * reports a row inserted at the last topic index; e.g. with 3 topics before the add, the count
     * becomes 4 and row 3 is announced.
     */
    private void addNewTopic(EditText editText, DialogInterface dialog, int which) {
        String topicName = editText.getText().toString().toUpperCase();
        TopicSourcesFragment fragment = new TopicSourcesFragment(getActivity(), Global.xmlTopics.addTopic(true, topicName));
        ScreenSlidePagerAdapter adapter = (ScreenSlidePagerAdapter) Global.TopicsInfo.viewPager.getAdapter();
        adapter.addItem(topicName, fragment);
        Global.TopicsInfo.viewPagerTabs.notifyDataSetChanged();
        Global.TopicsInfo.viewPager.setCurrentItem(adapter.getCount() - 1);
        allTopicsAdapter.notifyItemInserted(Global.xmlTopics.getTopicsCount() - 1);
    }

    private void checkSourceLink(EditText editText, DialogInterface dialog, int which) {
        // Toggles the soft keyboard state before the progress dialog of the check appears.
        inputMethodManager.toggleSoftInput(0, 0);
        // The entered text is used as typed; FeedSearchTask adds a scheme if needed.
        new FeedSearchTask(editText.getText().toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDestroyView() {
        // Must be set before the base call, so a pending load sees the flag and returns early.
        viewDestroyed = true;
        super.onDestroyView();
    }

    /**
     * Builds every page fragment on a worker thread, then installs them in the pager on the UI
     * thread.
     */
    private class TopicsLoadTask extends AsyncTask<Void, Void, Void> {

        ArrayList<String> titles;
        ViewPagerTabs tabs;
        ViewPager viewPager;
        ScreenSlidePagerAdapter pagerAdapter;
        FragmentManager fragmentManager;
        ImageButton fabButton;
        SwipeRefreshLayout refreshLayout;
        ImageButton addButton;

        public TopicsLoadTask(final ViewPager pager, final ArrayList<String> _tabTitles, final ViewPagerTabs _tabs, final FragmentManager mgr, final ImageButton fab, final SwipeRefreshLayout sr, final ImageButton _addButton) {
            viewPager = pager;
            addButton = _addButton;
            tabs = _tabs;
            titles = _tabTitles;
            fragmentManager = mgr;
            fabButton = fab;
            refreshLayout = sr;
        }

        @SuppressLint("DefaultLocale")
        @Override
        protected Void doInBackground(Void... arg0) {
            // Start time for waitMinimumTime, which pads the whole load to about two seconds.
            final long start = System.currentTimeMillis();
            try {
                Context context = viewPager.getContext();
                ArrayList<Fragment> fragments = new ArrayList<>();

                TopicSourcesFragment topicsFragment;
                XmlTopic currentTopic;
                // One page per stored topic, in stored order; titles grows in step so its indexes
                // match the fragment list.
                for (int i = 0; i < Global.xmlTopics.getTopicsCount(); i++) {
                    currentTopic = Global.xmlTopics.getTopic(i);
                    topicsFragment = new TopicSourcesFragment(context, currentTopic);
                    fragments.add(topicsFragment);
                    titles.add(currentTopic.getTitle());
                }

                // The all-topics page is always appended last, so its index is count - 1, which
                // onPageSelected and showAddDialog depend on.
                AllTopicsFragment allTopicsFragment = new AllTopicsFragment(context, Global.xmlTopics);
                fragments.add(allTopicsFragment);
                allTopicsAdapter = allTopicsFragment.getListAdapter();
                titles.add(getResources().getString(R.string.all_topics_tab));
                pagerAdapter = new ScreenSlidePagerAdapter(fragmentManager, fragments, titles);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs even after a failure, so the spinner always shows for the minimum time.
            waitMinimumTime(start, System.currentTimeMillis());
            return null;
        }

        void waitMinimumTime(long start, long currentTime) {
            // The remaining time is 2000 minus the elapsed time; e.g. a build taking 600 ms sleeps
            // 1400 ms, while one taking 2500 ms gives -500 and does not sleep.
            long waitTime = 2000 - currentTime + start;
            if (waitTime > 0)
                try {
                    Thread.sleep(waitTime);
                } catch (final Exception e) {
                    e.printStackTrace();
                }
        }

        /**
         * Lets the anonymous page listener reach the enclosing fragment's resources.
         */
        final TopicsSourcesPlaceholderFragment outerFragment() {
            return TopicsSourcesPlaceholderFragment.this;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The view was destroyed while loading, so its pager, tabs and button must not be
            // touched.
            if (viewDestroyed) return;
            try {
                if (Global.cSCREEN == Global.SCREEN.TOPICS) {
                    if (pagerAdapter != null) {
                        viewPager.setAdapter(pagerAdapter);
                        viewPager.setCurrentItem(0);
                        // The limit is the page count minus one, so no page is ever dropped; e.g.
                        // 4 pages give a limit of 3.
                        viewPager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);
                        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                            @Override
                            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                                // Every scroll step resets the action bar's hide offset to its
                                // full height.
                                MainActivity.actionBar.setHideOffset(actionBarHeight);
                            }

                            @Override
                            public void onPageSelected(int position) {
                                // The last page is the all-topics page, so the button is described
                                // as adding a topic there and as adding a source elsewhere.
                                if (pagerAdapter.getCount() - 1 == position)
                                    addButton.setContentDescription(outerFragment().getResources().getText(R.string.content_description_add_topic));
                                else
                                    addButton.setContentDescription(outerFragment().getResources().getText(R.string.content_description_add_topic_source));
                            }

                            @Override
                            public void onPageScrollStateChanged(int state) {

                            }
                        });
                        // Bound after the listener is set, so the listener is in place from the
                        // first page change.
                        tabs.setViewPager(viewPager);
                    }

                    fabButton.setVisibility(View.VISIBLE);
                    if (refreshLayout != null) {
                        refreshLayout.setRefreshing(false);
                        // Disabled so a swipe cannot restart the spinner, since the refresh
                        // listener does nothing.
                        refreshLayout.setEnabled(false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks a link typed by the user and collects feed source elements for the found-feeds
     * dialog, reporting the number found as it goes.
     */
    private class FeedSearchTask extends SlowAsyncTask<Void, Integer, Boolean> {

        private ProgressDialog progressDialog;
        String url, loadingMessage, foundMessage;
        int foundCount;
        /**
         * Jsoup elements built by createCustomSource or createFoundSource; the dialog lists them
         * and the add button filters them.
         */
        Elements feedSources;

        public FeedSearchTask(String link) {
            url = link;
            feedSources = new Elements();
        }

        /**
         * Used when the entered link is a feed itself: it starts disabled with an empty title and,
         * unlike found sources, has no uid.
         */
        Element createCustomSource(String url) {
            Element outline = new Element(Tag.valueOf("feedsource"), "");
            outline.attr("enabled", "false");
            outline.attr("title", "");
            outline.attr("link", url);
            outline.attr("image", "rss_custom");
            return outline;
        }

        /**
         * Enabled only when the anchor text is non-empty; e.g. text "RSS" gives enabled "true",
         * while an image-only link with text "" gives "false". Each call makes a fresh random uid.
         */
        Element createFoundSource(String url, String title) {
            Element outline = new Element(Tag.valueOf("feedsource"), "");
            if (title.length() != 0)
                outline.attr("enabled", "true");
            else
                outline.attr("enabled", "false");
            outline.attr("title", title);
            outline.attr("link", url);
            outline.attr("image", "rss_custom");
            outline.attr("uid", UUID.randomUUID().toString());
            return outline;
        }

        /**
         * Fetches the page and collects every anchor whose href contains feed, rss or atom. Any
         * fetch or parse failure, including running out of memory on a large body, ends with the
         * links gathered so far, usually none.
         */
        ArrayList<FeedLink> findFeedLinks(String url) {
            ArrayList<FeedLink> links = new ArrayList<>();
            try {
                // ignoreContentType lets non-HTML responses such as XML be parsed, and
                // maxBodySize(0) removes the body size limit.
                Document doc = Jsoup.connect(url).
                        ignoreContentType(true).
                        maxBodySize(0).
                        userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/79.0.3945.130 Safari/537.36").
                        get();

                // This is a substring match, so an href such as "/feedback" also qualifies;
                // isFeedUrl later rejects candidates without feed entries.
                Elements elements = doc.select("a[href*=feed],a[href*=rss],a[href*=atom]");
                if (elements == null || elements.size() == 0)
                    return links;

                for (int i = 0; i < elements.size(); i++)
                    links.add(new FeedLink(elements.get(i).attr("href"), elements.get(i).text()));
            } catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
            }
            return links;
        }

        String resolveUrl(String baseUrl, String url) {
            String newBase = baseUrl;
            if (newBase.lastIndexOf("//") + 1 == newBase.lastIndexOf("/"))
                newBase += "/"; // example: http://feedly.com
            else if (newBase.endsWith("/")) {
                do {
                    newBase = newBase.substring(0, newBase.length() - 1);
                } while (newBase.endsWith("/"));
                newBase += "/"; // example: http://ww.whitehouse.gov/
            }

            String newUrl = url;
            if (newUrl.startsWith("../")) {
                do {
                    newBase = newBase.substring(0, newBase.lastIndexOf("/"));
                    newUrl = newUrl.substring(3);
                } while (newUrl.startsWith("../"));
                newUrl = newBase.substring(0, newBase.lastIndexOf("/") + 1) + newUrl; // url starts with ../feed/
            } else if (newUrl.startsWith("//"))
                newUrl = newBase.substring(0, newBase.indexOf("//")) + newUrl; // url starts with //host/feed/
            else if (newUrl.startsWith("/"))
                newUrl = newBase.substring(0, newBase.indexOf("/", newBase.indexOf("//") + 2)) + newUrl; // url starts with /feed/
            else if (newUrl.startsWith("www.") || newUrl.startsWith("http")) {
                if (!newUrl.startsWith("http"))
                    newUrl = "http://" + newUrl;
            } else
                newUrl = newBase.substring(0, newBase.lastIndexOf("/") + 1) + newUrl; // url starts with feed/

            return newUrl;
        }

        /**
         * Fetches the link and counts it as a feed when it holds at least one item element (RSS)
         * or entry element (Atom); any failure gives false.
         */
        boolean isFeedUrl(String url) {
            boolean isFeedUrl = false;

            try {
                Document doc = Jsoup.connect(url).
                        ignoreContentType(true).
                        maxBodySize(0).
                        userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/79.0.3945.130 Safari/537.36").
                        get();
                ArrayList<Element> entries = doc.select("item");
                if (entries == null || entries.size() == 0) {
                    entries = doc.select("entry");
                    if (entries == null || entries.size() == 0)
                        return isFeedUrl;
                }

                isFeedUrl = true;
            } catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
            }

            return isFeedUrl;
        }

        @Override
        protected void onPreExecute() {
            // Messages are read on the UI thread before the work starts, for use in
            // onProgressUpdate.
            loadingMessage = getActivity().getResources().getText(R.string.rss_link_check).toString();
            foundMessage = getActivity().getResources().getText(R.string.feeds_found).toString();
            foundCount = 0;
            // A non-cancelable dialog covers the screen until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(loadingMessage);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // An empty link makes no request, so the task still waits and then ends with no
            // sources and shows the error toast.
            if (url.length() != 0) {
                try {
                    if (!url.startsWith("http"))
                        url = "http://" + url;

                    // A link that is already a feed gives one source and skips the page scan.
                    if (isFeedUrl(url))
                        feedSources.add(createCustomSource(url));
                    else {
                        ArrayList<FeedLink> links = findFeedLinks(url);
                        if (links.size() != 0) {
                            for (int i = 0; i < links.size(); i++) {
                                // Candidates are resolved against the entered link and fetched one
                                // at a time, one request per candidate.
                                String feedUrl = resolveUrl(url, links.get(i).href);
                                if (isFeedUrl(feedUrl)) {
                                    feedSources.add(createFoundSource(feedUrl, links.get(i).text));
                                    // The counter moves only for confirmed feeds, so the progress
                                    // text shows feeds found, not links tried.
                                    publishProgress(++foundCount);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            sleep(startTimestamp, System.currentTimeMillis());

            // onPostExecute decides from feedSources and does not read this value.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Nothing to show once the screen is gone, as after a rotation.
            if (!isAdded())
                return;
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            // Nothing was found or every request failed, so a toast replaces the list dialog.
            if (feedSources.size() == 0)
                Toast.makeText(getActivity(), R.string.rss_link_error, Toast.LENGTH_LONG).show();
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View dialogLayout = inflater.inflate(R.layout.alertdialog_found_feeds_list, null);
                RecyclerView foundFeedsRecyclerView = dialogLayout.findViewById(R.id.foundFeedsRecyclerView);
                foundFeedsRecyclerView.setLayoutManager(new CustomLinearLayoutManager(dialogLayout.getContext()));
                foundFeedsRecyclerView.setItemAnimator(new DefaultItemAnimator());
                FoundTopicSourcesAdapter foundFeedsAdapter = new FoundTopicSourcesAdapter(builder.getContext(), feedSources);
                foundFeedsRecyclerView.setAdapter(foundFeedsAdapter);
                builder.setView(dialogLayout);
                builder.setNegativeButton(getResources().getString(R.string.cancel), null);
                builder.setPositiveButton(getResources().getString(R.string.add_feeds), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The target is the current pager page, cast to TopicSourcesFragment; this
                        // dialog is reached from the link dialog, which showAddDialog offers on
                        // pages other than all-topics.
                        TopicSourcesFragment fragment = (TopicSourcesFragment) ((ScreenSlidePagerAdapter) Global.TopicsInfo.viewPager.getAdapter()).getItem(Global.TopicsInfo.viewPager.getCurrentItem());
                        // Walks backwards so each removal does not shift entries not yet visited;
                        // e.g. with [on, off, on], removing index 1 at j = 1 leaves index 0 to
                        // check next.
                        for (int j = feedSources.size() - 1; j >= 0; j--)
                            if (feedSources.get(j).attr("enabled").compareToIgnoreCase("false") == 0) {
                                feedSources.remove(j);
                            }
                        fragment.addTopicSources(feedSources);
                    }
                });
                // Not cancelable, so only the two buttons close the list.
                builder.setCancelable(false);
                Dialog alert = builder.show();
                // Clearing these window flags lets the dialog's contents take focus and use the
                // soft keyboard.
                alert.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Shows the loading message, the count so far and the found message, separated by
            // spaces.
            progressDialog.setMessage(loadingMessage + " " + values[0] + " " + foundMessage);
        }

        /**
         * The raw href and the visible text of one candidate anchor, kept together until the href
         * is resolved and checked.
         */
        class FeedLink {
            String href, text;

            FeedLink(String href, String text) {
                this.href = href;
                this.text = text;
            }
        }
    }

    /**
     * Shows the help overlay unless the stored "helpTopics" value equals 3.7; the default 0 means
     * a first visit always shows it. Returns whether the help was shown.
     */
    boolean showHelpIfNeeded() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        float helpShowed = prefs.getFloat("helpTopics", 0.0f);
        if (helpShowed != Float.parseFloat("3.7")) {
            getChildFragmentManager().beginTransaction().replace(R.id.helpTopicsFrameLayout, new HelpTopicsFragment()).commit();
            return true;
        }
        return false;
    }
}
