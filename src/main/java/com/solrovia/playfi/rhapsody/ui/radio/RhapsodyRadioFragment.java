/*
 * Configures the genre-list browser for radio by supplying a log tag, the title string, the action
 * string used for a genre's stations, and 20 from getPagerAdapter.
 */
package com.solrovia.playfi.rhapsody.ui.radio;

import com.solrovia.playfi.rhapsody.ui.browse.GenreListFragment;
import com.polk.playfi.R;

/**
 * Fragment to browse Rhapsody Radio
 * 
 */
public class RhapsodyRadioFragment extends GenreListFragment {

    @Override
    protected String getLogTag() {
        return "RhapsodyRadioFragment";
    }

    @Override
    protected String getContentsAction() {
        return "com.solrovia.playfi.rhapsody.browse_stations_fragment";
    }

    @Override
    protected int getPagerAdapter() {
        return 20;
    }

    @Override
    protected CharSequence getTitle() {
        return getResources().getString(R.string.Rhapsody_Radio);
    }
}
