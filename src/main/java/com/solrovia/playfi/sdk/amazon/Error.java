package com.solrovia.playfi.sdk.amazon;

import java.io.Serializable;

/**
 * An error answered by the Amazon server: a code, a brief title, the message and the options the
 * user may pick (at most two are shown), and whether it ends the session.
 */
public class Error implements Serializable {
    private int mErrorCode;
    private String mBrief;
    private String mErrorString;
    private ErrorOption[] mOptions;
    private boolean mbShouldLogout;

    public int getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(int errorCode) {
        this.mErrorCode = errorCode;
    }

    public String getBrief() {
        return mBrief;
    }

    public void setBrief(String brief) {
        this.mBrief = brief;
    }

    public String getErrorString() {
        return mErrorString;
    }

    public void setErrorString(String errorString) {
        this.mErrorString = errorString;
    }

    public ErrorOption[] getOptions() {
        return mOptions;
    }

    public void setOptions(ErrorOption[] options) {
        this.mOptions = options;
    }

    /** Marks the error as one that ends the session. */
    public void setShouldLogout() {
        this.mbShouldLogout = true;
    }

    public boolean shouldLogout() {
        return mbShouldLogout;
    }

    @Override
    public String toString() {
        return "Error{mErrorCode=" + mErrorCode + ", mBrief='" + mBrief + "', mErrorString='" + mErrorString + "', mbShouldLogout=" + mbShouldLogout + '}';
    }
}
