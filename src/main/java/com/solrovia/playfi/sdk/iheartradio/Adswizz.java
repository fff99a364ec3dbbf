package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

/**
 * Holds one publisher id; it stays null until setPublisherId is called.
 */
public class Adswizz implements Serializable{

    private String mPublisherId;

    /**
     * Gets the publisher id of the Adswizz object
     * @return publisher id
     */
    public String getPublisherId() {
        return mPublisherId;
    }

    /**
     * Sets the publisher id of the Adswizz object
     * @param id publisher id
     */
    public void setPublisherId(String id) {
        mPublisherId = id;
    }

    @Override
    public String toString() {
        // A null id prints as mPublisherId='null', which looks the same as a literal "null"
        // string.
        return "Adswizz{" +
                "mPublisherId='" + mPublisherId + '\'' +
                '}';
    }

}
