package com.solrovia.playfi.sdk.siriusxm;

/**
 * The sizes of album art.
 */
enum CreativeArtSize {
    THUMBNAIL,
    SMALL,
    MEDIUM,
    LARGE
}
