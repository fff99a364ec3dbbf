package com.solrovia.playfi.sdk.juke;

/**
 * A page of albums; named after their artist when they are an artist's albums.
 */
public class AlbumDataSet extends JukeResource {

    private String mName;

    private Album[] mAlbums;

    public Album[] getAlbums() {
        return mAlbums;
    }

    public void setAlbums(Album[] mAlbums) {
        this.mAlbums = mAlbums;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }
}
