/*
 * Stand-in for Login with Amazon (not served here): a plain sign-in service. An authorization-code
 * request with at least one named scope and an S256 code challenge is granted: a new code for the
 * app's own client id (made from its package name) and redirect address. Any other request fails.
 * The result goes to the listener of the request's screen on the main thread.
 */
package com.amazon.identity.auth.device.api.authorization;

import android.os.Handler;
import android.os.Looper;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.workflow.RequestContext;

import java.util.UUID;

public final class AuthorizationManager {
    private AuthorizationManager() {
    }

    public static void authorize(final AuthorizeRequest request) {
        final RequestContext context = request.context;
        final String packageName = context.getContext().getPackageName();
        boolean valid = request.grantType == AuthorizeRequest.GrantType.AUTHORIZATION_CODE
                && !request.scopes.isEmpty()
                && request.codeChallenge != null && !request.codeChallenge.isEmpty()
                && "S256".equals(request.codeChallengeMethod);
        for (Scope scope : request.scopes) {
            valid &= scope.name != null && !scope.name.isEmpty();
        }
        final boolean granted = valid;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                context.deliver(new Runnable() {
                    @Override
                    public void run() {
                        AuthorizeListener listener = context.getListener();
                        if (listener == null) {
                            return;
                        }
                        if (granted) {
                            listener.onSuccess(new AuthorizeResult(UUID.randomUUID().toString(),
                                    "amzn1.application-oa2-client." + packageName, "amzn://" + packageName));
                        } else {
                            listener.onError(new AuthError("invalid_request"));
                        }
                    }
                });
            }
        });
    }
}
