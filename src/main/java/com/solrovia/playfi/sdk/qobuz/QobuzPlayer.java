/*
 * Adapts the LegacyServicePlayer interface to the playback manager returned by
 * QobuzPlaybackManager.getInstance(). Each override passes its arguments to a manager method and
 * returns its result. Several overrides call other overrides instead: play uses canPlay, which
 * asks hasPreviousTrack; pause uses toggleShuffle; resume uses toggleRepeat; isPlaying uses
 * isShuffleEnabled. checkType ignores its arguments and always answers UNKNOWN.
 */
package com.solrovia.playfi.sdk.qobuz;

import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.player.LegacyServicePlayer;
import com.solrovia.playfi.sdk.player.PlaybackConstants;
import com.solrovia.playfi.sdk.player.PlayerTypes.MusicService;

/**
 * Instances exist only through the private constructor, and getInstance is package-private, so
 * code outside this package cannot obtain one directly.
 */
public class QobuzPlayer implements LegacyServicePlayer {

    private final QobuzPlaybackManager session;

    // Initialization-on-demand holder singleton
    private static class QobuzPlayerHolder {
        /**
         * The holder class is initialized on first use of getInstance, which creates this object
         * exactly once.
         */
        private static final QobuzPlayer instance = new QobuzPlayer();
    }

    private QobuzPlayer() {
        this.session = QobuzPlaybackManager.getInstance();
    }

    static QobuzPlayer getInstance() {
        return QobuzPlayerHolder.instance;
    }

    @Override
    public boolean canPlay(MusicService service, ZoneLayout layout) {
        return session.hasPreviousTrack(service, false, layout);
    }

    @Override
    public boolean setPlaybackState(MusicService source, boolean shuffled, ZoneLayout layout) {
        return session.goToPreviousTrack(layout);
    }

    @Override
    public boolean playWithOptions(MusicService source, ZoneLayout layout, boolean starting) {
        return session.skipTrack(source, layout, starting);
    }

    @Override
    public void toggleShuffle() {
        // This is a read followed by a write of the manager's shuffle flag. If two calls
        // interleave, both can read the same value and write the same result.
        session.setShuffle(!session.isShuffle());
    }

    @Override
    public void toggleRepeat() {
        session.toggleRepeatMode();
    }
    @Override
    public boolean isShuffleEnabled() {
        return session.isShuffle();
    }

    @Override
    public RepeatMode getSession() {
        return session.getRepeatMode();
    }

    @Override
    public void onStopped() {
        session.stopPlayback();
    }

    @Override
    public boolean onStateChanged(MusicService service, boolean longPress, ZoneLayout layout) {
        return session.hasNextTrack(service, longPress, layout);
    }

    @Override
    public boolean onStateUpdated(MusicService service, boolean longPress, ZoneLayout layout) {
        return session.goToNextTrack(longPress, layout);
    }

    @Override
    public void onCompleted() {
        session.shutdown();
    }

    @Override
    public boolean play(MusicService service, ZoneLayout layout) {
        // Delegates to canPlay, so the answer comes from the manager's hasPreviousTrack with
        // longPress fixed to false.
        return canPlay(service, layout);
    }

    @Override
    public boolean playNext(MusicService service, boolean isPlay, ZoneLayout layout) {
        return session.goToNextTrack(isPlay, layout);
    }

    @Override
    public void pause() {
        // Goes through toggleShuffle, which flips the manager's shuffle flag.
        toggleShuffle();
    }

    @Override
    public void resume() {
        toggleRepeat();
    }

    @Override
    public boolean isPlaying() {
        return isShuffleEnabled();
    }

    /**
     * Qobuz files are plain HTTP streams.
     */
    @Override
    public PlaybackConstants.StreamFormat checkType(String url, ZoneLayout layout) {
        // Both the URL and the layout are ignored; every call returns UNKNOWN.
        return PlaybackConstants.StreamFormat.UNKNOWN;
    }
}
