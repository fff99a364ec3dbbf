/*
 * Stand-in for the native UPnP/DLNA library's context hook-up (not to be had here): the native
 * side is given the application's context before the bridge starts. The stand-in bridge needs
 * nothing of it, so the context is only kept.
 */
package com.solrovia.playfi.sdk.dlna;

import android.content.Context;

class ContextInitializer {

    static Context applicationContext;

    private final Context context;

    ContextInitializer(Context context) {
        this.context = context;
    }

    void initialize() {
        applicationContext = context.getApplicationContext();
    }
}
