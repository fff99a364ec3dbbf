package com.solrovia.playfi.sdk.siriusxm;

/**
 * One stream variant of a channel or an episode (primary and secondary, large and small).
 */
class ArtworkInfo {

    protected String url;

    String getUrl() {
        return url;
    }
}
