/*
 * Lists the session kinds that MultiRoomSession uses to gate naming, artwork, availability and
 * playback checks.
 */
package com.solrovia.playfi.sdk.controller;

/**
 * Supported session types
 */
@Deprecated
public enum SessionType {
    PLAYFI_SPOTIFY_SESSION,
    PLAYFI_REMOTE_VOLUME_SESSION,
    PLAYFI_DIRECT_STREAM_SESSION,
    PLAYFI_REDISTRIBUTION_SESSION,
    PLAYFI_TV_MULTIROOM_SESSION,
    PLAYFI_EXTERNAL_SOURCE_SESSION
}
