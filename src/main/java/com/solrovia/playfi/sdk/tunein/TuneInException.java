/*
 * A checked exception carrying a TuneInErrorCode, set either directly or from an int code
 * converted by TuneInErrorCode.fromCode.
 */
package com.solrovia.playfi.sdk.tunein;

public class TuneInException extends Exception {
    private static final long serialVersionUID = 1087180774684047775L;

    private TuneInErrorCode mTuneInErrorEnum;

    public TuneInErrorCode getTuneInErrorEnum() {
        return mTuneInErrorEnum;
    }

    public void setTuneInErrorEnum(TuneInErrorCode tuneInErrorEnum) {
        mTuneInErrorEnum = tuneInErrorEnum;
    }

    /**
     * This overload also prints the raw code and the resulting enum to standard output on every
     * call; the enum overload prints nothing.
     */
    public void setTuneInErrorEnum(int errorCodeInt) {
        mTuneInErrorEnum = TuneInErrorCode.fromCode(errorCodeInt);
        System.out.println("TuneIn setErrorEnum " + errorCodeInt + " mTuneInErrorEnum = " + mTuneInErrorEnum);
    }

    @Override
    public String toString() {
        return "TuneInException{" +
                "mTuneInErrorEnum=" + mTuneInErrorEnum +
                '}';
    }
}
