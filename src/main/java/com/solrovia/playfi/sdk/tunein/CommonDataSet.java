/*
 * Groups three optional data sets into one Serializable holder. Callers fill it through the
 * setters and read the parts back through the getters; any part left unset stays null.
 */
package com.solrovia.playfi.sdk.tunein;

import java.io.Serializable;

public class CommonDataSet implements Serializable {

    /**
     * Keep this value fixed, since Java serialization rejects a stream written under a different
     * serialVersionUID.
     */
    private static final long serialVersionUID = 1279273838565913676L;

    private ProfileDataSet mProfileDataSet;

    private BrowseDataSet mBrowseDataSet;

    private MoreDataSet mMoreDataSet;

    public ProfileDataSet getProfileDataSet() {
        return mProfileDataSet;
    }

    public void setProfileDataSet(ProfileDataSet profileDataSet) {
        mProfileDataSet = profileDataSet;
    }

    public BrowseDataSet getBrowseDataSet() {
        return mBrowseDataSet;
    }

    public void setBrowseDataSet(BrowseDataSet browseDataSet) {
        mBrowseDataSet = browseDataSet;
    }

    public MoreDataSet getMoreDataSet() {
        return mMoreDataSet;
    }

    public void setMoreDataSet(MoreDataSet moreDataSet) {
        mMoreDataSet = moreDataSet;
    }

    @Override
    public String toString() {
        // Each part prints through its own toString, and an unset part prints as "null".
        return "CommonDataSet{" +
                "mProfileDataSet=" + mProfileDataSet +
                ", mBrowseDataSet=" + mBrowseDataSet +
                ", mMoreDataSet=" + mMoreDataSet +
                '}';
    }
}
