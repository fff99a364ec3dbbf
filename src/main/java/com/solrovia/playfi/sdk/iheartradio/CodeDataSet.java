/*
 * Answer holding an activation code and an errors array; both are null until set, and neither
 * setter clears the other, so one answer can hold both.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

/**
 * An activation code for a device to show the user.
 */
public class CodeDataSet implements Serializable {
    private static final long serialVersionUID = -904083734598683891L;

    private Error[] mErrors;
    private String mCode;

    public Error[] getErrors() {
        return mErrors;
    }

    public void setErrors(Error[] errors) {
        mErrors = errors;
    }

    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        mCode = code;
    }
}
