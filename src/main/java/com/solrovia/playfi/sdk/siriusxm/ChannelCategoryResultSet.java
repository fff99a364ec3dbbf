/*
 * Serializable holder of the lineup's categories as an array, stored and returned by reference
 * without copying; null until set.
 */
package com.solrovia.playfi.sdk.siriusxm;

import java.io.Serializable;

/**
 * The categories of the channel lineup.
 */
public class ChannelCategoryResultSet implements Serializable {

    private ChannelCategory[] categories;

    public ChannelCategory[] getCategories() {
        return categories;
    }

    public void setCategories(ChannelCategory[] categories) {
        this.categories = categories;
    }
}
