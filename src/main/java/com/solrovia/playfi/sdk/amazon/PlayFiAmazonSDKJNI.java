/*
 * Static bridge between Java and the native playfiamazon library; most methods forward their
 * arguments unchanged to a matching private native method and return its result. Errors come back
 * through the AmazonException argument rather than being thrown. AmazonSdkWrapper creates that
 * object, passes it down, and throws it after the call if its error enum was set. Loading this
 * class loads the native library, so the first call to any method here needs it present. The class
 * also keeps a single refresh-token listener, which getFreshAccessToken calls into.
 */
package com.solrovia.playfi.sdk.amazon;

class PlayFiAmazonSDKJNI {
    /**
     * Only one listener is held: each registration replaces the previous one, and registering null
     * turns refresh requests off.
     */
    private static RefreshAccessTokenListener mRefreshAccessTokenListener;

    static void initialize(String strSmallImageSize, String strMediumImageSize, String strLargeImageSize, String strXLargeImageSize, String cacheDirString, AmazonException exception) {
        // Adds this class's own class loader to the caller's arguments, handing native code that
        // loader; failures are written into exception, not thrown.
        PlayFiAmazonSDKJNI.initNative(strSmallImageSize, strMediumImageSize, strLargeImageSize, strXLargeImageSize, cacheDirString, PlayFiAmazonSDKJNI.class.getClassLoader(), exception);
    }

    static void cleanUp() {
        cleanupNative();
    }

    static boolean checkServerAvailability(AmazonException exception) {
        return checkServerAvailabilityNative(exception);
    }

    static boolean setMacAddress(String strMac, AmazonException exception) {
        return setMacAddressStringNative(strMac, exception);
    }

    static boolean setAccessToken(String accessToken, AmazonException exception) {
        return setAccessTokenNative(accessToken, exception);
    }

    static boolean setAcceptLanguage(String alString, AmazonException exception) {
        return setAcceptLanguageNative(alString, exception);
    }

    static void logout(AmazonException exception) {
        logoutNative(exception);
    }

    static BrowseSuperSet browse(String navigationNodeID, String metaData, String folderViewName, AmazonException exception) {
        return browseNative(navigationNodeID, metaData, folderViewName, exception);
    }

    static TrackRatingResponse doTrackRating(int displayLevel, String trackTag, String ratingURI, String thumbRating, AmazonException exception) {
        return doTrackRatingNative(displayLevel, trackTag, ratingURI, thumbRating, exception);
    }

    static PlaybackEventReport playbackEventReporting(final int mPlaybackEventID, final String trackTag, final String contentBaseURI,
                                                      final int mPlaybackTime, final String selectionID, final String trackType,
                                                      final String mediaReqToken, AmazonException exception) {
        return playbackEventReportingNative(mPlaybackEventID, trackTag, contentBaseURI,  mPlaybackTime, selectionID, trackType, mediaReqToken, exception);
    }

    static void postError(final String strJsonErr, AmazonException exception) {
        postErrorNative(strJsonErr, exception);
    }

    static void clearCache() {
        clearCacheNative();
    }

    public static void registerRefreshAccessTokenListener(RefreshAccessTokenListener listener) {
        mRefreshAccessTokenListener = listener;
    }

    /*
     * Asks the registered listener, if any, for a fresh access token
     * */
    public static void getFreshAccessToken() {
        // Does nothing when no listener has been registered, so a refresh request made before
        // registration is dropped silently.
        if (mRefreshAccessTokenListener != null) {
            mRefreshAccessTokenListener.refreshAccessToken();
        }
    }

    static
    {
        // Runs when the class is first initialized, before any native method can be called; if the
        // library cannot be found, loadLibrary throws UnsatisfiedLinkError and the class fails to
        // initialize.
        System.loadLibrary("playfiamazon");
    }

    // Native interface
    private static native void initNative(String strSmallImageSize, String strMediumImageSize, String strLargeImageSize, String strXLargeImageSize, String cacheDirString, ClassLoader classLoader, AmazonException exception);
    private static native void cleanupNative();
    private static native boolean checkServerAvailabilityNative(AmazonException exception);
    private static native boolean setMacAddressStringNative(String strMac, AmazonException exception);
    private static native boolean setAccessTokenNative(String accessToken, AmazonException exception);
    private static native boolean setAcceptLanguageNative(String acceptLanguage, AmazonException exception);
    private static native void logoutNative(AmazonException exception);

    /**
     * Whatever this returns, browse passes back unchanged; AmazonSdkWrapper throws only when the
     * exception's error enum was filled in.
     */
    private static native BrowseSuperSet browseNative(String navigationNodeID, String stringMetaData, String folderViewName, AmazonException exception);
    private static native TrackRatingResponse doTrackRatingNative(int displayLevel, String trackTag, String ratingURI, String thumbRating, AmazonException exception);
    private static native PlaybackEventReport playbackEventReportingNative(final int playbackEventID, final String trackTag, final String contentBaseURI,
                                                                           final int playbackTime, final String selectionID, final String trackType,
                                                                           final String mediaReqToken, AmazonException exception);

    private static native void postErrorNative(final String strJsonErr, AmazonException exception);
    private static native void clearCacheNative();
}
