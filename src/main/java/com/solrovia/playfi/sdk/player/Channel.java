package com.solrovia.playfi.sdk.player;

/**
 * What a music service's player can do: the controls the player, the notification and the UI
 * offer for that service's tracks.
 */
public interface Channel {

    PlayerTypes.MusicService getMusicService();

    boolean isPlayEnabled();

    boolean isNextEnabled();

    boolean isPreviousEnabled();

    boolean isTrackSeekable();

    boolean isAvailable();
}
