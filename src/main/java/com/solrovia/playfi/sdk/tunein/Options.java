/*
 * Holds one follow option: a title, a guide id, a URL and whether it is already followed.
 * NowPlayingFollow keeps these in an array alongside a count.
 */
package com.solrovia.playfi.sdk.tunein;

import java.io.Serializable;

/**
 * Options is a data member of NowPlayingFollow (TuneIn)
 * to check whether you are following a station or not
 */
public class Options implements Serializable {

    /**
     * Changing this stops older serialized Options from loading.
     */
    private static final long serialVersionUID = 6919202968650291526L;

    private String mTitle;

    private String mGuideId;

    /**
     * Stored as given; no URL format is checked.
     */
    private String mUrl;

    /**
     * False until setIsFollowing(true) is called; isIsFollowing reads it back.
     */
    private boolean mbIsFollowing;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getGuideId() {
        return mGuideId;
    }

    public void setGuideId(String guideId) {
        mGuideId = guideId;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public boolean isIsFollowing() {
        return mbIsFollowing;
    }

    public void setIsFollowing(boolean isFollowing) {
        mbIsFollowing = isFollowing;
    }

    @Override
    public String toString() {
        // Prints the three strings quoted and the flag bare; unset strings show as 'null'.
        return "Options{" +
                "mTitle='" + mTitle + '\'' +
                ", mGuideId='" + mGuideId + '\'' +
                ", mUrl='" + mUrl + '\'' +
                ", mbIsFollowing=" + mbIsFollowing +
                '}';
    }
}
