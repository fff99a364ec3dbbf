package com.solrovia.playfi.sdk.tunein;

import org.apache.commons.lang3.StringUtils;
import java.io.Serializable;

/**
 * Now Playing DataSet contains Now Playing information
 */
public class NowPlayingDataSet implements Serializable {

    /**
     * Every nested part may be null. Only the four id and header getters below guard against a
     * null part; the others return fields as they are.
     */
    private static final long serialVersionUID = -4828871422811189982L;

    private int mTtl;

    private String mToken;

    private Header mHeader;

    private Primary mPrimary;

    private Secondary mSecondary;

    private NowPlayingAds mNowPlayingAds;

    private NowPlayingSwitch mNowPlayingSwitch;

    private Echo mEcho;

    private Share mShare;

    private Donate mDonate;

    private NowPlayingFollow mNowPlayingFollow;

    private Classification mClassification;

    /**
     * Unlike the other fields this one has no m prefix, and toString labels it "link".
     */
    private Link link;


    public int getTtl() {
        return mTtl;
    }

    public void setTtl(int ttl) {
        mTtl = ttl;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public Header getHeader() {
        return mHeader;
    }

    public void setHeader(Header header) {
        mHeader = header;
    }

    public Primary getPrimary() {
        return mPrimary;
    }

    public void setPrimary(Primary primary) {
        mPrimary = primary;
    }

    public Secondary getSecondary() {
        return mSecondary;
    }

    public void setSecondary(Secondary secondary) {
        mSecondary = secondary;
    }

    public NowPlayingAds getNowPlayingAds() {
        return mNowPlayingAds;
    }

    public void setNowPlayingAds(NowPlayingAds nowPlayingAds) {
        mNowPlayingAds = nowPlayingAds;
    }

    public Echo getEcho() {
        return mEcho;
    }

    public void setEcho(Echo echo) {
        mEcho = echo;
    }

    public Donate getDonate() {
        return mDonate;
    }

    public void setDonate(Donate donate) {
        mDonate = donate;
    }

    public NowPlayingSwitch getNowPlayingSwitch() {
        return mNowPlayingSwitch;
    }

    public void setNowPlayingSwitch(NowPlayingSwitch nowPlayingSwitch) {
        mNowPlayingSwitch = nowPlayingSwitch;
    }

    public Share getShare() {
        return mShare;
    }

    public void setShare(Share share) {
        mShare = share;
    }

    public NowPlayingFollow getNowPlayingFollow() {
        return mNowPlayingFollow;
    }

    public void setNowPlayingFollow(NowPlayingFollow nowPlayingFollow) {
        mNowPlayingFollow = nowPlayingFollow;
    }

    public Classification getClassification() {
        return mClassification;
    }

    public void setClassification(Classification classification) {
        mClassification = classification;
    }

    public Link getLink() {
        return link;
    }

    public void setLink(Link link) {
        this.link = link;
    }

    // The getters below fall back to an empty string when the value is missing
    public String getPrimaryId() {
        // Returns the primary guide id only when mPrimary is non-null and StringUtils.isNotEmpty accepts the id;
        // otherwise "". A null primary and a rejected id give the same result. getGuideId is
        // called twice, once for the check and once for the result.
        return (null != mPrimary && StringUtils.isNotEmpty(mPrimary.getGuideId())) ? mPrimary.getGuideId() : "";
    }

    /**
     * Same rule applied to the secondary guide id.
     */
    public String getSecondaryId() {
        return (null != mSecondary && StringUtils.isNotEmpty(mSecondary.getGuideId())) ? mSecondary.getGuideId() : "";
    }

    /**
     * Title and subtitle share the null check on mHeader, but StringUtils.isNotEmpty judges each on its own. One can
     * come back as "" while the other is returned.
     */
    public String getHeaderTitle() {
        return (null != mHeader && StringUtils.isNotEmpty(mHeader.getTitle())) ? mHeader.getTitle() : "";
    }

    public String getHeaderSubtitle() {
        return (null != mHeader && StringUtils.isNotEmpty(mHeader.getSubtitle())) ? mHeader.getSubtitle() : "";
    }

    /**
     * Lists link first and prints every field, nested ones through their own toString.
     */
    @Override
    public String toString() {
        return "NowPlayingDataSet{" +
                "link=" + link +
                ", mTtl=" + mTtl +
                ", mToken='" + mToken + '\'' +
                ", mEcho=" + mEcho +
                ", mShare=" + mShare +
                ", mDonate=" + mDonate +
                ", mHeader=" + mHeader +
                ", mPrimary=" + mPrimary +
                ", mSecondary=" + mSecondary +
                ", mNowPlayingAds=" + mNowPlayingAds +
                ", mNowPlayingSwitch=" + mNowPlayingSwitch +
                ", mNowPlayingFollow=" + mNowPlayingFollow +
                ", mClassification=" + mClassification +
                '}';
    }
}
