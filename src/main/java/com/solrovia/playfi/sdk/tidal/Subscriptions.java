package com.solrovia.playfi.sdk.tidal;

import java.io.Serializable;

/**
 * The subscription of the logged-in user; the quality is an {@link AudioQuality} value.
 */
public class Subscriptions implements Serializable {

    private String mHighestSoundQuality;

    public String getHighestSoundQuality() {
        return mHighestSoundQuality;
    }

    public void setHighestSoundQuality(String highestSoundQuality) {
        this.mHighestSoundQuality = highestSoundQuality;
    }
}
