/*
 * Stores one entry's display name, count, count text, URL and an auth flag as plain mutable fields
 * with no checks. Nothing ties mCount to mCountText, so each must be set on its own.
 */
package com.solrovia.playfi.sdk.tunein;

import java.io.Serializable;

public class Contents implements Serializable {

    /**
     * Serialized forms stay readable only while this number is unchanged.
     */
    private static final long serialVersionUID = 7196065487729213234L;

    private String mDisplayName;

    private String mCountText;

    private String mUrl;

    private int mCount;

    /**
     * Defaults to false, so an entry whose setter is never called reads as not needing auth.
     */
    private boolean mbRequiresAuth;

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public String getCountText() {
        return mCountText;
    }

    public void setCountText(String countText) {
        mCountText = countText;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        mCount = count;
    }

    public boolean isRequiresAuth() {
        return mbRequiresAuth;
    }

    public void setRequiresAuth(boolean requiresAuth) {
        mbRequiresAuth = requiresAuth;
    }

    @Override
    public String toString() {
        // Strings print quoted, and unset ones show as 'null'.
        return "Contents{" +
                "mDisplayName='" + mDisplayName + '\'' +
                ", mCountText='" + mCountText + '\'' +
                ", mUrl='" + mUrl + '\'' +
                ", mCount=" + mCount +
                ", mbRequiresAuth=" + mbRequiresAuth +
                '}';
    }
}
