package com.solrovia.playfi.sdk.juke;

/**
 * A search match: its name and type (artist, album, track or playlist).
 */
public class Search extends JukeResource {

    private String mName;

    private String mType;

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public String getType() {
        return mType;
    }

    public void setType(String mType) {
        this.mType = mType;
    }
}
