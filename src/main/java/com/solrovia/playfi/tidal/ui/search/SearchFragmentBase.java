package com.solrovia.playfi.tidal.ui.search;

import com.solrovia.playfi.widget.SearchMenuListFragment;
import com.polk.playfi.R;

/**
 * This class can be extended to get a search icon in the action bar that broadcasts a request to show search.
 */
public abstract class SearchFragmentBase extends SearchMenuListFragment {

    /**
     * Final, so every subclass broadcasts the same search action and uses the same menu.
     */
    @Override
    protected final String getSearchAction() { return "com.solrovia.playfi.tidal.search_fragment"; }

    @Override
    protected final int getMenuResId() { return R.menu.generic_search_menu; }
}
