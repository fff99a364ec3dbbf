/*
 * Carries only the errors array of a stream report answer; null until set.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

/**
 * The answer to a stream report.
 */
public class ReportStream implements Serializable {
    private static final long serialVersionUID = 2405932203384898644L;

    private Error[] mErrors;

    public Error[] getErrors() {
        return mErrors;
    }

    public void setErrors(Error[] errors) {
        mErrors = errors;
    }
}
