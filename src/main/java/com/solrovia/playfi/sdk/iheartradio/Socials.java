package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

/**
 * This class represents the Socials object from the iHeartRadio Mediarnd API.
 * It details the social media accounts connected to this User.
 *
 */
public class Socials implements Serializable {

    /** Mediarnd Socials object's Facebook SocialInfo*/
    private SocialInfo mFacebook;

    /** Mediarnd Socials object's Instagram SocialInfo*/
    private SocialInfo mInstagram;

    /** Mediarnd Socials object's Twitter SocialInfo*/
    private SocialInfo mTwitter;

    /**
     * Instantiates a new {@link Socials} object.
     */
    public Socials() {
        //do nothing
    }

    /**
     * @return {@link SocialInfo} Socials Facebook
     */
    public SocialInfo getFacebook() {
        // Null until set; each account is held and returned as its own SocialInfo object.
        return mFacebook;
    }

    public void setFacebook(SocialInfo facebook) {
        this.mFacebook = facebook;
    }

    /**
     * @return {@link SocialInfo} Socials Instagram
     */
    public SocialInfo getInstagram() {
        return mInstagram;
    }

    public void setInstagram(SocialInfo instagram) {
        this.mInstagram = instagram;
    }

    /**
     * @return {@link SocialInfo} Socials Twitter
     */
    public SocialInfo getTwitter() {
        return mTwitter;
    }

    public void setTwitter(SocialInfo twitter) {
        this.mTwitter = twitter;
    }

    @Override
    public String toString() {
        // Each account prints through SocialInfo's toString, and an unset one prints as "null".
        // The labels drop the m prefix used in other classes.
        return "Socials{" +
                "Facebook=" + mFacebook +
                ", Instagram=" + mInstagram +
                ", Twitter=" + mTwitter +
                '}';
    }
}
