package com.solrovia.playfi.beatsmusic.ui.search;

import com.solrovia.playfi.widget.OptionsSearchFragment;
import com.polk.playfi.R;

/**
 * Base class that can be used by other Fragments to use the {@link OptionsSearchFragment}'s search functionality.
 */
public abstract class CollapseSearchFragmentOne extends OptionsSearchFragment {
    /**
     * Final, so every subclass sends its search to this one action string.
     */
    @Override
    protected final String getSearchAction() {
        return "com.solrovia.playfi.beatsmusic.search_fragment";
    }

    /**
     * Not final, so a subclass may supply another menu.
     */
    @Override
    protected int getOptionsMenuId() {
        return R.menu.generic_collapse_search_menu;
    }

}
