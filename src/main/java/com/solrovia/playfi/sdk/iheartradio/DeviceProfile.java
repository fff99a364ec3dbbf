package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

/**
 * The answer to asking whether a device's activation code has been activated.
 */
public class DeviceProfile implements Serializable {
    private static final long serialVersionUID = 4253935519596068634L;

    private Error[] mErrors;
    private boolean mSuccess;

    public Error[] getErrors() {
        return mErrors;
    }

    public void setErrors(Error[] errors) {
        mErrors = errors;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public void setSuccess(boolean success) {
        mSuccess = success;
    }
}
