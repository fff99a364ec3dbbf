package com.solrovia.playfi.sdk.juke;

/**
 * An entry of a playlist, linking to its track.
 */
public class Entry extends JukeResource {
}
