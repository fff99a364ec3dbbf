package com.solrovia.playfi.sdk.dlna;

import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.PlaybackControl;
import com.solrovia.playfi.sdk.player.PlayerTypes;

/**
 * Adapts the DLNA engine to PlaybackControl. Every call forwards to the shared
 * PlayFiDlnaSingleton, so this class keeps no state of its own.
 */
class DlnaPlayer implements PlaybackControl {
    private PlayFiDlnaSingleton engine = PlayFiDlnaSingleton.getInstance();

    private DlnaPlayer(){

    }

    static DlnaPlayer getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The instance is created on the first getInstance call, and class initialization makes that
     * creation thread-safe.
     */
    private static class InstanceHolder {
        private static final DlnaPlayer INSTANCE = new DlnaPlayer();
    }

    @Override
    public boolean isZoneActive(SpeakerEnums.ZoneLayout layout) {
        return engine.isZoneActive(layout);
    }

    @Override
    public boolean playAdjacent(boolean force, SpeakerEnums.ZoneLayout layout) {
        return engine.playAdjacent(force, layout);
    }

    @Override
    public void pause() {
        engine.pause();
    }

    @Override
    public void resume() {
        engine.resume();
    }

    @Override
    public boolean play(PlayerTypes.MusicService service, SpeakerEnums.ZoneLayout layout, boolean force) {
        return engine.play(service, layout, force);
    }

    @Override
    public void toggleActive() {
        engine.setActive(!engine.isActive());
    }

    @Override
    public void stop() {
        engine.stop();
    }

    @Override
    public boolean isActive() {
        return engine.isActive();
    }

    @Override
    public RepeatMode getRepeatMode() {
        return engine.getRepeatMode();
    }
}
