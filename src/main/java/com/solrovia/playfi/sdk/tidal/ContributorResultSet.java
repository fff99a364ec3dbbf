/*
 * Holds one page of contributor results: an offset into the full list, the total count and this
 * page's contributors, each set and read back through plain accessors.
 */
package com.solrovia.playfi.sdk.tidal;

import java.io.Serializable;

/**
 * One page of contributors: the items from offset, out of the total number of items.
 */
public class ContributorResultSet implements Serializable {

    private int mOffset;
    private int mTotalNumberOfItems;
    /**
     * The contributors of this page, kept as the array given; null until setContributors is
     * called.
     */
    private Contributor[] mContributors;

    public int getOffset() {
        return mOffset;
    }

    public void setOffset(int offset) {
        this.mOffset = offset;
    }

    public int getTotalNumberOfItems() {
        return mTotalNumberOfItems;
    }

    public void setTotalNumberOfItems(int totalNumberOfItems) {
        this.mTotalNumberOfItems = totalNumberOfItems;
    }

    public Contributor[] getContributors() {
        return mContributors;
    }

    public void setContributors(Contributor[] contributors) {
        this.mContributors = contributors;
    }
}
