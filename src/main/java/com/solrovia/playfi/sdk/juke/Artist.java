/*
 * Describes one Juke artist by string id and name on top of the shared JukeResource base; both
 * fields start null.
 */
package com.solrovia.playfi.sdk.juke;

/**
 * A Juke artist.
 */
public class Artist extends JukeResource {

    private String mArtistId;

    private String mName;

    public String getArtistId() {
        return mArtistId;
    }

    public void setArtistId(String mArtistId) {
        this.mArtistId = mArtistId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }
}
