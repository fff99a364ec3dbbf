package com.solrovia.playfi.sdk.dlna;

/**
 * The outcomes of a media server call.
 */
public enum DlnaErrorCode {
    SUCCESS,
    PLAYFI_SERVER_CONNECTING_FAILED,
    PLAYFI_SERVER_SELECTION_FAILED,
    PLAYFI_MEDIALIST_EMPTY,
    PLAYFI_BROWSER_ERROR,
    PLAYFI_BROSER_RESPONSE_NULL
}
