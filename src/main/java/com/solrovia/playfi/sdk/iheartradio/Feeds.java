package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

/**
 * A IHeartRadio Feeds object
 */
public class Feeds implements Serializable {
    /**
     * Both values are stored as given and stay null until set. Nothing here checks that the feed
     * belongs to the site id, and toString prints an unset value as 'null'.
     */
    private String mSiteId;
    private String mFeed;

    /**
     * Retrieve the site id of this feed.
     *
     * @return - The site id of this feed.
     */
    public String getSiteId() {
        return mSiteId;
    }

    /**
     * Set the site id of this feed.
     *
     * @param siteId - The site id of this feed.
     */
    public void setSiteId(String siteId) {
        mSiteId = siteId;
    }

    /**
     * Retrieve the feed of this site.
     *
     * @return - The feed of this site.
     */
    public String getFeed() {
        return mFeed;
    }

    /**
     * Set the feed of this site.
     *
     * @param feed - The feed of this site.
     */
    public void setFeed(String feed) {
        mFeed = feed;
    }

    @Override
    public String toString() {
        return "Feeds{" +
                "mSiteId='" + mSiteId + '\'' +
                ", mFeed='" + mFeed + '\'' +
                '}';
    }
}
