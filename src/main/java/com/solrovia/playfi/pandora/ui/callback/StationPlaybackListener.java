package com.solrovia.playfi.pandora.ui.callback;

import com.solrovia.playfi.sdk.player.PlayerTypes.PlayerError;

/**
 * Told how starting a station's playback ended.
 */
public interface StationPlaybackListener {

    void onStationLoaded(PlayerError result);
}
