/*
 * Lists notifications in a RecyclerView, one card each. Each bind stores the Notification on its
 * holder, sets the topic and title, and reformats the timestamp. It also renders the message as
 * HTML with line breaks turned into br tags, and shows the store button and separator only for
 * GOOGLE_PLAY_LINK notifications. The button listener is set once for each holder when it is
 * created, and it reads whichever Notification the holder last bound to open its link.
 */
package com.beldenix.newsfeeds.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beldenix.newsfeeds.Global;
import com.beldenix.newsfeeds.R;
import com.beldenix.newsfeeds.notifications.Notification;
import com.beldenix.newsfeeds.notifications.Notifications;
import com.beldenix.newsfeeds.notifications.NotificationsManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@SuppressLint("InflateParams")
public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.ViewHolder> {

    private Context context;
    private Notifications notifications;
    /**
     * Both formats are shared by all binds; their time zones are set again on each bind, because
     * each notification may name a different zone.
     */
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timestampFormat;

    @SuppressLint("SimpleDateFormat")
    public NotificationsAdapter(Context context, Notifications notifications) {
        this.context = context;
        this.notifications = notifications;
        // With no Locale given, day and month names follow the device default, which is why the
        // SimpleDateFormat lint warning is suppressed.
        this.dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy");
        this.timestampFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    }

    private Notification getNotification(int position) {
        return this.notifications.get(position);
    }

    @Override
    public int getItemCount()
    {
        // A null list shows no rows.
        return this.notifications == null ? 0 : this.notifications.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        // A null entry leaves the holder's views and stored notification as they were.
        if(getNotification(position) != null) {
            holder.notification = getNotification(position);

            holder.topicTextView.setText(holder.notification.topic);

            holder.titleTextView.setText(holder.notification.title);

            try {
                // The stored timestamp is read in the notification's own zone;
                // TimeZone.getTimeZone falls back to GMT for an ID it does not recognise.
                this.timestampFormat.setTimeZone(TimeZone.getTimeZone(holder.notification.timeZone));
                // The date is then shown in the device's default zone, so the displayed day can
                // differ from the day written in the source.
                this.dateFormat.setTimeZone(TimeZone.getDefault());
                // If parsing fails, dateTextView is cleared, so a recycled holder shows no earlier
                // date.
                Date date = this.timestampFormat.parse(holder.notification.date);
                holder.dateTextView.setText(this.dateFormat.format(date));
            } catch (ParseException e) {
                e.printStackTrace();
                holder.dateTextView.setText("");
            }

            // replaceAll takes a regex, so CR LF pairs are turned into br tags first, and any
            // remaining bare LF afterwards; Html.fromHtml then renders the tags as line breaks.
            holder.messageTextView.setText(Html.fromHtml(holder.notification.message.replaceAll("\\r\\n", "<br>").replace("\n", "<br>")));

            // The button and the separator are set in both branches, so a recycled holder never
            // keeps the button from an earlier notification.
            if(holder.notification.type == NotificationsManager.NOTIFICATION_TYPE.GOOGLE_PLAY_LINK.getInt()) {
                holder.gotoGooglePlayButton.setVisibility(View.VISIBLE);
                holder.horizontalSeparatorView.setVisibility(View.VISIBLE);
            } else {
                holder.gotoGooglePlayButton.setVisibility(View.GONE);
                holder.horizontalSeparatorView.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.listfragment_notificationitem, parent, false);
        return new ViewHolder(v);
    }

    /**
     * Leaves notifications and context null, so getItemCount returns 0.
     */
    public NotificationsAdapter() {}

    /**
     * Typefaces and the click listener are set once, when the holder is created; only the text and
     * visibility change on each bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        public Notification notification;
        public TextView topicTextView;
        public TextView titleTextView;
        public TextView dateTextView;
        public TextView messageTextView;
        public Button gotoGooglePlayButton;
        public View horizontalSeparatorView;

        public ViewHolder(View v)
        {
            super(v);
            this.topicTextView = v.findViewById(R.id.topicTextView);
            this.titleTextView = v.findViewById(R.id.titleTextView);
            this.dateTextView = v.findViewById(R.id.dateTextView);
            this.messageTextView = v.findViewById(R.id.messageTextView);
            this.gotoGooglePlayButton = v.findViewById(R.id.gotoGooglePlayButton);
            this.horizontalSeparatorView = v.findViewById(R.id.horizontalSeparatorView);

            this.titleTextView.setTypeface(Global.newsTitleTypeface);
            this.messageTextView.setTypeface(Global.newsContentTypeface);
            this.topicTextView.setTypeface(Global.newsContentTypeface);
            this.dateTextView.setTypeface(Global.newsContentTypeface);
            this.gotoGooglePlayButton.setTypeface(Global.newsContentTypeface);

            // The listener reads holder.notification, which onBindViewHolder sets, so it always
            // acts on the notification currently shown.
            this.gotoGooglePlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens nothing when the link is empty or the type is not GOOGLE_PLAY_LINK.
                    if(ViewHolder.this.notification.link.length() != 0 && ViewHolder.this.notification.type == NotificationsManager.NOTIFICATION_TYPE.GOOGLE_PLAY_LINK.getInt())  {
                        try {
                            // Turns the web store prefix into the market: scheme so a store app
                            // can handle the intent; a link without that prefix passes through
                            // unchanged.
                            Uri uri = Uri.parse(ViewHolder.this.notification.link.replace("https://play.google.com/store/apps/", "market://"));
                            Intent i = new Intent(Intent.ACTION_VIEW, uri);
                            NotificationsAdapter.this.context.startActivity(i);
                        } catch (Exception ex) {
                            Uri uri = Uri.parse(ViewHolder.this.notification.link);
                            Intent i = new Intent(Intent.ACTION_VIEW, uri);
                            NotificationsAdapter.this.context.startActivity(i);
                            ex.printStackTrace();
                        }
                    }
                }
            });
        }
    }
}
