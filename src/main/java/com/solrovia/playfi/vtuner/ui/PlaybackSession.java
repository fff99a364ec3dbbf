/*
 * Process-wide singleton that gates Vtuner playback and owns the search-history and favorites
 * caches, creating them lazily. playIfFree starts a PlaybackTask only while the state is FREE and
 * switches it to BUSY. The task calls refresh() when it finishes, which sets FREE again, so a
 * request made while one is running is refused. Both caches are built on first request from the
 * application context and torn down in release, after which the next getter call builds fresh
 * ones. History writes run on their own thread and share the session's monitor with release.
 */
package com.solrovia.playfi.vtuner.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovia.playfi.sdk.vtuner.StationStatus;
import com.solrovia.playfi.sdk.vtuner.Podcast;
import com.solrovia.playfi.sdk.vtuner.VtunerFacade;
import com.solrovia.playfi.sdk.vtuner.VtunerListener;
import com.solrovia.playfi.vtuner.history.SearchHistoryEntry;
import com.solrovia.playfi.vtuner.history.SearchHistoryManager;
import com.solrovia.playfi.vtuner.ui.favorite.VTunerFavoriteManager;
import com.solrovia.playfi.vtuner.ui.refresh.RefreshListener;
import com.solrovia.playfi.vtuner.ui.task.PlaybackTask;

import java.io.Serializable;
import java.util.List;

public class PlaybackSession implements VtunerListener, RefreshListener {

    public enum PlayState {
        FREE, BUSY
    }

    private FragmentNavigator sessionHelper;
    private SearchHistoryManager mediaCache;
    private VTunerFavoriteManager pageCache;

    /**
     * Starts FREE; only playIfFree sets BUSY and only refresh sets FREE.
     */
    private PlayState state = PlayState.FREE;

    /**
     * Registers itself as the facade's provider, so the first getInstance call also wires
     * VtunerFacade to this session.
     */
    private PlaybackSession() {
        VtunerFacade.getInstance().setProvider(this);
    }

    private static class InstanceHolder {
        /**
         * The holder class defers construction until the first getInstance call, and JVM class
         * initialization runs it once.
         */
        private static final PlaybackSession INSTANCE = new PlaybackSession();
    }

    public static PlaybackSession getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public FragmentNavigator getSessionHelper() {
        if (sessionHelper == null) {
            sessionHelper = FragmentNavigator.getInstance();
        }
        return sessionHelper;
    }

    public VTunerFavoriteManager getPageCache(Context context) {
        if (pageCache == null) {
            // The application context keeps the singleton from holding an activity or fragment
            // context.
            pageCache = new VTunerFavoriteManager(context.getApplicationContext());
        }
        return pageCache;
    }

    public SearchHistoryManager getMediaCache(Context context) {
        if (mediaCache == null) {
            mediaCache = new SearchHistoryManager(context.getApplicationContext());
            // Opened once on creation; release closes it and drops the reference, so a later call
            // opens a new one.
            mediaCache.open();
        }
        return mediaCache;
    }

    private void setState(PlayState state) {
        this.state = state;
    }

    public boolean playIfFree(LocalBroadcastManager broadcastManager, Bundle object, StationStatus.Playability playability) {
        boolean playing = false;
        // Refuses when already BUSY, when the bundle is null, or when playability is anything but
        // PLAYABLE, and returns true only when a task was started. The task gets this session as
        // its listener, so its completion resets the state.
        if (state.equals(PlayState.FREE) && object != null) {
            switch (playability) {
                case PLAYABLE:
                    playing = true;
                    setState(PlayState.BUSY);
                    Serializable target = object.getSerializable("com.solrovia.playfi.vtuner.extras.general_object");
                    Podcast podcast = (Podcast) object.getSerializable("com.solrovia.playfi.vtuner.extras.podcast_object");
                    new PlaybackTask(broadcastManager, this, target, podcast).execute();
                    break;
                default:
                    break;
            }
        }
        return playing;
    }

    @Override
    public void refresh() {
        setState(PlayState.FREE);
    }

    public void saveInBackground(final String key) {
        // Skipped when the cache was never created or has been released. The check is repeated
        // inside the lock because release may clear the field before the thread runs.
        if (PlaybackSession.getInstance() != null && mediaCache != null) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (PlaybackSession.this) {
                        if (mediaCache != null) {
                            mediaCache.addEntry(key);
                        }
                    }
                }
            });
            thread.start();
        }
    }

    public List<SearchHistoryEntry> getMediaItems() {
        // getMediaItems and clearMediaCache dereference mediaCache directly, so getMediaCache must
        // have created it and release must not have run since.
        return mediaCache.getEntries();
    }

    public void clearMediaCache() {
        mediaCache.clear();
    }

    @Override
    public void release() {
        // Closing under the same lock as saveInBackground keeps a pending addEntry from running
        // against a closed cache.
        synchronized (this) {
            if (mediaCache != null) {
                mediaCache.close();
                mediaCache = null;
            }
        }
        if (pageCache != null) {
            pageCache.cancelAll();
            pageCache = null;
        }
        if (sessionHelper != null) {
            // The navigator is reset but kept, unlike the two caches.
            sessionHelper.reset();
        }
    }
}
