/*
 * Shows the user's favorite tracks as a My Music tab, fetching pages through the service passed to
 * fetchTracks. The fragment hands itself to the base class as the track menu callbacks. When
 * onSelectAll is called, it broadcasts removedAction locally; the receiver from createContentView
 * catches it, sets trackResults to null and reloads. onFinished does the same reset only when a
 * refresh is pending under this fragment's key. The receiver is registered with the content view
 * and unregistered in onDestroyView, so those two calls must stay paired.
 */
package com.solrovia.playfi.tidal.ui.mymusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.solrovia.playfi.sdk.tidal.PlaylistVisibility;
import com.solrovia.playfi.sdk.tidal.SortOrder;
import com.solrovia.playfi.sdk.tidal.TidalException;
import com.solrovia.playfi.sdk.tidal.TidalService;
import com.solrovia.playfi.sdk.tidal.TidalSortKey;
import com.solrovia.playfi.sdk.tidal.TrackResultSet;
import com.solrovia.playfi.tidal.ui.TaskListener;
import com.solrovia.playfi.tidal.ui.TidalManager;
import com.solrovia.playfi.tidal.ui.listeners.SelectionListener;
import com.solrovia.playfi.tidal.ui.widgets.AbsTracksFragment;
import com.polk.playfi.R;

/**
 * This class is responsible for displaying tracks in the Tidal My Music tab for PlayFi.
 */
public class MyMusicTracksFragment extends AbsTracksFragment implements SelectionListener, TaskListener {

    /**
     * Local action linking onSelectAll to the receiver below, and the only action in its filter.
     */
    private final String removedAction = "com.solrovia.playfi.tidal.my_music_track_removed";
    /**
     * Reassigned on each createContentView call; onDestroyView unregisters the instance held here.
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
                    trackResults = null;
                    reloadListView();
                }
            }
        };
        // Same broadcast manager that onSelectAll sends through, so its broadcast reaches this
        // receiver while the view exists.
        getBroadcastManager().registerReceiver(removedReceiver, intentFilter);
        return view;
    }

    @Override
    protected int getEmptyTextResId() {
        return R.string.Tidal_No_Favorite_Tracks_Found;
    }

    @Override
    protected String getMoreDataAction() {
        // Fixed action name for the base class; it is not in the receiver's filter, so it triggers
        // no reload here.
        return "com.solrovia.playfi.tidal.my_music_tracks_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.tidal.my_music_tracks_fail";
    }

    @Override
    protected String getLogTag() {
        return "TidalMyMusicTracksFragment";
    }

    @Override
    public TrackResultSet fetchTracks(TidalService service, int offset, int limit, Object object)
            throws TidalException {
        // The object argument is not used; offset is passed before limit, matching this method's
        // parameter order.
        return service.getFavoriteTracks(SortOrder.ASC, TidalSortKey.NAME, PlaylistVisibility.ALL, offset, limit);
    }

    @Override
    public SelectionListener getTrackMenuCallbacks() {
        return this;
    }

    /**
     * Sending removedAction here makes this fragment's own receiver drop trackResults and reload.
     */
    @Override
    public void onSelectAll() {
        // Notify that a track has been removed
        Intent removeIntent = new Intent();
        removeIntent.setAction(removedAction);
        getBroadcastManager().sendBroadcast(removeIntent);

    }

    /**
     * Clearing a selection has no effect on this tab.
     */
    @Override
    public void onClearSelection() {
    }

    @Override
    public void onFinished() {
        // Reloads only when a refresh is pending under this key with a null second argument,
        // dropping trackResults first so the reload starts fresh.
        if (TidalManager.getInstance().getSettingsManager().hasPendingRefresh("MyMusicTracksFragment", null)) {
            trackResults = null;
            reloadListView();
        }
    }

    @Override
    public void onDestroyView() {
        getBroadcastManager().unregisterReceiver(removedReceiver);
        super.onDestroyView();
    }
}
