/*
 * Shows the favorites playlist screen: the favorite-tracks entry, then the user's own playlists,
 * then friends' playlists. The whole set is fetched in one call, so the base load task marks the
 * first result as having no more data. A receiver registered in createContentView listens for
 * favorite-playlist and playlist-track updates. Both that receiver and reloadIfStale consume the
 * "FavoritePlaylistsFragment" mark, which FavoriteActions tasks add on success before sending the
 * track-update broadcast, so the mark is already present when the broadcast arrives. Only a
 * consumed mark clears playlistData and forces a reload.
 */
package com.solrovia.playfi.deezer.ui.playlist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.solrovia.playfi.deezer.ui.DeezerMainController;
import com.solrovia.playfi.deezer.ui.Refreshable;
import com.solrovia.playfi.sdk.deezer.DeezerException;
import com.solrovia.playfi.sdk.deezer.PlaylistDataSet;
import com.polk.playfi.R;

/**
 * Fragment for displaying custom playlists.
 */
public class MyPlaylistsFragment
        extends BasePlaylistsFragment
        implements Refreshable {

    /**
     * Null until createContentView runs, which is why onDestroyView checks it before
     * unregistering.
     */
    private BroadcastReceiver updateReceiver;

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        View root = super.createContentView(context, container, savedInstanceState);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrovia.playfi.deezer.update_favorite_playlist");
        intentFilter.addAction("com.solrovia.playfi.deezer.update_playlist_tracks");
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("com.solrovia.playfi.deezer.update_favorite_playlist")
                        || action.equals("com.solrovia.playfi.deezer.update_playlist_tracks")) { // Due to the favorite playlist showing the playlist tracks count.
                    // Reset this fragment's playlist data set so that the reload asks the server
                    // instead of just reloading the local playlistData
                    if (DeezerMainController.getInstance().getSuggestionStore().removeItem("FavoritePlaylistsFragment")) {
                        // A reload happens only if a mark was removed, so repeated broadcasts
                        // after one change reload just once.
                        playlistData = null;
                        reloadListView();
                    }
                }
            }
        };
        // Each registration here pairs with the guarded unregister call in onDestroyView.
        getBroadcastManager().registerReceiver(updateReceiver, intentFilter);

        return root;
    }
    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        return getString(R.string.Playlists);
    }

    @Override
    protected PlaylistDataSet loadMyPlaylists(int offset) throws DeezerException {
        // The offset is not passed on. The service returns a FavoritePlaylistDataSet, which the
        // base task always flags as NoMoreData.
        return deezerManager.getFavoritePlaylistDataSet();
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.deezer.my_playlists_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.deezer.my_playlists_fail";
    }

    @Override
    protected String getLogTag() {
        return "DeezerMyPlaylistsFragment";
    }

    @Override
    public void onDestroyView() {
        if (updateReceiver != null) {
            getBroadcastManager().unregisterReceiver(updateReceiver);
        }
        super.onDestroyView();
    }

    @Override
    public void reloadIfStale() {
        // This is the same consume-then-reload step as the receiver. Whichever of the two runs
        // first clears the mark, so the other then does nothing.
        if (DeezerMainController.getInstance().getSuggestionStore().removeItem("FavoritePlaylistsFragment")) {
            playlistData = null;
            reloadListView();
        }
    }
}
