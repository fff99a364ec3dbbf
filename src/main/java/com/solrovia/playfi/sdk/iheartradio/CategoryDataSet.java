/*
 * Holds either an array of categories or a single category object, each null until set;
 * getCategories returns exactly the array setCategory stored, not a copy.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

/**
 * Podcast categories, or one category with its shows.
 */
public class CategoryDataSet implements Serializable {
    private static final long serialVersionUID = 1997457828704283445L;

    private Category[] mCategory;
    private Category mCategoryObject;

    public void setCategory(Category[] category) {
        mCategory = category;
    }

    public Category getCategoryObject() {
        return mCategoryObject;
    }

    public void setCategoryObject(Category categoryObject) {
        mCategoryObject = categoryObject;
    }

    public Category[] getCategories() {
        return mCategory;
    }
}
