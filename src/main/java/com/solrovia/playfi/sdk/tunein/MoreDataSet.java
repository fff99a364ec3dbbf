/*
 * Holds one further page of Child entries with its Paging data and a separately kept child count.
 * CommonDataSet carries it as one of its parts.
 */
package com.solrovia.playfi.sdk.tunein;

import java.io.Serializable;
import java.util.Arrays;

/**
 * MoreDataSet is a data member of CommonDataSet
 */
public class MoreDataSet implements Serializable {

    private static final long serialVersionUID = -4038240882150077220L;

    /**
     * Not computed from mChilds; it keeps whatever setChildCount last received, and zero by
     * default.
     */
    private int mChildCount;

    private Paging mPaging;

    private Child[] mChilds;

    public int getChildCount() {
        return mChildCount;
    }

    public void setChildCount(int childCount) {
        mChildCount = childCount;
    }

    public Paging getPaging() {
        return mPaging;
    }

    public void setPaging(Paging paging) {
        mPaging = paging;
    }

    public Child[] getChilds() {
        return mChilds;
    }

    public void setChilds(Child[] childs) {
        mChilds = childs;
    }

    @Override
    public String toString() {
        // Prints the array through Arrays.toString, so a null array shows as "null".
        return "MoreDataSet{" +
                "mChildCount=" + mChildCount +
                ", mPaging=" + mPaging +
                ", mChilds=" + Arrays.toString(mChilds) +
                '}';
    }
}
