package com.solrovia.playfi.sdk.juke;

/**
 * The kinds of Juke answers kept in the local cache; the ordinal is stored with each entry.
 */
class JukeDataTypes {

    enum CacheType {
        TRACKDATASET,
        ARTISTDATASET,
        ALBUMDATASET,
        GENREDATASET,
        PLAYLISTDATASET,
        ENTRYDATASET,
        ALBUM,
        TRACK,
        PLAYLIST,
        ARTIST
    }
}
