/*
 * Defines the My Library screen as a collapsing-search fragment with three tabbed pages, for
 * artists, albums and songs, each backed by its own user-library fragment. The base class reads
 * the log tag, theme, title and page list through the overrides below.
 */
package com.solrovia.playfi.beatsmusic.ui.library;

import com.solrovia.playfi.beatsmusic.ui.search.CollapseSearchFragmentTwo;
import com.solrovia.playfi.widget.FragmentEntry;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MyLibraryFragment extends CollapseSearchFragmentTwo {

    @Override
    protected String getLogTag() {
        return "BeatsMyLibraryFragment";
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_BeatsMusic_MyLibrary;
    }

    @Override
    protected int getTitleResId() {
        return R.string.My_Library;
    }

    @Override
    protected List<FragmentEntry> getPages() {

        String artists = getResources().getString(R.string.Artists).toUpperCase(Locale.getDefault());
        String albums = getString(R.string.Albums).toUpperCase(Locale.getDefault());
        String tracks = getString(R.string.Songs).toUpperCase(Locale.getDefault());

        List<FragmentEntry> list = new ArrayList<FragmentEntry>();
        list.add(new FragmentEntry(new UserLibraryArtistsFragment(), artists));
        list.add(new FragmentEntry(new UserLibraryAlbumsFragment(), albums));
        list.add(new FragmentEntry(new UserLibraryTracksFragment(), tracks));
        return list;
    }
}
