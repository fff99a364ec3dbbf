/*
 * Stand-in for Login with Amazon's shrunk listener (obfuscated com.amazon.identity.auth.device.e.a_2,
 * not served): hears a request's result bundle, or its error.
 */
package com.amazon.identity.auth.device.e;

import android.os.Bundle;

import com.amazon.identity.auth.device.AuthError;

public interface a_2 {
    void a(AuthError error);

    void a(Bundle result);
}
