/*
 * Stands in for a news list with a single row that shows a message, while reporting zero news and
 * the FILTER_ALL filter to callers of INewsCounter and IFilter.
 */
package com.beldenix.newsfeeds.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beldenix.newsfeeds.Global;
import com.beldenix.newsfeeds.R;

public class NoDataAdapter extends RecyclerView.Adapter<NoDataAdapter.NoDataViewHolder> implements INewsCounter, IFilter {

    String message;
    private String filter;

    /**
     * The filter is fixed at FILTER_ALL, since there is nothing to filter.
     */
    public NoDataAdapter(String message) {
        this.message = message;
        this.filter = Global.FILTER_ALL;
    }

    @Override
    public String getFilter() {
        return this.filter;
    }

    @Override
    public NoDataViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The message is put into the view when the holder is created, which is why
        // onBindViewHolder has nothing to do.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.listfragment_nodata, parent, false);
        return new NoDataViewHolder(v, message);
    }

    @Override
    public void onBindViewHolder(NoDataAdapter.NoDataViewHolder holder, int position) {

    }

    @Override
    public int getItemCount() {
        // One row shows the message, even though getNewsCount reports 0 news.
        return 1;
    }

    @Override
    public int getNewsCount() {
        return 0;
    }

    public class NoDataViewHolder extends RecyclerView.ViewHolder{
        TextView messageTextView;

        public NoDataViewHolder(View v, String message) {
            super(v);
            messageTextView = v.findViewById(R.id.nodataTextView);
            messageTextView.setText(message);
        }
    }
}
