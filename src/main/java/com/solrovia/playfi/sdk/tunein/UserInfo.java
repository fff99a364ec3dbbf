/*
 * A serializable record of account details: onboarding and registration flags plus username and
 * email strings, read and written through plain accessors.
 */
package com.solrovia.playfi.sdk.tunein;

import java.io.Serializable;

public class UserInfo implements Serializable {
    private static final long serialVersionUID = -8793061996759600280L;

    /**
     * Both flags start false, so a new UserInfo reports not onboarded and not registered until the
     * setters run.
     */
    private boolean mbIsOnBoarded;
    private String mUsername;
    private String mEmail;
    private boolean mbIsRegisteredUser;

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    /**
     * isIsRegisteredUser and isRegisteredUser both return mbIsRegisteredUser, so either getter
     * gives the same answer.
     */
    public boolean isIsRegisteredUser() {
        return mbIsRegisteredUser;
    }

    public void setIsRegisteredUser(boolean registeredUser) {
        mbIsRegisteredUser = registeredUser;
    }

    public boolean isOnBoarded() {
        return mbIsOnBoarded;
    }

    public void setIsOnBoarded(boolean onBoarded) {
        mbIsOnBoarded = onBoarded;
    }

    public boolean isRegisteredUser() {
        return mbIsRegisteredUser;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    /**
     * Prints username and email in single quotes, so an unset one shows as 'null'.
     */
    @Override
    public String toString() {
        return "UserInfo{" +
                "mbIsOnBoarded=" + mbIsOnBoarded +
                ", mUsername='" + mUsername + '\'' +
                ", mEmail='" + mEmail + '\'' +
                ", mbIsRegisteredUser=" + mbIsRegisteredUser +
                '}';
    }
}
