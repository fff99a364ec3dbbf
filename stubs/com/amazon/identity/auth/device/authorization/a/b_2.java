/*
 * Stand-in for Login with Amazon's shrunk sign-in listener (obfuscated
 * com.amazon.identity.auth.device.authorization.a.b_2, not served): success, error, and b() when
 * the user broke the sign-in off.
 */
package com.amazon.identity.auth.device.authorization.a;

import android.os.Bundle;

public interface b_2 extends com.amazon.identity.auth.device.e.a_2 {
    void b(Bundle cancellation);
}
