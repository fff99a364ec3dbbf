/*
 * Callback that FavoritableListFragment implements to react to favorite changes.
 */
package com.solrovia.playfi.vtuner.ui;

public interface FavoriteChangeListener {
    void onFavoritesChanged();
}
