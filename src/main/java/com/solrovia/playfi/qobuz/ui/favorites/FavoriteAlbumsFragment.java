/*
 * Shows the user's favorite Qobuz albums by giving AbsAlbumsFragment favorite-specific values: a
 * paged fetch through qobuzManager.getFavoriteAlbums, success and fail action strings, an
 * empty-list message and a flag that marks every album as a favorite. The list can be reloaded in
 * two ways: a local broadcast receiver, registered when the content view is built and unregistered
 * in onDestroyView, and refresh() called from outside. Both reload only while the session reports
 * this fragment as active, under the same string that getLogTag returns.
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
import com.solrovia.playfi.qobuz.ui.widgets.AbsAlbumsFragment;
import com.solrovia.playfi.sdk.qobuz.AlbumDataSet;
import com.solrovia.playfi.sdk.qobuz.QobuzException;
import com.polk.playfi.R;

/**
 * Extension of {@link AbsAlbumsFragment} that fetches the user's favorite albums from Qobuz.
 */
public class FavoriteAlbumsFragment extends AbsAlbumsFragment implements Refreshable {

    //*************************************************  Members  *******************************************************

    private BroadcastReceiver favoritesReceiver;



    //**********************************************  Abstract Methods  *************************************************

    @Override
    protected String getMoreDataAction() {
        // These action strings end in albums, which sets them apart from the tracks and artists
        // tabs in the same pager.
        return "com.solrovia.playfi.qobuz.ui.favorites.albums_success";
    }

    @Override
    protected int getEmptyMessageId() {
        return R.string.No_Favorite_Data_Available;
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.qobuz.ui.favorites.albums_fail";
    }

    @Override
    protected String getLogTag() {
        // The receiver and refresh pass this same string to isFragmentActive, so changing it in
        // only one place stops both reload paths from firing.
        return "FavoritesAlbumsFragment";
    }

    @Override
    protected AlbumDataSet executeTask(int itemOffset, int pageSize) throws QobuzException {
        // The offset and page size pass through unchanged, so the caller decides which page is
        // requested.
        return qobuzManager.getFavoriteAlbums(itemOffset, pageSize);
    }

    @Override
    protected boolean isAlbumFavorite() {
        // Every album here comes from the favorites call, so each one is reported as a favorite
        // without a further check.
        return true;
    }



    //***********************************************  Override Methods  ************************************************
    @Override
    protected View createContentView(final Context inflaterContext, final ViewGroup container, final Bundle savedInstanceState) {
        View v = super.createContentView(inflaterContext, container, savedInstanceState);
        // The filter admits only the update_favorite_albums action, which is the one the receiver
        // tests for.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.playfi.qobuz.update_favorite_albums");
        favoritesReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.solrovia.playfi.qobuz.update_favorite_albums")) {
                    if (QobuzManager.getInstance().getSession().isFragmentActive("FavoritesAlbumsFragment")) {
                        // Unlike refresh, this path reloads even when albums is still null.
                        // Clearing albums first means reloadListView runs without the old cached
                        // set.
                        albums = null;
                        reloadListView();
                    }
                }
            }
        };
        // A new receiver is registered each time the content view is created. The matching
        // unregister in onDestroyView keeps it to one receiver per view.
        getBroadcastManager().registerReceiver(favoritesReceiver, filter);
        return v;
    }



    //***********************************************  Interface Methods  ***********************************************

    @Override
    public void refresh() {
        // Does nothing when this fragment is not active or when albums is still null, because then
        // there is no loaded list to replace.
        if (QobuzManager.getInstance().getSession().isFragmentActive("FavoritesAlbumsFragment") && albums != null) {
            albums = null;
            reloadListView();
        }
    }



    //***********************************************  Public Methods  **************************************************

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the receiver made in createContentView, so update broadcasts stop reaching a
        // fragment that no longer has a view.
        getBroadcastManager().unregisterReceiver(favoritesReceiver);
    }
}
