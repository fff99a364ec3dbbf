/*
 * Adapts the shared KKBoxSession singleton to the QueueController interface so the player can
 * drive KKBox playback for a zone. Each override forwards to a single session call and returns its
 * result unchanged.
 */
package com.solrovia.playfi.sdk.kkbox;

import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.player.PlayerTypes.MusicService;
import com.solrovia.playfi.sdk.player.QueueController;

/**
 * KKBoxDelegate implements the {@link QueueController} interface for the KK Box media service.
 */
class KKBoxDelegate implements QueueController {

    //Instance of KKBoxSession.
    private final KKBoxSession session;

    /**
     * Private so that only SingletonHolder creates an instance; every delegate therefore works on
     * the same KKBoxSession singleton.
     */
    private KKBoxDelegate() {
        this.session = KKBoxSession.getInstance();
    }

    /**
     * Returns an instance of KKBoxDelegate.
     * @return Instance of KKBoxDelegate.
     */
    static KKBoxDelegate getInstance() {
        // The JVM initializes SingletonHolder once, on the first call here, so the delegate is
        // built lazily and only one is ever created.
        return SingletonHolder.instance;
    }

    @Override
    public boolean enqueue(ZoneLayout zoneLayout) {
        // Advances to the next track in the session's song array, wrapping to index 0 after the
        // last track.
        return this.session.playNext(zoneLayout);
    }

    @Override
    public boolean remove(ZoneLayout zoneLayout) {
        // Steps back one track in the session's song array, wrapping to the last track from index
        // 0.
        return this.session.playPrevious(zoneLayout);
    }

    @Override
    public boolean contains(ZoneLayout zoneLayout) {
        // Reloads the track at the current song index.
        return this.session.replay(zoneLayout);
    }

    @Override
    public void clearQueue() {
        // Cancels both session timers, clears the account tokens and drops every cached list.
        // start has to run again to restore the context.
        this.session.clearSession();
    }

    @Override
    public void skip() {
        // Clears only the session ID and the current song; the account and the song array stay in
        // place.
        this.session.releaseSession();
    }

    @Override
    public boolean enqueueWithOptions(MusicService service, ZoneLayout zoneLayout, boolean insertAsNext) {
        // The flag is passed through, but canHandleMedia ignores it and replays the current track.
        return this.session.canHandleMedia(service, zoneLayout, insertAsNext);
    }

    @Override
    public boolean play(ZoneLayout zoneLayout) {
        return this.session.playPrevious(zoneLayout);
    }

    @Override
    public boolean playNext(ZoneLayout zoneLayout) {
        return this.session.playNext(zoneLayout);
    }

    @Override
    public boolean playWithOptions(MusicService service, ZoneLayout zoneLayout, boolean useDelegate) {
        return this.session.canHandleMedia(service, zoneLayout, useDelegate);
    }

    @Override
    public boolean restart(ZoneLayout zoneLayout) {
        return this.session.replay(zoneLayout);
    }

    private static class SingletonHolder {
        private static final KKBoxDelegate instance = new KKBoxDelegate();
    }
}
