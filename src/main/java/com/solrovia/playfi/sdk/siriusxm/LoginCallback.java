package com.solrovia.playfi.sdk.siriusxm;

/**
 * Told of each login step; the exception is set when a step failed (SUCCESS at the last step).
 */
public interface LoginCallback {
    void onCallbackStatus(ApiConstants.AuthProgress progress, SiriusXmException exception);
}
