/*
 * Groups one set of browse results: a header, an item count and the item array, each stored and
 * returned as given.
 */
package com.solrovia.playfi.sdk.tunein;

import java.io.Serializable;
import java.util.Arrays;

public class BrowseDataSet implements Serializable {

    private static final long serialVersionUID = -394642928296772890L;

    private Header mHeader;
    /**
     * The count is set separately from the array, and no code here keeps the two in step, so it
     * need not equal mItems.length.
     */
    private int mItemsCount;
    private Item[] mItems;

    public Header getHeader() {
        return mHeader;
    }

    public void setHeader(Header header) {
        this.mHeader = header;
    }

    public int getItemsCount() {
        return mItemsCount;
    }

    public void setItemsCount(int mItemsCount) {
        this.mItemsCount = mItemsCount;
    }

    public Item[] getItems() {
        return mItems;
    }

    public void setItems(Item[] items) {
        this.mItems = items;
    }

    @Override
    public String toString() {
        // Arrays.toString prints each item through its own toString, or null when the array is
        // unset.
        return "BrowseDataSet{" +
                "mHeader=" + mHeader +
                ", mItemsCount=" + mItemsCount +
                ", mItems=" + Arrays.toString(mItems) +
                '}';
    }

}
