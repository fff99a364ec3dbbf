package com.solrovia.playfi.tunein.ui.browse;

import android.os.Bundle;

import com.solrovia.playfi.widget.OptionsSearchFragment;

/**
 * Base for TuneIn fragments: enables the options menu and sets the TuneIn search action.
 */
public abstract class TuneInFragmentBase extends OptionsSearchFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called for TuneIn fragments.
        setHasOptionsMenu(true);
    }

    /**
     * Final, so every TuneIn screen sends the same search broadcast.
     */
    @Override
    protected final String getSearchAction() {
        return "com.solrovia.playfi.tunein.launch_search";
    }

}
