package com.solrovia.playfi.sdk.juke;

/**
 * A Juke chart, linking to its albums or tracks.
 */
public class Chart extends JukeResource {

    private String mName;

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }
}
