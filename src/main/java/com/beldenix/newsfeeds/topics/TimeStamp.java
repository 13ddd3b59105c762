/*
 * Holds a source's last-modified time and ETag. difference is their absolute gap in whole minutes;
 * equals requires both to match and overloads, rather than overrides, Object.equals.
 */
package com.beldenix.newsfeeds.topics;

import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.TimeUnit;

class TimeStamp implements Serializable {

    private static final long serialVersionUID = 1L;

    Date lastModified = null;
    String eTag = null;

    public TimeStamp(){}

    public long difference(TimeStamp timeStamp) {
        long diff = Math.abs(timeStamp.lastModified.getTime() - lastModified.getTime());

        return TimeUnit.MILLISECONDS.toMinutes(diff);
    }

    public boolean equals(TimeStamp newStamp) {
        if (lastModified.compareTo(newStamp.lastModified) != 0) {
            return false;
        }

        if (!eTag.equals(newStamp.eTag)) {
            return false;
        }

        return true;
    }
}
