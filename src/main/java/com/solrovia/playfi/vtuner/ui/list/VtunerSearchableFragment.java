/*
 * Base for vTuner list screens: it enables the options menu in onCreate and supplies the search
 * broadcast action and the generic search menu.
 */
package com.solrovia.playfi.vtuner.ui.list;

import android.os.Bundle;

import com.solrovia.playfi.widget.OptionsSearchFragment;
import com.polk.playfi.R;

public abstract class VtunerSearchableFragment extends OptionsSearchFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    protected final String getSearchAction() {
        return "com.solrovia.playfi.vtuner.launch_search_fragment";
    }

    @Override
    protected int getOptionsMenuId() {
        return R.menu.generic_search_menu;
    }
}
