package com.solrovia.playfi.sdk.beatsmusic;

/**
 * A search hit that is an artist.
 */
public class BeatsArtistRef extends BeatsSearchItem {
}
