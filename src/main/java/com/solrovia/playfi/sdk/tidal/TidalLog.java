package com.solrovia.playfi.sdk.tidal;

import com.solrovia.playfi.sdk.controller.PlayFiController;

/**
 * A class in order for the SDK to log messages.
 */
class TidalLog {
    /**
     * Fetched once when TidalLog is initialized and reused for every log call.
     */
    private static final PlayFiController logger = PlayFiController.getInstance(); // need to access PlayFiController logging methods

    static void log(String message, String tag){
        final int TIDAL_TEXT_COLOR = 0x3BC650;
        logger.log(0, TIDAL_TEXT_COLOR, message, tag);
    }
}
