/*
 * Builds the notifications screen. It records the screen for analytics and in the shared Global
 * state, and stores its list view in Global.NotificationsInfo. It fills that list from the shared
 * notifications manager, or shows a single no-data message when there are no notifications.
 * Opening the screen marks every notification read, then asks the host activity to rebuild its
 * options menu.
 */
package com.beldenix.newsfeeds.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beldenix.newsfeeds.FirebaseUtils;
import com.beldenix.newsfeeds.Global;
import com.beldenix.newsfeeds.R;
import com.beldenix.newsfeeds.activities.MainActivity;
import com.beldenix.newsfeeds.adapter.NoDataAdapter;
import com.beldenix.newsfeeds.adapter.NotificationsAdapter;

public class NotificationsFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FirebaseUtils.getInstance(getContext()).trackCurrentScreen(getActivity(), "NOTIFICATIONS");

        Global.cSCREEN = Global.SCREEN.NOTIFICATIONS;

        View rootView = inflater.inflate(R.layout.fragment_notifications, container, false);

        // The list view goes into a static Global field rather than a local, so other code can
        // reach it after this method returns; each new view replaces it.
        Global.NotificationsInfo.notificationsListView = rootView.findViewById(R.id.notificationsListView);
        Global.NotificationsInfo.notificationsListView.setNestedScrollingEnabled(false);

        // Resets the shared action bar to fully shown with a hide offset of 0, whatever state the
        // previous screen left it in.
        MainActivity.actionBar.show();
        MainActivity.actionBar.setHideOffset(0);

        Global.NotificationsInfo.notificationsListView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        Global.NotificationsInfo.notificationsListView.setItemAnimator(new DefaultItemAnimator());

        // An empty list gets a NoDataAdapter carrying the no-notification text instead of a
        // NotificationsAdapter, so the screen shows a message rather than a blank list.
        if (Global.NotificationsInfo.notificationsManager.getNotifications().size() != 0)
            Global.NotificationsInfo.notificationsListView.setAdapter(new NotificationsAdapter(getActivity(), Global.NotificationsInfo.notificationsManager.getNotifications()));
        else
            Global.NotificationsInfo.notificationsListView.setAdapter(new NoDataAdapter(getResources().getString(R.string.nonotification_available)));

        // Marking all read only when some are unread avoids a needless update when everything is
        // already read.
        if (Global.NotificationsInfo.notificationsManager.areUnread())
            Global.NotificationsInfo.notificationsManager.setAllRead();

        // Runs after the read flags change, so the rebuilt menu reflects the new read state.
        getActivity().supportInvalidateOptionsMenu();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
