package com.solrovia.playfi.sdk.iheartradio;

/**
 * FavoriteAction enum
 */

public enum FavoriteAction  {

    /**
     * Favorite action
     */
    FAVORITE,

    /**
     * Unfavorite action
     */
    UNFAVORITE

};
