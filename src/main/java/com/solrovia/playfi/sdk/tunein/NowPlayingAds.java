/*
 * Bundles three ad permission flags for a now-playing record, each false until set.
 */
package com.solrovia.playfi.sdk.tunein;

import java.io.Serializable;

/**
 * NowPlayingAds is a data member of NowPlayingDataSet
 * It's boolean properties will help in checking Ads
 */
public class NowPlayingAds implements Serializable {

    /**
     * Stored serialized copies load only while this value is unchanged.
     */
    private static final long serialVersionUID = 4521241437101199020L;

    /**
     * Nothing here makes the preroll or companion flags depend on this one. A caller that needs
     * mbCanShowAds to gate them must check it itself.
     */
    private boolean mbCanShowAds;

    private boolean mbCanShowPrerollAds;

    private boolean mbCanShowCompanionAds;

    public boolean isCanShowAds() {
        return mbCanShowAds;
    }

    public void setCanShowAds(boolean canShowAds) {
        mbCanShowAds = canShowAds;
    }

    public boolean isCanShowPrerollAds() {
        return mbCanShowPrerollAds;
    }

    public void setCanShowPrerollAds(boolean canShowPrerollAds) {
        mbCanShowPrerollAds = canShowPrerollAds;
    }

    public boolean isCanShowCompanionAds() {
        return mbCanShowCompanionAds;
    }

    public void setCanShowCompanionAds(boolean canShowCompanionAds) {
        mbCanShowCompanionAds = canShowCompanionAds;
    }

    @Override
    public String toString() {
        // Flags print in field order as bare true or false.
        return "NowPlayingAds{" +
                "mbCanShowAds=" + mbCanShowAds +
                ", mbCanShowPrerollAds=" + mbCanShowPrerollAds +
                ", mbCanShowCompanionAds=" + mbCanShowCompanionAds +
                '}';
    }
}
