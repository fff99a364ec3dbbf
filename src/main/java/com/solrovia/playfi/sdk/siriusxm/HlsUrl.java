package com.solrovia.playfi.sdk.siriusxm;

/**
 * An HLS stream URL of a token answer.
 */
class HlsUrl extends ArtworkInfo {

    void setUrl(String url) {
        this.url = url;
    }
}
