package com.solrovia.playfi.sdk.dropbox;

/**
 * The outcomes the Dropbox bridge reports: success, the network failures and the service's
 * refusals.
 */
public enum DropboxErrorCode {
    SUCCESS,
    COULDNOT_RESOLVE_HOST,
    NETWORK_TIMEOUT,
    NETWORK_ERROR,
    DROPBOX_BAD_OAUTH_REQUEST,
    DROPBOX_BAD_REQUEST,
    DROPBOX_NOT_FOUND,
    DROPBOX_GATEWAY_TIMEOUT,
    DROPBOX_SERVICE_UNAVAILABLE,
    PLAYFI_DROPBOX_UNAVAILABLE_COUNTRY,
    PLAYFI_DROPBOX_INVALID_CREDENTIAL
}
