package com.solrovia.playfi.sdk.amazon;

/**
 * Asked by the native SDK (through PlayFiAmazonSDKJNI.getFreshAccessToken) for a fresh access token.
 */
interface RefreshAccessTokenListener {
    void refreshAccessToken();
}
