package com.solrovia.playfi.sdk.qobuz;

import java.io.Serializable;

/**
 * The answer to a login: the account's details.
 */
public class UserLogin implements Serializable {

    private final UserDetails userDetails;

    public UserLogin(UserDetails userDetails) {
        this.userDetails = userDetails;
    }

    public UserDetails getUserDetails() {
        return userDetails;
    }
}
