package com.solrovia.playfi.sdk.amazon;

import android.os.Bundle;

import com.amazon.identity.auth.device.AuthError;

/**
 * Hears the outcome of a sign-in with Amazon: success with the token bundle, an error (null when
 * the failure was not an AuthError) or a cancel by the user.
 */
public interface AmazonAuthListener {
    void onSuccess(Bundle response);

    void onError(AuthError error);

    void onCancel(Bundle response);
}
