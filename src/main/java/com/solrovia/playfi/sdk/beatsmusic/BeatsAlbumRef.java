package com.solrovia.playfi.sdk.beatsmusic;

/**
 * A search hit that is an album; the album once looked up.
 */
public class BeatsAlbumRef extends BeatsSearchItem {
    private Album2 album;

    public Album2 getAlbum() {
        return album;
    }

    public void setAlbum(Album2 album) {
        this.album = album;
    }
}
