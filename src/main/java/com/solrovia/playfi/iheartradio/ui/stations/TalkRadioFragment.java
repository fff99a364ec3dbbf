/*
 * Genre list for talk radio and the counterpart of MusicAndEntertainmentFragment. Apart from its
 * title and broadcast actions, it differs only in passing true to fetchGenres.
 */
package com.solrovia.playfi.iheartradio.ui.stations;

import com.solrovia.playfi.sdk.iheartradio.GenreDataSet;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioException;
import com.solrovia.playfi.iheartradio.ui.lists.AbstractGenreListFragment;
import com.polk.playfi.R;

public class TalkRadioFragment extends AbstractGenreListFragment {

    @Override
    protected CharSequence getTitle() {
        return getThemedContext().getResources().getString(R.string.IHeartRadio_Talk_Radio);
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.iheartradio.talk_radio_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.iheartradio.talk_radio_fail";
    }

    @Override
    protected GenreDataSet fetchGenres() throws IHeartRadioException {
        return iHeartRadioManager.fetchGenres(getThemedContext(), true);
    }
}
