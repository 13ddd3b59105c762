/*
 * Lists the feed sources of one topic in a RecyclerView, one row per source with its title, logo
 * and an enabled checkbox. Rows are bound by position through topic.getFeedSource. Each holder
 * keeps the bound source and this adapter, so its click handlers can edit the source and refresh
 * the list. A tap toggles the source's enabled state, and a long press opens a dialog to edit the
 * title and link or to delete the source. Edits reach the source only after the link passes an
 * asynchronous check, and each change ends with notifyDataSetChanged so rows rebind from the
 * topic.
 */
package com.beldenix.newsfeeds.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.beldenix.newsfeeds.CheckIfValidFeedLink;
import com.beldenix.newsfeeds.R;
import com.beldenix.newsfeeds.xmltopics.XmlFeedSource;
import com.beldenix.newsfeeds.xmltopics.XmlTopic;

@SuppressLint("InflateParams")
public class TopicSourcesAdapter extends RecyclerView.Adapter<TopicSourcesAdapter.ViewHolder> {

    /**
     * Used to resolve drawables and show toasts; the holders are inner instances and reach this
     * field directly.
     */
    private Context context;
    private XmlTopic topic;

    public TopicSourcesAdapter(Context context, XmlTopic topic) {
        this.context = context;
        this.topic = topic;
    }

    /**
     * Turns an image name into a drawable resource looked up under the app's package, so "logo"
     * becomes "drawable/logo". An empty name gives null, which clears the row's image view.
     */
    private Drawable loadDrawable(String image) {
        Drawable drawable = null;
        if (image.length() > 0) {
            int resourceId = context.getResources().getIdentifier("drawable/"+image, null, "com.beldenix.newsfeeds");
            drawable = context.getResources().getDrawable(resourceId);
        }
        return drawable;
    }

    public XmlFeedSource getItem(int position) {
        return topic.getFeedSource(position);
    }

    @Override
    public int getItemCount() {
        // A null topic shows an empty list rather than failing.
        return (topic == null) ? 0 : topic.getFeedSourcesCount();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int i) {
        XmlFeedSource topicSource = getItem(i);
        if (topicSource != null) {
            holder.xmlFeedSource = topicSource;
            // The holder needs the adapter to refresh the list after editing or deleting its
            // source.
            holder.adapter = this;
            holder.sourceTitleTextView.setText(holder.xmlFeedSource.getTitle());
            holder.sourceLogoImageView.setImageDrawable(loadDrawable(holder.xmlFeedSource.getImage()));
            holder.enabledCheckBox.setChecked(holder.xmlFeedSource.isEnabled());
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listfragment_topicsourceitem, viewGroup, false);
        return new ViewHolder(v);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener, View.OnLongClickListener {

        public XmlFeedSource xmlFeedSource;
        public TextView sourceTitleTextView;
        public ImageView sourceLogoImageView;
        public TopicSourcesAdapter adapter;
        public CheckBox enabledCheckBox;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            sourceTitleTextView = itemView.findViewById(R.id.sourceTitleTextView);
            sourceLogoImageView = itemView.findViewById(R.id.sourceLogoImageView);
            enabledCheckBox = itemView.findViewById(R.id.enabledCheckBox);
        }

        /**
         * The link text goes to the check when Update is pressed, but both fields are read again
         * when the result arrives. A valid link with a non-empty title updates the source and
         * refreshes the list. An empty title or a failed check only shows a toast and leaves the
         * source unchanged.
         */
        private void updateSource(EditText title, EditText link, DialogInterface dialog, int which) {
            @SuppressLint("StaticFieldLeak")
            CheckIfValidFeedLink checkIfValidFeedLink = new CheckIfValidFeedLink(context) {
                @Override
                protected void onPostExecute(Boolean ok) {
                    super.onPostExecute(ok);
                    if (ok) {
                        String rssTitle = title.getText().toString();
                        if (rssTitle.length() != 0) {
                            xmlFeedSource.setTitle(rssTitle, false)
                                .setLink(link.getText().toString());
                            adapter.notifyDataSetChanged();
                        } else
                            Toast.makeText(context, R.string.rss_title_cannot_be_empty, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(context, R.string.rss_link_error, Toast.LENGTH_LONG).show();
                }
            };
            checkIfValidFeedLink.execute(link.getText().toString());
        }

        /**
         * Removal is left to the source object itself, after which the list rebinds from the
         * topic's current sources.
         */
        private void deleteSource(DialogInterface dialog, int which) {
            xmlFeedSource.remove();
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onClick(View v) {

            if (xmlFeedSource != null) {
                boolean checked = xmlFeedSource.isEnabled();
                enabledCheckBox.setChecked(!checked);
                xmlFeedSource.setEnabled(!checked);
            }
        }

        @Override
        @SuppressLint("StaticFieldLeak")
        public boolean onLongClick(View view) {
            if (xmlFeedSource != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                View linearlayout = ((LayoutInflater) view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.alertdialog_update_delete_topic_source, null);

                EditText title = linearlayout.findViewById(R.id.sourceTitleEditText);
                EditText link = linearlayout.findViewById(R.id.sourceLinkEditText);
                title.setSingleLine();
                title.setText(xmlFeedSource.getTitle());
                // Puts the cursor at the end of each prefilled field.
                title.setSelection(xmlFeedSource.getTitle().length());
                link.setSingleLine();
                link.setText(xmlFeedSource.getLink());
                link.setSelection(xmlFeedSource.getLink().length());

                builder.setView(linearlayout);
                // Cancel closes with no action. Update sits on the neutral button and passes both
                // fields to updateSource; Delete sits on the positive button and calls
                // deleteSource.
                builder.setNegativeButton(view.getContext().getResources().getString(R.string.cancel),null);
                builder.setNeutralButton(view.getContext().getResources().getString(R.string.update),(dialog, which) -> updateSource(title, link, dialog, which));
                builder.setPositiveButton(view.getContext().getResources().getString(R.string.delete),(dialog, which) -> deleteSource(dialog, which));
                builder.show();
            }
            return true;
        }
    }
}
