/*
 * Mutable holder for one browse page, filled through setters. The two arrays start empty, so
 * reading them before they are set gives zero-length arrays rather than null, while the counts
 * default to 0 and whichContentId to null.
 */
package com.solrovia.playfi.sdk.dlna;

import java.io.Serializable;

/**
 * One page of a container's listing: its sub-containers and tracks, the container it lists, how
 * many entries were asked for and returned, and how many the container holds in all.
 */
public class BrowseResponse implements Serializable {

    /**
     * The getters return these arrays themselves, so changing an element is seen here, and a
     * setter can still replace either array with null.
     */
    private BrowseContentId[] contentIds = new BrowseContentId[0];
    private ItemId[] itemIds = new ItemId[0];
    /**
     * maxContentIds and maxItemIds are stored counts, independent of the arrays' lengths; setting
     * an array does not update them.
     */
    private int maxContentIds;
    private int maxItemIds;
    private String whichContentId;
    private int numberReturn;
    private int maxNumberIds;
    private int totalMatch;

    public BrowseContentId[] getContentIds() {
        return contentIds;
    }

    public void setContentIds(BrowseContentId[] contentIds) {
        this.contentIds = contentIds;
    }

    public ItemId[] getItemIds() {
        return itemIds;
    }

    public void setItemIds(ItemId[] itemIds) {
        this.itemIds = itemIds;
    }

    public int getMaxContentIds() {
        return maxContentIds;
    }

    public void setMaxContentIds(int maxContentIds) {
        this.maxContentIds = maxContentIds;
    }

    public int getMaxItemIds() {
        return maxItemIds;
    }

    public void setMaxItemIds(int maxItemIds) {
        this.maxItemIds = maxItemIds;
    }

    public String getWhichContentId() {
        return whichContentId;
    }

    public void setWhichContentId(String whichContentId) {
        this.whichContentId = whichContentId;
    }

    public int getNumberReturn() {
        return numberReturn;
    }

    public void setNumberReturn(int numberReturn) {
        this.numberReturn = numberReturn;
    }

    public int getMaxNumberIds() {
        return maxNumberIds;
    }

    public void setMaxNumberIds(int maxNumberIds) {
        this.maxNumberIds = maxNumberIds;
    }

    public int getTotalMatch() {
        return totalMatch;
    }

    public void setTotalMatch(int totalMatch) {
        this.totalMatch = totalMatch;
    }
}
