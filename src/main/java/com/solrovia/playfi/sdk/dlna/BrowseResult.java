package com.solrovia.playfi.sdk.dlna;

/**
 * The outcome of one browse of a media server's folder.
 */
public enum BrowseResult {
    SUCCESS,
    FAILURE,
    NO_AUDIO_FOUND,
    NO_AUDIO_FOUND_FOR_THIS_CALL,
    BROWSE_REQUEST_FAILED,
    UPNP_SOCKET_CONNECT,
    UPNP_SOCKET_READ_WRITE_TIMEOUT,
    DATA_MORE_THAN_REQUESTED
}
