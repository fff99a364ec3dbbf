/*
 * Routes the player's DLNA transport calls to the shared engine, one engine call per method, and
 * returns the engine's result unchanged.
 */
package com.solrovia.playfi.sdk.dlna;

import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.ActivityListener;
import com.solrovia.playfi.sdk.player.PlayerTypes;

/**
 * Adapts the DLNA engine to the player's DLNA delegate (ActivityListener). Every call forwards to the shared
 * PlayFiDlnaSingleton, so this class keeps no state of its own.
 */
class DlnaPlayer implements ActivityListener {
    private PlayFiDlnaSingleton engine = PlayFiDlnaSingleton.getInstance();

    private DlnaPlayer(){

    }

    /**
     * Package-private accessor. The holder class builds the single instance on first use.
     */
    static DlnaPlayer getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        private static final DlnaPlayer INSTANCE = new DlnaPlayer();
    }

    @Override
    public boolean playNext(SpeakerEnums.ZoneLayout layout) {
        return engine.playNextTrack(layout);
    }

    @Override
    public boolean playPrevious(boolean stepBack, SpeakerEnums.ZoneLayout layout) {
        return engine.playPrevious(stepBack, layout);
    }

    @Override
    public boolean playWithOptions(PlayerTypes.MusicService service, SpeakerEnums.ZoneLayout layout, boolean force) {
        return engine.startMedia(service, layout, force);
    }

    @Override
    public void toggleShuffle() {
        // Reads the engine's active flag and writes back its negation in two separate calls.
        // isShuffleEnabled reports that same flag.
        engine.setActive(!engine.isActive());
    }

    @Override
    public void toggleRepeat() {
        engine.toggleRepeatMode();
    }

    @Override
    public void stop() {
        // Releases the engine's caches, the same action DlnaManager.stop takes.
        engine.releaseCaches();
    }

    @Override
    public boolean isShuffleEnabled() {
        return engine.isActive();
    }

    @Override
    public RepeatMode getRepeatMode() {
        return engine.getRepeatMode();
    }
}
