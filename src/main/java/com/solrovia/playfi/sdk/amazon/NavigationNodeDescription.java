package com.solrovia.playfi.sdk.amazon;

import java.io.Serializable;

/**
 * A browse node: summaries of itself and its parent, a page of its items and the token of the next
 * page ("token#..."; null on the last page).
 */
public class NavigationNodeDescription implements Serializable {
    private NavigationNodeSummary mSelfSummary;
    private NavigationNodeSummary mParentSummary;
    private ItemDescriptions mItems;
    private String mNextPage;

    public NavigationNodeSummary getSelfSummary() {
        return mSelfSummary;
    }

    public void setSelfSummary(NavigationNodeSummary selfSummary) {
        this.mSelfSummary = selfSummary;
    }

    public NavigationNodeSummary getParentSummary() {
        return mParentSummary;
    }

    public void setParentSummary(NavigationNodeSummary parentSummary) {
        this.mParentSummary = parentSummary;
    }

    public ItemDescriptions getItems() {
        return mItems;
    }

    public void setItems(ItemDescriptions items) {
        this.mItems = items;
    }

    public String getNextPage() {
        return mNextPage;
    }
}
