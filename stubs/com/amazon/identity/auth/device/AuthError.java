/*
 * Stand-in for Login with Amazon (not served here): a failed sign-in.
 */
package com.amazon.identity.auth.device;

public class AuthError extends Exception {
    public AuthError(String message) {
        super(message);
    }
}
