/*
 * A serializable holder for one page of results: the item count on this page, the total count, and
 * string links to the next and previous pages, all set and read through plain accessors with no
 * checks.
 */
package com.solrovia.playfi.sdk.tunein;

import java.io.Serializable;

public class Paging implements Serializable {
    private static final long serialVersionUID = -2275475296510768452L;

    private int mItemCount;
    private int mTotalItemCount;
    /**
     * Stays null until setNext is called; toString then shows mNext='null', because string
     * concatenation renders null that way.
     */
    private String mNext;
    private String mPrevious;

    public int getItemCount() {
        return mItemCount;
    }

    public void setItemCount(int itemCount) {
        mItemCount = itemCount;
    }

    public int getTotalItemCount() {
        return mTotalItemCount;
    }

    public void setTotalItemCount(int totalItemCount) {
        mTotalItemCount = totalItemCount;
    }

    public String getNext() {
        return mNext;
    }

    public void setNext(String next) {
        mNext = next;
    }

    public String getPrevious() {
        return mPrevious;
    }

    public void setPrevious(String previous) {
        mPrevious = previous;
    }

    @Override
    public String toString() {
        return "Paging{" +
                "mItemCount=" + mItemCount +
                ", mTotalItemCount=" + mTotalItemCount +
                ", mNext='" + mNext + '\'' +
                ", mPrevious='" + mPrevious + '\'' +
                '}';
    }
}
