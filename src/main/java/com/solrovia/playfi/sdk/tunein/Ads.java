/*
 * Holds one flag that says whether ads are enabled. It is false until setEnableAds is called, and
 * toString prints it.
 */
package com.solrovia.playfi.sdk.tunein;

import java.io.Serializable;

public class Ads implements Serializable {

    private static final long serialVersionUID = -1892614222085991785L;

    private boolean mbEnableAds;

    public boolean isEnableAds() {
        return mbEnableAds;
    }

    public void setEnableAds(boolean enableAds) {
        this.mbEnableAds = enableAds;
    }

    @Override
    public String toString() {
        return "Ads{" +
                "mbEnableAds=" + mbEnableAds +
                '}';
    }

}
