package com.solrovia.playfi.sdk.kkbox;

import java.io.Serializable;

/**
 * A list of {@link KkboxTrack} objects and their total count.
 */
public class KkboxResultSet implements Serializable {
    private KkboxTrack[] tracks;
    private int count;

    void setItems(KkboxTrack[] tracks) {
        this.tracks = tracks;
    }

    void setCount(int count) {
        this.count = count;
    }

    public KkboxTrack[] getTracks() {
        return tracks;
    }
}
