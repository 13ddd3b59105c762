/*
 * Owns the list of XmlTopic objects and keeps it in a private app file using Java serialization.
 * The constructor reads that file; if the file is absent or cannot be read, the list is built from
 * an XML asset parsed with jsoup and written at once. Reads and writes take a busy-wait flag
 * through lock and unlock. Topics and feed sources call saveToFile(true), which writes the whole
 * list from an AsyncTask on the thread pool.
 */
package com.beldenix.newsfeeds.xmltopics;

import android.content.Context;
import android.os.AsyncTask;

import com.beldenix.newsfeeds.R;
import com.beldenix.newsfeeds.Utils;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.UUID;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

public class XmlTopics {

    private final String fileName;
    /**
     * volatile so that a clear made by unlock on one thread is seen by a thread polling in lock.
     */
    private volatile boolean locked;
    private ArrayList<XmlTopic> topics;
    private Context context;

    public XmlTopics(Context context) {
        this.context = context;
        fileName = "topics.dat";
        // loadFromFile returns false both when the file is absent and when reading fails, so
        // either case falls back to the asset list.
        if (!loadFromFile()) {
            loadFromAssets();
            writeTopics();
        }
    }

    private void loadFromAssets() {
        topics = new ArrayList<>();
        InputStream in = null;
        try {
            // locked is a flag that lock polls. Every path must call unlock, which is why
            // each catch also unlocks.
            lock();
            in = context.getAssets().open("data/" + context.getResources().getString(R.string.topics_file));
            byte[] buffer = ByteStreams.toByteArray(in);
            in.close();
            Document document = Jsoup.parse(new String(buffer), "UTF-8", Parser.xmlParser());
            Elements xmlTopics = document.select("topic");
            if (xmlTopics != null && xmlTopics.size() != 0) {
                // Each topic element becomes an XmlTopic, and its feedsource children become its
                // sources; no save happens per item.
                for (int i = 0; i < xmlTopics.size(); i++) {
                    Element xmlTopic = xmlTopics.get(i);
                    XmlTopic topic = new XmlTopic(this,
                                                  Boolean.parseBoolean(xmlTopic.attr("enabled")),
                                                  xmlTopic.attr("title"));
                    topic.addXmlFeedSources(xmlTopic.select("feedsource"));
                    topics.add(topic);
                }
            }
            unlock();
        } catch (Exception e) {
            e.printStackTrace();
            unlock();
        } finally {
            Utils.close(in);
        }
    }

    private boolean loadFromFile() {
        FileInputStream fin = null;
        ObjectInputStream ois = null;
        File file;
        try {
            file = context.getFileStreamPath(fileName);
                if (file.exists()) {
                    lock();
                    fin = context.openFileInput(file.getName());
                    ois = new ObjectInputStream(fin);
                    // The stored object is the list written by writeTopics. linkTopics must
                    // follow, because parent fields are transient and come back null.
                    topics = (ArrayList<XmlTopic>) ois.readObject();
                    linkTopics();
                    ois.close();
                    fin.close();
                    unlock();
                } else
                    return false;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            unlock();
        } finally {
            Utils.close(fin);
            Utils.close(ois);
        }
        return false;
    }

    private boolean writeTopics() {
        FileOutputStream fout = null;
        ObjectOutputStream oos = null;
        try {
            File file = context.getFileStreamPath(fileName);
            // lock waits while another load or write holds the flag, so background saves run one
            // after another here.
            lock();
            if (!file.exists())
                file.createNewFile();
            fout = context.openFileOutput(file.getName(), Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fout);
            // Writes the whole list each time; only non-transient fields are stored: uid, enabled,
            // title and feed sources.
            oos.writeObject(topics);
            oos.close();
            fout.close();
            unlock();
        } catch (Exception e) {
            e.printStackTrace();
            unlock();
            return false;
        } finally {
            Utils.close(fout);
            Utils.close(oos);
        }
        return true;
    }

    private void linkTopics() {
        for (int i = 0; i < topics.size(); i++)
            topics.get(i).setParents(this);
    }

    public XmlTopic addTopic(boolean enabled, String title) {
        XmlTopic topic = new XmlTopic(this, enabled, title);
        // The new topic's index is its position at the end of the list.
        topic.index = topics.size();
        topics.add(topic);
        writeTopics();
        return topic;
    }

    /**
     * Maps a topic's index field back to its current list position, or returns -1. After moveTopic
     * the two can differ until index() runs.
     */
    public int getPosition(long index) {
        for (int i = 0; i < topics.size(); i++)
            if (topics.get(i).index == index)
                return i;
        return -1;
    }

    public XmlTopic getTopic(int index) {
        return (index >= 0 && index < topics.size()) ? topics.get(index) : null;
    }

    public XmlTopic getTopic(UUID uid) {
        for (int i = 0; i < topics.size(); i++)
            if (topics.get(i).uid.compareTo(uid) == 0)
                return topics.get(i);
        return null;
    }

    public int getTopicsCount() {
        return topics.size();
    }

    public void index() {
        for (int i = 0; i < topics.size(); i++)
            topics.get(i).index = i;
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * Sleeps in 100 ms steps until the flag clears, then sets it, one thread at a time. There is
     * no timeout.
     */
    public synchronized void lock() throws InterruptedException {
        while (locked)
            Thread.sleep(100);
        locked = true;
    }

    /**
     * Moves the topic at fromPosition to toPosition: move(1,3) turns [A,B,C,D] into [A,C,D,B] and
     * move(3,1) into [A,D,B,C]. index fields are not updated and nothing is saved here.
     */
    public boolean moveTopic(int fromPosition, int toPosition) {
        int maxPosition = Math.max(fromPosition, toPosition);
        int minPosition = Math.min(fromPosition, toPosition);
        if (minPosition >= 0 && maxPosition < topics.size()) {
            topics.add(toPosition, topics.remove(fromPosition));
            return true;
        }
        return false;
    }

    public void removeTopic(UUID uid) {
        int count = 0;
        while (count < topics.size() && topics.get(count).uid.compareTo(uid) != 0)
            count += 1;
        if (count < topics.size()) {
            topics.remove(count);
            // Topics after the removed one shift down by one, so their index fields are renumbered
            // from that point.
            for (int i = count; i < topics.size(); i++)
                topics.get(i).index = i;
            writeTopics();
        }
    }

    /**
     * With true, returns at once and writes on a thread-pool AsyncTask; with false, writes on the
     * calling thread.
     */
    protected void saveToFile(boolean async) {
        if (async) {
            new SaveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            writeTopics();
        }
    }

    /**
     * Writes synchronously, which is how an order set by moveTopic gets stored.
     */
    public void saveTopicsOrder() {
        writeTopics();
    }

    /**
     * Clears the flag without checking who set it. It is not synchronized, so it does not wait on
     * a thread sleeping inside lock.
     */
    public void unlock() {
        locked = false;
    }

    private class SaveTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            writeTopics();
            return null;
        }

    }
}
