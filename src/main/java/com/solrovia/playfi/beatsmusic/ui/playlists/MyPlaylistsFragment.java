/*
 * Sets up a paged screen with two playlist tabs: the user's own playlists and their subscriptions.
 * The collapsing search parent asks for the log tag, theme, title and page list. getPages builds a
 * new fragment for each page, with its title upper-cased in the device's default locale.
 */
package com.solrovia.playfi.beatsmusic.ui.playlists;

import com.solrovia.playfi.beatsmusic.ui.search.CollapseSearchFragmentTwo;
import com.solrovia.playfi.widget.FragmentEntry;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MyPlaylistsFragment extends CollapseSearchFragmentTwo {

    /*****************************************************************************
     * Parent class methods
     * **************************************************************************/
    @Override
    protected String getLogTag() {
        return "BeatsMyPlaylistsFragment";
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_BeatsMusic_MyPlaylists;
    }

    @Override
    protected List<FragmentEntry> getPages() {
        String strTitle1 = getResources().getString(R.string.Beats_Made_By_Me).toUpperCase(Locale.getDefault());
        String strTitle2 = getString(R.string.Beats_Subscriptions).toUpperCase(Locale.getDefault());

        List<FragmentEntry> entryList = new ArrayList<FragmentEntry>();
        // Entries are added own playlists first, then subscriptions.
        entryList.add(new FragmentEntry(new UserPlaylistsFragment(), strTitle1));
        entryList.add(new FragmentEntry(new SubscriptionsFragment(), strTitle2));

        return entryList;
    }

    @Override
    protected int getTitleResId() {
        return R.string.My_Playlists;
    }

}
