package com.solrovia.playfi.sdk.googleplaymusic;

import android.content.Context;

/**
 * Brings the library in at start, off the calling thread, when the account is signed in and its
 * library has not been synced yet.
 */
class StartupTask {
    private final Context context;

    StartupTask(Context context) {
        this.context = context;
    }

    void launch() {
        final GooglePlayMusicSingleton client = GooglePlayMusicSingleton.getInstance();
        if (context == null || !client.isLoggedIn() || client.isLibraryReady()) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    client.syncLibrary();
                } catch (GooglePlayMusicException e) {
                    GooglePlayMusicLog.logException("sdk.googleplaymusic", "StartupTask - library sync failed", e);
                }
            }
        }, "GooglePlayMusicStartup").start();
    }
}
