/*
 * Only keeps its id, with none of Google Analytics' send methods.
 */
package com.google.android.gms.analytics;

/**
 * Stand-in for Google Analytics' tracker: it only keeps its tracking id.
 */
public class Tracker {
    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public String getTrackingId() {
        return trackingId;
    }
}
