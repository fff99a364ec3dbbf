package com.solrovia.playfi.sdk.deezer;

import android.content.Context;

import javax.crypto.Cipher;

/**
 * Readies, off the main thread, what the first playback needs: the cipher that decrypts stream URLs.
 */
class DeezerPreloader {
    private final Context context;

    DeezerPreloader(Context context) {
        this.context = context;
    }

    void preload() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Cipher.getInstance("AES/ECB/NoPadding");
                } catch (Exception e) {
                    DeezerLog.log("sdk.deezer", "preload of " + context.getPackageName() + " failed: " + e);
                }
            }
        }, "DeezerPreloader").start();
    }
}
