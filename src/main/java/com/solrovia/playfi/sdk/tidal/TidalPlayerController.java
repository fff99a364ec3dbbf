/*
 * Adapts the player's PlaybackEventHandler callbacks to the shared PlayFiTidalSingleton and holds
 * no state besides that reference. Each callback forwards its zone and flags to one manager method
 * and returns its result, so navigation, shuffle and repeat behavior are decided by the manager.
 * One instance is built lazily through the holder class.
 */
package com.solrovia.playfi.sdk.tidal;

import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.player.PlaybackEventHandler;
import com.solrovia.playfi.sdk.player.PlayerTypes.MusicService;

class TidalPlayerController implements PlaybackEventHandler {
    /**
     * Fetched once in the constructor and never replaced.
     */
    private final PlayFiTidalSingleton manager;

    private TidalPlayerController() {
        this.manager = PlayFiTidalSingleton.getInstance();
    }

    static TidalPlayerController getInstance() {
        // The JVM initializes the nested holder class on first access and does so thread-safely,
        // so only one controller is ever built.
        return TidalPlayerController.InstanceHolder.INSTANCE;
    }

    @Override
    public boolean canPlay(MusicService service, ZoneLayout zone) {
        return manager.canGoPrevious(service, zone);

    }

    @Override
    public boolean onStateUpdated(MusicService service, boolean wrap, ZoneLayout zone) {
        // Both this and setPlaybackState call playPrevious with the same arguments; the service
        // argument is not passed on.
        return manager.playPrevious(wrap, zone);
    }

    @Override
    public boolean setPlaybackState(MusicService service, boolean wrap, ZoneLayout zone) {
        return manager.playPrevious(wrap, zone);
    }

    @Override
    public boolean playWithOptions(MusicService service, ZoneLayout zone, boolean forward) {
        return manager.handleSkip(service, zone, forward);
    }

    @Override
    public void onStopped() {
        manager.cancelPendingCallbacks();
    }

    @Override
    public boolean onStateChanged(MusicService service, boolean forward, ZoneLayout zone) {
        return manager.canAdvance(service, forward, zone);
    }

    @Override
    public boolean playNext(MusicService service, boolean forward, ZoneLayout zone) {
        return manager.playNext(forward, zone);
    }

    @Override
    public void onCompleted() {
        manager.clearListenerCallback();
    }

    @Override
    public void toggleShuffle() {
        // Flips the manager's current shuffle flag instead of keeping a local copy.
        manager.setShuffleEnabled(!manager.isShuffleEnabled());
    }

    @Override
    public void toggleRepeat() {
        // The order of repeat modes is handled entirely by the manager.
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
