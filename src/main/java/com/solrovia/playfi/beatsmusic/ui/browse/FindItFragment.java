/*
 * Sets up a themed, titled pager screen with three pages: genres, activities and curators.
 * getPages builds a new fragment for each page and pairs it with its tab label, which is the
 * string resource upper-cased in the default locale.
 */
package com.solrovia.playfi.beatsmusic.ui.browse;

import com.solrovia.playfi.beatsmusic.ui.search.CollapseSearchFragmentTwo;
import com.solrovia.playfi.widget.FragmentEntry;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Used to display three tabs: Genre, Activities, and Curators.
 */
public class FindItFragment extends CollapseSearchFragmentTwo {

    @Override
    protected String getLogTag() {
        return "BeatsFindItFragment";
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_BeatsMusic_FindIt;
    }

    @Override
    protected int getTitleResId() {
        return R.string.Beats_Find_It;
    }

    @Override
    protected List<FragmentEntry> getPages() {
        // Upper-casing uses the device's default locale, so the casing follows that locale's
        // rules.
        final String genreName = getResources().getString(R.string.Genres).toUpperCase(Locale.getDefault());
        final String activitiesName = getString(R.string.Activities).toUpperCase(Locale.getDefault());
        final String curatorsName = getString(R.string.Beats_Curators).toUpperCase(Locale.getDefault());

        // The order of the adds sets the tab order.
        final List<FragmentEntry> pages = new ArrayList<>();
        pages.add(new FragmentEntry(new GenresFragment(), genreName));
        pages.add(new FragmentEntry(new ActivitiesFragment(), activitiesName));
        pages.add(new FragmentEntry(new CuratorsFragment(), curatorsName));

        return pages;
    }

}
