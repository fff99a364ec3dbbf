package com.solrovia.playfi.sdk.juke;

/**
 * The root document of the Juke API: links to everything else.
 */
public class RootJuke extends JukeResource {
}
