package com.solrovia.playfi.sdk.amazon;

/**
 * Hears that the session expired (the server asked for authentication; the SDK has logged out).
 */
public interface AmazonListener {
    void onSessionExpired();
}
