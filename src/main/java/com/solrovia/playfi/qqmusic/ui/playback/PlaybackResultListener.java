package com.solrovia.playfi.qqmusic.ui.playback;

import com.solrovia.playfi.sdk.player.PlayerTypes;

/**
 * Told how starting playback of a song list ended.
 */
public interface PlaybackResultListener {

    void onPlaybackResult(PlayerTypes.PlayerError error);
}
