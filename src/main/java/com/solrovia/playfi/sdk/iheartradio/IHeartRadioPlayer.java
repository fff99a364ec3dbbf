package com.solrovia.playfi.sdk.iheartradio;

import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.player.ServiceCallback;
import com.solrovia.playfi.sdk.player.PlaybackConstants.StreamFormat;
import com.solrovia.playfi.sdk.player.PlayerTypes.MusicService;

/**
 * Player class used to interface with iHeartRadio.  There is only one instance of this class.
 */
public class IHeartRadioPlayer implements ServiceCallback {

    /**
     * Assigned only in the constructor, from the playback manager's own singleton. Nearly every
     * override forwards its call to it.
     */
    private IHeartRadioPlaybackManager service;

    // *********************************************************************************************
    // region Overrides

    @Override
    public boolean play(final MusicService type, ZoneLayout zoneLayout) {
        // Returns true without contacting the playback manager.
        return isEnabled();
    }

    @Override
    public boolean setPlaybackState(final MusicService musicService, final boolean isPlaying, final ZoneLayout zoneLayout) {
        return service.playPrevious(musicService, isPlaying, zoneLayout);
    }

    public void updateMetadata(final ZoneLayout zoneLayout, final String szArtist, final String szTrack, final String szNextArtist, final String szNextTrack, final String szZoneName) {
        service.submitVote(zoneLayout, szArtist, szTrack, szNextArtist, szNextTrack, szZoneName);

    }

    @Override
    public void toggleShuffle() {
        service.setShuffle(!service.isShuffleEnabled());
    }

    @Override
    public void toggleRepeat() {
        service.cycleRepeatMode();
    }

    @Override
    public boolean isShuffleEnabled() {
        return service.isShuffleEnabled();
    }

    @Override
    public RepeatMode getRepeatMode() {
        return service.getRepeatMode();
    }

    @Override
    public StreamFormat checkType(final String url, final ZoneLayout zoneLayout) {
        return service.getPlaybackTypeForUrl(url, zoneLayout);
    }
    // endregion
    // *********************************************************************************************

    // *********************************************************************************************
    // region Internal Methods

    /**
     * Private constructor.
     */
    private IHeartRadioPlayer() {
        // This is the only assignment, so every call goes to the same manager for the player's
        // lifetime.
        service = IHeartRadioPlaybackManager.getInstance();
    }
    // endregion
    // *********************************************************************************************

    // *********************************************************************************************
    // region Public (external) methods

    @Override
    public void onStopped() {
        service.stopAndClear();
    }

    @Override
    public boolean onStateChanged(final MusicService service, final boolean artist, ZoneLayout zoneLayout) {
        // The parameter named service hides the field, so this. is needed to reach the playback
        // manager.
        return this.service.playFromSource(service, artist, zoneLayout);
    }

    @Override
    public boolean playNext(final MusicService musicService, final boolean isPlaying, final ZoneLayout zoneLayout) {
        return service.playNext(musicService, isPlaying, zoneLayout);
    }

    @Override
    public void onCompleted() {
        // Always reports STREAM_STOPPED as the end reason, whatever caused the stop.
        service.reportStreamStopped(StreamReporting.ReportStage.StreamEndReason.STREAM_STOPPED);
    }

    /**
     * Plays a track from the iHeartRadio MusicService using custom options.
     *
     * @param service     The MusicService of which to play the track from.
     * @param zoneLayout The ZoneLayout of the SpeakerController the track is intended to play on.
     * @param residual    Option passed on to the playback manager.
     * @return True if successful, false if not.
     */
    @Override
    public boolean playWithOptions(final MusicService service, ZoneLayout zoneLayout, final boolean residual) {
        // As in onStateChanged, this.service is the manager, while service alone is the
        // MusicService argument.
        return this.service.playWithOptions(service, zoneLayout, residual);
    }

    /**
     * Custom radio is restarted after a reconnect by resuming its source.
     */
    @Override
    public boolean restart(final MusicService service, final boolean isPlaying, ZoneLayout zoneLayout) {
        return this.service.playWithOptions(service, zoneLayout, isPlaying);
    }

    /**
     * A failed next is never final here: the player only resumes its updates.
     */
    @Override
    public boolean prepareNext(final MusicService service, final boolean isPlaying, ZoneLayout zoneLayout) {
        return false;
    }

    @Override
    public boolean canPlay(final MusicService service, ZoneLayout zoneLayout) {
        return isEnabled();
    }

    @Override
    public boolean onStateUpdated(final MusicService service, final boolean isPlaying, ZoneLayout zoneLayout) {
        return false;
    }
    // endregion
    // *********************************************************************************************

    // *********************************************************************************************
    // region Internal (private) methods

    /**
     * Check iHeartRadio is enabled.
     *
     * @return always true
     */
    private boolean isEnabled() {
        return true;
    }

    /**
     * Holds the single instance, created on first access.
     */
    private static class SingletonHolder {
        /**
         * Holder idiom: the JVM creates the instance once, thread-safely and without locking, when
         * getInstance first touches this class.
         */
        private static final IHeartRadioPlayer INSTANCE = new IHeartRadioPlayer();
    }

    static IHeartRadioPlayer getInstance() {
        // Package-private, so only code in this package can obtain the player.
        return SingletonHolder.INSTANCE;
    }
    // endregion
    // *********************************************************************************************
}
