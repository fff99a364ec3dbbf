package com.solrovia.playfi.sdk.amazon;

import java.io.Serializable;

/**
 * The items of a browse node page, and how many the node holds.
 */
public class ItemDescriptions implements Serializable {
    private int mItemDescCount;
    private ItemDescription[] mItemsList;

    public int getItemDescCount() {
        return mItemDescCount;
    }

    public void setItemDescCount(int itemDescCount) {
        this.mItemDescCount = itemDescCount;
    }

    public ItemDescription[] getItemsList() {
        return mItemsList;
    }

    public void setItemsList(ItemDescription[] itemsList) {
        this.mItemsList = itemsList;
    }
}
