package com.solrovia.playfi.sdk.tidal;

import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.player.PlaybackEventHandler;
import com.solrovia.playfi.sdk.player.PlayerTypes.MusicService;

class TidalPlayerController implements PlaybackEventHandler {
    private final PlayFiTidalSingleton manager;

    private TidalPlayerController() {
        this.manager = PlayFiTidalSingleton.getInstance();
    }

    static TidalPlayerController getInstance() {
        return TidalPlayerController.InstanceHolder.INSTANCE;
    }

    @Override
    public boolean play(MusicService service, ZoneLayout zone) {
        return manager.play(service, zone);

    }

    @Override
    public boolean setRepeatAll(MusicService service, boolean repeatAll, ZoneLayout zone) {
        return manager.setRepeatAll(repeatAll, zone);
    }

    @Override
    public boolean stop(MusicService service, ZoneLayout zone, boolean clearTrack) {
        return manager.stop(service, zone, clearTrack);
    }

    @Override
    public void cancelPendingCallbacks() {
        manager.cancelPendingCallbacks();
    }

    @Override
    public boolean skip(MusicService service, boolean next, ZoneLayout zone) {
        return manager.skip(service, next, zone);
    }

    @Override
    public boolean setPlaying(MusicService service, boolean play, ZoneLayout zone) {
        return manager.setPlaying(play, zone);
    }

    @Override
    public void clearListenerCallback() {
        manager.clearListenerCallback();
    }

    @Override
    public void toggleShuffle() {
        manager.setShuffleEnabled(!manager.isShuffleEnabled());
    }

    @Override
    public void cycleRepeatMode() {
        manager.cycleRepeatMode();
    }

    @Override
    public boolean isShuffleEnabled() {
        return manager.isShuffleEnabled();
    }

    @Override
    public RepeatMode getRepeatMode() {
        return manager.getRepeatMode();
    }

    private static class InstanceHolder {
        private static final TidalPlayerController INSTANCE = new TidalPlayerController();
    }
}
