/*
 * Each protected static method passes its arguments unchanged to a private native counterpart and
 * returns its result, once the static block has loaded the library. Every call also hands a
 * caller-supplied TuneInException to the native side, and no wrapper declares a checked exception,
 * so the caller keeps that object to inspect it after the call.
 */
package com.solrovia.playfi.sdk.tunein;

/**
 * Static wrappers around the native playfitunein library.
 */
public class PlayFiTuneInSDKJNI {

    static {
        // If the library cannot be found, System.loadLibrary throws UnsatisfiedLinkError during
        // class initialization, so the first use of any method here fails and the class cannot be
        // initialized afterwards.
        System.loadLibrary("playfitunein");
    }

    protected static void initialize(String key, String serial, String deviceId, String userAgent, TuneInException error) {
        initializeNative(key, serial, deviceId, userAgent, error);
    }

    /**
     * The url argument becomes the native method's target parameter; the wrapper adds no checks on
     * it.
     */
    protected static MediaEndPointDataSet getMediaEndPoint(String url, TuneInException error) {
        return getMediaEndPointNative(url, error);
    }

    /**
     * Forwards the stream details, including the bitrate as a long and the live flag, and returns
     * the native int result as is.
     */
    protected static int getStreamStatusReport(String userAgent, String guide, String stream, long bitrate, String
            contentUrl, boolean isLive, String playMode, TuneInException error) {
        return getStreamStatusReportNative(userAgent, guide, stream, bitrate, contentUrl, isLive, playMode, error);
    }

    protected static int listeningReport(String guide, Trigger trigger, int
            duration, String contentUrl, long sessionDuration, String phaseTiming, TuneInException error) {
        return listeningReportNative(guide, trigger, duration, contentUrl, sessionDuration, phaseTiming, error);
    }

    protected static ProfileDataSet getProfile(String target, String guide, TuneInException error) {
        return getProfileNative(target, guide, error);
    }

    protected static BrowseDataSet browse(String url, TuneInException error) {
        return browseNative(url, error);
    }

    protected static NowPlayingDataSet getNowPlaying(String target, TuneInException error) {
        return getNowPlayingNative(target, error);
    }

    protected static SearchDataSet search(String query, boolean podcastSearch, TuneInException error) {
        return searchNative(query, podcastSearch, error);
    }

    protected static MoreDataSet more(String url, TuneInException error) {
        return moreNative(url, error);
    }

    /**
     * The native declarations are private, so package code reaches them only through the wrappers
     * above.
     */
    private static native void initializeNative(String key, String serial, String deviceId, String userAgent, TuneInException error);
    private static native MediaEndPointDataSet getMediaEndPointNative(String target, TuneInException error);
    private static native int getStreamStatusReportNative(String userAgent, String guide, String stream, long bitrate, String contentUrl, boolean isLive, String playMode, TuneInException error);
    private static native int listeningReportNative(String guide, Trigger trigger, int duration, String contentUrl, long sessionDuration, String phaseTiming, TuneInException error);
    private static native ProfileDataSet getProfileNative(String target, String guide, TuneInException error);
    private static native BrowseDataSet browseNative(String url, TuneInException error);
    private static native NowPlayingDataSet getNowPlayingNative(String target, TuneInException error);
    private static native SearchDataSet searchNative(String query, boolean podcastSearch, TuneInException error);
    private static native MoreDataSet moreNative(String target, TuneInException error);
}
