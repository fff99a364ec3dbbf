package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

/**
 * TrackUrls class
 */

public class TrackUrls implements Serializable {

    /**
     * No serialVersionUID is declared, so the JVM derives one from the class shape. Adding or
     * removing members makes earlier serialized TrackUrls unreadable.
     */
    private String      mWeb;
    private String      mImage;
    private String      mPlay;
    private String      mGotoUrl;

    /**
     * Default constructor
     */
    public TrackUrls () {

    }

    /**
     * Get the web url
     * @return The web url
     */
    public String getWeb() {

        return mWeb;
    }
    /**
     * Set the web url
     * @param web The web url
     */
    public void setWeb(String web) {

        mWeb = web;
    }
    /**
     * Get the image url
     * @return The image url
     */
    public String getImage() {

        // UserData.getImageUrl reads this value and returns null unless it passes that method's
        // check.
        return mImage;
    }
    /**
     * Set the image url
     * @param image the image url
     */
    public void setImage(String image) {

        mImage = image;
    }
    /**
     * Get the play url
     * @return The play url
     */
    public String getPlay() {

        return mPlay;
    }
    /**
     * Set the play url
     * @param play The play url
     */
    public void setPlay(String play) {

        mPlay = play;
    }

    /**
     * Get the goto url
     * @return The goto url
     */
    public String getGotoUrl() {
        return mGotoUrl;
    }

    /**
     * Set the goto url
     * @param gotoUrl The goto url
     */
    public void setGotoUrl(String gotoUrl) {
        mGotoUrl = gotoUrl;
    }

    @Override
    public String toString() {
        // Null urls print as 'null' inside the quotes.
        return "TrackUrls{" +
                "mWeb='" + mWeb + '\'' +
                ", mImage='" + mImage + '\'' +
                ", mPlay='" + mPlay + '\'' +
                ", mGotoUrl='" + mGotoUrl + '\'' +
                '}';
    }
}
