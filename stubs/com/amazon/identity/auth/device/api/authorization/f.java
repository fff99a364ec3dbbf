/*
 * Stand-in for Login with Amazon's shrunk region names (obfuscated
 * com.amazon.identity.auth.device.api.authorization.f, not served).
 */
package com.amazon.identity.auth.device.api.authorization;

public enum f {
    AUTO, NA, EU, FE
}
