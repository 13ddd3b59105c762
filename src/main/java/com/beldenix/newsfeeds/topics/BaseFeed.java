/*
 * Base type for feed items: public fields for one article summary, a constructor that resets them,
 * a copy constructor and custom serialization. Subclasses supply clone and getArticle.
 */
package com.beldenix.newsfeeds.topics;

import android.graphics.Bitmap;

import com.beldenix.newsfeeds.Utils;
import com.beldenix.newsfeeds.articleextractor.Metadata;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

public abstract class BaseFeed implements Serializable {

    private static final long serialVersionUID = 0x2l;

    public long uid;
    public String title;
    public Date date;
    public String description;
    public Metadata.Source source;
    public String link;
    public Bitmap image;
    public boolean read;
    public boolean delete;

    /**
     * Reads mirror writeObject's order. clear runs first because deserialization skips this
     * class's constructor; it gives source a fresh default, while date is never written and so is
     * not restored.
     */
    private void readObject(ObjectInputStream ois)  {
        try {
            clear();
            uid = ois.readLong();
            title = ois.readUTF();
            description = ois.readUTF();
            link = ois.readUTF();
            image = Utils.readImageFromInputStream(ois);
            read = ois.readBoolean();
            delete = ois.readBoolean();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void writeObject(ObjectOutputStream oos) {
        try {
            oos.writeLong(uid);
            // writeUTF cannot take null; clear leaves these strings as "".
            oos.writeUTF(title);
            oos.writeUTF(description);
            oos.writeUTF(link);
            Utils.writeImageToOutputStream(oos, image);
            oos.writeBoolean(read);
            oos.writeBoolean(delete);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public BaseFeed() {
        clear();
    }

    public void clear() {
        uid = 0;
        title = "";
        description = "";
        source = new Metadata.Source();
        link = "";
        image = null;
        read = false;
        delete = false;
    }

    /**
     * Copies each field: source is cloned and the bitmap is copied as immutable, while date shares
     * the same Date object. A failed bitmap copy is printed and leaves image null.
     */
    public BaseFeed(BaseFeed sFeed) {
        uid = sFeed.uid;
        title = sFeed.title;
        date = sFeed.date;
        description = sFeed.description;
        source = sFeed.source.clone();
        link = sFeed.link;
        try {
            image = (sFeed.image != null) ? sFeed.image.copy(sFeed.image.getConfig(), false) : null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        read = sFeed.read;
        delete = sFeed.delete;
    }

    @Override
    public abstract BaseFeed clone();
    public abstract Article getArticle(int size);
}
