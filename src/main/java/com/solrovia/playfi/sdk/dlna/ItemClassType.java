package com.solrovia.playfi.sdk.dlna;

/**
 * The kind of a media server container: an album, or any other folder.
 */
public enum ItemClassType {
    ALBUM,
    FOLDER
}
