/*
 * Describes one Juke album: its string id, name, artist name and tracks, built on the shared
 * JukeResource base. The tracks array is kept and returned by reference and is null until set.
 */
package com.solrovia.playfi.sdk.juke;

/**
 * A Juke album.
 */
public class Album extends JukeResource {

    private String mAlbumId;

    private String mName;

    private String mArtistName;

    private Track[] mTracks;

    public String getAlbumId() {
        return mAlbumId;
    }

    public void setAlbumId(String mAlbumId) {
        this.mAlbumId = mAlbumId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public String getArtistName() {
        return mArtistName;
    }

    public void setArtistName(String mArtistName) {
        this.mArtistName = mArtistName;
    }

    public Track[] getTracks() {
        return mTracks;
    }

    public void setTracks(Track[] mTracks) {
        this.mTracks = mTracks;
    }
}
