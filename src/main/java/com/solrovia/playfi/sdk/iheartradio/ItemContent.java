/*
 * Describes one track that plays on a stream: its numeric id, title, artist, album and duration.
 * Fields are stored as set and never derived from one another.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

/**
 * A track of a stream: what plays.
 */
public class ItemContent implements Serializable {
    private static final long serialVersionUID = -92696486611187592L;

    /**
     * Id and duration are primitive ints, so both read as 0 when never set.
     */
    private int mId;
    private String mTitle;
    private String mArtistName;
    private String mAlbumName;
    /**
     * The class attaches no unit to the duration; it returns exactly the int it was given.
     */
    private int mDuration;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getArtistName() {
        return mArtistName;
    }

    public void setArtistName(String artistName) {
        mArtistName = artistName;
    }

    public String getAlbumName() {
        return mAlbumName;
    }

    public void setAlbumName(String albumName) {
        mAlbumName = albumName;
    }

    public int getDuration() {
        return mDuration;
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }
}
