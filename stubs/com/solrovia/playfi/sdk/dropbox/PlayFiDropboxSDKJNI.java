/*
 * Stand-in for PlayFiDropboxSDKJNI, the JNI front of the native Dropbox library (not to be had
 * here). Its one call starts the library with the app's key and secret; the stand-in keeps the key
 * for NativeBridge and starts the local stand-in server (StandInMusicServer) that serves the link
 * page and the files' audio.
 */
package com.solrovia.playfi.sdk.dropbox;

import com.solrovia.playfi.stubs.StandInMusicServer;

import java.io.IOException;

public class PlayFiDropboxSDKJNI {

    static String appKey;

    public static void a(String appKey, String appSecret, ClassLoader classLoader) {
        PlayFiDropboxSDKJNI.appKey = appKey;
        try {
            StandInMusicServer.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
