/*
 * Holds one notification's fields and gives it a custom serialized form. writeObject emits the
 * fields as primitives and UTF strings in a fixed order, and readObject reads them back in that
 * same order.
 */
package com.beldenix.newsfeeds.notifications;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Notification implements Serializable {

    private static final long serialVersionUID = 0x2l;

    public long id;
    public int type;
    public String topic;
    public String date;
    public String timeZone;
    public String title;
    public String message;
    public String link;
    public boolean read;

    /**
     * Reads must mirror writeObject's order exactly. An exception stops reading and is only
     * printed, so the remaining fields keep their defaults.
     */
    private void readObject(ObjectInputStream ois)  {
        try {
            id = ois.readLong();
            type = ois.readInt();
            topic = ois.readUTF();
            date = ois.readUTF();
            timeZone = ois.readUTF();
            title = ois.readUTF();
            message = ois.readUTF();
            link = ois.readUTF();
            read = ois.readBoolean();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void writeObject(ObjectOutputStream oos) {
        try {
            oos.writeLong(id);
            oos.writeInt(type);
            // Null strings are written as empty, so after a round trip they come back as "" rather
            // than null.
            oos.writeUTF((topic != null) ? topic : "");
            oos.writeUTF((date != null) ? date : "");
            oos.writeUTF((timeZone != null) ? timeZone : "");
            oos.writeUTF((title !=null) ? title : "");
            oos.writeUTF((message != null) ? message : "");
            oos.writeUTF((link != null) ? link : "");
            oos.writeBoolean(read);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
