/*
 * Carries a VtunerError out of a failed vTuner call; the error can be replaced after construction.
 */
package com.solrovia.playfi.sdk.vtuner;

/**
 * A failed vTuner call and its error.
 */
public class VtunerException extends Exception {
    private static final long serialVersionUID = 3920371553829470231L;

    private VtunerError error;

    /**
     * No message is passed to Exception, so getMessage() is null; toString shows the error
     * instead.
     */
    public VtunerException(VtunerError error) {
        this.error = error;
    }

    public VtunerError getError() {
        return error;
    }

    public void setError(VtunerError error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return "VtunerException{error=" + error + '}';
    }
}
