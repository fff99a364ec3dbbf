package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

/**
 * TracksInfo class.  Represents the track id and the user track's id
 */

public class TracksInfo implements Serializable {

    /**
     * Both fields read null and 0 until set, so an unset entry adds 0 to UserData.getTrackIds.
     */
    private String      mId;
    /**
     * UserData.getTrackIds widens this to long without changing the value, e.g. 42 becomes 42L.
     */
    private int         mTrackId;

    /**
     * Default constructor
     */
    public TracksInfo () {

    }

    /**
     * Get the user track id
     * @return The user track id
     */
    public String getId() {

        return mId;
    }
    /**
     * Set the user track id
     * @param id The user track id
     */
    public void setId(String id) {

        mId = id;
    }
    /**
     * Get the track id
     * @return The track id
     */
    public int getTrackId() {

        return mTrackId;
    }
    /**
     * Set the track id
     * @param trackId The track id
     */
    public void setTrackId(int trackId) {

        mTrackId = trackId;
    }

    @Override
    public String toString() {
        return "TracksInfo{" +
                "mId='" + mId + '\'' +
                ", mTrackId=" + mTrackId +
                '}';
    }
}
