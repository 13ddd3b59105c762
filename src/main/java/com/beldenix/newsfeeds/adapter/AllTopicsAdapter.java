/*
 * A RecyclerView adapter for XmlTopics, where each row shows a topic title and an enable checkbox.
 * Tapping the title flips the topic's enabled state. A long press opens a dialog to rename or
 * delete the topic. Both of those edits also update the pager adapter and tabs in
 * Global.TopicsInfo, so the topic pages match the list. Row ids come from each topic's getIndex
 * after the constructor calls index(), and drag moves go through moveItem.
 */
package com.beldenix.newsfeeds.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beldenix.newsfeeds.Global;
import com.beldenix.newsfeeds.R;
import com.beldenix.newsfeeds.xmltopics.XmlTopic;
import com.beldenix.newsfeeds.xmltopics.XmlTopics;

@SuppressLint("InflateParams")
public class AllTopicsAdapter extends RecyclerView.Adapter<AllTopicsAdapter.TopicViewHolder> {
    private Context context;
    private XmlTopics topics;

    public AllTopicsAdapter(Context context, XmlTopics topics) {
        // Stable ids let RecyclerView follow rows across moves; index() runs before any id is
        // read.
        setHasStableIds(true);
        this.context = context;
        this.topics = topics;
        this.topics.index();
    }

    /**
     * The title is upper-cased ("world" becomes "WORLD"). The pager page is renamed before
     * topic.setTitle, because renamePageTitle finds the page by the old title.
     */
    private void renameTopic(final TopicViewHolder holder, final EditText editTextTopicTitle,
                             @SuppressWarnings("unused") DialogInterface dialog,
                             @SuppressWarnings("unused") int which)
    {
        String title = editTextTopicTitle.getText().toString().toUpperCase();
        ScreenSlidePagerAdapter pagerAdapter = (ScreenSlidePagerAdapter) Global.TopicsInfo.viewPager.getAdapter();
        pagerAdapter.renamePageTitle(holder.topic.getTitle(), title);
        Global.TopicsInfo.viewPagerTabs.notifyDataSetChanged();
        holder.topic.setTitle(title);
        notifyDataSetChanged();
    }

    /**
     * The topic is removed from the list first, then its pager page is removed by title and the
     * tabs refresh.
     */
    private void deleteTopic(final TopicViewHolder holder, @SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int which)
    {
        holder.topic.remove();
        notifyDataSetChanged();

        ScreenSlidePagerAdapter pagerAdapter = (ScreenSlidePagerAdapter) Global.TopicsInfo.viewPager.getAdapter();
        pagerAdapter.removeItem(holder.topic.getTitle());
        Global.TopicsInfo.viewPagerTabs.notifyDataSetChanged();

    }

    /**
     * Returning true consumes the long click, so no plain click follows it.
     */
    private boolean showEditDialog(final TopicViewHolder holder, View view)
    {
        // Build the dialog
        AlertDialog.Builder topicAlertDialog = new AlertDialog.Builder(view.getContext());

        LayoutInflater layoutInflater = (LayoutInflater) view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams")
        View customLayout = layoutInflater.inflate(R.layout.alertdialog_update_delete_topic, null);

        final EditText editTextTopicTitle =  customLayout.findViewById(R.id.topicTitleEditText);
        editTextTopicTitle.setSingleLine();
        editTextTopicTitle.setText(holder.topic.getTitle());
        // Puts the cursor at the end of the current title.
        editTextTopicTitle.setSelection(holder.topic.getTitle().length());
        topicAlertDialog.setView(customLayout);

        // A null listener means Cancel only closes the dialog.
        topicAlertDialog.setNegativeButton(view.getContext().getResources().getString(R.string.cancel), null);

        topicAlertDialog.setNeutralButton(view.getContext().getResources().getString(R.string.update_title),
                (dialog, which) -> renameTopic(holder, editTextTopicTitle, dialog, which)
        );

        topicAlertDialog.setPositiveButton(
                context.getResources().getString(R.string.delete),
                (dialog, which) -> deleteTopic(holder, dialog, which)
        );

        topicAlertDialog.show();

        return true;
    }

    public XmlTopic getItem(int position) {return topics.getTopic(position);}

    @Override
    public int getItemCount() {
        // A null topics list shows no rows.
        return topics == null ? 0 : topics.getTopicsCount();
    }

    @Override
    public long getItemId(int position)
    {
        return topics.getTopic(position).getIndex();
    }

    public int getPositionForId(long id)
    {
        // Reverse of getItemId: turns a stable id back into a position.
        return topics.getPosition(id);
    }

    public void moveItem(int fromPosition, int toPosition) {
        // Notifies only when moveTopic reports a move, so a refused move leaves the rows
        // unchanged.
        if (topics.moveTopic(fromPosition, toPosition)) {
            // notify about move
            notifyItemMoved(fromPosition, toPosition);
        }
    }

    @Override
    public void onBindViewHolder(TopicViewHolder holder, int position)
    {
        // Binding values to the widgets here
        if (getItem(position) != null)
        {
            // Listeners read holder.topic when they fire, so a recycled row acts on the topic it
            // was rebound to.
            holder.topic = getItem(position);
            holder.titleTextView.setText(holder.topic.getTitle());
            holder.titleTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // setChecked also fires the checkbox listener, which writes the same new value
                    // again.
                    boolean state = holder.topic.isEnabled();
                    holder.enabledCheckBox.setChecked(!state);
                    holder.topic.setEnabled(!state);
                }
            });
            holder.titleTextView.setOnLongClickListener(view -> showEditDialog(holder, view));
            // The previous bind's listener is still attached, but it reads holder.topic, which is
            // already the new topic, so it only writes back that topic's own state.
            holder.enabledCheckBox.setChecked(holder.topic.isEnabled());
            holder.enabledCheckBox.setOnCheckedChangeListener((compoundButton, b) -> holder.topic.setEnabled(b));
        }
    }

    @Override
    public TopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listfragment_topicitem, parent, false);

        return new TopicViewHolder(view);
    }

    class TopicViewHolder extends RecyclerView.ViewHolder {
        public XmlTopic topic;
        public TextView titleTextView;
        public CheckBox enabledCheckBox;

        public TopicViewHolder(View itemView)
        {
            super(itemView);

            titleTextView = itemView.findViewById(R.id.topicTitleTextView);
            enabledCheckBox = itemView.findViewById(R.id.enabledCheckBox);
        }
    }
}
