/*
 * Fixes the generic search menu and the QQ Music search action for screens such as
 * NewMusicFragment; both are final, so subclasses cannot change them.
 */
package com.solrovia.playfi.qqmusic.ui.search;

import com.solrovia.playfi.widget.LocalSearchMenuFragment;
import com.polk.playfi.R;

/**
 *  Local reusable fragment to show a {@link android.view.Menu}
 */
public abstract class SearchMenuBaseFragment extends LocalSearchMenuFragment {

    @Override
    protected final String getSearchAction() {
        return "com.solrovia.playfi.qqmusic.search_fragment";
    }

    @Override
    protected final int getMenuResId() {
        return R.menu.generic_search_menu;
    }
}
