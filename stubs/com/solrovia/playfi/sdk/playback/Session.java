/*
 * Stand-in for the QQ Music SDK's session (vendor SDK): the app's key and secret, placeholders as
 * the code ships them.
 */
package com.solrovia.playfi.sdk.playback;

class Session {

    String getKey() {
        return "YOUR_QQMUSIC_APP_KEY";
    }

    String getSecret() {
        return "YOUR_QQMUSIC_APP_SECRET";
    }
}
