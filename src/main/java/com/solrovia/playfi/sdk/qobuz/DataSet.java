/*
 * Stores a page's items and four counts, each set on its own; subclasses only fix the item type.
 */
package com.solrovia.playfi.sdk.qobuz;

import java.io.Serializable;

/**
 * One page of a Qobuz list: its items, where the page starts, its size and the list's total.
 */
public abstract class DataSet<T> implements Serializable {

    private T[] items;
    private int offset;
    private int limit;
    private int total;
    /**
     * Stored apart from items.length; nothing here keeps the two equal or checks offset against
     * total.
     */
    private int itemsCount;

    public T[] getItems() {
        return items;
    }

    public void setItems(T[] items) {
        this.items = items;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getItemsCount() {
        return itemsCount;
    }

    public void setItemsCount(int itemsCount) {
        this.itemsCount = itemsCount;
    }
}
