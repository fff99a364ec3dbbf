/*
 * Stand-in for Login with Amazon (not served here): hears how a sign-in ended.
 */
package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.AuthError;

public abstract class AuthorizeListener {
    public abstract void onSuccess(AuthorizeResult result);

    public abstract void onError(AuthError error);

    public abstract void onCancel(AuthCancellation cancellation);
}
