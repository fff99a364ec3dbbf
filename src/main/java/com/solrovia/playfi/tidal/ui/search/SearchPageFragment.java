package com.solrovia.playfi.tidal.ui.search;

import com.solrovia.playfi.widget.OptionsSearchFragment;
import com.polk.playfi.R;

/**
 * Base class for a fragment that contains a search icon in the action bar that broadcasts a request to show search.
 */
public abstract class SearchPageFragment extends OptionsSearchFragment {
    /**
     * Final, so every subclass broadcasts the same search action and uses the same menu.
     */
    @Override
    protected final String getSearchAction() { return "com.solrovia.playfi.tidal.search_fragment"; }

    @Override
    protected final int getOptionsMenuId() { return R.menu.generic_search_menu; }
}
