/*
 * Holds the answer to registering this client: an errors array and a numeric client instance id.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

/**
 * The answer to registering this client with the service.
 */
public class RegisterClient implements Serializable {
    private static final long serialVersionUID = -411195540150911127L;

    private Error[] mErrors;
    /**
     * Read only through its getter; as a primitive it reads 0 until filled.
     */
    private int mClientInstanceId;

    public Error[] getErrors() {
        return mErrors;
    }

    public void setErrors(Error[] errors) {
        mErrors = errors;
    }

    public int getClientInstanceId() {
        return mClientInstanceId;
    }
}
