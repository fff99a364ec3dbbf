/*
 * Holds a search answer's header and item array; the header is only written here, the items can be
 * read back, and toString prints both.
 */
package com.solrovia.playfi.sdk.tunein;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The answer to a search: a header and the found items (stations, shows, prompts).
 */
public class SearchDataSet implements Serializable {

    private static final long serialVersionUID = -664609573955296737L;

    private Header mHeader;
    private Item[] mItems;

    public void setHeader(Header header) {
        mHeader = header;
    }

    public Item[] getItems() {
        return mItems;
    }

    public void setItems(Item[] items) {
        mItems = items;
    }

    /**
     * Arrays.toString lists each item through its own toString, and prints null when no items were
     * set.
     */
    @Override
    public String toString() {
        return "SearchDataSet{" +
                "mHeader=" + mHeader +
                ", mItems=" + Arrays.toString(mItems) +
                '}';
    }
}
