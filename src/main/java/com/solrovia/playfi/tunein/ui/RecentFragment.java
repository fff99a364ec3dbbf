/*
 * Feeds the browse base class the recents. loadDataSet fetches them from TuneInController and
 * keeps them for getRecentChildren. It then wraps them as one Item inside a BrowseDataSet inside
 * the returned CommonDataSet.
 */
package com.solrovia.playfi.tunein.ui;

import com.solrovia.playfi.sdk.tunein.BrowseDataSet;
import com.solrovia.playfi.sdk.tunein.Child;
import com.solrovia.playfi.sdk.tunein.CommonDataSet;
import com.solrovia.playfi.sdk.tunein.Item;
import com.solrovia.playfi.sdk.tunein.RecentDataSet;
import com.solrovia.playfi.sdk.tunein.TuneInConstants;
import com.solrovia.playfi.sdk.tunein.TuneInController;
import com.solrovia.playfi.sdk.tunein.TuneInException;
import com.solrovia.playfi.tunein.ui.browse.AbsBrowseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The recently played stations and episodes, from the local cache, as one list; a tap plays the
 * list from the tapped item.
 */
public class RecentFragment extends AbsBrowseFragment {

    private List<Child> recents = new ArrayList<>();

    @Override
    protected int getOptionsMenuId() {
        return -1;
    }

    @Override
    protected TuneInConstants.SectionType getContentType() {
        return TuneInConstants.SectionType.BROWSE_RECENTS;
    }

    @Override
    protected String getBrowseString() {
        return "";
    }

    @Override
    protected void loadNextPage(String page) {
    }

    @Override
    protected boolean isFavoritesMode() {
        return false;
    }

    @Override
    protected List<Child> getRecentChildren() {
        // Returns the list from the last loadDataSet, or an empty list before the first load.
        return recents;
    }

    @Override
    protected CommonDataSet loadDataSet() throws TuneInException {
        RecentDataSet recentDataSet = TuneInController.getInstance().getRecents();
        // A null data set or a null child list becomes an empty list. This keeps recents non-null
        // for getRecentChildren and for the toArray call below.
        recents = recentDataSet != null && recentDataSet.getChildList() != null ? recentDataSet.getChildList() : new ArrayList<Child>();
        Item item = new Item();
        // All recents become the children of a single Item. For example, 5 recents give one item
        // with 5 children and an items count of 1.
        item.setChilds(recents.toArray(new Child[0]));
        item.setChildCount(recents.size());
        BrowseDataSet browseDataSet = new BrowseDataSet();
        browseDataSet.setItems(new Item[]{item});
        browseDataSet.setItemsCount(1);
        CommonDataSet result = new CommonDataSet();
        result.setBrowseDataSet(browseDataSet);
        return result;
    }
}
