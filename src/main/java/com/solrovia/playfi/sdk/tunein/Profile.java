/*
 * A serializable set of profile link data: two permission-style flags, a url, an item token and a
 * destination url, read and written through plain accessors.
 */
package com.solrovia.playfi.sdk.tunein;

import java.io.Serializable;

public class Profile implements Serializable {
    private static final long serialVersionUID = 822892231192777275L;

    /**
     * Both flags default to false, so isCanViewProfile and isMyProfile report false until they are
     * set.
     */
    private boolean mbCanViewProfile;
    private boolean mbIsMyProfile;
    /**
     * mUrl and mDestinationUrl are independent strings; nothing here derives one from the other or
     * checks that either is a well-formed url.
     */
    private String mUrl;
    private String mItemToken;
    private String mDestinationUrl;

    public boolean isCanViewProfile() {
        return mbCanViewProfile;
    }

    public void setCanViewProfile(boolean canViewProfile) {
        mbCanViewProfile = canViewProfile;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getItemToken() {
        return mItemToken;
    }

    public void setItemToken(String itemToken) {
        mItemToken = itemToken;
    }

    public String getDestinationUrl() {
        return mDestinationUrl;
    }

    public void setDestinationUrl(String destinationUrl) {
        mDestinationUrl = destinationUrl;
    }

    public boolean isMyProfile() {
        return mbIsMyProfile;
    }

    public void setIsMyProfile(boolean isMyProfile) {
        mbIsMyProfile = isMyProfile;
    }

    /**
     * Prints the item token in full alongside both urls.
     */
    @Override
    public String toString() {
        return "Profile{" +
                "mbCanViewProfile=" + mbCanViewProfile +
                ", mbIsMyProfile=" + mbIsMyProfile +
                ", mUrl='" + mUrl + '\'' +
                ", mItemToken='" + mItemToken + '\'' +
                ", mDestinationUrl='" + mDestinationUrl + '\'' +
                '}';
    }
}
