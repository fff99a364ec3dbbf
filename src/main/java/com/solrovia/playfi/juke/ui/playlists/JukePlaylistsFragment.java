/*
 * Tabbed playlists screen with two pages, each a JukeAndMostPopularFragment given one PlaylistType
 * through its arguments bundle. The first tab gets BY_JUKE and the second MOST_POPULAR. Tab labels
 * are the string resources upper-cased in the device's default locale.
 */
package com.solrovia.playfi.juke.ui.playlists;

import android.os.Bundle;

import com.solrovia.playfi.juke.ui.PlaylistType;
import com.solrovia.playfi.widget.FragmentEntry;
import com.solrovia.playfi.widget.PagedTabsFragment;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class JukePlaylistsFragment extends PagedTabsFragment {
    @Override
    protected String getLogTag() {
        return "JukePlaylistsFragment";
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_Juke;
    }

    @Override
    protected int getTitleResId() {
        return R.string.Playlists;
    }

    @Override
    protected List<FragmentEntry> getPages() {
        List<FragmentEntry> pages = new ArrayList<>();

        // Juke
        JukeAndMostPopularFragment jukeFragment = new JukeAndMostPopularFragment();
        // Each page needs its own bundle, and the key must match the one
        // JukeAndMostPopularFragment reads in onCreate.
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.solrovia.playfi.juke.extra.playlist_type", PlaylistType.BY_JUKE);
        jukeFragment.setArguments(bundle);

        // Most popular
        JukeAndMostPopularFragment popularFragment = new JukeAndMostPopularFragment();
        Bundle bundle2 = new Bundle();
        bundle2.putSerializable("com.solrovia.playfi.juke.extra.playlist_type", PlaylistType.MOST_POPULAR);
        popularFragment.setArguments(bundle2);

        // The explicit indexes fix the tab order: index 0 is the BY_JUKE page and index 1 the
        // MOST_POPULAR page.
        pages.add(0, new FragmentEntry(jukeFragment, getResources().getString(R.string.By_Juke).toUpperCase(Locale.getDefault())));
        pages.add(1, new FragmentEntry(popularFragment, getResources().getString(R.string.Most_Popular).toUpperCase(Locale.getDefault())));

        return pages;
    }
}
