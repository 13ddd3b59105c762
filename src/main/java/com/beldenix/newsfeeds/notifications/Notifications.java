/*
 * A list of notifications with bulk read-state helpers: a check for any unread entry, the ids of
 * read entries in list order, and marking all as read.
 */
package com.beldenix.newsfeeds.notifications;

import java.util.ArrayList;

public class Notifications extends ArrayList<Notification> {
    private static final long serialVersionUID = 0x2l;

    public boolean areUnread() {
        int unread = 0;
        for (int i = 0; i < size(); i++) {
            if (!get(i).read)
                unread++;
        }

        return (unread != 0);
    }

    public ArrayList<Long> getReadNotificationsIDs() {
        ArrayList<Long> readIDs = new ArrayList<Long>();
        for (int i = 0; i < size(); i++) {
            if (get(i).read)
                readIDs.add(get(i).id);
        }

        return readIDs;
    }

    /**
     * Changes only the in-memory flags; NotificationsManager.setAllRead also saves the list.
     */
    public void setAllRead() {
        for (int i = 0; i < size(); i++)
            get(i).read = true;
    }
}
