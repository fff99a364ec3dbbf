/*
 * Carries one podcast episode as read back from the service: ids of the episode and its show,
 * texts, an image, a player key, an external link, a duration and a start value. It only stores
 * and returns what it is given; no field is checked, converted or derived from another.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

/**
 * A podcast episode.
 */
public class Episode implements Serializable {
    private static final long serialVersionUID = -1653592178906836398L;

    /**
     * Ids are primitive ints, so an episode whose id was never set reads as 0 rather than null.
     */
    private int mEpisodeId;
    private int mShowId;
    private String mShowName;
    private String mTitle;
    private String mDescription;
    private int mDuration;
    /**
     * The start date is a long and the duration an int; this class does not interpret either, so
     * their units are set by whoever fills them.
     */
    private long mStartDate;
    private String mImage;
    private String mPlayerKey;
    private String mExternalUrl;

    public int getEpisodeId() {
        return mEpisodeId;
    }

    public void setEpisodeId(int episodeId) {
        mEpisodeId = episodeId;
    }

    public int getShowId() {
        return mShowId;
    }

    public void setShowId(int showId) {
        mShowId = showId;
    }

    public String getShowName() {
        return mShowName;
    }

    public void setShowName(String showName) {
        mShowName = showName;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public int getDuration() {
        return mDuration;
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    public long getStartDate() {
        return mStartDate;
    }

    public void setStartDate(long startDate) {
        mStartDate = startDate;
    }

    public String getImage() {
        return mImage;
    }

    public void setImage(String image) {
        mImage = image;
    }

    public String getPlayerKey() {
        return mPlayerKey;
    }

    public void setPlayerKey(String playerKey) {
        mPlayerKey = playerKey;
    }

    public String getExternalUrl() {
        return mExternalUrl;
    }

    public void setExternalUrl(String externalUrl) {
        mExternalUrl = externalUrl;
    }
}
