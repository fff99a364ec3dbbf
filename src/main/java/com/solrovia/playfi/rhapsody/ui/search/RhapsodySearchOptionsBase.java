/*
 * Supplies OptionsSearchFragment subclasses with the common Rhapsody search action and generic
 * search menu as options menu. Both are declared final.
 */
package com.solrovia.playfi.rhapsody.ui.search;

import com.solrovia.playfi.widget.OptionsSearchFragment;
import com.polk.playfi.R;

public abstract class RhapsodySearchOptionsBase extends OptionsSearchFragment {

    @Override
    protected final String getSearchAction() {
        return "com.solrovia.playfi.rhapsody.search_fragment";
    }

    @Override
    protected final int getOptionsMenuId() {
        return R.menu.generic_search_menu;
    }
}
