/*
 * Wraps a list of Child items and is built only inside this package; the list is kept without
 * copying, so changes to it show through getChildList.
 */
package com.solrovia.playfi.sdk.tunein;

import java.io.Serializable;
import java.util.List;

public class RecentDataSet implements Serializable {

    private final List<Child> childList;

    RecentDataSet(List<Child> childList) {
        this.childList = childList;
    }

    public List<Child> getChildList() {
        return childList;
    }

    @Override
    public String toString() {
        return "RecentDataSet{" +
                "mChildList=" + childList +
                '}';
    }
}
