/*
 * Shows the user's favorite Qobuz artists by giving ArtistListFragment favorite-specific values: a
 * paged fetch through session.getFavoriteArtists, artists action strings, an empty-list message
 * and a flag that marks every artist as a favorite. A local broadcast receiver, tied to the
 * content view's life, and the external refresh() both clear resultSet and call reloadListView.
 * Each acts only while the session reports the fragment as active under the string that getLogTag
 * returns.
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
import com.solrovia.playfi.qobuz.ui.widgets.ArtistListFragment;
import com.solrovia.playfi.sdk.qobuz.ArtistDataSet;
import com.solrovia.playfi.sdk.qobuz.QobuzException;
import com.polk.playfi.R;

/**
 * Extension of {@link ArtistListFragment} that fetches the user's favorite artists from Qobuz.
 */
public class FavoriteArtistsFragment extends ArtistListFragment implements Refreshable {

    //*************************************************  Members  *******************************************************

    private BroadcastReceiver favoritesReceiver;



    //**********************************************  Abstract Methods  *************************************************

    @Override
    protected int getEmptyMessageResId() {
        // Uses the same empty message as the albums and tracks tabs.
        return R.string.No_Favorite_Data_Available;
    }

    @Override
    protected String getMoreDataAction() {
        // The artists suffix keeps these actions apart from the albums and tracks tabs' actions.
        return "com.solrovia.playfi.qobuz.ui.favorites.artists_success";
    }

    @Override
    protected String shouldShowActionBar() {
        // This returns the failure action string, which pairs with the success action above.
        return "com.solrovia.playfi.qobuz.ui.favorites.artists_fail";
    }

    @Override
    protected String getLogTag() {
        // This must stay equal to the key used with isFragmentActive below, or neither the
        // broadcast nor refresh will reload the list.
        return "FavoritesArtistsFragment";
    }

    @Override
    protected ArtistDataSet executeTask(int itemOffset, int pageSize) throws QobuzException {
        // This goes through the inherited session field, while the albums tab uses qobuzManager.
        // Offset and page size are passed on unchanged.
        return session.getFavoriteArtists(itemOffset, pageSize);
    }

    @Override
    protected boolean isArtistFavorite() {
        // Each artist in this list comes from the favorites call, so all are flagged as favorites.
        return true;
    }



    //***********************************************  Override Methods  ************************************************
    @Override
    protected View createContentView(final Context inflaterContext, final ViewGroup container, final Bundle savedInstanceState) {
        View v = super.createContentView(inflaterContext, container, savedInstanceState);
        IntentFilter filter = new IntentFilter();
        // Only update_favorite_artists is admitted, so the action test inside onReceive matches
        // every delivery this receiver gets.
        filter.addAction("com.solrovia.playfi.qobuz.update_favorite_artists");
        // A new receiver is made for each view. It must be unregistered in onDestroyView, or a
        // stale receiver would keep calling reloadListView.
        favoritesReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.solrovia.playfi.qobuz.update_favorite_artists")) {
                    if (QobuzManager.getInstance().getSession().isFragmentActive("FavoritesArtistsFragment")) {
                        // Clearing resultSet before reloadListView means the reload does not run
                        // on the old artist set. Unlike refresh, this happens even if nothing was
                        // loaded yet.
                        resultSet = null;
                        reloadListView();
                    }
                }
            }
        };
        // Registration happens only after super.createContentView has built the view that
        // reloadListView will work on.
        getBroadcastManager().registerReceiver(favoritesReceiver, filter);
        return v;
    }



    //***********************************************  Interface Methods  ***********************************************

    @Override
    public void refresh() {
        // An inactive fragment, or one whose resultSet is still null, is left alone. A refresh
        // only replaces a list that has already been loaded.
        if (QobuzManager.getInstance().getSession().isFragmentActive("FavoritesArtistsFragment") && resultSet != null) {
            resultSet = null;
            reloadListView();
        }
    }



    //***********************************************  Public Methods  **************************************************

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in createContentView, one unregister per created view.
        getBroadcastManager().unregisterReceiver(favoritesReceiver);
    }
}
