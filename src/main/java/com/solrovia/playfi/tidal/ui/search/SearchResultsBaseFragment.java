package com.solrovia.playfi.tidal.ui.search;

import com.solrovia.playfi.widget.LocalSearchMenuFragment;
import com.polk.playfi.R;

/**
 * This class can be extended to get a search icon in the action bar that broadcasts a request to show search.
 */
public abstract class SearchResultsBaseFragment extends LocalSearchMenuFragment
{
    /**
     * Final, so subclasses cannot change the search action or menu.
     */
    @Override
    protected final String getSearchAction() { return "com.solrovia.playfi.tidal.search_fragment"; }

    @Override
    protected final int getMenuResId() { return R.menu.generic_search_menu; }
}
