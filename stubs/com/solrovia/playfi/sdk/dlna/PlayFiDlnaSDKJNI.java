/*
 * Stand-in for PlayFiDlnaSDKJNI, the JNI front of the native UPnP/DLNA library (not to be had
 * here). The app only hands its class loader to the bridge (NativeBridge), which is a stand-in too.
 */
package com.solrovia.playfi.sdk.dlna;

public class PlayFiDlnaSDKJNI {
}
