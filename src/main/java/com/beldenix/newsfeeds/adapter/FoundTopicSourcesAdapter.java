/*
 * A RecyclerView adapter for editing a list of jsoup Elements, each a found source whose title,
 * link and enabled flag are stored as attributes. Each row's text watchers and checkbox write
 * straight back into that Element, so the list itself ends up holding the user's choices. A row
 * stays enabled only while its title is non-empty: clearing the title unchecks it and typing one
 * checks it.
 */
package com.beldenix.newsfeeds.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.beldenix.newsfeeds.R;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

@SuppressLint("InflateParams")
public class FoundTopicSourcesAdapter extends RecyclerView.Adapter<FoundTopicSourcesAdapter.ViewHolder> {

     /**
      * May be null, in which case the list shows no rows.
      */
     private Elements sources;

    public FoundTopicSourcesAdapter(Context context, Elements sources)
    {
        this.sources = sources;
    }
    public Element getItem(int position) {return sources.get(position);}

    @Override
    public int getItemCount() {
        return sources == null ? 0 : sources.size();
    }

    /**
     * Only changes the list; the caller must notify the adapter.
     */
    public void removeItem(Element sourceItem)
    {
        sources.remove(sourceItem);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position)
    {
        // Binding values to the widgets here
        if (getItem(position) != null)
        {
            // Assigned before setText, because the title watcher writes into sourceItem. The
            // stored state is read first, as the title watcher checks the box.
            holder.sourceItem = getItem(position);
            // A missing attribute reads as "" in jsoup, and Boolean.valueOf("") is false.
            boolean enabled = Boolean.valueOf(holder.sourceItem.attr("enabled"));
            holder.linkTitleEditText.setText(holder.sourceItem.attr("title"));
            holder.linkEditText.setText(holder.sourceItem.attr("link"));
            holder.linkEditText.setSelection(holder.linkEditText.getText().length());

            // Restores the stored state after the title watcher set the box from the title alone.
            holder.enabledCheckBox.setChecked(enabled);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listfragment_found_feed_item, parent, false);

        return new ViewHolder(view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public Element sourceItem;

        public EditText linkTitleEditText;
        public CheckBox enabledCheckBox;
        public EditText linkEditText;

        public ViewHolder(View itemView)
        {
            super(itemView);

            linkTitleEditText = itemView.findViewById(R.id.linkTitleEditText);

            // Registered before enabledCheckBox is assigned, but it fires only on later text
            // changes, when the field is set.
            linkTitleEditText.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void afterTextChanged(Editable s) {
                    sourceItem.attr("title", s.toString());
                    if (s.toString().length() == 0) {
                        enabledCheckBox.setChecked(false);
                    } else
                        enabledCheckBox.setChecked(true);
                }
            });

            enabledCheckBox = itemView.findViewById(R.id.enabledCheckBox);
            enabledCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // With a non-empty title the new state is stored as "true" or "false". Otherwise
                // the box is forced off and "false" is stored. The nested setChecked(false)
                // re-enters this listener once and takes the same branch.
                if (sourceItem != null && (sourceItem.attr("title").length() != 0))
                    sourceItem.attr("enabled", Boolean.toString(b));
                else {
                    enabledCheckBox.setChecked(false);
                    sourceItem.attr("enabled", "false");
                }
                }
            });
            linkEditText = itemView.findViewById(R.id.linkEditText);
            linkEditText.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void afterTextChanged(Editable s) {
                    // The link is stored exactly as typed; nothing checks it.
                    sourceItem.attr("link", s.toString());
                }
            });

        }
    }
}
