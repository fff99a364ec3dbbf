package com.solrovia.playfi.sdk.config;

import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.PlaybackSourceListener;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;

/**
 * Playback source listener that forwards its calls to the PandoraManager singleton.
 */
class PlayerFacade implements PlaybackSourceListener {
    /**
     * This is fixed when the singleton is built and never replaced, so every call goes to the same
     * manager instance.
     */
    private final PandoraManager playerCore;     // Label - PandoraManager Object : The manager the calls are forwarded to

    /**
     * Private constructor that gets the PandoraManager instance.
     */
    private PlayerFacade() {
        // This runs only once, when InstanceHolder is first initialized. The manager singleton is
        // looked up on the first getInstance call and not before.
        playerCore = PandoraManager.getInstance();
    }

    /**
     * The getter for the PlayerFacade instance.
     *
     * @return The singleton PlayerFacade instance
     */
    static PlayerFacade getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Forwards the play state and zone to the manager.
     *
     * @param state  Play source, not used here.
     * @param isPlay play/pause state of the update.
     * @param zone   Zone of the update.
     * @return The manager's result.
     */
    @Override
    public boolean onStateUpdated(PlayerTypes.MusicService state, boolean isPlay, SpeakerEnums.ZoneLayout zone) {
        // The play source is ignored. Only the play state and the zone reach the manager.
        return playerCore.skipTrack(isPlay, zone);
    }

    /**
     * @return Whether a current track exists and is valid
     */
    @Override
    public boolean hasNext() {
        // The null check comes first, so isValid is never called on a missing track.
        return playerCore.getCurrentTrack() != null && playerCore.getCurrentTrack().isValid();
    }

    @Override
    public void onStopped() {
        playerCore.release();
    }

    /**
     * @param isPlaying Forwarded to the manager
     * @return The manager's result
     */
    @Override
    public boolean onStateChanged(PlayerTypes.MusicService source, boolean isPlaying, SpeakerEnums.ZoneLayout zone) {
        // Source and zone are dropped. Only the playing flag is passed on.
        return playerCore.canSkip(isPlaying);
    }

    @Override
    public void onCompleted() {
        playerCore.resetStations();
    }

    /**
     * @param repeat Forwarded to the manager
     */
    @Override
    public void setRepeat(boolean repeat) {
        playerCore.setEnabled(repeat);
    }

    /**
     * Checks whether the manager can be configured; if not, reports PARTNER_NOT_SUPPORTED for the zone.
     *
     * @param zone Zone the check is made for.
     * @return Whether the manager could be configured
     */
    @Override
    public boolean isCurrent(SpeakerEnums.ZoneLayout zone) {
        // configureFromDevice runs on every check and is not cached.
        boolean zoneAvailable = playerCore.configureFromDevice();
        if (!zoneAvailable) {
            // The two commands and the tracking call run only when configuration failed, in this
            // order, before false is returned.
            PlayerManager.getInstance().dispatchCommand(391808, new Object[]{"fe23ht2207d99r74oif169a5fwz035h634g65q64", zone});
            PlayerManager.getInstance().invokeCommand(zone, 9932677, new Object[0]);
            ErrorHandler.getInstance().reportError(ResultCode.PARTNER_NOT_SUPPORTED, zone);
        }
        return zoneAvailable;
    }

    /**
     * @param options Forwarded to the manager
     */
    @Override
    public boolean playFromSource(Device options, SpeakerEnums.ZoneLayout zone) {
        return playerCore.configurePartner(options, zone);
    }

    /**
     * @param action Forwarded to the manager
     * @param zone   Forwarded to the manager
     * @param resume Forwarded to the manager
     * @return The manager's result
     */
    @Override
    public boolean playWithOptions(PlayerTypes.MusicService action, SpeakerEnums.ZoneLayout zone, boolean resume) {
        return playerCore.isActiveFor(action, zone, resume);
    }

    /**
     * The player's question whether a listener's skip may go ahead: not during an ad, nor past the
     * station's skip limit.
     */
    @Override
    public boolean canSkip(Device device, SpeakerEnums.ZoneLayout zone) {
        return playerCore.canSkip(true);
    }

    /**
     * The next track of the station; a listener's skip (isPlay) counts against the skip limit, a
     * track's end does not.
     */
    @Override
    public boolean playNext(PlayerTypes.MusicService service, boolean isPlay, SpeakerEnums.ZoneLayout zone) {
        return playerCore.skipTrack(isPlay, zone);
    }

    /** After a reconnect the station goes on only while the device is signed in. */
    @Override
    public boolean prepareRestart(SpeakerEnums.ZoneLayout zone) {
        return playerCore.isAssociated();
    }

    // Singleton initializer holder for the PlayerFacade object
    private static class InstanceHolder {
        /**
         * The JVM initializes this holder class once, on first access. The instance is therefore
         * created lazily and only once, even when several threads call getInstance.
         */
        private static final PlayerFacade INSTANCE = new PlayerFacade();
    }
}
