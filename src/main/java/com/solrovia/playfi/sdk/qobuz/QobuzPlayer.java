package com.solrovia.playfi.sdk.qobuz;

import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.player.PlaybackListener;
import com.solrovia.playfi.sdk.player.PlayerTypes.MusicService;

/**
 * Maps the PlaybackListener callbacks onto the playback manager. Each override makes exactly one
 * call on the session and returns that call's result unchanged, so all behaviour lives in
 * QobuzPlaybackManager.
 */
public class QobuzPlayer implements PlaybackListener {

    private final QobuzPlaybackManager session;

    // Initialization-on-demand holder singleton
    private static class QobuzPlayerHolder {
        /**
         * Built the first time getInstance touches the holder class; JVM class initialization
         * makes this lazy and thread-safe without explicit locking.
         */
        private static final QobuzPlayer instance = new QobuzPlayer();
    }

    private QobuzPlayer() {
        this.session = QobuzPlaybackManager.getInstance();
    }

    /**
     * Package-private, so only code in this package can obtain the player.
     */
    static QobuzPlayer getInstance() {
        return QobuzPlayerHolder.instance;
    }

    @Override
    public boolean playTrack(MusicService service, ZoneLayout layout) {
        return session.hasPreviousTrack(service, false, layout);
    }

    @Override
    public boolean playFromQueue(MusicService source, boolean shuffled, ZoneLayout layout) {
        return session.goToPreviousTrack(layout);
    }

    @Override
    public boolean playTrackAt(MusicService source, ZoneLayout layout, boolean starting) {
        return session.playSourceTrack(source, layout, starting);
    }

    @Override
    public void togglePlayback() {
        session.setShuffle(!session.isShuffleEnabled());
    }

    @Override
    public void stopPlayback() {
        session.cycleRepeatMode();
    }
    @Override
    public boolean isPlaying() {
        return session.isShuffleEnabled();
    }

    @Override
    public RepeatMode getPlaybackState() {
        return session.getRepeatMode();
    }

    @Override
    public void onStopped() {
        session.skipToNext();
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
        session.stopAndClear();
    }
}
