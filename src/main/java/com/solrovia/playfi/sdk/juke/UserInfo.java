/*
 * Holds the logged-in user's id and first and last names, with the links and ETag every Juke
 * resource carries.
 */
package com.solrovia.playfi.sdk.juke;

/**
 * The logged-in Juke user.
 */
public class UserInfo extends JukeResource {

    /**
     * Kept as text; nothing here checks it for null or empty.
     */
    private String mUserId;

    private String mFirstName;

    private String mLastName;

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String mUserId) {
        this.mUserId = mUserId;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String mFirstName) {
        this.mFirstName = mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String mLastName) {
        this.mLastName = mLastName;
    }
}
