/*
 * Serializable holder for the main now-playing entry: a guide id, title, subtitle and image
 * reference, each stored and returned as given, plus a toString that prints all four.
 */
package com.solrovia.playfi.sdk.tunein;

import java.io.Serializable;

/**
 * The primary now-playing line: the station or show being played.
 */
public class Primary implements Serializable {

    private static final long serialVersionUID = -909648015979486484L;

    private String mGuideId;
    private String mTitle;
    private String mSubtitle;
    private String mImage;

    public String getGuideId() {
        return mGuideId;
    }

    public void setGuideId(String guideId) {
        mGuideId = guideId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public void setSubtitle(String subtitle) {
        mSubtitle = subtitle;
    }

    public String getImage() {
        return mImage;
    }

    public void setImage(String image) {
        mImage = image;
    }

    /**
     * String concatenation turns any unset field into the text null, so an entry whose setters
     * were never called prints as Primary{mGuideId=null, mTitle=null, ...}.
     */
    @Override
    public String toString() {
        return "Primary{" +
                "mGuideId=" + mGuideId +
                ", mTitle=" + mTitle +
                ", mSubtitle=" + mSubtitle +
                ", mImage=" + mImage +
                '}';
    }
}
