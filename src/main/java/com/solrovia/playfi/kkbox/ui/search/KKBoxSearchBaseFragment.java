/*
 * Base for KKBox options-search screens; both overrides are final, so every subclass uses the same
 * search action and search menu.
 */
package com.solrovia.playfi.kkbox.ui.search;

import com.solrovia.playfi.widget.OptionsSearchFragment;
import com.polk.playfi.R;

public abstract class KKBoxSearchBaseFragment extends OptionsSearchFragment {
    @Override
    protected final String getSearchAction() {
        return "com.solrovia.playfi.kkbox.search_fragment";
    }

    @Override
    protected final int getOptionsMenuId() {
        return R.menu.kkbox_search_menu;
    }
}
