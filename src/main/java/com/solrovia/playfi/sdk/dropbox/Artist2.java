package com.solrovia.playfi.sdk.dropbox;

/**
 * The app's Dropbox API key and secret, handed to the native bridge when a session starts.
 */
class Artist2 {

    private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    private static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";

    String getAppKey() {
        return APP_KEY;
    }

    String getAppSecret() {
        return APP_SECRET;
    }
}
