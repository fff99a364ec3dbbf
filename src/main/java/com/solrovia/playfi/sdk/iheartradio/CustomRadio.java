/*
 * Describes one custom radio station by id, name, type and a featured station id; each field is a
 * nullable reference that the setters store as given.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

/**
 * A custom (artist or track) radio station.
 */
public class CustomRadio implements Serializable {
    private static final long serialVersionUID = 1223377815706957821L;

    private String mRadioStationID;
    private String mRadioStationName;
    /**
     * A boxed Integer, so null means no featured id was set, unlike a primitive that would read as
     * 0.
     */
    private Integer mFeaturedStationId;
    private String mStationType;

    public String getRadioStationID() {
        return mRadioStationID;
    }

    public void setRadioStationID(String radioStationID) {
        mRadioStationID = radioStationID;
    }

    public void setFeaturedStationId(Integer featuredStationId) {
        mFeaturedStationId = featuredStationId;
    }

    public String getStationType() {
        return mStationType;
    }

    public void setStationType(String stationType) {
        mStationType = stationType;
    }
}
