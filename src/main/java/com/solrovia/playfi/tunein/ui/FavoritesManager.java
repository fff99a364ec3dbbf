package com.solrovia.playfi.tunein.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovia.playfi.sdk.tunein.Child;
import com.solrovia.playfi.sdk.tunein.TuneInConstants;
import com.solrovia.playfi.tunein.favorites.FavoriteManager;
import com.solrovia.playfi.tunein.loader.StationLoadTask;

import java.util.List;

/**
 * TuneIn's screens' shared hub: the favourites helper, the registry of screens to refresh after a
 * favourite changed, and the start of playback of a tapped item's list.
 */
public class FavoritesManager {

    private FavoriteManager favoriteManager;

    private static class InstanceHolder {
        private static final FavoritesManager INSTANCE = new FavoritesManager();
    }

    public static FavoritesManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The one favourites helper, made on first use with the application context.
     */
    public synchronized FavoriteManager getFavoriteManager(Context context) {
        if (favoriteManager == null) {
            favoriteManager = new FavoriteManager(context.getApplicationContext());
        }
        return favoriteManager;
    }

    public GuideIdRegistry getRefreshRegistry() {
        return GuideIdRegistry.getInstance();
    }

    /**
     * Plays the list in the metadata (child_list, playback_type, child_index) on the active zone.
     */
    @SuppressWarnings("unchecked")
    public void startPlayback(TuneInConstants.PlayableType type, Bundle metaData, LocalBroadcastManager broadcastManager) {
        List<Child> children = (List<Child>) metaData.getSerializable("com.solrovia.playfi.tunein.extras.child_list");
        new StationLoadTask(children, metaData.getString("com.solrovia.playfi.tunein.extras.playback_type"),
                metaData.getInt("com.solrovia.playfi.tunein.extras.child_index"), null, broadcastManager).execute();
    }
}
