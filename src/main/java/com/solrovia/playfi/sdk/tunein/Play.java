/*
 * A serializable record of playback details for one item: four capability flags, several guide
 * identifiers, a play url and two timestamps kept as strings, filled and read only through setters
 * and getters.
 */
package com.solrovia.playfi.sdk.tunein;

import java.io.Serializable;

public class Play implements Serializable {
    private static final long serialVersionUID = -7739755636865771845L;

    /**
     * The four flags start false by Java's field defaults, so a Play whose setters never ran
     * reports that it cannot play, is not live, needs no subscription and cannot cast.
     */
    private boolean mbCanPlay;
    private boolean mbIsLive;
    private boolean mbSubscriptionRequired;
    private boolean mbCanCast;
    private String mGuideId;
    private String mPlayUrl;
    /**
     * The preferred and next guide ids are kept beside mGuideId as independent strings; no code
     * here relates them to each other or validates them.
     */
    private String mPreferredGuideId;
    private String mNextGuideId;
    /**
     * Start and publish times are held as raw strings; nothing here parses or checks their format,
     * so callers must interpret them.
     */
    private String mStartTime;
    private String mPublishTime;

    public boolean isCanPlay() {
        return mbCanPlay;
    }

    public void setCanPlay(boolean canPlay) {
        mbCanPlay = canPlay;
    }

    public boolean isIsLive() {
        return mbIsLive;
    }

    public void setIsLive(boolean isLive) {
        mbIsLive = isLive;
    }

    public boolean isSubscriptionRequired() {
        return mbSubscriptionRequired;
    }

    public void setSubscriptionRequired(boolean subscriptionRequired) {
        mbSubscriptionRequired = subscriptionRequired;
    }

    public boolean isCanCast() {
        return mbCanCast;
    }

    public void setCanCast(boolean canCast) {
        mbCanCast = canCast;
    }

    public String getGuideId() {
        return mGuideId;
    }

    public void setGuideId(String guideId) {
        mGuideId = guideId;
    }

    public String getPlayUrl() {
        return mPlayUrl;
    }

    public void setPlayUrl(String playUrl) {
        mPlayUrl = playUrl;
    }

    public String getPreferredGuideId() {
        return mPreferredGuideId;
    }

    public void setPreferredGuideId(String preferredGuideId) {
        mPreferredGuideId = preferredGuideId;
    }

    public String getNextGuideId() {
        return mNextGuideId;
    }

    public void setNextGuideId(String nextGuideId) {
        mNextGuideId = nextGuideId;
    }

    public String getStartTime() {
        return mStartTime;
    }

    public void setStartTime(String startTime) {
        mStartTime = startTime;
    }

    public String getPublishTime() {
        return mPublishTime;
    }

    public void setPublishTime(String publishTime) {
        mPublishTime = publishTime;
    }

    /**
     * Strings are wrapped in single quotes and booleans printed bare, so an unset id shows as
     * mGuideId='null' while an unset flag shows as false.
     */
    @Override
    public String toString() {
        return "Play{" +
                "mbCanPlay=" + mbCanPlay +
                ", mbIsLive=" + mbIsLive +
                ", mbSubscriptionRequired=" + mbSubscriptionRequired +
                ", mbCanCast=" + mbCanCast +
                ", mGuideId='" + mGuideId + '\'' +
                ", mPlayUrl='" + mPlayUrl + '\'' +
                ", mPreferredGuideId='" + mPreferredGuideId + '\'' +
                ", mNextGuideId='" + mNextGuideId + '\'' +
                ", mStartTime='" + mStartTime + '\'' +
                ", mPublishTime='" + mPublishTime + '\'' +
                '}';
    }
}
