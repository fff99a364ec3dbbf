package com.solrovia.playfi.sdk.tunein;

import com.solrovia.playfi.sdk.controller.PlayFiController;

/**
 * This class is responsible for issuing requests to the TuneIn API.
 */
class TuneInRequests {

    /**
     * Holds no state; each method makes one native call and passes its error through handleError.
     */
    TuneInRequests() {
    }

    /**
     * This method passes the given parameters to the native TuneIn layer.
     */
    void submitReport(String guideId, String streamId, String itemToken, String message) throws TuneInException {
        // Each call gets a fresh exception for the native layer to fill in. handleError reads its
        // error code, so it must run before the result is used.
        TuneInException exception = new TuneInException();
        PlayFiTuneInSDKJNI.initialize(guideId, streamId, itemToken, message, exception);
        handleError(exception);
    }


    /**
     * This method is used to get the media end point data set for a particular item.
     *
     * @return The media end point data set, null if none was returned.
     */
    MediaEndPointDataSet fetchMediaEndPoint(String itemToken) throws TuneInException {
        TuneInException exception = new TuneInException();
        MediaEndPointDataSet data = PlayFiTuneInSDKJNI.getMediaEndPoint(itemToken, exception);
        // A non-connection error throws here and the data is discarded. A connection error falls
        // through, so the caller may still get null.
        handleError(exception);
        if (data != null) {
            return data;
        } else {
            return null;
        }
    }

    /**
     * This method is used to get the stream status report
     *
     * @return The status code returned by the native layer.
     */
    int reportPlayback(String guideId, String streamId, String itemToken, long listenID, String message, boolean error,
                              String data) throws TuneInException {
        TuneInException exception = new TuneInException();
        // After a connection error this still returns the native status code, because handleError
        // only notifies and does not throw.
        int ret = PlayFiTuneInSDKJNI.getStreamStatusReport(guideId, streamId, itemToken, listenID, message, error, data, exception);
        handleError(exception);
        return ret;
    }

    /**
     * This method is used to send a listening report
     *
     * @return The status code returned by the native layer.
     */
    int submitTrigger(String guideId, Trigger trigger, int position, String streamId, long listenId, String message) throws
            TuneInException {
        TuneInException exception = new TuneInException();
        int ret = PlayFiTuneInSDKJNI.listeningReport(guideId, trigger, position, streamId, listenId, message, exception);
        handleError(exception);
        return ret;
    }

    /**
     * This method is used to get the profile details and corresponding profile requests
     *
     * @return A ProfileDataSet object containing the profile data, null if none was returned.
     */
    ProfileDataSet fetchProfile(String guideId, String message) throws TuneInException {
        TuneInException exception = new TuneInException();
        ProfileDataSet profileDataSet = PlayFiTuneInSDKJNI.getProfile(guideId, message, exception);
        handleError(exception);
        if (profileDataSet != null) {
            return profileDataSet;
        } else {
            return null;
        }
    }

    /**
     * This method is used for browsing every remote request, which has browsable data
     *
     * @param data TuneIn content data.
     * @return A BrowseDataSet object containing the extracted data from the given data,
     * null if none was returned.
     */
    BrowseDataSet browse(String data) throws TuneInException {
        TuneInException exception = new TuneInException();
        BrowseDataSet browseDataSet = PlayFiTuneInSDKJNI.browse(data, exception);
        handleError(exception);
        return browseDataSet;
    }

    /**
     * This method is used to get the now playing data for a guideId
     *
     * @return A NowPlayingDataSet object containing the now playing data, null if none was returned.
     */
    NowPlayingDataSet fetchNowPlaying(String guideId) throws TuneInException {
        TuneInException exception = new TuneInException();
        NowPlayingDataSet nowPlayingDataSet = PlayFiTuneInSDKJNI.getNowPlaying(guideId, exception);
        handleError(exception);
        return nowPlayingDataSet;
    }

    /**
     * This method is used to search for specific request, using the name of request.
     *
     * @param searchTerm Search term.
     * @param isClouser  Flag passed on to the native search.
     * @return A SearchDataSet object for the search request, null if none was returned.
     */

    SearchDataSet search(String searchTerm, boolean isClouser) throws TuneInException {
        TuneInException exception = new TuneInException();
        SearchDataSet searchDataSet = PlayFiTuneInSDKJNI.search(searchTerm, isClouser, exception);
        handleError(exception);
        return searchDataSet;
    }

    /**
     * This method is used to get more data for the given inner request.
     *
     * @param innerRequest Inner request.
     * @return A MoreDataSet object for the inner request, null if none was returned.
     */
    MoreDataSet fetchMore(String innerRequest) throws TuneInException {
        TuneInException exception = new TuneInException();
        MoreDataSet moreDataSet = PlayFiTuneInSDKJNI.more(innerRequest, exception);
        handleError(exception);
        return moreDataSet;
    }

    // Connection errors are reported as a timeout to the notifier; every other error is thrown.
    private void handleError(TuneInException exception) throws TuneInException {
        // If no error code is set, the call succeeded and nothing is notified or thrown.
        if (exception.getTuneInErrorEnum() != null) {
            switch (exception.getTuneInErrorEnum()) {
                // These transport failures are all rewritten to OPERATION_TIMED_OUT and reported
                // with the current zone layout. They are not thrown, so the caller gets the native
                // result instead of an exception.
                case SSL_ERROR:
                case OPERATION_TIMED_OUT:
                case CURL_COULDNT_RESOLVE_HOST:
                case CURL_COULDNT_CONNECT:
                case CURL_SEND_ERROR:
                case CURL_RECV_ERROR:
                    TuneInErrorCode errorCode = TuneInErrorCode.OPERATION_TIMED_OUT;
                    exception.setTuneInErrorEnum(errorCode);
                    TuneInErrorNotifier.getInstance().notifyError(errorCode, PlayFiController.getInstance().getZone());
                    break;
                default:
                    // Every other code reaches the caller as the same exception object the native
                    // layer filled in.
                    throw exception;
            }
        }
    }

}
