/*
 * Holds the access token from a Juke login, alongside the links and ETag inherited from the
 * resource base.
 */
package com.solrovia.playfi.sdk.juke;

/**
 * The answer to a Juke login.
 */
public class LoginInfo extends JukeResource {

    private String mAccessToken;

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String mAccessToken) {
        this.mAccessToken = mAccessToken;
    }
}
