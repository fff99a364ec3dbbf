package com.solrovia.playfi.sdk.player;

import java.util.HashMap;
import java.util.Map;

/**
 * Various categories of enumerated constants to be used for player playback features.
 */
public class PlaybackConstants {

    /**
     * Deprecated constants still occupy their positions, so removing one shifts the ordinal of
     * every later constant.
     */
    public enum PlaybackEvent {
        PAUSED,                                     /**< All currently playing streams have been successfully paused or one of the streams has been
                                                         previously paused from external app. */
        EXTERNAL_PAUSE,                             /**< Current stream has been successfully paused from outside of this SDK. */
        RESUMED,                                    /**< All currently paused streams have been successfully resumed. */
        PLAY_STARTED,                               /**< Current stream has successfully started playing. */
        END_OF_TRACK,                               /**< Current stream has ended playing. */
        @Deprecated
        EXTERNAL_NEXT_TRACK_REQUEST_START,          /**< Looking for the next track from outside of the SDK. */
        @Deprecated
        EXTERNAL_CURRENT_TRACK_NOT_SKIPPABLE_TO_NEXT_TRACK, /**< Current track from outside of the SDK is not skippable. */
        @Deprecated
        EXTERNAL_NEXT_TRACK_REQUEST_FINISH_SUCCESS, /**< Success in finding the next from outside of the SDK. */
        @Deprecated
        EXTERNAL_NEXT_TRACK_REQUEST_FINISH_FAIL,    /**< Failure to find the next track from outside of the SDK. */
        @Deprecated
        EXTERNAL_PREVIOUS_TRACK_REQUEST_START,      /**< Looking for the previous track from outside of the SDK. */
        @Deprecated
        EXTERNAL_CURRENT_TRACK_NOT_SKIPPABLE_TO_PREVIOUS_TRACK, /**< Returned as event when current track is not skippable to previous track. */
        @Deprecated
        EXTERNAL_PREVIOUS_TRACK_REQUEST_FINISH_SUCCESS, /**< Success in finding the previous track from outside of the SDK. */
        @Deprecated
        EXTERNAL_PREVIOUS_TRACK_REQUEST_FINISH_FAIL,/**< Failure to find the previous track from outside of the SDK. */
        @Deprecated
        EXTERNAL_REPEAT_REQUEST_START,              /**< A repeat mode request from outside of the SDK has started. */
        @Deprecated
        EXTERNAL_REPEAT_REQUEST_FINISH,             /**< A repeat mode request from outside of the SDK has finished. */
        @Deprecated
        EXTERNAL_SHUFFLE_REQUEST_START,             /**< A shuffle mode request from outside of the SDK has started. */
        @Deprecated
        EXTERNAL_SHUFFLE_REQUEST_FINISH,            /**< A shuffle mode request from outside of the SDK has finished. */
        @Deprecated
        PLAYER_BUFFER_UNDERRUN,                     /**< Buffer empty state triggered by the codec */
    }

    /**
     * @brief List of possible player errors that may occur during playback from a media source
     */
    public enum MediaError {
        /**
         * Codes are neither contiguous nor in declaration order: 12 is declared before 10, and 5
         * after 10. Identify an error by its code, never by its ordinal.
         */
        MEDIA_ERROR_UNKNOWN (1),                     /**< Unknown error occurred during playback. */
        MEDIA_ERROR_COULD_NOT_RESOLVE_HOSTNAME (3),  /**< Player could not resolve the streaming media server host attempted to reach for playback. */
        MEDIA_ERROR_OUTPUT_FILE_OR_HOST_ERROR (6),
        MEDIA_ERROR_FILE_NOT_SUPPORTED  (12),
        MEDIA_ERROR_CONNECTION_RESET_BY_PEER (10),   /**< The server hosting a given media playback reset the connection. */
        MEDIA_ERROR_FORBIDDEN (5),                   /**< The app does not have permission to play the media */
        MEDIA_ERROR_STREAM_CONTAINS_NO_DATA (4),
        MEDIA_ERROR_OUTPUT_HOST_NOT_SPECIFIED (22),
        MEDIA_ERROR_NO_ROUTE_TO_HOST (99),           /**< Connectivity problem to attempted streaming media server for given media. */
        MEDIA_ERROR_INPUT_IS_ENCRYPTED (98),         /**< The input source for playback is encrypted. */
        MEDIA_ERROR_COULD_NOT_CONNECT_TO_STREAMING_SERVER (97),  /**< Player could not connect to the streaming media server hosting the attempted media */
        MEDIA_ERROR_SERVER_DIED (100),               /**< The streaming media server died when attempting to play the given media. */
        MEDIA_ERROR_PLAYBACK_URL_INVALID (102);      /**< Playback is attempted on an URI that is invalid. */

        /**
         * This field is assigned only in the constructor.
         */
        private int code;

        MediaError(int code) {
            this.code = code;
        }

        /**
         * This accessor is package-private, so callers outside this package cannot read the code.
         */
        int getCode() {
            return code;
        }
    }

    /**
    * @brief Enum representing the different formats of streams currently supported by PlayFi
     */
    @Deprecated
    public enum StreamFormat {
        DASH,
        HLS,
        UNKNOWN;

        /**
         * DASH and HLS map to their input formats, and everything else maps to
         * INPUT_FORMAT_UNKNOWN. A null argument throws NullPointerException from the enum switch.
         */
        protected static InputFormat toInputFormat(StreamFormat checktypeStreamFormat) {
            switch(checktypeStreamFormat) {
                case DASH:
                    return InputFormat.INPUT_FORMAT_DASH;
                case HLS:
                    return InputFormat.INPUT_FORMAT_HLS;
                default:
                    return InputFormat.INPUT_FORMAT_UNKNOWN;
            }
        }
    }

    /**
     * @brief List of possible valid audio encoding format/types.
     */
    @Deprecated
    public enum InputFormat {
        /**
         * Codes -1 and 0 are non-format results, and real formats start at 10001. No constant uses
         * 10011, and RTMP (10015) is declared before 10012.
         */
        INPUT_FORMAT_NOT_SUPPORTED(-1),         /**< The input format returned by the checktype function is not supported. */
        INPUT_FORMAT_UNKNOWN(0),                /**< Unknown input format returned by the checktype function. */
        INPUT_FORMAT_MP3(10001),                /**< MP3 input format returned by the checktype function. */
        INPUT_FORMAT_FLAC(10002),               /**< FLAC input format returned by the checktype function. */
        INPUT_FORMAT_AAC(10003),                /**< AAC input format returned by the checktype function. */
        INPUT_FORMAT_WAV(10004),                /**< WAV input format returned by the checktype function. */
        INPUT_FORMAT_M4A(10005),                /**< M4A input format returned by the checktype function. */
        INPUT_FORMAT_ASF_WMAV1(10006),          /**< ASF_WMAV1 input format returned by the checktype function. */
        INPUT_FORMAT_ASF_WMAV2(10007),          /**< ASF_WMAV2 input format returned by the checktype function. */
        INPUT_FORMAT_ASF_WMAV3(10008),          /**< ASF_WMAV3 input format returned by the checktype function. */
        INPUT_FORMAT_HLS_SXM(10009),            /**< HLS_SXM input format returned by the checktype function. */
        INPUT_FORMAT_APPSRC(10010),             /**< APPSRC input format returned by the checktype function. */
        INPUT_FORMAT_RTMP(10015),               /**< RTMP input format returned by the checktype function. */
        INPUT_FORMAT_M4A_ALAC(10012),           /**< M4A_ALAC input format returned by the checktype function. */
        INPUT_FORMAT_HLS(10013),                /**< HLS input format returned by the checktype function. */
        INPUT_FORMAT_PCM(10014),                /**< PCM input format returned by the checktype function. */
        INPUT_FORMAT_AIFF(10016),               /**< AIFF input format returned by the checktype function. */
        INPUT_FORMAT_DASH(10017),               /**< DASH input format returned by the checktype function. */
        INPUT_FORMAT_HIGH_RESOLUTION_AAC(10018),/**< High Resolution AAC input format returned by the checktype function. */
        INPUT_FORMAT_CHECKTYPE_TIMEOUT(10098),  /**< Checktype has timed out. */
        INPUT_FORMAT_ENCRYPTED(10099);          /**< The input format for the source is encrypted. */

        private int code;
        /**
         * Each code must be unique: a duplicate would overwrite the earlier entry, and fromCode
         * would then return only the later constant.
         */
        private static final Map<Integer, InputFormat> formatsByCode = new HashMap<>();

        static {
            // Enum static blocks run after all constants are constructed, so values() is complete
            // here. The constructor itself cannot reach this map.
            for (InputFormat format : InputFormat.values()) {
                formatsByCode.put(format.getCode(), format);
            }
        }

        InputFormat(int code) {
            this.code = code;
        }

        int getCode() {
            return code;
        }

        /**
         * For example, fromCode(10013) returns INPUT_FORMAT_HLS, while fromCode(10011) throws
         * IllegalArgumentException. Callers must handle the exception for codes not listed.
         */
        protected static InputFormat fromCode(int code) {
            InputFormat type = formatsByCode.get(code);
            if (type == null) {
                throw new IllegalArgumentException("Unknown enum value : "+code);
            }
            return type;
        }
    }

    @Deprecated
    public enum AudioQuality {
        STANDARD,
        HIGH,
        MAX
    }
}
