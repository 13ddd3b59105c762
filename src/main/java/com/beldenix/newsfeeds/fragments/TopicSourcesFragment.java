/*
 * Shows the feed sources of one XmlTopic in a vertical list with dividers, and lets callers add
 * sources, refreshing the list after each change. The topic and its adapter come from the
 * two-argument constructor. When the system recreates the fragment through the empty constructor,
 * onCreate finds the topic in Global.xmlTopics by the uid that onSaveInstanceState saved, and
 * builds a new adapter. If neither path supplies a topic, the list is shown with no adapter.
 */
package com.beldenix.newsfeeds.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beldenix.newsfeeds.Global;
import com.beldenix.newsfeeds.R;
import com.beldenix.newsfeeds.adapter.TopicSourcesAdapter;
import androidx.recyclerview.widget.DividerItemDecoration;
import com.beldenix.newsfeeds.xmltopics.XmlTopic;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import java.util.UUID;

public class TopicSourcesFragment extends Fragment {

    /**
     * Both are null after the empty constructor until onCreate restores them from saved state.
     */
    TopicSourcesAdapter adapter;
    XmlTopic topic;

    /**
     * Used when the fragment is recreated. onCreate then finds the topic again by its saved uid
     * and builds the adapter.
     */
    public TopicSourcesFragment() {}

    public TopicSourcesFragment(Context context, XmlTopic topic) {
        this.topic = topic;
        this.adapter = new TopicSourcesAdapter(context, topic);
    }

    /**
     * A null element is ignored; otherwise the title, image and link attributes are read from it
     * and added to the topic. The topic and adapter must already be set.
     */
    public void addTopicSource(Element feedSource) {
        if (feedSource != null) {
            topic.addFeedSource(true, feedSource.attr("title"), feedSource.attr("image"), feedSource.attr("link"));
            adapter.notifyDataSetChanged();
        }
    }

    public void addTopicSources(Elements feedSources) {
        // Null or empty input is ignored, so no refresh happens when there is nothing to add.
        if (feedSources != null && feedSources.size() != 0) {
            topic.addFeedSources(feedSources);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores only when no topic came through the constructor and saved state exists.
        if (topic == null && savedInstanceState != null) {
            topic = Global.xmlTopics.getTopic(UUID.fromString(savedInstanceState.getString("uid")));
            adapter = new TopicSourcesAdapter(getActivity(), topic);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The uid is written only when a topic is present; it is the key onCreate uses to find the
        // topic again.
        if (topic != null)
            outState.putString("uid", topic.getUid().toString());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_topic_sources, container, false);

        RecyclerView topicSourcesListView = rootView.findViewById(R.id.topicSourcesListView);

        topicSourcesListView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        topicSourcesListView.setItemAnimator(new DefaultItemAnimator());
        topicSourcesListView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        // The adapter stays null when no topic was given or restored, and then the list is left
        // without one.
        if (adapter != null) topicSourcesListView.setAdapter(adapter);

        return rootView;
    }

}
