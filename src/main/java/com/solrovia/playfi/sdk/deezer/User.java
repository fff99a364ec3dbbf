package com.solrovia.playfi.sdk.deezer;

import java.io.Serializable;

/**
 * The logged-in Deezer user (web API user/me); status 2 is a premium subscription.
 */
public class User implements Serializable {
    private long id;
    private String name;
    private int status;

    public long getUserId() {
        return id;
    }

    public String getUserName() {
        return name;
    }

    public int getStatus() {
        return status;
    }
}
