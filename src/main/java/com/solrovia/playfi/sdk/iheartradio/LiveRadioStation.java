/*
 * Keeps just an array of tracks for one live station; the getter returns that same array, so
 * changes to it show in the station.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

/**
 * A live radio station's recent tracks.
 */
public class LiveRadioStation implements Serializable {
    private static final long serialVersionUID = -2582171238734763098L;

    private Track[] mTracks;

    public Track[] getTracks() {
        return mTracks;
    }

    public void setTracks(Track[] tracks) {
        mTracks = tracks;
    }
}
