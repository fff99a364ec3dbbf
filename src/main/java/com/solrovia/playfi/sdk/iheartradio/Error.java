package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

/**
 * A plain data holder. Despite its name it does not extend Throwable, so it cannot be thrown or
 * caught. Inside this package it hides java.lang.Error wherever the name is used unqualified.
 */
public class Error implements Serializable {
    private String mDescription;
    /**
     * Codes and the count default to 0 until set. mErrorCount is stored as given and is not
     * incremented anywhere in this class.
     */
    private int    mCode;
    private int    mHttpCode;
    private String mDebugInfo;
    private int    mErrorCount;

    /**
     * Retrieve the description of this error.
     *
     * @return - The description of this error.
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Retrieve the code of this error.
     *
     * @return - The code of this error.
     */
    public int getCode() {
        return mCode;
    }

    /**
     * Retrieve the HTTP code of this error.
     *
     * @return - The HTTP code of this error.
     */
    public int getHttpCode() {
        return mHttpCode;
    }

    /**
     * Retrieve the debug info of this error.
     *
     * @return - The debug info of this error.
     */
    public String getDebugInfo() {
        return mDebugInfo;
    }

    /**
     * Set the code of this error.
     *
     * @param code - The code of this error.
     */
    public void setCode(int code) {
        mCode = code;
    }

    /**
     * Set the debug info of this error.
     *
     * @param debugInfo - The debug info of this error.
     */
    public void setDebugInfo(String debugInfo) {
        mDebugInfo = debugInfo;
    }

    /**
     * Set the description of this error.
     *
     * @param description - The description of this error.
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * Set the HTTP code of this error.
     *
     * @param httpCode - The HTTP code of this error.
     */
    public void setHttpCode(int httpCode) {
        mHttpCode = httpCode;
    }

    /**
     * Retrieve the error count of this error.
     *
     * @return - The error count of this error.
     */
    public int getErrorCount() {
        return mErrorCount;
    }

    /**
     * Set the error count of this error.
     *
     * @param errorCount - The error count of this error.
     */
    public void setErrorCount(int errorCount) {
        mErrorCount = errorCount;
    }

    @Override
    public String toString() {
        // Text fields print inside quotes, so an unset one shows as 'null'.
        return "Error{" +
                "mDescription='" + mDescription + '\'' +
                ", mCode=" + mCode +
                ", mHttpCode=" + mHttpCode +
                ", mDebugInfo='" + mDebugInfo + '\'' +
                ", mErrorCount=" + mErrorCount +
                '}';
    }
}
