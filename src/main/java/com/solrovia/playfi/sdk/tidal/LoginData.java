package com.solrovia.playfi.sdk.tidal;

import java.io.Serializable;

/**
 * The result of a successful login.
 */
public class LoginData implements Serializable {

    private long mUserId;

    public long getUserId() {
        return mUserId;
    }

    public void setUserId(long userId) {
        this.mUserId = userId;
    }
}
