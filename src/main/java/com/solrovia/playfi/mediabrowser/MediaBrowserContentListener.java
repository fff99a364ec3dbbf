package com.solrovia.playfi.mediabrowser;

/**
 * Told when the phone's media store content changes.
 */
public interface MediaBrowserContentListener {

    void onMediaContentChanged(boolean selfChange);
}
