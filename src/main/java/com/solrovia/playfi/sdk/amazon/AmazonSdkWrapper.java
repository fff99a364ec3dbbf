package com.solrovia.playfi.sdk.amazon;

import java.util.HashMap;

/**
 * Wraps each native call and converts the AmazonException out-parameter into a thrown exception. A
 * non-null getErrorEnum is treated as failure, and the native return value is then discarded.
 */
class AmazonSdkWrapper {
    /**
     * Static, so every wrapper instance shares one map. It stays null until initialize runs, and
     * getEndpointUrls returns that null before then.
     */
    private static HashMap<AmazonAccountState.AmazonEndpointType, String> endpointUrls;

    /**
     * Initialize <code>PlayFiAmazonSDKJNI</code>
     */
    void initialize(String cacheDirString) throws AmazonException {
        // Small images are 160x160. Medium, large and xlarge all request the same 500x500 size.
        String app_small_image_size = "160x160";
        String app_medium_image_size = "500x500";
        String app_large_image_size = "500x500";
        String app_xlarge_image_size = "500x500";

        // Releases any earlier native state first, so calling initialize again starts from a
        // cleaned-up library.
        PlayFiAmazonSDKJNI.cleanUp();
        AmazonException exception = new AmazonException();
        // The map is rebuilt on every initialize and is filled before the native call, so it is
        // available even when initialization then throws.
        endpointUrls = new HashMap<>();
        endpointUrls.put(AmazonAccountState.AmazonEndpointType.PRODUCTION,"https://music-api.amazon.com/");
        endpointUrls.put(AmazonAccountState.AmazonEndpointType.SANDBOX_EDGE_CASE, "https://www.amazon.com/clientbuddy/compartments/redbird/rest/sandbox/");
        endpointUrls.put(AmazonAccountState.AmazonEndpointType.SANDBOX_PRODUCTION, "https://www.amazon.com/clientbuddy/compartments/redbird/rest/");
        PlayFiAmazonSDKJNI.initialize(app_small_image_size, app_medium_image_size, app_large_image_size, app_xlarge_image_size, cacheDirString, exception);
        // The thrown object is the same instance the native call wrote its error into.
        if(exception.getErrorEnum() != null){
            throw exception;
        }
    }

    /**
     * Method used to register a refresh access token listener with SDK, which is to get a refresh token
     *  @param mRefreshAccessTokenListener listener with refresh access token method
     */
    void registerRefreshAccessTokenListener(RefreshAccessTokenListener mRefreshAccessTokenListener) {
        PlayFiAmazonSDKJNI.registerRefreshAccessTokenListener(mRefreshAccessTokenListener);
    }

    /**
     * Check whether server is available or not
     *
     * @return true if server is available, false otherwise
     * @throws AmazonException if the native call reports an error
     */
    boolean checkServerAvailability() throws AmazonException {
        AmazonException exception = new AmazonException();
        // The boolean result is returned only when no error enum was recorded. Otherwise the
        // exception takes its place.
        boolean ret = PlayFiAmazonSDKJNI.checkServerAvailability(exception);
        if(exception.getErrorEnum() != null){
            throw exception;
        }
        return ret;
    }

    /**
     * Cleanup <code>PlayFiAmazonSDKJNI</code>
     */
    void cleanUp() {
        PlayFiAmazonSDKJNI.cleanUp();
    }

    /**
     * Set MacAddress
     * @param strMac MacAddress to be set
     * @return true if set successfully, false otherwise
     * @throws AmazonException if the native call reports an error
     */
    boolean setMacAddress(String strMac) throws AmazonException {
        AmazonException exception = new AmazonException();
        boolean ret = PlayFiAmazonSDKJNI.setMacAddress(strMac, exception);
        if(exception.getErrorEnum() != null){
            throw exception;
        }
        return ret;
    }

    /**
     * Set access token
     * @param token access token to be set
     * @return true if set successfully, false otherwise
     * @throws AmazonException if the native call reports an error
     */
    boolean setAccessToken(String token) throws AmazonException {
        AmazonException exception = new AmazonException();
        boolean ret = PlayFiAmazonSDKJNI.setAccessToken(token, exception);
        if(exception.getErrorEnum() != null){
            throw exception;
        }
        return ret;
    }

    /**
     * Set acceptLanguage
     * @param token acceptLanguage to be set
     * @return true if set successfully, false otherwise
     * @throws AmazonException if the native call reports an error
     */
    boolean setAcceptLanguage(String token) throws AmazonException {
        AmazonException exception = new AmazonException();
        boolean ret = PlayFiAmazonSDKJNI.setAcceptLanguage(token, exception);
        if(exception.getErrorEnum() != null){
            throw exception;
        }
        return ret;
    }

    void logout() throws AmazonException {
        AmazonException exception = new AmazonException();
        PlayFiAmazonSDKJNI.logout(exception);
        if(exception.getErrorEnum() != null){
            throw exception;
        }
    }

    BrowseSuperSet browse(String navigationNodeID, String metaData, String folderViewName) throws AmazonException {
        AmazonException exception = new AmazonException();
        BrowseSuperSet browse = PlayFiAmazonSDKJNI.browse(navigationNodeID, metaData, folderViewName, exception);
        if(exception.getErrorEnum() != null){
            throw exception;
        }
        return browse;
    }

    TrackRatingResponse doTrackRating(int displayLevel, String trackTag, String thumbRating, String ratingURI) throws AmazonException {
        AmazonException exception = new AmazonException();
        TrackRatingResponse resp = PlayFiAmazonSDKJNI.doTrackRating(displayLevel, trackTag, thumbRating, ratingURI, exception);
        if(exception.getErrorEnum() != null){
            throw exception;
        }
        return resp;
    }

    PlaybackEventReport playbackEventReporting(final int mPlaybackEventID, final String tackTag, final String trackEncodeURL,
                                               final int mPlaybackTime, final String trackStartUUID, final String trackEncodeType,
                                               final String mediaReqToken)throws AmazonException {
        AmazonException exception = new AmazonException();
        PlaybackEventReport report = PlayFiAmazonSDKJNI.playbackEventReporting(mPlaybackEventID, tackTag, trackEncodeURL, mPlaybackTime,
                trackStartUUID, trackEncodeType, mediaReqToken, exception);
        if(exception.getErrorEnum() != null){
            throw exception;
        }
        return report;
    }

    void postError(final String strJsonErr) throws AmazonException {
        AmazonException exception = new AmazonException();
        PlayFiAmazonSDKJNI.postError(strJsonErr, exception);
        if (exception.getErrorEnum() != null){
            throw exception;
        }
    }

    void clearCache() {
        PlayFiAmazonSDKJNI.clearCache();
    }

    /**
     * Method used to get corresponding server url for each {@link AmazonAccountState.AmazonEndpointType}
     * @return map of endpoint type to server url
     */
    HashMap<AmazonAccountState.AmazonEndpointType, String> getEndpointUrls() {
        // Returns the shared map itself, not a copy, so changes made by a caller are seen by every
        // other caller.
        return endpointUrls;
    }
}
