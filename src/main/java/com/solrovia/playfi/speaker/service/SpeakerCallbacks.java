package com.solrovia.playfi.speaker.service;

/**
 * What a now-playing screen tells the activity hosting it: playback has started (the activity
 * shows its speaker-bar tip), and the screen is going away (the activity drops what it showed).
 */
public interface SpeakerCallbacks {
    void notifyPlaybackStarted();

    void unregisterCallbacks();
}
