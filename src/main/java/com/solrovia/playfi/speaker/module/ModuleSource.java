package com.solrovia.playfi.speaker.module;

/**
 * What a zone module's footer shows of its source: nothing yet, a connection under way, or a
 * connected zone without or with its now-playing footer.
 */
public enum ModuleSource {
    NONE,
    CONNECTING,
    CONNECTED_NO_FOOTER,
    CONNECTED_FOOTER
}
