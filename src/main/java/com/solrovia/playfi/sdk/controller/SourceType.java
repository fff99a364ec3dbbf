package com.solrovia.playfi.sdk.controller;

/**
 * What a speaker is paired for.
 */
public enum SourceType {
    PLAY_FI,
    LINE_IN,
    CRITICAL_LISTENING,
    REAR_CHANNEL,
    TV_MULTIROOM,
    UPDATE
}
