package com.solrovia.playfi.pandora.ui;

/**
 * Whether the shown station list is out of date: reset() after a station was played, deleted or
 * renamed marks it so, and the list then reloads on the next station change; init() (a new list)
 * clears the mark.
 */
public class NowPlayingState {

    private static final NowPlayingState INSTANCE = new NowPlayingState();

    private boolean active;

    public static NowPlayingState getInstance() {
        return INSTANCE;
    }

    public void init() {
        active = false;
    }

    public void reset() {
        active = true;
    }

    public boolean isActive() {
        return active;
    }
}
