package com.solrovia.playfi.tidal.ui;

/**
 * Where queued tracks go: right after the playing track, or at the end of the queue.
 */
public enum QueueMode {
    NEXT,
    LAST
}
