/*
 * Hosts the news tabs: one ViewPager2 page for each enabled XML topic plus a final bookmarks tab,
 * with a TabLayout showing their titles. onCreateView shows the help page if needed, wires the
 * page-change callback and transformer, then starts TabsLoader, which builds the tab list in the
 * background and installs the pager adapter on the UI thread. The pagerAdapter field stays null
 * until then, and updateTitle, configureTab and the page callback all read it. Selecting a page
 * stops speech, retitles the action bar, marks the topic selected in Global.topics and runs any
 * pending bookmarks refresh.
 */
package com.beldenix.newsfeeds.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.viewpager2.widget.ViewPager2;

import com.beldenix.newsfeeds.Global;
import com.beldenix.newsfeeds.R;
import com.beldenix.newsfeeds.Utils;
import com.beldenix.newsfeeds.activities.MainActivity;
import com.beldenix.newsfeeds.custom.TTS;
import com.beldenix.newsfeeds.custom.ViewPager2.DepthPageTransformer;
import com.beldenix.newsfeeds.custom.ViewPager2.NewsListPlaceholderScreenSlidePagerAdapter;
import com.beldenix.newsfeeds.custom.ViewPager2.ZoomOutPageTransformer;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.UUID;

public class NewsListPlaceholderFragment extends Fragment {

    /**
     * True from creation while help is showing, until the first scroll callback clears it; it
     * keeps that callback from hiding the action bar.
     */
    private boolean helpShowing;

    ViewPager2 viewPager;
    ViewPager2.OnPageChangeCallback pageChangeCallback;
    NewsListPlaceholderScreenSlidePagerAdapter pagerAdapter;

    /**
     * Takes the title from the pager adapter, so pagerAdapter must be set; it also clears the
     * shared-link received flag.
     */
    void updateTitle(int position){
        String title = pagerAdapter.getPageTitle(position).toString();
        if (Global.SharedUri.received) {
            Global.SharedUri.received = false;
        }

        MainActivity.updateActionBar(title);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(Global.adjustFontScale(context, Global.SettingsInfo.appFontScale));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Global.adjustFontScale(this.getActivity(), Global.SettingsInfo.appFontScale);
    }

    boolean showHelpIfNeeded(){
        // Shows help whenever the stored "helpNewsList" value is not 3.7, including the first run,
        // where the default 0 is read; setHideOffset(0) shows the whole action bar above it.
        if ( PreferenceManager.getDefaultSharedPreferences( requireContext() ).getFloat("helpNewsList", 0.0f) != Float.parseFloat("3.7") ) {
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.helpNewsListFrameLayout, new HelpNewsListFragment())
                    .commit();
            MainActivity.actionBar.setHideOffset(0);
            return true;
        }
        return false;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_newslist_placeholder, container, false);
        // Set before the callback below exists, because onPageScrolled reads it.
        helpShowing = showHelpIfNeeded();

        viewPager = mainView.findViewById(R.id.topicsViewPager);
        TabLayout tabLayout = mainView.findViewById(R.id.topicsViewPagerTabs);

        // Read once here and used later to hide the action bar by its full height.
        final int actionBarHeight = Utils.getActionBarHeight(getActivity());

        pageChangeCallback = new ViewPager2.OnPageChangeCallback() {


            /**
             * This method will be invoked when a new page becomes selected. Animation is not
             * necessarily complete.
             *
             * @param position Position index of the new selected item
             */
            @Override
            public void onPageSelected(int position) {
                // Speech from the previous tab is stopped before the new one takes over.
                if (TTS.getInstance() != null)
                    TTS.getInstance().stop();
                //Update title
                updateTitle(position);

                Global.topics.setSelected(pagerAdapter.getTopicUuid(position));

                // The bookmarks tab is recognised by its title, compared case-insensitively with
                // the bookmarks_tab string that TabsLoader gives it.
                if (pagerAdapter.getPageTitle(position).toString().compareToIgnoreCase( getResources().getText(R.string.bookmarks_tab).toString() ) == 0) {
                    Global.NewsInfo.bookmarksTabSelected = true;
                    // A refresh deferred while another tab was shown runs now, and the flag is
                    // cleared so it runs only once.
                    if (Global.NewsInfo.updateBookmarksPage) {
                        Global.NewsInfo.bookmarksTabFragment.Refresh();
                        Global.NewsInfo.updateBookmarksPage = false;
                    }
                } else {
                    Global.NewsInfo.bookmarksTabSelected = false;
                }

                super.onPageSelected(position);
            }

            /**
             * This method will be invoked when the current page is scrolled, either as part
             * of a programmatically initiated smooth scroll or a user initiated touch scroll.
             *
             * @param position             Position index of the first page currently being displayed.
             *                             Page position+1 will be visible if positionOffset is nonzero.
             * @param positionOffset       Value from [0, 1) indicating the offset from the page at position.
             * @param positionOffsetPixels Value in pixels indicating the offset from position.
             */
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // On the list screen, each scroll callback hides the action bar by its full
                // height; the first one after help was shown only clears helpShowing.
                if (!helpShowing && Global.cSCREEN == Global.SCREEN.NEWS_LIST) {
                    MainActivity.actionBar.setHideOffset(actionBarHeight);

                } else {
                    helpShowing = false;
                }
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        };


        viewPager.registerOnPageChangeCallback(pageChangeCallback);

        // The transformer comes from settings; NONE, or any other value, leaves ViewPager2's
        // default paging.
        if (Global.SettingsInfo.newsTabsAnimation == Global.TABS_ANIMATIONS.ZOOM_OUT.getInt())
            viewPager.setPageTransformer(new ZoomOutPageTransformer());
        else if (Global.SettingsInfo.newsTabsAnimation == Global.TABS_ANIMATIONS.DEPTH.getInt())
            viewPager.setPageTransformer(new DepthPageTransformer());
        else //No animation selected
            if (Global.SettingsInfo.newsTabsAnimation == Global.TABS_ANIMATIONS.NONE.getInt())
            {
                // No page transformer
            }

        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        //Send to background...
        TabsLoader task = new TabsLoader(this, viewPager, tabLayout, this.getChildFragmentManager());
        // The pager gets its adapter only when the task finishes and stays empty until then.
        task.execute();

        return mainView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Paired with onResume, so the callback is attached only while the fragment is resumed.
        viewPager.unregisterOnPageChangeCallback(pageChangeCallback);
        super.onPause();
    }

    @Override
    public void onResume() {
        viewPager.registerOnPageChangeCallback(pageChangeCallback);
        super.onResume();
    }

    /**
     * Builds the tab titles and UUIDs in doInBackground, then applies them in onPostExecute on the
     * UI thread.
     */
    private class TabsLoader extends AsyncTask<Void, Void, Void> {

        ViewPager2 tabsViewPager;
        TabLayout tabsLayout;
        NewsListPlaceholderScreenSlidePagerAdapter tabsPagerAdapter;
        Fragment tabsFragment;

        public TabsLoader(Fragment fragment, ViewPager2 vPager, TabLayout tabLayout, FragmentManager fm){
            this.tabsViewPager = vPager;
            this.tabsLayout = tabLayout;
            this.tabsFragment = fragment;
        }
        /**
         * Reads the outer pagerAdapter, which onPostExecute assigns before the mediator is
         * attached.
         */
        private void configureTab(TabLayout.Tab tab, int position){
            tab.setText( pagerAdapter.getPageTitle(position).toString() );
        }

        @SuppressLint("DefaultLocale")
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Collect the enabled topics
                ArrayList<String> topicNames = new ArrayList<>();
                ArrayList<UUID> topicUuids = new ArrayList<>();

                // Titles and UUIDs are added in pairs, so both lists share positions; disabled
                // topics get no tab, and the bookmarks tab is added last.
                for(int i = 0; i < Global.xmlTopics.getTopicsCount(); i++) {
                    if (Global.xmlTopics.getTopic(i).isEnabled()) {
                        topicUuids.add(Global.xmlTopics.getTopic(i).getUid());
                        topicNames.add(Global.xmlTopics.getTopic(i).getTitle());
                    }
                }
                //Add bookmarks tab
                topicUuids.add(UUID.fromString("b502aecb-b15d-4fe0-a374-f351df008cb3"));
                topicNames.add( getResources().getText(R.string.bookmarks_tab).toString() );

                // If any step throws, tabsPagerAdapter stays null and onPostExecute leaves the
                // pager empty.
                tabsPagerAdapter = new NewsListPlaceholderScreenSlidePagerAdapter(tabsFragment, topicNames, topicUuids);
            } catch (Exception ex){
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The task may finish after the fragment has left its activity; then nothing is
            // touched.
            if (getActivity() != null) {
                if (isAdded()) {
                    try {
                        if (tabsPagerAdapter != null) {
                            tabsViewPager.setAdapter(tabsPagerAdapter);
                            // Assigned before updateTitle and the mediator, which both read
                            // pagerAdapter.
                            pagerAdapter = tabsPagerAdapter;
                            // Selects the first tab and sets its title directly instead of waiting
                            // for the page callback.
                            tabsViewPager.setCurrentItem(0);
                            //Update title
                            updateTitle(0);
                            // Keeps every other tab alive. For example, 5 tabs give a limit of 4; a
                            // lone Bookmarks tab gives 1, the least the pager takes.
                            tabsViewPager.setOffscreenPageLimit(Math.max(1, tabsPagerAdapter.getItemCount() - 1));
                            new TabLayoutMediator(tabsLayout, tabsViewPager,
                                    (tab, position) -> configureTab(tab, position)).attach();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

        }
    }
}
