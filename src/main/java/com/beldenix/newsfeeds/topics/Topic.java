/*
 * A topic whose feed sources and sorted feed list are persisted as one STopic in a private app
 * file named after the topic uid with a .dat suffix. Construction first tries that file: on
 * success it runs an automatic refresh across all sources, otherwise it fetches every enabled
 * source and saves if the sorted list reports a change. refreshFeeds, saveToFile and setRead keep
 * the file in step with the in-memory lists.
 */
package com.beldenix.newsfeeds.topics;

import android.content.Context;

import com.beldenix.newsfeeds.Global;
import com.beldenix.newsfeeds.Utils;
import com.beldenix.newsfeeds.xmltopics.XmlTopic;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.UUID;

public class Topic extends BaseTopic {

    private FeedSources feedSources;

    public Topic(Context context, XmlTopic xmlTopic, UUID newsRSSTopicUuid) {
        super();
        init(context, xmlTopic, newsRSSTopicUuid);
    }

    private void init(Context context, XmlTopic xmlTopic, UUID UID) {
        locked = true;

        this.context = context;
        uid = UID;

        feedSources = new FeedSources();
        sortedFeeds = new BaseFeeds();

        if (loadFromFile() == false) {
            if (sortedFeeds.insert(feedSources.add(xmlTopic))) {
                saveToFile();
            }
        } else {
            refreshFeeds(xmlTopic, REFRESH.AUTOMATIC, Global.FILTER_ALL);
        }
    }

    private boolean loadFromFile() {
        FileInputStream fis = null;
        ObjectInputStream ois = null;

        try {
            File file = context.getFileStreamPath(uid.toString() + ".dat");
            // lastUpdate is stamped on every load attempt, even when no file exists or reading
            // fails.
            lastUpdate = System.currentTimeMillis();
            if (!file.exists()) {
                return false;
            }
            fis = context.openFileInput(file.getName());
            ois = new ObjectInputStream(fis);

            // A read or cast failure, or a serialVersionUID mismatch, returns false, so init keeps
            // its empty lists and rebuilds from the network.
            STopic sTopic = (STopic) ois.readObject();

            feedSources = sTopic.feedSources;
            sortedFeeds = sTopic.sortedFeeds;

            ois.close();
            fis.close();
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
            return false;
        } finally {
            Utils.close(fis);
            Utils.close(ois);
        }

        return true;
    }

    @Override
    public ArrayList<String> getFeedSourcesList() {
        ArrayList<String> list = new ArrayList<>();

        // Collects distinct source names in order of first appearance in the sorted list.
        for (int i = 0; i < sortedFeeds.size(); i++) {
            if (list.contains(sortedFeeds.get(i).source.name) == false) {
                list.add(sortedFeeds.get(i).source.name);
            }
        }

        return list;
    }

    @Override
    public long getLastUpdate() {
        return lastUpdate;
    }

    @Override
    public BaseFeeds getSortedFeeds() {
        return sortedFeeds;
    }

    public boolean refreshFeeds(XmlTopic xmlTopic, REFRESH refresh, String title) {
        BaseFeeds new_rss_list = feedSources.refresh(xmlTopic, refresh, title);
        // The file is rewritten only when refreshAndInsert returns true.
        if (sortedFeeds.refreshAndInsert(new_rss_list)) {
            saveToFile();
            return true;
        }
        return false;
    }

    public boolean saveToFile() {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;

        try {
            File file = context.getFileStreamPath(uid.toString() + ".dat");
            // lastUpdate is set before writing, so it changes even if the save fails.
            lastUpdate = System.currentTimeMillis();

            if (!file.exists()) {
                file.createNewFile();
            }
            // MODE_PRIVATE replaces any existing content, so the whole topic is rewritten on every
            // save.
            fos = context.openFileOutput(file.getName(), Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);

            oos.writeObject(new STopic(feedSources, sortedFeeds));

            oos.close();
            fos.close();
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
            return false;
        } finally {
            Utils.close(fos);
            Utils.close(oos);
        }
        return true;
    }

    @Override
    public void setRead(int position) {
        // position indexes sortedFeeds, and each call rewrites the whole file.
        sortedFeeds.get(position).read = true;
        saveToFile();
    }
}
