package com.solrovia.playfi.sdk.iheartradio;

/**
 * CategorySortKey enum
 */

public enum CategorySortKey {

    /**
     * Category name sort key
     */
    CATEGORY_SORT_KEY_NAME,

    /**
     * Category popularity sort key
     */
    CATEGORY_SORT_KEY_POPULARITY
}
