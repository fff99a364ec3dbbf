package com.solrovia.playfi.amazon.ui;

/**
 * A now playing screen told when it is shown again on top of the Amazon screens.
 */
public interface NowPlayingListener {
    void onNowPlayingVisible();
}
