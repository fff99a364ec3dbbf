/*
 * Serializable holder for a track: numeric id, title, duration, its album and artist, and a
 * streaming flag, all set and read through plain accessors without checks.
 */
package com.solrovia.playfi.sdk.tidal;

import java.io.Serializable;

/**
 * A TIDAL track.
 */
public class Track implements Serializable {

    private int mId;
    private String mTitle;
    private int mDuration;
    /**
     * Album and artist are references to the objects passed in, so they stay null until set.
     */
    private Album mAlbum;
    private Artist mArtist;
    /**
     * Defaults to false, so a track whose flag was never set reads as not streamable.
     */
    private boolean mAllowStreaming;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public int getDuration() {
        return mDuration;
    }

    public void setDuration(int duration) {
        this.mDuration = duration;
    }

    public Album getAlbum() {
        return mAlbum;
    }

    public void setAlbum(Album album) {
        this.mAlbum = album;
    }

    public Artist getArtist() {
        return mArtist;
    }

    public void setArtist(Artist artist) {
        this.mArtist = artist;
    }

    public boolean isAllowStreaming() {
        return mAllowStreaming;
    }

    public void setAllowStreaming(boolean allowStreaming) {
        this.mAllowStreaming = allowStreaming;
    }
}
