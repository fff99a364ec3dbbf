package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

/**
 * Represents a curated track
 */
public class CuratedTracks implements Serializable {
    /**
     * getTrackIds in CuratedPlaylists reads only mTrackId, never mId. An unset mTrackId reads as
     * 0, which is the same value an unset slot in that result holds.
     */
    private String mId;
    private long mTrackId;

    /**
     * Retrieve the Id of this curated track.
     *
     * @return - The Id of this curated track.
     */
    public String getId() {
        return mId;
    }

    /**
     * Set the Id of this curated track.
     *
     * @param id - The Id of this curated track.
     */
    public void setId(String id) {
        mId = id;
    }

    /**
     * Retrieve the track Id of this curated track.
     *
     * @return - The track Id of this curated track.
     */
    public long getTrackId() {
        return mTrackId;
    }

    /**
     * Set the track Id of this curated track.
     *
     * @param trackId - The track Id of this curated track.
     */
    public void setTrackId(long trackId) {
        mTrackId = trackId;
    }

    @Override
    public String toString() {
        return "CuratedTracks{" +
                "mId='" + mId + '\'' +
                ", mTrackId=" + mTrackId +
                '}';
    }
}
