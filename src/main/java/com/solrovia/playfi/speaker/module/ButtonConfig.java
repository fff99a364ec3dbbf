package com.solrovia.playfi.speaker.module;

import com.solrovia.playfi.sdk.player.PlayerTypes;

/**
 * The now-playing buttons of one source: which are shown and with which icon (shuffle and repeat
 * are built in but no screen shows them). Built by ApplicationSingleton.getButtonConfig from the
 * source's capabilities.
 */
public class ButtonConfig {

    private final boolean playPauseVisible;
    private final boolean forwardVisible;
    private final boolean previousVisible;
    private final int previousIcon;
    private final int playPauseIcon;
    private final int forwardIcon;

    public ButtonConfig(PlayerTypes.MusicService service, boolean playPauseVisible, boolean forwardVisible,
                        boolean previousVisible, boolean shuffleVisible, boolean repeatVisible, int previousIcon,
                        int playPauseIcon, int forwardIcon, int shuffleIcon, int repeatIcon) {
        this.playPauseVisible = playPauseVisible;
        this.forwardVisible = forwardVisible;
        this.previousVisible = previousVisible;
        this.previousIcon = previousIcon;
        this.playPauseIcon = playPauseIcon;
        this.forwardIcon = forwardIcon;
    }

    public boolean isPlayPauseVisible() {
        return playPauseVisible;
    }

    public int getPlayPauseIcon() {
        return playPauseIcon;
    }

    public boolean isForwardVisible() {
        return forwardVisible;
    }

    public int getForwardIcon() {
        return forwardIcon;
    }

    public boolean isPreviousVisible() {
        return previousVisible;
    }

    public int getPreviousIcon() {
        return previousIcon;
    }
}
