/*
 * Holds a curator's id, name, playlist count and subscriber count; with no setters, the fields
 * keep the values an instance was built with, which are null and 0 by default.
 */
package com.solrovia.playfi.sdk.beatsmusic;

import java.io.Serializable;

/**
 * A curator: the playlists it made and their subscribers.
 */
public class BeatsCurator implements Serializable {
    private String id;
    private String name;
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
}
