package com.solrovia.playfi.sdk.player;

import com.solrovia.playfi.sdk.controller.SpeakerEnums;

/**
 * Interface for performing checktype on audio streams to determine stream format including HLS and DASH.
 */
public interface MediaUrlChecker {
    /**
     * Performs the checktype operation on the URL to determine stream format.
     *
     * @param url
     *          The url to check the type of
     * @param layout
     *          The {@link SpeakerEnums.ZoneLayout ZoneLayout} the URL was called for
     * @return The detected {@link PlaybackConstants.StreamFormat StreamFormat}
     */
    PlaybackConstants.StreamFormat checkType(String url, SpeakerEnums.ZoneLayout layout);
}
