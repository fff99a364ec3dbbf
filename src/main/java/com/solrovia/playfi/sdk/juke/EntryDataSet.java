package com.solrovia.playfi.sdk.juke;

/**
 * A page of a playlist's entries, with the playlist's creation date and number of tracks.
 */
public class EntryDataSet extends JukeResource {

    private String mCreatedAt;

    private int mNumberOfTracks;

    private Entry[] mEntries;

    public Entry[] getEntries() {
        return mEntries;
    }

    public void setEntries(Entry[] mEntries) {
        this.mEntries = mEntries;
    }

    public String getCreatedAt() {
        return mCreatedAt;
    }

    public void setCreatedAt(String mCreatedAt) {
        this.mCreatedAt = mCreatedAt;
    }

    public int getNumberOfTracks() {
        return mNumberOfTracks;
    }

    public void setNumberOfTracks(int mNumberOfTracks) {
        this.mNumberOfTracks = mNumberOfTracks;
    }
}
