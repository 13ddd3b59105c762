/*
 * Holds one feed entry under its owning XmlTopic: an enabled flag, a title, an image and a link,
 * plus a random UUID made at construction. Setters that save hand persistence to the topic's
 * owning XmlTopics through parent.parent, so parent must be set before they run. parent is
 * transient, so after deserialization XmlTopic.setParents restores it.
 */
package com.beldenix.newsfeeds.xmltopics;

import java.io.Serializable;
import java.util.UUID;

public class XmlFeedSource implements Serializable {

    private static final long serialVersionUID = 1L;
    protected UUID uid;
    protected transient XmlTopic parent;
    protected boolean enabled;
    protected String title;
    protected String image;
    protected String link;

    protected XmlFeedSource(XmlTopic parent, boolean enabled, String title, String image, String link) {
        this.uid = UUID.randomUUID();
        this.parent = parent;
        this.enabled = enabled;
        this.title = title;
        this.image = image;
        this.link = link;
    }

    public String getImage() {
        return image;
    }

    public String getLink() {
        return link;
    }

    public String getTitle() {
        return title;
    }

    public UUID getUid() {
        return uid;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void remove() {
        parent.removeFeedSource(uid);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Saving is asynchronous: saveToFile(true) starts a background write of the whole topic
        // list.
        parent.parent.saveToFile(true);
    }

    public XmlFeedSource setLink(String link) {
        return setLink(link, true);
    }

    protected void setParents(XmlTopic parent) {
        this.parent = parent;
    }

    public XmlFeedSource setTitle(String title) {
        return setTitle(title, true);
    }

    /**
     * Passing writeToFile as false lets a caller change several fields and save once; the
     * one-argument setters pass true.
     */
    public XmlFeedSource setLink(String link, boolean writeToFile) {
        this.link = link;
        if (writeToFile)
            parent.parent.saveToFile(true);
        return this;
    }

    public XmlFeedSource setTitle(String title, boolean writeToFile) {
        this.title = title;
        if (writeToFile)
            parent.parent.saveToFile(true);
        return this;
    }

}
