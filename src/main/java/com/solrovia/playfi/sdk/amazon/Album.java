/*
 * Serializable value holder for an album's name and URI plus a track's index within that album,
 * with plain getters and setters and a toString that prints all three fields.
 */
package com.solrovia.playfi.sdk.amazon;

import java.io.Serializable;

public class Album implements Serializable {
    /**
     * Fixed so serialized Album objects stay readable after compatible class changes; without it,
     * Java derives the ID from the class shape.
     */
    private static final long serialVersionUID = 2460268735066365522L;
    /**Name of album*/
    private String mAlbumName;

    /**Uri of the album*/
    private String mAlbumUri;

    /**This is index of a track within one album*/
    private int mIndexWithinAlbum;

    public String getAlbumName() {
        return mAlbumName;
    }

    public void setAlbumName(String mAlbumName) {
        this.mAlbumName = mAlbumName;
    }

    public String getAlbumUri() {
        return mAlbumUri;
    }

    public void setAlbumUri(String mAlbumUri) {
        this.mAlbumUri = mAlbumUri;
    }

    /**
     * Returns 0 when setIndexWithinAlbum was never called, since int fields default to zero.
     */
    public int getIndexWithinAlbum() {
        return mIndexWithinAlbum;
    }

    public void setIndexWithinAlbum(int mIndexWithinAlbum) {
        this.mIndexWithinAlbum = mIndexWithinAlbum;
    }

    @Override
    public String toString() {
        return "Album{" +
                "mAlbumName='" + mAlbumName + '\'' +
                ", mAlbumUri='" + mAlbumUri + '\'' +
                ", mIndexWithinAlbum=" + mIndexWithinAlbum +
                '}';
    }
}
