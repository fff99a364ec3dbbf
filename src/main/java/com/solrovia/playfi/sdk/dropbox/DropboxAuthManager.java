package com.solrovia.playfi.sdk.dropbox;

/**
 * Hands the outcome of the link page (DropboxAuthActivity) to the listener that asked for it.
 */
public class DropboxAuthManager {

    private static final DropboxAuthManager INSTANCE = new DropboxAuthManager();

    private DropboxAuthListener listener;

    public static DropboxAuthManager getInstance() {
        return INSTANCE;
    }

    public void setAuthorizationListener(DropboxAuthListener listener) {
        this.listener = listener;
    }

    DropboxAuthListener getAuthorizationListener() {
        return listener;
    }
}
