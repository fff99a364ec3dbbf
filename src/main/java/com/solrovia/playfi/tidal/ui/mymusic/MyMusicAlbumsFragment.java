/*
 * Shows the user's favorite albums as a My Music tab. Pages are fetched through tidalManager in
 * loadAlbums, and the fragment hands itself to the base class as the album menu callbacks. When
 * onAlbumsLoaded is called, it broadcasts removedAction locally; the receiver created in
 * createContentView catches it, drops albumResultSet and reloads the list. onFinished does the
 * same reset, but only when the settings manager reports a pending refresh under this fragment's
 * key. The receiver is created with the content view and unregistered in onDestroyView, so those
 * two calls have to come in pairs.
 */
package com.solrovia.playfi.tidal.ui.mymusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.solrovia.playfi.sdk.tidal.AlbumImageSize;
import com.solrovia.playfi.sdk.tidal.AlbumResultSet;
import com.solrovia.playfi.sdk.tidal.PlaylistVisibility;
import com.solrovia.playfi.sdk.tidal.SortOrder;
import com.solrovia.playfi.sdk.tidal.TidalException;
import com.solrovia.playfi.tidal.ui.TaskListener;
import com.solrovia.playfi.tidal.ui.TidalManager;
import com.solrovia.playfi.tidal.ui.listeners.AlbumsListener;
import com.solrovia.playfi.tidal.ui.widgets.AbsAlbumsFragment;

/**
 * This class is responsible for displaying albums in the Tidal My Music tab for PlayFi.
 */
public class MyMusicAlbumsFragment extends AbsAlbumsFragment implements AlbumsListener, TaskListener {

    /**
     * Local action linking onAlbumsLoaded to the receiver below, and the only action in that
     * receiver's filter.
     */
    private final String removedAction = "com.solrovia.playfi.tidal.my_music_album_removed";
    /**
     * Replaced each time createContentView runs; onDestroyView unregisters whichever instance is
     * held here.
     */
    private BroadcastReceiver removedReceiver;

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        View view = super.createContentView(context, container, savedInstanceState);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(removedAction);
        removedReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(removedAction)) {
                    // The cached set is cleared before reloadListView so the reload does not start from
                    // the stale results.
                    albumResultSet = null;
                    reloadListView();
                }
            }
        };
        // onAlbumsLoaded sends on this same broadcast manager and onDestroyView unregisters from
        // it, so the removal broadcast reaches this receiver only between those two calls.
        getBroadcastManager().registerReceiver(removedReceiver, intentFilter);
        return view;
    }

    @Override
    protected String getLogTag() {
        return "TidalMyMusicAlbumsFragment";
    }

    /**
     * Fixed action name handed to the base class; it is not in the receiver's filter, so it never
     * triggers the reload here.
     */
    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.tidal.favorite_albums_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.tidal.favorite_albums_fail";
    }

    @Override
    protected AlbumResultSet loadAlbums(int limit, int offset) throws TidalException {
        // Limit is passed before offset, in the same order loadAlbums receives them.
        return tidalManager.getFavoriteAlbums(SortOrder.ASC, AlbumImageSize.NAME, PlaylistVisibility.ALL, limit, offset);
    }

    @Override
    protected AlbumsListener getAlbumMenuCallbacks() {
        return this;
    }

    @Override
    public void onAlbumsLoaded() {
        // Notify that an album has been removed
        Intent removeIntent = new Intent();
        removeIntent.setAction(removedAction);
        getBroadcastManager().sendBroadcast(removeIntent);
    }

    @Override
    public void onFinished() {
        // Nothing happens unless a refresh is pending under this key with a null second argument;
        // then the cached set is dropped before reloading, just as the receiver does.
        if (TidalManager.getInstance().getSettingsManager().hasPendingRefresh("MyMusicAlbumsFragment", null)) {
            albumResultSet = null;
            reloadListView();
        }
    }

    @Override
    public void onDestroyView() {
        getBroadcastManager().unregisterReceiver(removedReceiver);
        super.onDestroyView();
    }
}
