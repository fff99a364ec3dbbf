/*
 * Holds a genre's id, name and counts with getters only; getTotalSubscribers and
 * getSubscriberCount both return the same subscriber count.
 */
package com.solrovia.playfi.sdk.beatsmusic;

import java.io.Serializable;

/**
 * A genre: its playlists and subscribers.
 */
public class BeatsCuration implements Serializable {
    private String id;
    private String name;
    /**
     * Both counts default to 0 when never filled.
     */
    private int playlistCount;
    private int subscriberCount;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getPlaylistCount() {
        return playlistCount;
    }

    public int getSubscriberCount() {
        return subscriberCount;
    }

    public int getTotalSubscribers() {
        return subscriberCount;
    }
}
