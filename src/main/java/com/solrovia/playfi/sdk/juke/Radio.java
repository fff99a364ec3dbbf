/*
 * Holds a station's id and display name; as a resource it also carries links that
 * JukeLinks.findHref can search by relation.
 */
package com.solrovia.playfi.sdk.juke;

/**
 * A Juke radio station.
 */
public class Radio extends JukeResource {

    private String mRadioID;

    private String mName;

    public String getRadioID() {
        return mRadioID;
    }

    public void setRadioID(String mRadioID) {
        this.mRadioID = mRadioID;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }
}
