/*
 * Shows the user's favorite Qobuz tracks by filling in AbsTracksFragment: a paged fetch through
 * the QobuzApi passed to fetchTracks, tracks action strings, the track menu as display mode, and a
 * flag that marks every track as a favorite. Tracks are reloaded either by a local broadcast
 * receiver, which exists from content-view creation until onDestroyView, or by refresh() called
 * from outside. Each path clears tracks and calls reloadListView, but only while the session
 * reports this fragment as active under its log tag.
 */
package com.solrovia.playfi.qobuz.ui.favorites;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.solrovia.playfi.qobuz.ui.QobuzManager;
import com.solrovia.playfi.qobuz.ui.refresh.Refreshable;
import com.solrovia.playfi.qobuz.ui.widgets.AbsTracksFragment;
import com.solrovia.playfi.sdk.qobuz.QobuzApi;
import com.solrovia.playfi.sdk.qobuz.QobuzException;
import com.solrovia.playfi.sdk.qobuz.TrackDataSet;
import com.polk.playfi.R;

/**
 * Extension of {@link AbsTracksFragment} that fetches the user's favorite tracks from Qobuz.
 */
public class FavoriteTracksFragment extends AbsTracksFragment implements Refreshable {

    //*************************************************  Members  *******************************************************

    private BroadcastReceiver favoritesReceiver;



    //**********************************************  Abstract Methods  *************************************************

    @Override
    protected int getEmptyMessageId() {
        // Uses the same empty message as the other favorites tabs.
        return R.string.No_Favorite_Data_Available;
    }

    @Override
    protected String getMoreDataAction() {
        // Tracks-specific action, distinct from the albums and artists tabs.
        return "com.solrovia.playfi.qobuz.ui.favorites.tracks_success";
    }

    @Override
    protected String shouldShowActionBar() {
        // This returns the tracks failure action, which pairs with the success action above.
        return "com.solrovia.playfi.qobuz.ui.favorites.tracks_fail";
    }

    @Override
    protected String getLogTag() {
        // This string is also the key given to isFragmentActive in the receiver and in refresh, so
        // both must stay equal.
        return "FavoritesTracksFragment";
    }

    @Override
    public TrackDataSet fetchTracks(QobuzApi api, int offset, int limit, Object extra) throws QobuzException {
        // Unlike the other tabs, the API arrives as a parameter. The extra argument is ignored,
        // and offset and limit are passed through as given.
        return api.getFavoriteTracks(offset, limit);
    }

    @Override
    protected int getItemDisplayMode() {
        // The display mode returned here is the qobuz_track_menu resource id.
        return R.menu.qobuz_track_menu;
    }



    //***********************************************  Override Methods  ************************************************
    @Override
    protected View createContentView(final Context inflaterContext, final ViewGroup container, final Bundle savedInstanceState) {
        View v = super.createContentView(inflaterContext, container, savedInstanceState);
        IntentFilter filter = new IntentFilter();
        // The filter admits only update_favorite_tracks, so the receiver handles nothing else.
        filter.addAction("com.solrovia.playfi.qobuz.update_favorite_tracks");
        favoritesReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.solrovia.playfi.qobuz.update_favorite_tracks")) {
                    if (QobuzManager.getInstance().getSession().isFragmentActive("FavoritesTracksFragment")) {
                        // Clearing tracks first means reloadListView runs without the old cached
                        // set. This path reloads even if tracks was never loaded, unlike refresh.
                        tracks = null;
                        reloadListView();
                    }
                }
            }
        };
        // Each created view registers a fresh receiver. onDestroyView removes it, so receivers do
        // not pile up across view recreations.
        getBroadcastManager().registerReceiver(favoritesReceiver, filter);
        return v;
    }



    //***********************************************  Interface Methods  ***********************************************

    @Override
    public void refresh() {
        // Acts only when the fragment is active and tracks is already loaded. Otherwise there is
        // no list to replace, and nothing happens.
        if (QobuzManager.getInstance().getSession().isFragmentActive("FavoritesTracksFragment") && tracks != null) {
            tracks = null;
            reloadListView();
        }
    }

    @Override
    public boolean isTrackFavorite() {
        // Every track shown comes from the favorites call, so each one counts as a favorite.
        return true;
    }



    //***********************************************  Public Methods  **************************************************

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters the receiver from createContentView, ending broadcast reloads once the view
        // is gone.
        getBroadcastManager().unregisterReceiver(favoritesReceiver);
    }
}
