package com.solrovia.playfi.sdk.amazon;

/**
 * State of a fresh access token request made for the native SDK.
 */
enum EpisodeInfo {
    RETRY_FOR_FRESH_TOKEN_ENUM,
    RECEIVED_FRESH_TOKEN_SUCCESSFULLY,
    FAILED_TO_RECEIVE_FRESH_TOKEN
}
