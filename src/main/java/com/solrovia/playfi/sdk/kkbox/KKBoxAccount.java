/*
 * Mutable holder for the values Album2.login fills in. Album2 reads the session token for each
 * session request and the auth token for renewLogin, which replaces only the session token.
 */
package com.solrovia.playfi.sdk.kkbox;

/**
 * The logged-in KKBox account: what the login answered, kept for the following calls.
 */
class KKBoxAccount {
    private String accountId;
    private String authKey;
    private String authToken;
    private String region;
    /**
     * Null until login succeeds. Any session request built before then puts a null value in its
     * sid parameter.
     */
    private String sessionToken;
    private String userName;

    String getAccountId() {
        return accountId;
    }

    void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    String getAuthKey() {
        return authKey;
    }

    void setAuthKey(String authKey) {
        this.authKey = authKey;
    }

    String getAuthToken() {
        return authToken;
    }

    void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    String getRegion() {
        return region;
    }

    void setRegion(String region) {
        this.region = region;
    }

    String getSessionToken() {
        return sessionToken;
    }

    void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    String getUserName() {
        return userName;
    }

    void setUserName(String userName) {
        this.userName = userName;
    }
}
