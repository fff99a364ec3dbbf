package com.solrovia.playfi.sdk.player;

import android.provider.MediaStore;

/**
 * @brief Abstract representation of locally-saved information about a particular album
 */

class AlbumColumns {
    /**
     * Projection order fixes the cursor column indexes: 0 _ID, 1 ALBUM_KEY, 2 ALBUM, 3 ARTIST, 4
     * ALBUM_ART. Reordering shifts every index read by position. The array is final but its
     * elements can still be replaced.
     */
    static final String[] albumColumns = new String[] {
            MediaStore.Audio.Albums._ID,
            MediaStore.Audio.Albums.ALBUM_KEY,
            MediaStore.Audio.Albums.ALBUM,
            MediaStore.Audio.Albums.ARTIST,
            MediaStore.Audio.Albums.ALBUM_ART
    };

    /**
     * @brief Enumeration representing a variety of audio formats
     */
    enum AudioFormat {
        WAV,                        /**< WAV file format */
        MP3,                        /**< MP3 file format */
        M4A,                        /**< M4A file format */
        AAC,                        /**< AAC file format */
        FLAC,                       /**< FLAC file format */
        OPUS                        /**< OPUS file format */
    }

    /**
     * @brief The various states a PlayFi-compatible device can be in
     */
    public enum PlayfiDeviceState {
        /**
         * This enum is public but nested in a package-private class, so it can only be named from
         * within this package.
         */
        SEARCHING_FOR_PLAYFI_DEVICES_STATE,         /**< State for when PlayFi device discovery is actively taking place */
        PLAYFI_DEVICES_FOUND_NOT_PAIRED_STATE,      /**< State for when PlayFi devices have been discovered, but no pairing has taken place */
        ATTEMPTING_TO_PAIR_STATE,                   /**< State for when there is an attempt to pair as a bonded set, mono pair, or internet radio pair */
        PAIRED_NOT_STREAMING_STATE,                 /**< State for when a device is paired, but not streaming any music */
        PAIRED_CURRENTLY_STREAMING_STATE,           /**< State for when a device is paired, and currently streaming music */
        PAIRED_STREAMING_PAUSED_STATE,              /**< State for when a device is paired, but paused while streaming music */
        ZONE_NOT_PAIRED                            /**< State for when a device is part of a zone but not paired to */
    }
}
