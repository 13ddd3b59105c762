/*
 * Shows one topic's news as a grid and refreshes it on a background thread, swapping in a new
 * adapter when the feeds change. The topic is picked by topicUuid, which is saved and restored
 * under the "uid" key; one fixed UUID selects the bookmarks topic instead of an XML topic.
 * onCreateView builds the grid, shows the spinner and starts an automatic refresh, while a swipe
 * or Refresh() starts a manual one. RefreshTopic finds or creates the topic in the shared
 * Global.topics list, builds an adapter when needed, waits so the spinner shows for at least two
 * seconds, then hands the result to updateUi on the UI thread through the adapter and newsCount
 * fields.
 */
package com.beldenix.newsfeeds.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.beldenix.newsfeeds.Global;
import com.beldenix.newsfeeds.R;
import com.beldenix.newsfeeds.adapter.IFilter;
import com.beldenix.newsfeeds.adapter.INewsCounter;
import com.beldenix.newsfeeds.adapter.NewsAdapter;
import com.beldenix.newsfeeds.adapter.NewsAdapterCompact;
import com.beldenix.newsfeeds.adapter.NoDataAdapter;
import com.beldenix.newsfeeds.custom.IFragmentRefresh;
import com.beldenix.newsfeeds.topics.BaseTopic;
import com.beldenix.newsfeeds.topics.BookmarksTopic;
import com.beldenix.newsfeeds.topics.Topic;
import com.beldenix.newsfeeds.xmltopics.XmlTopic;

import java.util.Objects;
import java.util.UUID;

public class NewsListFragment extends Fragment  implements SwipeRefreshLayout.OnRefreshListener, IFragmentRefresh {

    SwipeRefreshLayout swipeRefresh = null;
    RecyclerView recyclerView = null;
    /**
     * Adapter built by the last refresh that needed one; written on the refresh thread and read by
     * updateUi on the UI thread. It is not cleared when a refresh starts, so a refresh that builds
     * nothing leaves the previous one here.
     */
    RecyclerView.Adapter adapter;
    UUID topicUuid;
    /**
     * Holds the item count shown before a refresh, then the topic's sorted feed count after it;
     * zero forces a new adapter and, in updateUi, the no-data view.
     */
    int newsCount;
    /**
     * Last-update stamp of the bookmarks topic seen by this fragment; it starts at 0, and a
     * different stamp on the topic makes the next refresh rebuild the adapter.
     */
    private long lastUpdate;

    public NewsListFragment(){
        // Default constructor required for Android instantiation.
    }

    /**
     * Sets the topic before the view exists; a fragment recreated by the system goes through the
     * empty constructor and gets topicUuid back from the saved "uid" entry instead.
     */
    @SuppressLint("ValidFragment")
    public NewsListFragment(UUID uuid){
        this.topicUuid = uuid;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Repeats the restore done in onCreate; by this point in the lifecycle onCreateView has
        // already read topicUuid.
        if (savedInstanceState != null){
            topicUuid = UUID.fromString(savedInstanceState.getString("uid"));
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // Attaches with a context whose font scale follows the app setting, so resources and
        // inflated text use the chosen size.
        super.onAttach(Global.adjustFontScale(context, Global.SettingsInfo.appFontScale));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Global.adjustFontScale(this.getActivity(), Global.SettingsInfo.appFontScale);
        // A recreated fragment has no constructor argument, so the topic must come back from "uid"
        // here, before onCreateView reads topicUuid.
        if (savedInstanceState != null){
            topicUuid = UUID.fromString(savedInstanceState.getString("uid"));
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as a string under "uid", the key both restore paths parse back with
        // UUID.fromString.
        outState.putString("uid", topicUuid.toString());
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_newslist, container, false);

        swipeRefresh = mainView.findViewById(R.id.newsSwipeRefreshLayout);
        swipeRefresh.setOnRefreshListener(this);

        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // Columns are the screen width divided by the card width, rounded down. For example, 1080
        // px over 500 px cards gives 2.16, which becomes 2 columns.
        int itemWidth = (int)getResources().getDimension(R.dimen.feedCardWidth);
        int spanCount = computeSpanCount((float)Global.displayMetrics.widthPixels / itemWidth);

        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), spanCount);

        // important span lookup...
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Item 0 takes all spanCount columns, so it sits alone on the first row; every
                // later item takes one column.
                if (position == 0) return spanCount; //First position spans the whole row
                    else return 1;
            }

        });

        recyclerView = mainView.findViewById(R.id.newsFeedListView);
        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Starts with an adapter of the chosen display type, flagged for bookmarks when topicUuid
        // is the bookmarks UUID, so the refresh thread can read a news count and a filter from
        // recyclerView before any feeds are loaded.
        if (Global.SettingsInfo.feedsViewType == Global.FEEDS_DISPLAY_MODE.CLASSIC.getInt())
            recyclerView.setAdapter(new NewsAdapter(topicUuid.compareTo(UUID.fromString("b502aecb-b15d-4fe0-a374-f351df008cb3")) == 0));
        else
            recyclerView.setAdapter(new NewsAdapterCompact(topicUuid.compareTo(UUID.fromString("b502aecb-b15d-4fe0-a374-f351df008cb3")) == 0));

        // post queues the Runnable on the view's UI thread, where it turns the spinner on; the
        // Thread object itself is never started.
        RefreshIndicator showRefresh = new RefreshIndicator();
        swipeRefresh.post(showRefresh);

        // Check if topic is already created. If not; create the topic and add it to list
        refreshTopic(BaseTopic.REFRESH.AUTOMATIC);

        return mainView;
    }

    /**
     * Rounds the column estimate down and returns 1 when it falls below one card. For example, 0.9
     * gives 1 instead of 0, since a grid needs at least one column.
     */
    private int computeSpanCount(double spanCount) {
        int value = (int) Math.floor(spanCount);
        if (value != 0)
            return value;
        else
            return 1;

    }

    /**
     * Builds an adapter over the topic's sorted feeds and feed sources in the display mode from
     * settings. It returns null when the setting is neither CLASSIC nor COMPACT, and updateUi then
     * takes its no-new-adapter path.
     */
    private RecyclerView.Adapter createAdapter(FragmentActivity activity, BaseTopic uTopic) {
        RecyclerView.Adapter adapter = null;

        if (Global.SettingsInfo.feedsViewType == Global.FEEDS_DISPLAY_MODE.CLASSIC.getInt())
            adapter = new NewsAdapter( activity, uTopic, uTopic.getSortedFeeds(), uTopic.getFeedSourcesList(), this.topicUuid.compareTo(UUID.fromString("b502aecb-b15d-4fe0-a374-f351df008cb3")) == 0 );
        else if (Global.SettingsInfo.feedsViewType == Global.FEEDS_DISPLAY_MODE.COMPACT.getInt())
            adapter = new NewsAdapterCompact( activity, uTopic, uTopic.getSortedFeeds(), uTopic.getFeedSourcesList(), this.topicUuid.compareTo(UUID.fromString("b502aecb-b15d-4fe0-a374-f351df008cb3")) == 0 );

        return adapter;
    }
    private void showRefreshingIndicator() {
        // Must run on the UI thread, which is why RefreshIndicator posts it to swipeRefresh.
        swipeRefresh.setRefreshing(true);

    }

    /**
     * Each call starts its own RefreshTopic thread; the synchronized blocks in run keep concurrent
     * refreshes from adding the same topic twice.
     */
    private void refreshTopic(BaseTopic.REFRESH type){
        try {
            new RefreshTopic(type).start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Refreshes one topic off the UI thread, decides whether the grid needs a new adapter, and
     * ends by posting updateUi even after a failure in the refresh itself, so the spinner can
     * stop.
     */
    private class RefreshTopic extends Thread {

        BaseTopic.REFRESH type;
        RefreshTopic(BaseTopic.REFRESH type) {
            this.type = type;
        }

        /**
         * Sleeps for whatever is left of two seconds since t1. For example, t1=0 and t2=500 give a
         * 1500 ms sleep, while a refresh that took 3000 ms gives -1000 and no sleep.
         */
        void waitMinimumDuration(long t1, long t2){
            long delta = t1 + 2000 - t2;

            if (delta > 0) {
                try {
                    Thread.sleep(delta);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        @Override
        public void run() {
            BaseTopic uTopic = null;
            long t1 = System.currentTimeMillis();
            try {
                // Item count on screen before the refresh; a zero here later forces a new adapter
                // even when the feeds did not change.
                INewsCounter feedAdapter = (INewsCounter) recyclerView.getAdapter();
                //Count the current feeds to track any new downloads
                if (feedAdapter != null) {
                    newsCount = feedAdapter.getNewsCount();
                } else {
                    newsCount = 0;
                }

                // Any topic other than the bookmarks UUID is an XML topic looked up in
                // Global.xmlTopics.
                if (topicUuid.compareTo(UUID.fromString("b502aecb-b15d-4fe0-a374-f351df008cb3")) != 0) { //Process feeds
                    XmlTopic xmlTopic = Global.xmlTopics.getTopic(topicUuid);
                    // One thread at a time looks this topic up and adds it, so it is added once;
                    // other topics load meanwhile. Every add to the shared list is synchronized.
                    synchronized (xmlTopic) {
                        // Global.topics is searched by UUID; -1 means this topic has not been
                        // built yet in this process.
                        int index = Global.topics.indexOf( xmlTopic.getUid() );
                        if (index == -1) { //Topic is not yet available, so create it...
                            // A newly created topic always gets a new adapter, whatever it holds.
                            uTopic = new Topic(getActivity(), xmlTopic, xmlTopic.getUid());
                            synchronized (Global.topics) {
                                Global.topics.add(uTopic);
                            }
                            adapter = createAdapter(getActivity(), uTopic );
                        } else { //Topic available, so refresh it (update the feeds)
                            uTopic = Global.topics.get(index);
                            // The topic stays locked while its feeds change; the unlock after the
                            // branches, or the one in the catch, releases it.
                            uTopic.lock();
                            IFilter filterAdapter = (IFilter) recyclerView.getAdapter();
                            // The current adapter's filter is passed into the refresh. A new
                            // adapter is built only when refreshFeeds returns true or the screen
                            // was empty; otherwise the existing grid stays.
                            if (((Topic)uTopic).refreshFeeds( xmlTopic, type, filterAdapter.getFilter() ) || newsCount == 0)
                                adapter = createAdapter(getActivity(), uTopic );
                        }
                    }
                } else { //Process bookmarks
                    // Bookmarks have no XML topic to lock on, so the whole lookup and add run
                    // under the Global.topics lock.
                    synchronized (Global.topics) {
                        int index = Global.topics.indexOf( UUID.fromString("b502aecb-b15d-4fe0-a374-f351df008cb3") );
                        if (index == -1) { //Bookmark topic is not yet available, so create it...
                            uTopic = new BookmarksTopic( getActivity() );
                            Global.topics.add(uTopic);
                            adapter = createAdapter(getActivity(), uTopic );
                        } else { //Bookmark topic available, so refresh it...
                            uTopic = Global.topics.get(index);
                            uTopic.lock();
                            // A different stamp means the bookmarks changed since this fragment
                            // last built its adapter, for example 0 on a fresh fragment against
                            // any later stamp. The stamp is then stored so the next refresh can
                            // skip the rebuild.
                            if (lastUpdate != uTopic.getLastUpdate() || newsCount == 0) {
                                adapter = createAdapter(getActivity(), uTopic );
                                lastUpdate = uTopic.getLastUpdate();
                            }
                        }
                    }
                }
                uTopic.unlock();

                if (uTopic != null) {
                    // The topic's full feed count replaces the old count, and updateUi checks it
                    // to decide on the no-data view.
                    newsCount = uTopic.getSortedFeeds().size(); //Count the newly added feeds
                }

            } catch (Exception ex) {
                // Unlocks only if the lock is held, so a failure before the lock leaves the topic
                // as it was.
                if (uTopic != null) {
                    if (uTopic.isLocked()) {
                        uTopic.unlock();
                    }
                }
                ex.printStackTrace();
            }

            long t2 = System.currentTimeMillis();
            waitMinimumDuration(t1, t2); //Wait at least 2 seconds for the swipe deactivation

            // requireActivity throws once the fragment is detached; the catch swallows that and
            // the UI update is skipped.
            Runnable getFeeds = () -> {
                try {
                    requireActivity().runOnUiThread(this::updateUi);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            };
            //Update UI status and data
            try {
                getFeeds.run();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        private void updateUi(){
            // Does nothing when the fragment has left its activity, or when neither news screen is
            // current.
            if (getActivity() != null) {
                if (isAdded()) {
                    if ( (Global.cSCREEN == Global.SCREEN.NEWS_LIST) || (Global.cSCREEN == Global.SCREEN.NEWS_DETAILS)) {
                        if (swipeRefresh != null) {
                            swipeRefresh.setRefreshing(false);
                        }

                        if (recyclerView != null) {
                            // A new adapter with items replaces the grid. Otherwise the no-data
                            // view is set only when the count is zero, and whichever adapter is
                            // then in place is told to redraw.
                            if (adapter != null && ((INewsCounter)adapter).getNewsCount() != 0) {
                                recyclerView.setAdapter(adapter);
                            } else {
                                if (newsCount == 0) {
                                    if (topicUuid.compareTo(UUID.fromString("b502aecb-b15d-4fe0-a374-f351df008cb3")) != 0) {
                                        // The empty message differs between a topic and the
                                        // bookmarks.
                                        recyclerView.setAdapter(new NoDataAdapter(getResources().getString(R.string.nodata_available)));
                                    } else {
                                        recyclerView.setAdapter(new NoDataAdapter(getResources().getString(R.string.nobookmark_available)));
                                    }
                                }
                                Objects.requireNonNull(recyclerView.getAdapter()).notifyDataSetChanged();

                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void Refresh() {
        RefreshIndicator showRefresh = new RefreshIndicator();
        swipeRefresh.post(showRefresh);
        onRefresh();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        refreshTopic(BaseTopic.REFRESH.MANUAL);

    }

    /**
     * Used only as a Runnable for View.post, so run executes on the UI thread.
     */
    private class RefreshIndicator extends Thread {
        @Override
        public void run() {
            showRefreshingIndicator();
        }
    }

}
