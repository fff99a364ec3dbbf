/*
 * Holds four independent nullable strings, one per link kind, behind getters and setters, and
 * renders them through toString. No value is checked or derived from another.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

public class CollectionUrl implements Serializable {
    private String mWeb;
    private String mImage;
    private String mPlay;
    private String mUrlGoto;

    public String getWeb() {
        return mWeb;
    }

    public void setWeb(String web) {
        mWeb = web;
    }

    public String getImage() {
        return mImage;
    }

    public void setImage(String image) {
        mImage = image;
    }

    public String getPlay() {
        return mPlay;
    }

    public void setPlay(String play) {
        mPlay = play;
    }

    public String getUrlGoto() {
        return mUrlGoto;
    }

    public void setUrlGoto(String urlGoto) {
        mUrlGoto = urlGoto;
    }

    @Override
    public String toString() {
        // Each value is wrapped in single quotes, so a null field prints as mWeb='null', the same
        // as the text null.
        return "CollectionUrl{" +
                "mWeb='" + mWeb + '\'' +
                ", mImage='" + mImage + '\'' +
                ", mPlay='" + mPlay + '\'' +
                ", mUrlGoto='" + mUrlGoto + '\'' +
                '}';
    }
}
