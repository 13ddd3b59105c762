/*
 * Keeps a local list of notifications in sync with a remote feed. update runs checkForUpdates,
 * which loads the cached list from a file and downloads a version string. When that version is new
 * and suits this app, it downloads an XML list, decodes each notification element's Base64
 * attributes into Notification objects, stores the new version in shared preferences and rewrites
 * the file. The list and the version are shared by all methods, and getNotifications hands out the
 * live list, not a copy.
 */
package com.beldenix.newsfeeds.notifications;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import com.beldenix.newsfeeds.R;
import com.beldenix.newsfeeds.Utils;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

public class NotificationsManager {

    private final String versionUrl;
    private final String listUrl;

    private Activity activity;
    private SharedPreferences preferences;
    /**
     * Last applied remote version, kept under the preference key notificationsVersion; it is 0
     * until one is saved.
     */
    private long version;
    private final String filePath;
    /**
     * Highest required app version this build accepts; a list that needs more is not downloaded.
     */
    private float appVersion;

    private Notifications notifications;

    private NotificationsUpdatedListener listener;

    public enum NOTIFICATION_TYPE {
        DEFAULT(0),
        GOOGLE_PLAY_LINK(1);

        private int type;

        NOTIFICATION_TYPE(int type) {
            this.type = type;
        }

        public int getInt() {
            return type;
        }
    }

    public interface NotificationsUpdatedListener {
        void onNotificationsUpdated();
    }

    public NotificationsManager(Activity activity, NotificationsUpdatedListener listener) {
        this.activity = activity;
        versionUrl = activity.getResources().getString(R.string.notifications_version_url);
        listUrl = activity.getResources().getString(R.string.notifications_list_url);
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        version = preferences.getLong("notificationsVersion", 0);
        notifications = new Notifications();
        // The file sits in the app's files directory; loadNotifications and saveNotifications open
        // it by its bare name, which resolves to this same directory.
        filePath = activity.getFilesDir() + "/notifications.dat";
        appVersion = Float.parseFloat("3.7");
        this.listener = listener;
    }

    /**
     * The bytes become a String in the platform default charset; malformed Base64 makes
     * Base64.decode throw IllegalArgumentException.
     */
    private String decodeBase64(String data){
        byte[] dataDec = Base64.decode(data, Base64.DEFAULT);
        return new String(dataDec);
    }

    /**
     * Returns the whole body as a String, or "" if anything fails, with the stream closed either
     * way.
     */
    private String downloadString(String urlString) {
        InputStream inputStream = null;
        String result = "";
        try {
            URL url = new URL(urlString);
            inputStream = url.openStream();
            result = new String(ByteStreams.toByteArray(inputStream));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Utils.close(inputStream);
        }

        return result;
    }

    private boolean loadNotifications() {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            File filename = new File(filePath);
            // With no file yet this returns false, which sends checkForUpdates down the path that
            // skips the version comparison.
            if (filename.exists()) {
                fis = activity.openFileInput(filename.getName());
                ois = new ObjectInputStream(fis);

                notifications = (Notifications) ois.readObject();

                ois.close();
                fis.close();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            // These run on the exception path too, where the explicit closes above were skipped.
            Utils.close(fis);
            Utils.close(ois);
        }

        return false;
    }

    private boolean saveNotifications() {
        try {
            File filename = new File(filePath);
            // MODE_PRIVATE replaces any earlier file, so each save writes the full current list.
            FileOutputStream fos = activity.openFileOutput(filename.getName(), Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);

            oos.writeObject(notifications);

            oos.close();
            fos.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Replaces the list's contents with the parsed elements in document order, with read flags
     * starting false. A non-numeric id or type throws NumberFormatException out of this method.
     * The return value is always false.
     */
    private boolean parseNotifications(Elements elements) {
        //list has elements
        if (notifications != null && notifications.size() != 0)
            notifications.clear();

        //get notifications
        Element notificationElement;
        Notification notification;
        for (int i = 0; i < elements.size(); i++) {
            notificationElement = elements.get(i);
            notification = new Notification();
            notification.id = Long.parseLong(decodeBase64(notificationElement.attr("id")));
            notification.type = Integer.parseInt(decodeBase64(notificationElement.attr("type")));
            notification.topic = decodeBase64(notificationElement.attr("topic"));
            notification.timeZone = decodeBase64(notificationElement.attr("timeZone"));
            // An empty decoded timeZone, including one from a missing attribute, falls back to
            // Europe/Bucharest.
            if(notification.timeZone == null || notification.timeZone.length() == 0)
                notification.timeZone = "Europe/Bucharest";
            notification.date = decodeBase64(notificationElement.attr("date"));
            notification.title = decodeBase64(notificationElement.attr("title"));
            notification.message = decodeBase64(notificationElement.attr("message"));
            notification.link = decodeBase64(notificationElement.attr("link"));
            notifications.add(notification);
        }

        return false;
    }

    private void saveVersion(long newVersion) {
        version = newVersion;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("notificationsVersion", version);
        // commit writes the preference synchronously, before checkForUpdates saves the list file.
        editor.commit();
    }

    /**
     * The version response is split on 'x'. For "12x3.5" the remote version is 12 and the list
     * needs app version 3.5, which passes against 3.7. With a cached list, the download also needs
     * a version different from the saved one; without a cache, any version is accepted, so the
     * file gets created. An empty or malformed response makes parseLong or segs[1] throw, and the
     * exception leaves this method.
     */
    private void checkForUpdates() {
        if (loadNotifications()) {
            String resultString = downloadString(versionUrl);
            String[] segs = resultString.split("x");
            Long newVersion = Long.parseLong(segs[0]);
            Float requiredAppVersion = Float.parseFloat(segs[1]);
            // newVersion unboxes for the comparison, so any different value, lower or higher,
            // triggers a download.
            if (newVersion != getVersion() && requiredAppVersion <= appVersion) {
                resultString = downloadString(listUrl);
                // A failed download keeps the cached list and version, so the next check retries.
                if (resultString.length() == 0)
                    return;
                // The response is parsed as XML, not HTML; every notification element becomes one
                // entry.
                Document document = Jsoup.parse(resultString, "UTF-8", Parser.xmlParser());
                Elements elements = document.select("notification");
                parseNotifications(elements);
                saveVersion(newVersion);
                saveNotifications();
            }
        } else {
            String resultString = downloadString(versionUrl);
            String[] segs = resultString.split("x");
            Long newVersion = Long.parseLong(segs[0]);
            Float requiredAppVersion = Float.parseFloat(segs[1]);
            if (requiredAppVersion <= appVersion) {
                resultString = downloadString(listUrl);
                // A failed download keeps the cached list and version, so the next check retries.
                if (resultString.length() == 0)
                    return;
                Document document = Jsoup.parse(resultString, "UTF-8", Parser.xmlParser());
                Elements elements = document.select("notification");
                parseNotifications(elements);
                saveVersion(newVersion);
                saveNotifications();
            }
        }
    }

    //publics
    public boolean areUnread() {
        return notifications.areUnread();
    }

    public Notifications getNotifications() {
        return notifications;
    }

    public long getVersion() {
        return version;
    }

    /**
     * Marks every entry read and persists the whole list to the file.
     */
    public void setAllRead() {
        notifications.setAllRead();
        saveNotifications();
    }

    /**
     * With inNewThread, the check runs on a new thread, and the listener is then called from that
     * thread even if the check threw. Without it, the check runs on the caller's thread, blocking
     * on network access, and the listener is not called.
     */
    public void update(boolean inNewThread) {
        try {
            if (inNewThread) {
                // Create a new Thread
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            checkForUpdates();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (listener != null)
                            listener.onNotificationsUpdated();
                    }
                }.start();
            } else {
                checkForUpdates();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
