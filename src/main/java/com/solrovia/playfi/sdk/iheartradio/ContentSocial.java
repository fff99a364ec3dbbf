/*
 * Keeps four independent social-link strings, one per network, each with a getter and a setter,
 * plus a quoted toString. Every value is null until set and is stored exactly as given.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

public class ContentSocial implements Serializable {
    private String mTwitter;
    private String mFacebook;
    private String mGoogle;
    private String mInstagram;

    public String getTwitter() {
        return mTwitter;
    }

    public void setTwitter(String twitter) {
        mTwitter = twitter;
    }

    public String getFacebook() {
        return mFacebook;
    }

    public void setFacebook(String facebook) {
        mFacebook = facebook;
    }

    public String getGoogle() {
        return mGoogle;
    }

    public void setGoogle(String google) {
        mGoogle = google;
    }

    public String getInstagram() {
        return mInstagram;
    }

    public void setInstagram(String instagram) {
        mInstagram = instagram;
    }

    @Override
    public String toString() {
        // Values are wrapped in single quotes, so an empty string prints as '' and a null one as
        // 'null'.
        return "ContentSocial{" +
                "mTwitter='" + mTwitter + '\'' +
                ", mFacebook='" + mFacebook + '\'' +
                ", mGoogle='" + mGoogle + '\'' +
                ", mInstagram='" + mInstagram + '\'' +
                '}';
    }
}
