package com.solrovia.playfi.mediabrowser;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Watches the media store: each change marks the library updated (so cached lists reload) and is
 * passed on to the listener.
 */
public class MediaStoreObserver extends ContentObserver {

    private final MediaBrowserContentListener listener;

    public MediaStoreObserver(Handler handler, MediaBrowserContentListener listener) {
        super(handler);
        this.listener = listener;
    }

    @Override
    public void onChange(boolean selfChange) {
        MediaBrowserManager.getInstance().markUpdated();
        listener.onMediaContentChanged(selfChange);
    }
}
