package com.solrovia.playfi.sdk.deezer;

/**
 * The session a Deezer login gives.
 */
public class LoginInfo {
    private final String accessToken;

    public LoginInfo(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
