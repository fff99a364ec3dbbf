/*
 * Shows the user's favorite artists as a My Music tab, fetching pages from tidalService in
 * fetchArtists. The fragment registers itself as the artist menu callbacks. When onPlaylistsLoaded
 * is called, it broadcasts removedAction locally; the receiver built in createContentView catches
 * it, sets results to null and reloads the list. onFinished does the same reset only when a
 * pending refresh is recorded under this fragment's key. The receiver lives from createContentView
 * to onDestroyView, so those calls must stay paired.
 */
package com.solrovia.playfi.tidal.ui.mymusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.solrovia.playfi.sdk.tidal.ArtistFilter;
import com.solrovia.playfi.sdk.tidal.ArtistResultSet;
import com.solrovia.playfi.sdk.tidal.PlaylistVisibility;
import com.solrovia.playfi.sdk.tidal.SortOrder;
import com.solrovia.playfi.sdk.tidal.TidalException;
import com.solrovia.playfi.tidal.ui.TaskListener;
import com.solrovia.playfi.tidal.ui.TidalManager;
import com.solrovia.playfi.tidal.ui.listeners.PlaylistsListener;
import com.solrovia.playfi.tidal.ui.widgets.ArtistResultsFragment;
import com.polk.playfi.R;

/**
 * This class is responsible for displaying artists in the Tidal My Music tab for PlayFi. This class extends the {@link
 * com.solrovia.playfi.tidal.ui.widgets.ArtistResultsFragment} class.
 */
public class MyMusicArtistsFragment extends ArtistResultsFragment implements PlaylistsListener, TaskListener {
    /**
     * Local action tying onPlaylistsLoaded to the receiver below, and the only action that
     * receiver listens for.
     */
    private final String removedAction = "com.solrovia.playfi.tidal.my_music_artist_removed";
    /**
     * Overwritten on every createContentView call; onDestroyView unregisters the instance held
     * here.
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
                    // Results are cleared before reloadListView so the reload does not reuse the stale
                    // set.
                    results = null;
                    reloadListView();
                }
            }
        };
        // Registered on the same broadcast manager that onPlaylistsLoaded sends through, so a
        // removal sent while the view exists triggers a reload.
        getBroadcastManager().registerReceiver(removedReceiver, intentFilter);
        return view;
    }

    @Override
    protected String getLogTag() {
        return "TidalMyMusicArtistsFragment";
    }

    @Override
    protected String getMoreDataAction() {
        // Fixed action name for the base class; the receiver's filter does not include it, so it
        // causes no reload here.
        return "com.solrovia.playfi.tidal.my_music_artist_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.tidal.my_music_artist_fail";
    }

    @Override
    protected int getEmptyTextResId() {
        // Resource id of the text shown when the favorites list comes back empty.
        return R.string.Tidal_No_Favorite_Artists_Found;
    }

    @Override
    protected ArtistResultSet fetchArtists(int limit, int offset) throws TidalException {
        // Favorites are requested in ascending order, with limit passed before offset, matching
        // fetchArtists' own parameter order.
        return tidalService.getFavoriteArtists(
                SortOrder.ASC,
                ArtistFilter.NAME,
                PlaylistVisibility.ALL,
                limit,
                offset);
    }

    @Override
    protected PlaylistsListener getArtistMenuCallbacks() {
        return this;
    }

    @Override
    public void onPlaylistsLoaded() {
        // Notify that an artist has been removed
        Intent removeIntent = new Intent();
        removeIntent.setAction(removedAction);
        getBroadcastManager().sendBroadcast(removeIntent);
    }

    @Override
    public void onFinished() {
        // Reloads only when a refresh is pending under this key with a null second argument,
        // clearing results first so the reload starts from nothing.
        if (TidalManager.getInstance().getSettingsManager().hasPendingRefresh("MyMusicArtistsFragment", null)) {
            results = null;
            reloadListView();
        }
    }

    @Override
    public void onDestroyView() {
        getBroadcastManager().unregisterReceiver(removedReceiver);
        super.onDestroyView();
    }
}
