/*
 * Stand-in for Login with Amazon (not served here): a sign-in the user broke off.
 */
package com.amazon.identity.auth.device.api.authorization;

public class AuthCancellation {
    private final String cause;

    public AuthCancellation(String cause) {
        this.cause = cause;
    }

    public String getCause() {
        return cause;
    }
}
