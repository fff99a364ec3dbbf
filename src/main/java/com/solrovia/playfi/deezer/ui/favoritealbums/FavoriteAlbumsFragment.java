/*
 * Shows the user's favorite albums by giving the shared albums list base its page loader, title,
 * broadcast action names, menu and log tag. The list is refreshed in two ways: by a local
 * broadcast receiver that lives as long as the content view, and by reloadIfStale from
 * Refreshable. Both consume the "FavoriteAlbumsFragment" mark in the suggestion store, which the
 * favorite-track task in FavoriteActions adds on success. Only when a mark was actually removed do
 * they drop the cached albumDataSet and reload. The receiver registered in createContentView must
 * be unregistered in onDestroyView.
 */
package com.solrovia.playfi.deezer.ui.favoritealbums;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.solrovia.playfi.deezer.ui.DeezerMainController;
import com.solrovia.playfi.deezer.ui.Refreshable;
import com.solrovia.playfi.deezer.ui.widgets.AbsAlbumsFragment;
import com.solrovia.playfi.sdk.deezer.AlbumDataSet2;
import com.solrovia.playfi.sdk.deezer.DeezerException;
import com.polk.playfi.R;

/**
 * Fragment for displaying favorite albums.
 */
public class FavoriteAlbumsFragment
        extends AbsAlbumsFragment
        implements Refreshable {

    /**
     * Set on each createContentView call and kept so onDestroyView can unregister that same
     * receiver instance.
     */
    private BroadcastReceiver updateReceiver;

    @Override
    protected CharSequence getTitle() {
        return getString(R.string.Favorite_Albums);
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        View root = super.createContentView(context, container, savedInstanceState);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrovia.playfi.deezer.update_favorite_albums");
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The filter admits only this action, so the check only guards against other
                // intents being delivered to this receiver.
                if (action.equals("com.solrovia.playfi.deezer.update_favorite_albums")) {
                    // Reset this fragment's album data set so that the reload asks the server
                    // instead of just reloading the local albumDataSet
                    if (DeezerMainController.getInstance().getSuggestionStore().removeItem("FavoriteAlbumsFragment")) {
                        // The removeItem result gates the reload, so a broadcast with no pending
                        // mark does nothing, and several broadcasts after a single mark cause one
                        // reload.
                        albumDataSet = null;
                        reloadListView();
                    }
                }
            }
        };
        // Each registration here pairs with the unregister call in onDestroyView.
        getBroadcastManager().registerReceiver(updateReceiver, intentFilter);

        return root;
    }

    @Override
    protected AlbumDataSet2 fetchAlbumPage(int offset) throws DeezerException {
        // The offset from the base is passed straight through to the service, which returns one
        // page of albums.
        return deezerManager.getAlbumDataSet(offset);
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.deezer.ui.myalbums.albums_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.deezer.ui.myalbums.albums_fail";
    }

    @Override
    protected int getContextMenuId() {
        return R.menu.deezer_album_menu;
    }

    @Override
    protected String getLogTag() {
        return "DeezerFavoriteAlbumsFragment";
    }

    @Override
    protected boolean isAlbumFavorite() {
        return true;
    }

    @Override
    public void onDestroyView() {
        // Unregisters the receiver added in createContentView so that later update broadcasts no
        // longer reach this fragment once its view is gone.
        getBroadcastManager().unregisterReceiver(updateReceiver);
        super.onDestroyView();
    }

    @Override
    public void reloadIfStale() {
        // This is the same consume-then-reload step as the receiver. Whichever of the two runs
        // first clears the mark, so the other then does nothing.
        if (DeezerMainController.getInstance().getSuggestionStore().removeItem("FavoriteAlbumsFragment")) {
            albumDataSet = null;
            reloadListView();
        }
    }
}
