package com.solrovia.playfi.qobuz.ui;

/**
 * Where items are put in the play queue: after the current track or at the end.
 */
public enum QueuePosition {
    NEXT, LAST
}
