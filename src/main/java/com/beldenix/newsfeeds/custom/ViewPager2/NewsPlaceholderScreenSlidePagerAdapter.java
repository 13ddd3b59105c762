/*
 * Builds a fixed two-page pager: the news list placeholder at position 0 and the article details
 * at position 1.
 */
package com.beldenix.newsfeeds.custom.ViewPager2;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.beldenix.newsfeeds.fragments.NewsDetailsFragment;
import com.beldenix.newsfeeds.fragments.NewsListPlaceholderFragment;

public class NewsPlaceholderScreenSlidePagerAdapter extends FragmentStateAdapter {

    public NewsPlaceholderScreenSlidePagerAdapter(Fragment fa) {
        super(fa);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 0:
                return new NewsListPlaceholderFragment();
            case 1:
                return new NewsDetailsFragment();
                
            // Only reached for positions other than 0 and 1, which the pager never asks for while
            // getItemCount stays at 2.
            default:
                return null;
        }
    }

    @Override
    public int getItemCount() {
        // Must match the cases in createFragment above.
        return 2;
    }
}
