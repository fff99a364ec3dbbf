/*
 * Process-wide holder for the SiriusXM live session: active and paused flags plus the current
 * PlayLiveTask. As a PlaybackCallback it drops the stored task when playback finishes. The holder
 * class builds the single instance on the first getInstance call.
 */
package com.solrovia.playfi.siriusxm;

import com.solrovia.playfi.siriusxm.tasks.PlayLiveTask;
import com.solrovia.playfi.siriusxm.tasks.PlaybackCallback;

public class SiriusXMSessionState implements PlaybackCallback {
    private boolean active;
    private boolean paused;
    private PlayLiveTask session;

    private SiriusXMSessionState() {
    }

    /**
     * The instance is created once, when InstanceHolder is first loaded; the getters and setters
     * below do no locking of their own.
     */
    public static synchronized SiriusXMSessionState getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * The Boolean is unboxed into the field, so callers must pass a non-null value.
     */
    public void setActive(Boolean active) {
        this.active = active;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public PlayLiveTask getSession() {
        return session;
    }

    public void setSession(PlayLiveTask session) {
        this.session = session;
    }

    @Override
    public void onPlaybackFinished() {
        // After this, getSession returns null until setSession is called again.
        if (session != null) {
            session = null;
        }
    }

    private static class InstanceHolder {
        private static final SiriusXMSessionState INSTANCE = new SiriusXMSessionState();
    }
}
