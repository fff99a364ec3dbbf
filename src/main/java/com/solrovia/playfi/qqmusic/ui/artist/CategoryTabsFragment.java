/*
 * Hosts two tabs for browsing artists: a popularity list and an alphabetical list, each given this
 * fragment's arguments. The alphabetical tab's label is formatted with the current letter, which
 * starts as the QQMusic_A string and is kept in saved state. Reselecting that tab broadcasts a
 * request for the letter picker. When AlphabeticalFragment reports a new letter through
 * onAlphabetSelected, the label is rebuilt with addPage.
 */
package com.solrovia.playfi.qqmusic.ui.artist;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovia.playfi.SlidingTabLayout;
import com.solrovia.playfi.qqmusic.ui.search.SearchMenuBaseFragment;
import com.solrovia.playfi.qqmusic.ui.widgets.AlphabetListener;
import com.solrovia.playfi.widget.FragmentEntry;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The ViewPager and Fragment for browsing artists by popularity or alphabetically.
 */
public class CategoryTabsFragment extends SearchMenuBaseFragment implements SlidingTabLayout.OnTabReselectedListener, AlphabetListener {

    /**
     * Taken from the arguments and returned as the title; it stays null when there are no
     * arguments.
     */
    private String artistName;
    /**
     * Letter inserted into the alphabetical tab label, updated only through onAlphabetSelected.
     */
    private String alphabet;

    /**
     * Set in onAttach, so onTabReselected depends on the fragment having been attached.
     */
    private LocalBroadcastManager broadcastManager;

    @Override
    protected String getLogTag() {
        return "QQMusicCategoryByFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            artistName = getArguments().getString("com.solrovia.playfi.qqmusic.extra.artist_name");
        }

        if (savedInstanceState == null) {
            alphabet = getResources().getString(R.string.QQMusic_A);
        } else {
            // This key differs from the one AlphabeticalFragment saves its own selection under, so
            // the two are restored separately.
            alphabet = savedInstanceState.getString("com.solrovia.playfi.qqmusic.ui.musiclibrary.alphabet");
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        broadcastManager = LocalBroadcastManager.getInstance(activity);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("com.solrovia.playfi.qqmusic.ui.musiclibrary.alphabet", alphabet);
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_QQMusic;
    }

    @Override
    protected boolean shouldShowActionBar() {
        return true;
    }

    @Override
    protected int getTitleResId() {
        return -1;
    }

    @Override
    protected CharSequence getTitle() {
        return artistName;
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected Drawable getHomeAsUpIndicator() {
        return getResources().getDrawable(R.drawable.generic_noskin_ic_arrow_back);
    }

    @Override
    protected List<FragmentEntry> getPages() {
        List<FragmentEntry> tabs = new ArrayList<FragmentEntry>();

        ArtistPopularityFragment frag = new ArtistPopularityFragment();
        if (getArguments() != null) {
            frag.setArguments(getArguments());
        }
        // Tab positions are fixed at 0 and 1; onTabReselected and onAlphabetSelected both expect
        // the alphabetical tab at index 1.
        tabs.add(0, new FragmentEntry(frag, getResources().getString(R.string.QQMusic_Popularity).toUpperCase(Locale.getDefault())));

        AlphabeticalFragment frag2 = new AlphabeticalFragment();
        if (getArguments() != null) {
            frag2.setArguments(getArguments());
        }
        // The alphabetical string is upper-cased first and then used as a format pattern with the
        // letter as its argument, so the letter is inserted as stored.
        tabs.add(1, new FragmentEntry(frag2, String.format(getResources().getString(R.string.QQMusic_Alphabetical).toUpperCase(Locale.getDefault()), alphabet)));

        return tabs;
    }

    @Override
    protected SlidingTabLayout.OnTabReselectedListener getTabReselectedListener() {
        return this;
    }

    @Override
    public void onTabReselected(int position) {
        // Only reselecting position 1 asks for the picker; reselecting the popularity tab does
        // nothing.
        if (position == 1) {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.qqmusic.alpha_picker_dialog_fragment");
            broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public void onAlphabetSelected(String newAlphabet) {
        alphabet = newAlphabet;
        // Rebuilds the label at position 1 with the new letter; for example, picking "K" formats
        // the pattern with "K".
        addPage(1, String.format(getResources().getString(R.string.QQMusic_Alphabetical).toUpperCase(Locale.getDefault()), alphabet));
    }
}
