/*
 * Wraps one service answer: an array of errors and an array of custom stations, either of which
 * may be null. The getters return the stored arrays themselves, not copies.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

/**
 * Custom radio stations of the account.
 */
public class CustomRadioDataSet implements Serializable {
    private static final long serialVersionUID = 1115436538772276113L;

    private Error[] mErrors;
    private CustomRadio[] mCustomRadio;

    public Error[] getErrors() {
        return mErrors;
    }

    public void setErrors(Error[] errors) {
        mErrors = errors;
    }

    public CustomRadio[] getCustomRadio() {
        return mCustomRadio;
    }

    public void setCustomRadio(CustomRadio[] customRadio) {
        mCustomRadio = customRadio;
    }
}
