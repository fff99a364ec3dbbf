/*
 * Serializable holder for an artist's name and URI, with getters, setters and a toString for
 * debugging.
 */
package com.solrovia.playfi.sdk.amazon;

import java.io.Serializable;

public class Artist implements Serializable {
    /**
     * The explicit ID keeps serialized Artist objects readable across class changes that
     * serialization allows.
     */
    private static final long serialVersionUID = 1402619170781413904L;

    /**Name of artist*/
    private String mArtistName;

    /**Uri of the artist*/
    private String mArtistUri;

    /**
     * May return null; ItemDescription and TrackDefinition turn a null or empty name into the
     * empty string.
     */
    public String getArtistName() {
        return mArtistName;
    }

    public void setArtistName(String mArtistName) {
        this.mArtistName = mArtistName;
    }

    public String getArtistUri() {
        return mArtistUri;
    }

    public void setArtistUri(String mArtistUri) {
        this.mArtistUri = mArtistUri;
    }

    @Override
    public String toString() {
        return "Artist{" +
                "mArtistName='" + mArtistName + '\'' +
                ", mArtistUri='" + mArtistUri + '\'' +
                '}';
    }
}
