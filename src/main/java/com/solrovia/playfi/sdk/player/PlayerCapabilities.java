package com.solrovia.playfi.sdk.player;

/**
 * A {@link Channel} whose service also offers shuffle, repeat, source information and artwork.
 */
public interface PlayerCapabilities extends Channel {

    boolean isShuffleEnabled();

    boolean isRepeatEnabled();

    boolean supportsSourceInfo();

    boolean supportsArtwork();
}
