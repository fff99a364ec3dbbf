package com.solrovia.playfi.sdk.tidal;

/**
 * An Exception class to show error from tidal API
 */

public class TidalException extends Exception {

    private TidalErrorCode mTidalErrorEnum;
    private Error mError;

    /**
     * Gets the error Enum
     *
     * @return Error enum
     */
    public TidalErrorCode getErrorEnum() {
        return mTidalErrorEnum;
    }

    /**
     * Sets the error Enum
     *
     */
    public void setErrorEnum(TidalErrorCode tidalErrorEnum) {
        this.mTidalErrorEnum = tidalErrorEnum;
    }

    /**
     * Sets the error Enum
     *
     */
    public void setErrorEnum(int errorCode) {
        // Converts a numeric code through TidalErrorCode.fromCode; only the enum form is kept, not
        // the raw int.
        this.mTidalErrorEnum = TidalErrorCode.fromCode(errorCode);
    }


    public Error getError() {
        return mError;
    }

    public void setError(Error mError) {
        this.mError = mError;
    }


}
