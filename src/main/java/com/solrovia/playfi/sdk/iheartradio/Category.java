/*
 * Podcast category holder of numeric id, name and shows array, set through the setters and left at
 * zero or null until then. The array is kept as given, so later changes to it by the caller show
 * here.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

/**
 * A podcast category and its shows.
 */
public class Category implements Serializable {
    private static final long serialVersionUID = -1240425012367401352L;

    private int mCategoryId;
    private String mName;
    private ShowRestValue[] mShows;

    public int getCategoryId() {
        return mCategoryId;
    }

    public void setCategoryId(int categoryId) {
        mCategoryId = categoryId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public ShowRestValue[] getShows() {
        return mShows;
    }

    public void setShows(ShowRestValue[] shows) {
        mShows = shows;
    }
}
