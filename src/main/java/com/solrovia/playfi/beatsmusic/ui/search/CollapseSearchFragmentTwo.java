package com.solrovia.playfi.beatsmusic.ui.search;

import com.solrovia.playfi.widget.LocalSearchMenuFragment;
import com.polk.playfi.R;

/**
 * Base class that can be used by other Fragments to use the {@link LocalSearchMenuFragment}'s search functionality.
 */
public abstract class CollapseSearchFragmentTwo extends LocalSearchMenuFragment {
    /**
     * Both overrides are final, so every subclass shares this search action and this collapse
     * menu.
     */
    @Override
    protected final String getSearchAction() {
        return "com.solrovia.playfi.beatsmusic.search_fragment";
    }

    @Override
    protected final int getMenuResId() {
        return R.menu.generic_collapse_search_menu;
    }

}
