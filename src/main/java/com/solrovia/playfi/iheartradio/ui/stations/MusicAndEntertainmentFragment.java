/*
 * Genre list for music and entertainment. It differs from TalkRadioFragment only in its title, its
 * broadcast actions and the false flag it passes to fetchGenres on the inherited
 * iHeartRadioManager.
 */
package com.solrovia.playfi.iheartradio.ui.stations;

import com.solrovia.playfi.sdk.iheartradio.GenreDataSet;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioException;
import com.solrovia.playfi.iheartradio.ui.lists.AbstractGenreListFragment;
import com.polk.playfi.R;

public class MusicAndEntertainmentFragment extends AbstractGenreListFragment {

    @Override
    protected GenreDataSet fetchGenres() throws IHeartRadioException {
        return iHeartRadioManager.fetchGenres(getThemedContext(), false);
    }

    @Override
    protected CharSequence getTitle() {
        return getThemedContext().getResources().getString(R.string.IHeartRadio_Music_and_Entertainment);
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.iheartradio.music_and_entertainment_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.iheartradio.music_and_entertainment_fail";
    }
}
