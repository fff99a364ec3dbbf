/*
 * Holds the result of a log-in: a session id, a numeric profile id, an account type and a country
 * code, alongside an errors array. When errors are set the other fields may be unset, leaving the
 * strings null and the profile id 0.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

/**
 * The answer to a log-in: the session and the account it opened; errors set when refused.
 */
public class Login implements Serializable {
    private static final long serialVersionUID = 3254374105492844014L;

    private Error[] mErrors;
    private String mSessionId;
    /**
     * An int, so a profile id that was never set reads as 0, not null.
     */
    private int mProfileId;
    private String mAccountType;
    private String mCountryCode;

    public Error[] getErrors() {
        return mErrors;
    }

    public void setErrors(Error[] errors) {
        mErrors = errors;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public void setSessionId(String sessionId) {
        mSessionId = sessionId;
    }

    public int getProfileId() {
        return mProfileId;
    }

    public void setProfileId(int profileId) {
        mProfileId = profileId;
    }

    public String getAccountType() {
        return mAccountType;
    }

    public void setAccountType(String accountType) {
        mAccountType = accountType;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public void setCountryCode(String countryCode) {
        mCountryCode = countryCode;
    }
}
