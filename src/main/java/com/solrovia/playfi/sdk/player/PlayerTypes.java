package com.solrovia.playfi.sdk.player;

/**
 * @brief Music services or applications that can provide media streaming to PlayFi devices,
 * and the player errors related to music streaming
 */
public class PlayerTypes {

    /**
     * Each constant carries a label that fromLabel matches case-insensitively, so labels must stay
     * distinct ignoring case; otherwise the first declared constant wins.
     */
    public enum MusicService {
        LOCAL_MEDIA("Local_Media"),
        DLNA_MEDIA("Dlna_Media"),
        VTUNER_RADIO("Vtuner_Radio"),
        VTUNER_PODCAST("Vtuner_Podcast"),
        VTUNER_AUTOMATED_TEST("Vtuner_Automated_Test"),
        AMAZON_TRACK("Amazon_Track"),
        AMAZON_RADIO("Amazon_Radio"),
        BEATS_MEDIA("Beats_Media"),
        DEEZER_TRACK("Deezer_Track"),
        DEEZER_ARTIST("Deezer_Artist"),
        DEEZER_RADIO("Deezer_Radio"),
        DEEZER_USER("Deezer_User"),
        DROPBOX_MEDIA("Dropbox_Media"),
        GOOGLE_PLAY_MEDIA("Google_Play_Media"),
        IHEARTRADIO_CUSTOM_RADIO("Iheartradio_Custom_Radio"),
        IHEARTRADIO_LIVE_RADIO("Iheartradio_Live_Radio"),
        IHEARTRADIO_PLAYLIST("Iheartradio_Playlist"),
        IHEARTRADIO_CUSTOM_TALK("Iheartradio_Custom_Talk"),
        JUKE_TRACK("Juke_Track"),
        JUKE_RADIO("Juke_Radio"),
        KKBOX_MEDIA("Kkbox_Media"),
        PANDORA_MEDIA("Pandora_Media"),
        QOBUZ_TRACK("Qobuz_Track"),
        QQMUSIC_MEDIA("Qqmusic_Media"),
        RHAPSODY_TRACK("Rhapsody_Track"),
        RHAPSODY_RADIO("Rhapsody_Radio"),
        SIRIUSXM_RADIO("Siriusxm_Radio"),
        SIRIUSXM_EPISODE("Siriusxm_Episode"),
        SPOTIFY_MEDIA("Spotify_Media"),
        TIDAL_MEDIA("Tidal_Media"),
        TUNEIN_STATION("TuneIn_Station"),
        TUNEIN_PODCAST("TuneIn_Podcast"),
        EXTERNAL_STREAMING_MEDIA("External_Streaming_Media"),
        NO_MEDIA("");

        private final String label;

        MusicService(final String label) {
            this.label = label;
        }

        @Deprecated
        public String getLabel() {
            return label;
        }

        /**
         * Looks up a MusicService by its label, ignoring case.
         *
         * @return the matching MusicService, or {@code null} if the label is {@code null} or unknown
         */
        @Deprecated
        public static MusicService fromLabel(final String label) {
            // A null label returns null rather than throwing, and so does an unknown label, so
            // callers must null-check the result.
            if (label != null) {
                // This is a linear scan in declaration order. values() returns a fresh array on
                // each call.
                for (MusicService ms : MusicService.values()) {
                    // The call is made on the argument, which is non-null here. Every constant
                    // passes a literal label, so getLabel never returns null.
                    if (label.equalsIgnoreCase(ms.getLabel())) {
                        return ms;
                    }
                }
            }
            return null;
        }
    }

    /**
     * @brief List of possible player errors related to music streaming
     */
    public enum PlayerError {
        /**
         * These constants have no explicit codes, so anything that relies on ordinal() depends on
         * declaration order. Append new values rather than inserting them.
         */
        NO_ERROR,                                             /**< No error */
        FILE_SIZE_TOO_SMALL,                                /**< Attempted media contains size less than limits setup in the URI */
        AUDIO_DURATION_TOO_SHORT,                           /**< Attempted media playback contain audio duration less than the specified minimum in URI */
        BIT_RATE_NOT_SUPPORTED,                             /**< Attempted media bit rate is not supported */
        SAMPLE_RATE_NOT_SUPPORTED,                          /**< Attempted media sample rate is not supported */
        NUMBER_OF_CHANNELS_NOT_SUPPORTED,             /**< Attempted media playback contains number of channels that are not supported */
        BIT_DEPTH_NOT_SUPPORTED,                            /**< Attempted media bit depth is not supported */
        UNKNOWN_FILE_FORMAT,                                /**< Attempted media container could not be recognized */
        UNSUPPORTED_FILE_FORMAT,                            /**< Attempted media container is not supported */
        INVALID_URL,                                        /**< Attempted media URI is invalid. URI could not be successfully parsed */
        ERROR_IN_CHECKTYPE,                                 /**< Internal error occurred during the checktype phase related to media playback */
        INVALID_METADATA,                                   /**< Metadata for the attempted media is invalid or failed parsing */
        PLAYER_IS_BUSY,                                     /**< The device cannot currently start a new stream or do anything else */
        COULD_NOT_CONNECT_TO_STREAMING_SERVER,              /**< Player could not connect to the streaming media server hosting the attempted media */
        UNSUPPORTED
    }

}
