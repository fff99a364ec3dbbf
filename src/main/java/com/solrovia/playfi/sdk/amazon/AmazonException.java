package com.solrovia.playfi.sdk.amazon;

/**
 * The error of an Amazon SDK call. The native side records its code here (see PlayFiAmazonSDKJNI);
 * the SDK throws it when a code was recorded. Unchecked, so it can pass calls that declare nothing.
 */
public class AmazonException extends RuntimeException {

    private AmazonErrorCode mErrorEnum;

    public AmazonErrorCode getErrorEnum() {
        return mErrorEnum;
    }

    public void setErrorEnum(AmazonErrorCode errorEnum) {
        this.mErrorEnum = errorEnum;
    }

    @Override
    public String getMessage() {
        return String.valueOf(mErrorEnum);
    }
}
