/*
 * A serializable pair of a layout string and an Ads object, forming the presentation part of
 * ProfileDataSet; both stay null until their setters run, and toString quotes only the layout.
 */
package com.solrovia.playfi.sdk.tunein;

import java.io.Serializable;

public class Presentation implements Serializable {
    private static final long serialVersionUID = -8304748067369222446L;

    private String mLayout;
    private Ads mAds;

    public String getLayout() {
        return mLayout;
    }

    public void setLayout(String layout) {
        mLayout = layout;
    }

    public Ads getAds() {
        return mAds;
    }

    public void setAds(Ads ads) {
        mAds = ads;
    }

    @Override
    public String toString() {
        return "Presentation{" +
                "mLayout='" + mLayout + '\'' +
                ", mAds=" + mAds +
                '}';
    }
}
