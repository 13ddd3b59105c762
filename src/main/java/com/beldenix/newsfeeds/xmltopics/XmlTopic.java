/*
 * Represents one topic: a titled group of feed sources, which can be enabled or not, owned by an
 * XmlTopics store. Feed sources are added one at a time or built from jsoup elements whose
 * enabled, title, image and link attributes are read. Each change that saves calls
 * parent.saveToFile(true), which writes the whole store in the background. filter, index and
 * parent are transient, so after loading, setParents must relink the topic and its sources.
 */
package com.beldenix.newsfeeds.xmltopics;

import com.beldenix.newsfeeds.Global;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class XmlTopic implements Serializable {

    private static final long serialVersionUID = 1L;
    protected UUID uid;
    protected transient XmlTopics parent;
    protected boolean enabled;
    protected String title;
    /**
     * Transient, so after deserialization this is null rather than Global.FILTER_ALL, because the
     * constructor does not run.
     */
    protected transient String filter;
    /**
     * Position key used by XmlTopics.getPosition; it is 0 after loading until XmlTopics.index
     * runs.
     */
    protected transient long index;
    protected ArrayList<XmlFeedSource> xmlFeedSources;

    protected XmlTopic(XmlTopics parent, boolean enabled, String title) {
        this.uid = UUID.randomUUID();
        this.parent = parent;
        this.enabled = enabled;
        this.title = title;
        filter = Global.FILTER_ALL;
        xmlFeedSources = new ArrayList<>();
    }

    public XmlFeedSource addFeedSource(boolean enabled, String title, String image, String link) {
        XmlFeedSource feedSource = new XmlFeedSource(this, enabled, title, image, link);
        xmlFeedSources.add(feedSource);
        parent.saveToFile(true);
        return feedSource;
    }

    /**
     * Parses the elements the same way as addXmlFeedSources, but saves once after the whole batch;
     * a null or empty list saves nothing. An enabled attribute other than "true" in any letter
     * case gives false.
     */
    public void addFeedSources(Elements xmlFeedSources) {
        if (xmlFeedSources != null && xmlFeedSources.size() != 0) {
            for (int i = 0; i < xmlFeedSources.size(); i++) {
                Element xmlFeedSource = xmlFeedSources.get(i);
                this.xmlFeedSources.add(new XmlFeedSource(this,
                                                          Boolean.parseBoolean(xmlFeedSource.attr("enabled")),
                                                          xmlFeedSource.attr("title"),
                                                          xmlFeedSource.attr("image"),
                                                          xmlFeedSource.attr("link")));
            }
            parent.saveToFile(true);
        }
    }

    /**
     * Used while building from assets. It adds sources without saving, because XmlTopics writes
     * the file itself once loading ends.
     */
    protected void addXmlFeedSources(Elements xmlFeedSources) {
        if (xmlFeedSources != null && xmlFeedSources.size() != 0) {
            for (int i = 0; i < xmlFeedSources.size(); i++) {
                Element xmlFeedSource = xmlFeedSources.get(i);
                this.xmlFeedSources.add(new XmlFeedSource(this,
                                                          Boolean.parseBoolean(xmlFeedSource.attr("enabled")),
                                                          xmlFeedSource.attr("title"),
                                                          xmlFeedSource.attr("image"),
                                                          xmlFeedSource.attr("link")));
            }
        }
    }

    public XmlFeedSource getFeedSource(int index) {
        return xmlFeedSources.get(index);
    }

    /**
     * Returns null when no source has that uid.
     */
    public XmlFeedSource getFeedSource(UUID uid) {
        for (int i = 0; i < xmlFeedSources.size(); i++) {
            if (xmlFeedSources.get(i).uid.compareTo(uid) == 0) {
                return xmlFeedSources.get(i);
            }
        }
        return null;
    }

    public int getFeedSourcesCount() {
        return xmlFeedSources.size();
    }

    public String getFilter() {
        return filter;
    }

    public long getIndex() {
        return index;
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
        parent.removeTopic(uid);
    }

    /**
     * Removes only the first match and saves only when something was removed.
     */
    public void removeFeedSource(UUID uid) {
        for (int i = 0; i < xmlFeedSources.size(); i++)
            if (xmlFeedSources.get(i).uid.compareTo(uid) == 0) {
                xmlFeedSources.remove(i);
                parent.saveToFile(true);
                break;
            }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        parent.saveToFile(true);
    }

    /**
     * Does not save; filter is transient, so it would not be written anyway.
     */
    public void setFilter(String filter) {
        this.filter = filter;
    }

    protected void setParents(XmlTopics parent) {
        this.parent = parent;
        for (int i = 0; i < xmlFeedSources.size(); i++) {
            xmlFeedSources.get(i).setParents(this);
        }
    }

    public void setTitle(String title) {
        this.title = title;
        parent.saveToFile(true);
    }

    /**
     * Takes the given list as is and leaves filter null and index 0, unlike the other constructor.
     */
    protected XmlTopic(XmlTopics parent, boolean enabled, String title, ArrayList<XmlFeedSource> xmlFeedSources) {
        this.uid = UUID.randomUUID();
        this.parent = parent;
        this.enabled = enabled;
        this.title = title;
        this.xmlFeedSources = xmlFeedSources;
    }
}
