/*
 * Holds the logged-in account's email with an errors array from the same answer; both start null
 * and are returned as stored.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

/**
 * The logged-in user's profile.
 */
public class Profile implements Serializable {
    private static final long serialVersionUID = 2936366852938712840L;

    private Error[] mErrors;
    private String mEmail;

    public Error[] getErrors() {
        return mErrors;
    }

    public void setErrors(Error[] errors) {
        mErrors = errors;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }
}
