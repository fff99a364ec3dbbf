/*
 * Builds the Charts screen as four tabs under the Deezer theme: tracks, albums, artists and
 * playlists, each a new fragment paired with an upper-cased label, which PagedTabsFragment
 * receives through the overridden getters.
 */
package com.solrovia.playfi.deezer.ui.charts;

import com.solrovia.playfi.deezer.ui.playlist.ChartsPlaylistsFragment;
import com.solrovia.playfi.widget.FragmentEntry;
import com.solrovia.playfi.widget.PagedTabsFragment;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fragment class for the Charts screen, which contains tabs used to display the various charts.
 */
public class ChartsTabFragment extends PagedTabsFragment {

    @Override
    protected String getLogTag() {
        return "DeezerChartsTabFragment";
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_Deezer;
    }

    @Override
    protected int getTitleResId() {
        return R.string.Charts;
    }

    @Override
    protected List<FragmentEntry> getPages() {
        List<FragmentEntry> fragments = new ArrayList<>();

        // index starts at 0 and goes up after each add, so each add appends and list order is tab
        // order.
        int index = 0;

        // Labels are upper-cased with the device's default locale, so casing follows that locale's
        // rules rather than Locale.ROOT.
        fragments.add(index++, new FragmentEntry(new ChartTracksFragment(), getResources().getString(R.string.Tracks).toUpperCase(Locale.getDefault())));
        fragments.add(index++, new FragmentEntry(new ChartAlbumsFragment(), getResources().getString(R.string.Albums).toUpperCase(Locale.getDefault())));
        fragments.add(index++, new FragmentEntry(new ChartArtistsFragment(), getResources().getString(R.string.Artists).toUpperCase(Locale.getDefault())));
        fragments.add(index++, new FragmentEntry(new ChartsPlaylistsFragment(), getResources().getString(R.string.Playlists).toUpperCase(Locale.getDefault())));

        return fragments;
    }
}
