/*
 * Read-only playlist data that Gson fills from the API's JSON, since no field has a setter.
 * getTotalTracks and getTotalSubscribers return the same fields as getTrackCount and
 * getSubscriberCount, so both names read one value.
 */
package com.solrovia.playfi.sdk.beatsmusic;

/**
 * A playlist of Beats: its owner, length (seconds), tracks and subscribers.
 */
public class BeatsMood extends BeatsItem {
    private String ownerName;
    private int duration;
    private int trackCount;
    private int subscriberCount;

    public String getOwnerName() {
        return ownerName;
    }

    public int getDuration() {
        return duration;
    }

    public int getTrackCount() {
        return trackCount;
    }

    public int getSubscriberCount() {
        return subscriberCount;
    }

    public int getTotalTracks() {
        return trackCount;
    }

    public int getTotalSubscribers() {
        return subscriberCount;
    }
}
