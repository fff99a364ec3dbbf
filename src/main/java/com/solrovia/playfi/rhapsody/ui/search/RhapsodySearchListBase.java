/*
 * Gives LocalSearchMenuFragment subclasses the shared Rhapsody search action and generic search
 * menu. Both are final, so every subclass keeps them.
 */
package com.solrovia.playfi.rhapsody.ui.search;

import com.solrovia.playfi.widget.LocalSearchMenuFragment;
import com.polk.playfi.R;

public abstract class RhapsodySearchListBase extends LocalSearchMenuFragment {

    @Override
    protected final String getSearchAction() {
        return "com.solrovia.playfi.rhapsody.search_fragment";
    }

    @Override
    protected final int getMenuResId() {
        return R.menu.generic_search_menu;
    }
}
