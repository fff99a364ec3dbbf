package com.solrovia.playfi.sdk.amazon;

import java.io.Serializable;

/**
 * The station being played: its title and its playable's own address.
 */
public class AmazonAccount implements Serializable {
    private String mTitle;
    private String mSelfLink;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getSelfLink() {
        return mSelfLink;
    }

    public void setSelfLink(String selfLink) {
        this.mSelfLink = selfLink;
    }
}
