/*
 * Feeds a RecyclerView with a compact list of one topic's news, with a source-filter spinner at
 * position 0 and one title-and-thumbnail row for each filtered feed after it. Filtering works as
 * in the full adapter: spinner choices rebuild filteredFeeds from feeds and redraw the list. Each
 * new feed holder is inflated from one of two compact layouts chosen at random. A tap on a row
 * goes through markReadAndOpen, which marks the title, starts a background setRead with the feed's
 * index in the full list, and asks NewsDetailsEventsManager to show the details.
 */
package com.beldenix.newsfeeds.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beldenix.newsfeeds.Global;
import com.beldenix.newsfeeds.R;
import com.beldenix.newsfeeds.custom.NewsDetailsEventsManager;
import com.beldenix.newsfeeds.topics.BaseFeed;
import com.beldenix.newsfeeds.topics.BaseFeeds;
import com.beldenix.newsfeeds.topics.BaseTopic;

import java.util.ArrayList;
import java.util.Random;

@SuppressLint("InflateParams")
public class NewsAdapterCompact extends RecyclerView.Adapter<NewsAdapterCompact.ViewHolder> implements INewsCounter, IFilter {

    /**
     * Type codes shared by getItemViewType, onCreateViewHolder and the ViewHolder constructor; the
     * three places must agree on them.
     */
    enum VIEW_TYPE {
        FILTER(0),
        FEED(1);

        private int type;
        VIEW_TYPE(int type) {
            this.type = type;
        }

        public int getInt() {
            return type;
        }
    }

    /**
     * Prefix shown before read titles; the startsWith checks keep it from being added twice.
     */
    private static String readMarker = "\uD83D\uDC41";
    private boolean noReadMarker = false;
    /**
     * Draws the layout each time a feed holder is created, not for each item, so the layout an
     * item gets depends on which recycled holder it lands in.
     */
    private Random random;
    private Context context;
    private BaseTopic topic;
    /**
     * The full list, only read here; filteredFeeds is a separate instance derived from it.
     */
    private BaseFeeds feeds;
    private BaseFeeds filteredFeeds;
    private String filter;
    private ArrayList<String> filterOptions;

    /**
     * Starts unfiltered, with filteredFeeds as a separate copy, so clearing it never empties
     * feeds.
     */
    public NewsAdapterCompact(Context context, BaseTopic topic, BaseFeeds feeds, ArrayList<String> filterOptions, boolean noReadMarker) {
        this.noReadMarker = noReadMarker;
        this.random = new Random();
        this.context = context;
        this.topic = topic;
        this.feeds = feeds;

        // filters
        this.filteredFeeds = new BaseFeeds();
        this.filteredFeeds.addAll(this.feeds);
        this.filter = Global.FILTER_ALL;
        this.filterOptions = new ArrayList<>();
        this.filterOptions.add(this.filter);
        // FILTER_ALL sits first, so spinner position 0 always means no filtering.
        this.filterOptions.addAll(filterOptions);
    }

    @Override
    public String getFilter() {
        return this.filter;
    }

    /**
     * Keeps the feeds whose source name equals sourceName exactly, in feeds order. For example, 4
     * feeds with 1 match give getItemCount 2, and no match gives 0, which also hides the header.
     * The caller sets filter itself.
     */
    public void addFilter(String sourceName) {
        if (this.filteredFeeds != null && this.filteredFeeds.size() != 0) {
            this.filteredFeeds.clear();
        } else {
            this.filteredFeeds = new BaseFeeds();
        }

        for(int i = 0; i < this.feeds.size(); ++i) {
            BaseFeed feed = this.feeds.get(i);
            if (feed.source.name.compareTo(sourceName) == 0) {
                this.filteredFeeds.add(feed);
            }
        }
        this.notifyDataSetChanged();
    }

    /**
     * Puts every feed back, in the same order as feeds.
     */
    public void clearFilter() {
        if (this.filteredFeeds != null && this.filteredFeeds.size() != 0) {
            this.filteredFeeds.clear();
        } else {
            this.filteredFeeds = new BaseFeeds();
        }
        this.filteredFeeds.addAll(this.feeds);
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        int itemType = 0;

        // Position 0 is the header; every other position is a feed row.
        if(position == 0) {
            itemType = VIEW_TYPE.FILTER.getInt();
        } else {
            itemType = VIEW_TYPE.FEED.getInt();
        }

        return itemType;
    }

    @Override
    public int getItemCount() {
        // Adds one row for the header, so 3 feeds give 4 rows; an empty list gives 0, with no
        // header.
        return this.filteredFeeds == null || this.filteredFeeds.size() == 0 ? 0 : this.filteredFeeds.size() + 1;
    }

    @Override
    public int getNewsCount() {
        // The number of news rows, without the header.
        return this.filteredFeeds == null || this.filteredFeeds.size() == 0 ? 0 : this.filteredFeeds.size();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // The spinner adapter is rebuilt and the active filter selected again on every bind, so a
        // recycled header matches the current state.
        if(position == 0) { // first position - topic filters
            if(this.filterOptions != null && holder.newsSourceFilterSpinner != null) {
                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this.context, R.layout.spinner_current_item, this.filterOptions);
                spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
                holder.newsSourceFilterSpinner.setAdapter(spinnerArrayAdapter);

                final int index = this.filterOptions.indexOf(this.filter);
                holder.newsSourceFilterSpinner.setSelection(index);

                // The chosen option is stored in Global.NewsInfo.topicsFilters under the topic
                // uid.
                String filterOption = this.filterOptions.get(holder.newsSourceFilterSpinner.getSelectedItemPosition());
                Global.NewsInfo.topicsFilters.put(this.topic.uid, filterOption);

                String contentDescription = this.context.getResources().getString(R.string.content_description_topic_sources_filter) + " "+ filterOption;
                holder.newsSourceFilterSpinner.setContentDescription(contentDescription);

                holder.newsSourceFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
                    {
                        String item = (String) adapterView.getItemAtPosition(position);
                        // When the selected item equals the current filter, the callback does
                        // nothing, so the list is not rebuilt without need.
                        if (NewsAdapterCompact.this.filter.compareTo(item) != 0) {
                            NewsAdapterCompact.this.filter = item;

                            // FILTER_ALL restores everything; any other entry filters by source
                            // name.
                            if (item.compareTo(Global.FILTER_ALL) == 0) {
                                NewsAdapterCompact.this.clearFilter();
                            } else {
                                NewsAdapterCompact.this.addFilter(item);
                            }

                            String contentDescription = NewsAdapterCompact.this.context.getResources().getString(R.string.content_description_topic_sources_filter) + " "+ item;
                            view.setContentDescription(contentDescription);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView)
                    {

                    }
                });
            }
        } else { // feed
            // Skips the header: adapter position 1 reads filteredFeeds index 0.
            final int feedPosition = position - 1;
            final BaseFeed feed = this.filteredFeeds.get(feedPosition);

            if(feed != null) {
                holder.titleTextView.setTypeface(Global.newsTitleTypeface);

                // Both branches set the bitmap and the visibility, so a recycled holder never
                // keeps another item's thumbnail.
                if (feed.image != null) {
                    holder.thumbnailImageView.setImageBitmap(feed.image);
                    holder.thumbnailImageView.setVisibility(View.VISIBLE);
                } else {
                    holder.thumbnailImageView.setImageBitmap(null);
                    holder.thumbnailImageView.setVisibility(View.GONE);
                }

                // Resetting the title first lets the marker check see this feed's own text.
                holder.titleTextView.setText(feed.title);
                if (feed.read) {
                    String titleText = holder.titleTextView.getText().toString();
                    if (!noReadMarker && !titleText.startsWith(readMarker)) {
                        holder.titleTextView.setText(readMarker + titleText);
                    }
                }

                // The click captures this bind's holder, feedPosition and feed; a later bind
                // replaces the listener.
                holder.readMoreLayout.setOnClickListener((View view) -> {
                        markReadAndOpen(holder, feedPosition, feed, view);
                });
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = null;

        // Filter rows always use the same layout; only feed rows vary.
        if (viewType == VIEW_TYPE.FILTER.getInt()) { // filter
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.listfragment_newsitem_filter, parent, false);
        } else if (viewType == VIEW_TYPE.FEED.getInt()) {
            // randomly pick one of the two compact layouts
            boolean left = this.random.nextBoolean();

            // Either layout must contain thumbnailImageView, titleTextView and a readMoreLayout,
            // because ViewHolder looks up the same ids whichever layout was chosen.
            if(left) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.listfragment_newsitem_compact, parent, false);
            } else {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.listfragment_newsitem_compact_left, parent, false);
            }
        }

        return new ViewHolder(v, viewType);
    }

    /**
     * Only the fields for its type are looked up; the others stay null, and onBindViewHolder
     * checks the spinner against null.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public Spinner newsSourceFilterSpinner; // filter
        public ImageView thumbnailImageView; // news
        public TextView titleTextView;// news
        /**
         * Assigned from findViewById, so the readMoreLayout view in both compact layouts has to be
         * a RelativeLayout.
         */
        public RelativeLayout readMoreLayout; // news

        @SuppressLint("NewApi")
        public ViewHolder(View v, int type) {
            super(v);

            // filter
            if(type == VIEW_TYPE.FILTER.getInt()) {
                newsSourceFilterSpinner = v.findViewById(R.id.newsSourceFilterSpinner);
            // news
            } else if (type == VIEW_TYPE.FEED.getInt()) {
                thumbnailImageView = v.findViewById(R.id.thumbnailImageView);
                titleTextView = v.findViewById(R.id.titleTextView);
                readMoreLayout = v.findViewById(R.id.readMoreLayout);
            }
        }
    }

    /**
     * Runs topic.setRead on a background thread, using the index it was given; there is no result
     * step.
     */
    private class NewsCompactMarkReadTask extends AsyncTask<Void, Void, Void> {

        int position;
        public NewsCompactMarkReadTask(int position) {
            this.position = position;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            NewsAdapterCompact.this.topic.setRead(this.position);
            return null;
        }
    }

    /**
     * feedPosition is an index into filteredFeeds; topic.setRead gets the feed's index in the
     * topic's whole list. The marker is shown before the background task finishes.
     */
    private void markReadAndOpen(ViewHolder holder, final int feedPosition, final BaseFeed feed, View v) {
        // Reads the title as shown, so a title that already carries the marker is left unchanged.
        String titleText = holder.titleTextView.getText().toString();
        if (!noReadMarker && !titleText.startsWith(readMarker)) {
            holder.titleTextView.setText(readMarker + titleText);
        }

        notifyItemChanged(feedPosition);

        new NewsCompactMarkReadTask(feeds.indexOf(feed)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        NewsDetailsEventsManager.getInstance().loadNewsDetails(feed);
    }

    /**
     * Sets only noReadMarker; filteredFeeds stays null, so both counts return 0.
     */
    public NewsAdapterCompact(boolean noReadMarker) {
        this.noReadMarker = noReadMarker;
    }

}
