package com.solrovia.playfi;

import com.solrovia.playfi.sdk.controller.SpeakerEnums;

/**
 * Holds the default speaker model.
 */
public class DefaultModelHolder
{
    /**
     * Static final, so every reader gets POLK_OMNI.
     */
    public static final SpeakerEnums.SpeakerModel defaultModel = SpeakerEnums.SpeakerModel.POLK_OMNI;
}
