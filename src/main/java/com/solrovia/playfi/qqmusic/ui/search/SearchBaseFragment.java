package com.solrovia.playfi.qqmusic.ui.search;

import com.solrovia.playfi.widget.SearchMenuListFragment;
import com.polk.playfi.R;

/**
 * Abstract list fragment which offers the QQ Music search menu
 */
public abstract class SearchBaseFragment extends SearchMenuListFragment {

    /**
     * These are final so every subclass gets the same search menu and the same search broadcast
     * action.
     */
    @Override
    protected final int getMenuResId() {
        return R.menu.generic_search_menu;
    }

    @Override
    protected final String getSearchAction() {
        return "com.solrovia.playfi.qqmusic.search_fragment";
    }
}
