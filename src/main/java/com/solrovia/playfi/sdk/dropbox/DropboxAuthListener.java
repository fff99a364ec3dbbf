package com.solrovia.playfi.sdk.dropbox;

/**
 * Told how the Dropbox link page ended: the callback URL it was sent to, or why it failed.
 */
public interface DropboxAuthListener {

    void handleAuthCallback(String authCallbackUrl);

    void onLoginFailed(String message);
}
