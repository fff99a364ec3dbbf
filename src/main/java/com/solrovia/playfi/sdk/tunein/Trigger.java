package com.solrovia.playfi.sdk.tunein;

/**
 * What caused a listening report.
 */
public enum Trigger {
    STOP,
    PERIODIC,
    PAUSE,
    FAIL,
    END
}
