/*
 * Supplies one NewsListFragment per topic UUID to a ViewPager2, taking the page count from the
 * UUID list and each page title from the same index of a parallel titles list. Both lists are kept
 * by reference, so they must stay the same length and aligned index by index. Creating the
 * fragment for the bookmarks topic also records it in a global field.
 */
package com.beldenix.newsfeeds.custom.ViewPager2;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.beldenix.newsfeeds.Global;
import com.beldenix.newsfeeds.fragments.NewsListFragment;

import java.util.ArrayList;
import java.util.UUID;

public class NewsListPlaceholderScreenSlidePagerAdapter extends FragmentStateAdapter {
    ArrayList<String> titles;
    ArrayList<UUID> topicUuids;

    public NewsListPlaceholderScreenSlidePagerAdapter(Fragment fa, ArrayList<String> titles, ArrayList<UUID> topicUuids) {
        super(fa);
        this.titles = titles;
        this.topicUuids = topicUuids;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Only positions below getItemCount are requested, so this index is always within
        // topicUuids.
        UUID topicUuid = topicUuids.get(position);
        NewsListFragment fragment = new NewsListFragment(topicUuid);
        // Remember the fragment showing the bookmarks tab
        if (topicUuid.compareTo(UUID.fromString("b502aecb-b15d-4fe0-a374-f351df008cb3")) == 0) Global.NewsInfo.bookmarksTabFragment = fragment;

        return fragment;
    }

    @Override
    public int getItemCount() {
        return topicUuids.size();
    }

    /**
     * Reads titles, not topicUuids, so a titles list shorter than topicUuids fails here for a
     * position the pager still shows.
     */
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    public UUID getTopicUuid(int position) {
        return topicUuids.get(position);
    }
}
