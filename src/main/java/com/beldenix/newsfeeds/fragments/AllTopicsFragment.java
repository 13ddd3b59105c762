/*
 * Shows all topics in a RecyclerView with divider lines and a DragController that drags rows using
 * an overlay image. The adapter is built only by the two-argument constructor, and getListAdapter
 * hands it to callers.
 */
package com.beldenix.newsfeeds.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beldenix.newsfeeds.R;
import com.beldenix.newsfeeds.adapter.AllTopicsAdapter;
import androidx.recyclerview.widget.DividerItemDecoration;
import com.beldenix.newsfeeds.custom.DragController;
import com.beldenix.newsfeeds.xmltopics.XmlTopics;

public class AllTopicsFragment extends Fragment {
    AllTopicsAdapter adapter;

    /**
     * Used when the framework recreates the fragment; adapter then stays null and the list shows
     * nothing.
     */
    public AllTopicsFragment() {}

    public AllTopicsFragment(Context context, XmlTopics xmlTopics) {
        adapter = new AllTopicsAdapter(context, xmlTopics);
    }

    public AllTopicsAdapter getListAdapter() {
        return adapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_all_topics, container, false);

        RecyclerView listView = rootView.findViewById(R.id.allTopicsListView);
        ImageView overlayImageView = rootView.findViewById(R.id.overlayImageView);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(rootView.getContext());
        listView.setLayoutManager(mLayoutManager);
        listView.setItemAnimator(new DefaultItemAnimator());
        listView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        // DragController gets both the list and the overlay image it draws the dragged row with.
        listView.addOnItemTouchListener(new DragController(listView, overlayImageView));

        // Skipped when the no-argument constructor left adapter null.
        if (adapter != null) listView.setAdapter(adapter);

        return rootView;
    }
}
