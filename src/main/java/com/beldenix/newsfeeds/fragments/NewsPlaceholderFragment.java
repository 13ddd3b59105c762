/*
 * Switches between the news list and the news details as two pages of a ViewPager2, whose
 * positions match the NEWS_LIST and NEWS_DETAILS values of Global.SCREEN. It registers itself with
 * NewsDetailsEventsManager under a random id, so loadNewsDetails moves to the details page with
 * swiping on and goBack returns to the list. Each page change updates Global.cSCREEN, the
 * keep-screen-on flag, the action bar and screen tracking; the list page also turns swiping off
 * and runs a pending bookmarks refresh.
 */
package com.beldenix.newsfeeds.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.beldenix.newsfeeds.FirebaseUtils;
import com.beldenix.newsfeeds.Global;
import com.beldenix.newsfeeds.R;
import com.beldenix.newsfeeds.activities.MainActivity;
import com.beldenix.newsfeeds.custom.NewsDetailsEventsManager;
import com.beldenix.newsfeeds.custom.TTS;
import com.beldenix.newsfeeds.custom.ViewPager2.NewsPlaceholderScreenSlidePagerAdapter;
import com.beldenix.newsfeeds.custom.ViewPager2.ZoomOutPageTransformer;
import com.beldenix.newsfeeds.topics.BaseFeed;

import java.util.UUID;

public class NewsPlaceholderFragment extends Fragment implements NewsDetailsEventsManager.NewsDetailsEventsListener {

    ViewPager2 viewPager;
    ViewPager2.OnPageChangeCallback pageChangeCallback;
    /**
     * Random for each instance, so each fragment registers and unregisters its own listener entry.
     */
    String listenerId = UUID.randomUUID().toString();

    @Override
    public void onAttach(@NonNull Activity context) {
        super.onAttach(context);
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

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Registered here and removed in onDestroyView, so the listener lives exactly as long as
        // the view.
        NewsDetailsEventsManager.getInstance().register(listenerId, this);
        Global.cSCREEN = Global.SCREEN.NEWS_LIST;
        FirebaseUtils.getInstance(this.getContext()).trackCurrentScreen(this.getActivity(), "NEWS_LIST");

        View mainView = inflater.inflate(R.layout.fragment_main, container, false);

        viewPager = mainView.findViewById(R.id.newsViewPager);
        viewPager.setPageTransformer(new ZoomOutPageTransformer());

        NewsPlaceholderScreenSlidePagerAdapter pagerAdapter = new NewsPlaceholderScreenSlidePagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(1);

        // A pending shared link opens the details page at once; the page callback is not
        // registered yet, so showDetailsScreen is called directly.
        if (Global.SharedUri.link.length() != 0) { //A shared link is pending, so go to the details page

            viewPager.setUserInputEnabled(true);
            viewPager.setCurrentItem(Global.SCREEN.NEWS_DETAILS.getInt());

            showDetailsScreen();

        } else { //Normal behaviour

            // Swiping stays off unless the saved state recorded it as on.
            viewPager.setUserInputEnabled( ( (savedInstanceState != null) && (savedInstanceState.getBoolean("swipeable", false)) ) ); //Restore the saved swipe state
            // cSCREEN was set to NEWS_LIST just above, so this opens the list page.
            viewPager.setCurrentItem(Global.cSCREEN.getInt());
        }

        // Created here but registered only in onResume, so the setCurrentItem calls above do not
        // trigger it.
        pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
            /**
             * This method will be invoked when a new page becomes selected. Animation is not
             * necessarily complete.
             *
             * @param position Position index of the new selected item
             */
            @Override
            public void onPageSelected(int position) {
                if (TTS.getInstance() != null)
                    TTS.getInstance().stop();

                if (position == Global.SCREEN.NEWS_LIST.getInt()) {
                    showListScreen();
                } else {
                    if (position == Global.SCREEN.NEWS_DETAILS.getInt()) {
                        showDetailsScreen();
                    }
                }
                super.onPageSelected(position);
            }
        };
        return mainView;
    }

    void showDetailsScreen(){
        // show the details screen
        FirebaseUtils.getInstance(this.getContext()).trackCurrentScreen(this.getActivity(), "NEWS_DETAILS");
        Global.cSCREEN = Global.SCREEN.NEWS_DETAILS;
        // Keeps the display on while an article is open; showListScreen clears the flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        MainActivity.updateActionBar(true);
    }

    /**
     * Back on the list, swiping is turned off, so only loadNewsDetails can open the details page
     * again.
     */
    void showListScreen(){
        // show the list screen
        FirebaseUtils.getInstance(this.getContext()).trackCurrentScreen(this.getActivity(), "NEWS_LIST");
        Global.cSCREEN = Global.SCREEN.NEWS_LIST;
        viewPager.setUserInputEnabled(false); //Prevent viewpager from scrolling
        requireActivity().getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        MainActivity.updateActionBar(false);
        // Refresh bookmarks if required
        if (Global.NewsInfo.updateBookmarksPage){
            // A pending bookmarks refresh runs only if the bookmarks tab is current; otherwise the
            // flag stays set for the tab pager to handle when that tab is selected.
            if (Global.NewsInfo.bookmarksTabSelected) {
                Global.NewsInfo.bookmarksTabFragment.Refresh();
                Global.NewsInfo.updateBookmarksPage = false;
            }
        }
    }

    @Override
    public void onPause() {
        viewPager.unregisterOnPageChangeCallback(pageChangeCallback);
        super.onPause();
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreateView, so recreation keeps whether the details page was swipeable.
        // Without a view there is no pager to ask.
        if (viewPager != null)
            outState.putBoolean("swipeable", viewPager.isUserInputEnabled());
    }

    @Override
    public void onDestroyView(){
        NewsDetailsEventsManager.getInstance().unregister(listenerId);
        // Detaches the adapter and drops the pager; onSaveInstanceState checks for that null.
        viewPager.setAdapter(null);
        viewPager = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        viewPager.registerOnPageChangeCallback(pageChangeCallback);
        super.onResume();
    }

    @Override
    public void goBack() {
        // The smooth scroll fires onPageSelected, which runs showListScreen.
        viewPager.setCurrentItem(Global.SCREEN.NEWS_LIST.getInt(), true);
    }

    @Override
    public void loadNewsDetails(BaseFeed feed) {
        // Swiping is enabled so the user can swipe back to the list.
        viewPager.setUserInputEnabled(true);
        viewPager.setCurrentItem(Global.SCREEN.NEWS_DETAILS.getInt(), true);
    }
}
