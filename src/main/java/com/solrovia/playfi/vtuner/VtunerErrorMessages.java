package com.solrovia.playfi.vtuner;

import com.polk.playfi.R;

import java.util.Collections;
import java.util.Map;

/**
 * The messages of vTuner's error dialogs, by number: 2 is the service-unavailable message.
 */
public class VtunerErrorMessages {
    public static final Map<Integer, Integer> messages = Collections.singletonMap(2, R.string.Connection_Timeout_vTuner_Playback);

    private VtunerErrorMessages() {
    }
}
