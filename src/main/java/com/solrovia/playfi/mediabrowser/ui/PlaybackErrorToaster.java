/*
 * Picks a localized string resource for a PlayerError and shows it to the user as a long toast;
 * cases not listed fall through to a generic format-error message.
 */
package com.solrovia.playfi.mediabrowser.ui;

import android.content.Context;
import android.widget.Toast;

import com.solrovia.playfi.sdk.player.PlayerTypes.PlayerError;
import com.polk.playfi.R;

public class PlaybackErrorToaster {

    public static void showPlayError(Context context, PlayerError success) {
        int messageId;
        // The success argument must be non-null, because switching on a null enum throws a
        // NullPointerException before any message is chosen.
        switch (success) {
            // A file that is too small and audio that is too short share one message.
            case FILE_SIZE_TOO_SMALL:
            case AUDIO_DURATION_TOO_SHORT:
                messageId = R.string.File_Format_Error_Too_Short;
                break;
            case UNKNOWN_FILE_FORMAT:
                messageId = R.string.File_Format_Error_Unknown;
                break;
            case BIT_DEPTH_NOT_SUPPORTED:
                messageId = R.string.File_Format_Error_Bit_Depth;
                break;
            case NUMBER_OF_CHANNELS_NOT_SUPPORTED:
                messageId = R.string.File_Format_Error_Channels;
                break;
            case SAMPLE_RATE_NOT_SUPPORTED:
                messageId = R.string.File_Format_Error_Sample_Rate;
                break;
            // A busy player gets a please-wait message rather than a format error.
            case PLAYER_IS_BUSY:
                messageId = R.string.Please_Wait;
                break;
            case UNSUPPORTED_FILE_FORMAT:
                messageId = R.string.File_Format_Error_Unsupported;
                break;
            // Every other value, NO_ERROR included, ends up here.
            default:
                messageId = R.string.File_Format_Error_Generic;
                break;
        }

        Toast.makeText(context, messageId, Toast.LENGTH_LONG).show();
    }
}
