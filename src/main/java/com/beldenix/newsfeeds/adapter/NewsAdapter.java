/*
 * Feeds a RecyclerView with one topic's news items, shown behind a source-filter row. While at
 * least one feed passes the filter, position 0 is a spinner header, and each later position maps
 * to filteredFeeds at that position minus one. Picking a spinner entry rebuilds filteredFeeds from
 * the full feeds list, through addFilter or clearFilter, and redraws the list. Tapping an item's
 * read-more area does three things: it prefixes a marker to the title, marks the feed read on the
 * topic in a background AsyncTask, and passes the feed to NewsDetailsEventsManager to show its
 * details.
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
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.beldenix.newsfeeds.Global;
import com.beldenix.newsfeeds.R;
import com.beldenix.newsfeeds.custom.NewsDetailsEventsManager;
import com.beldenix.newsfeeds.topics.BaseFeed;
import com.beldenix.newsfeeds.topics.BaseFeeds;
import com.beldenix.newsfeeds.topics.BaseTopic;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * getNewsCount and getFilter let callers read the number of news rows without the header, and the
 * active filter.
 */
@SuppressLint("InflateParams")
public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.ViewHolder> implements INewsCounter, IFilter {

    /**
     * Type codes returned by getItemViewType and checked again in onCreateViewHolder and the
     * ViewHolder constructor; RecyclerView hands these ints back, so the three places must agree.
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
     * Prefix added to a read item's title; the startsWith checks stop it from being added twice
     * when a holder is rebound or tapped again.
     */
    private static String readMarker = "\uD83D\uDC41";
    /**
     * When true, read items keep their plain title.
     */
    private boolean noReadMarker = false;
    private Context context;
    private BaseTopic topic;
    /**
     * The full list for the topic; it is only read here and is used to rebuild filteredFeeds and
     * to find a feed's index for setRead.
     */
    private BaseFeeds feeds;
    /**
     * The visible subset that adapter positions index into, always offset by one for the header.
     */
    private BaseFeeds filteredFeeds;
    /**
     * Current spinner choice; Global.FILTER_ALL means every feed is shown.
     */
    private String filter;
    /**
     * The index in this list equals the spinner position, which lets the selection be looked up
     * with indexOf and read back with get.
     */
    private ArrayList<String> filterOptions;

    /**
     * Starts unfiltered, with filteredFeeds as its own BaseFeeds instance, so the clear calls in
     * addFilter and clearFilter never empty feeds.
     */
    public NewsAdapter(Context context, BaseTopic topic, BaseFeeds feeds, ArrayList<String> filterOptions, boolean noReadMarker) {
        this.noReadMarker = noReadMarker;
        this.context = context;
        this.topic = topic;
        this.feeds = feeds;

        // filters
        this.filteredFeeds = new BaseFeeds();
        this.filteredFeeds.addAll(this.feeds);
        this.filter = Global.FILTER_ALL;
        this.filterOptions = new ArrayList<>();
        this.filterOptions.add(this.filter);
        // The caller's names go after FILTER_ALL, so spinner position 0 is always the unfiltered
        // choice.
        this.filterOptions.addAll(filterOptions);
    }

    @Override
    public String getFilter() {
        return this.filter;
    }

    /**
     * Keeps only the feeds whose source name equals sourceName exactly, in the order they have in
     * feeds. For example, sources A, B, A with sourceName A leave two feeds, and getItemCount
     * becomes 3. It does not change filter; the spinner listener sets that before calling here.
     */
    public void addFilter(String sourceName) {
        // Clears in place when the list has items, and otherwise makes a new one, which also
        // covers a null list.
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
     * Refills filteredFeeds with every feed, in feeds order, as the FILTER_ALL choice needs.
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

        // Only position 0 is the header; every other position is a feed row.
        if(position == 0) {
            itemType = VIEW_TYPE.FILTER.getInt();
        } else {
            itemType = VIEW_TYPE.FEED.getInt();
        }

        return itemType;
    }

    @Override
    public int getItemCount() {
        // Adds one row for the header; for example, 5 filtered feeds give 6 rows. When no feed
        // passes the filter, it returns 0, so the header spinner is not shown either.
        return this.filteredFeeds == null || this.filteredFeeds.size() == 0 ? 0 : this.filteredFeeds.size() + 1;
    }

    @Override
    public int getNewsCount() {
        // The same count without the header row.
        return this.filteredFeeds == null || this.filteredFeeds.size() == 0 ? 0 : this.filteredFeeds.size();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // The spinner adapter is rebuilt on every bind, and the current filter is selected again,
        // so a recycled header shows the active choice.
        if(position == 0) { // first position - topic filters
            if(this.filterOptions != null && holder.newsSourceFilterSpinner != null) {
                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this.context, R.layout.spinner_current_item, this.filterOptions);
                spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
                holder.newsSourceFilterSpinner.setAdapter(spinnerArrayAdapter);

                final int index = this.filterOptions.indexOf(this.filter);
                holder.newsSourceFilterSpinner.setSelection(index);

                // Reads the selection back and records it in Global.NewsInfo.topicsFilters under
                // the topic's uid, keeping one stored filter per topic.
                String filterOption = this.filterOptions.get(holder.newsSourceFilterSpinner.getSelectedItemPosition());
                Global.NewsInfo.topicsFilters.put(this.topic.uid, filterOption);

                String contentDescription = this.context.getResources().getString(R.string.content_description_topic_sources_filter) + " "+ filterOption;
                holder.newsSourceFilterSpinner.setContentDescription(contentDescription);

                // The compareTo guard below makes a callback for the item that is already active
                // do nothing, so choosing the same entry again does not rebuild the list.
                holder.newsSourceFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
                    {
                        String item = (String) adapterView.getItemAtPosition(position);
                        if (NewsAdapter.this.filter.compareTo(item) != 0) {
                            NewsAdapter.this.filter = item;

                            // FILTER_ALL restores every feed; any other entry is treated as a
                            // source name.
                            if (item.compareTo(Global.FILTER_ALL) == 0) {
                                NewsAdapter.this.clearFilter();
                            } else {
                                NewsAdapter.this.addFilter(item);
                            }

                            String contentDescription = NewsAdapter.this.context.getResources().getString(R.string.content_description_topic_sources_filter) + " "+ item;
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
            // Shifts past the header: adapter position 3 reads filteredFeeds index 2.
            final int feedPosition = position - 1;
            final BaseFeed feed = this.filteredFeeds.get(feedPosition);

            if(feed != null) {
                holder.titleTextView.setTypeface(Global.newsTitleTypeface);
                holder.descriptionTextView.setTypeface(Global.newsContentTypeface);
                holder.sourceTextView.setTypeface(Global.newsContentTypeface);
                holder.dateTextView.setTypeface(Global.newsContentTypeface);

                holder.sourceTextView.setText(feed.source.name);

                // An English locale keeps day and month names in English whatever the device
                // language is.
                final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH);
                holder.dateTextView.setText(dateFormat.format(feed.date));

                holder.descriptionTextView.setText(feed.description);

                // Both branches set the bitmap and the visibility because holders are recycled;
                // without the else branch, an earlier item's picture would stay on screen.
                if (feed.image != null) {
                    holder.thumbnailImageView.setImageBitmap(feed.image);
                    holder.thumbnailImageView.setVisibility(View.VISIBLE);
                } else {
                    holder.thumbnailImageView.setImageBitmap(null);
                    holder.thumbnailImageView.setVisibility(View.GONE);
                }

                // The title is reset first, so the marker check below sees this feed's plain title
                // rather than a recycled one.
                holder.titleTextView.setText(feed.title);
                if (feed.read) {
                    String titleText = holder.titleTextView.getText().toString();
                    if (!noReadMarker && !titleText.startsWith(readMarker)) {
                        holder.titleTextView.setText(readMarker + titleText);
                    }
                }

                // The listener captures the holder, feedPosition and feed of this bind; binding
                // the holder again replaces it.
                holder.readMoreLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String titleText = holder.titleTextView.getText().toString();
                        if (!noReadMarker && !titleText.startsWith(readMarker)) {
                            holder.titleTextView.setText(readMarker + titleText);
                        }

                        NewsAdapter.this.notifyItemChanged(feedPosition);

                        // topic.setRead takes an index into the topic's whole list, which the
                        // filtered position is not. The thread pool lets this run in parallel
                        // with other AsyncTasks.
                        new NewsFeedMarkReadTask(NewsAdapter.this.feeds.indexOf(feed)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        // The details are opened last, after the title is marked and the read task
                        // has started.
                        NewsDetailsEventsManager.getInstance().loadNewsDetails(feed);
                    }
                });
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = null;

        // The view type picks the layout, and the same code goes to ViewHolder so it looks up only
        // that layout's views.
        if (viewType == VIEW_TYPE.FILTER.getInt()) { // filter
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.listfragment_newsitem_filter, parent, false);
        } else if (viewType == VIEW_TYPE.FEED.getInt()) { // news
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.listfragment_newsitem, parent, false);
        }

        return new ViewHolder(v, viewType);
    }

    /**
     * Only the fields for its type are filled: a filter holder has null text views and a feed
     * holder has a null spinner, which the null check in onBindViewHolder relies on.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public CardView newsItemCardView;
        public Spinner newsSourceFilterSpinner; // filter
        public TextView sourceTextView; // news
        public ImageView headerImageView; // news
        public ImageView thumbnailImageView; // news
        public TextView readLabelTextView;// news
        public TextView titleTextView;// news
        public TextView descriptionTextView;// news
        public TextView dateTextView; // news
        public LinearLayout readMoreLayout; // news

        @SuppressLint("NewApi")
        public ViewHolder(View v, int type) {
            super(v);

            // filter
            if(type == VIEW_TYPE.FILTER.getInt()) {
                newsSourceFilterSpinner = v.findViewById(R.id.newsSourceFilterSpinner);
            // news
            } else if (type == VIEW_TYPE.FEED.getInt()) {
                sourceTextView = v.findViewById(R.id.sourceTextView);
                thumbnailImageView = v.findViewById(R.id.thumbnailImageView);
                titleTextView = v.findViewById(R.id.titleTextView);
                descriptionTextView = v.findViewById(R.id.descriptionTextView);
                readMoreLayout = v.findViewById(R.id.readMoreLayout);
                dateTextView = v.findViewById(R.id.dateTextView);
            }
        }
    }

    /**
     * Calls topic.setRead off the main thread, using an index into the full feeds list; there is
     * no result and no onPostExecute step.
     */
    private class NewsFeedMarkReadTask extends AsyncTask<Void, Void, Void> {

        int position;
        public NewsFeedMarkReadTask(int position) {
            this.position = position;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            NewsAdapter.this.topic.setRead(this.position);
            return null;
        }
    }

    /**
     * Sets only noReadMarker and leaves filteredFeeds null, so getItemCount and getNewsCount
     * return 0.
     */
    public NewsAdapter(boolean noReadMarker) {
        this.noReadMarker = noReadMarker;
    }

}
