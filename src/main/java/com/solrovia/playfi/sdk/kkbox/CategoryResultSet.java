/*
 * Holds an array of categories and a total count. The package-private setItems and setCount write
 * the same fields as the public setters.
 */
package com.solrovia.playfi.sdk.kkbox;

import java.io.Serializable;

/**
 * A list of {@link Category2} objects and their total count.
 */
public class CategoryResultSet implements Serializable {
    private Category2[] categories;
    /**
     * Stored apart from the array, so it need not equal categories.length; reads 0 when never set.
     */
    private int totalCount;

    void setItems(Category2[] categories) {
        this.categories = categories;
    }

    void setCount(int count) {
        this.totalCount = count;
    }

    public Category2[] getCategories() {
        return categories;
    }

    public void setCategories(Category2[] categories) {
        this.categories = categories;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
