/*
 * Builds the music browser's tabbed pager of seven category pages and remembers which tab was last
 * selected. getPages supplies the pages with titles uppercased in the device locale. The
 * page-change listener writes each newly selected index to private shared preferences, and
 * getCurrentItem reads that index back, defaulting to 0. onCreateView swaps the action bar's up
 * indicator for a combined image, and onDestroyView puts back the plain back arrow, so the two
 * calls work as a pair.
 */
package com.solrovia.playfi.mediabrowser.ui.category;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.widget.FragmentEntry;
import com.solrovia.playfi.widget.PagedTabsFragment;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MusicTabsFragment extends PagedTabsFragment {

    private static String packageName = "com.solrovia.playfi.mediabrowser";
    private static String logPrefix = "MusicTabsFragment - ";
    /**
     * Written by onPageSelected and read by getCurrentItem, so both must use the same key and
     * preferences file or the last tab is never restored.
     */
    private final String lastCategoryKey = "MediaBrowserLastKnownBrowsingCategory";

    public MusicTabsFragment() {

    }

    @Override
    protected String getLogTag() {
        return "LocalMusicTabsFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class builds the view first; the action bar is only adjusted when the host is
        // an AppCompatActivity, and any other host is left as it is.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // The indicator is a single drawable built by combining the small back arrow with the
            // music list icon.
            actionBar.setHomeAsUpIndicator(ApplicationSingleton.getInstance().combineImages(getResources(), R.drawable.generic_ic_arrow_back_small, R.drawable.music_player_list_icon));
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            // Runs after the base teardown and resets the indicator to the plain back arrow, so
            // the combined icon does not stay on other screens in the same activity.
            actionBar.setHomeAsUpIndicator(R.drawable.generic_ic_arrow_back);
        }
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_MediaBrowser;
    }

    @Override
    protected List<FragmentEntry> getPages() {

        Resources resources = getResources();
        Locale locale = Locale.getDefault();

        // Titles are uppercased with the default locale's rules rather than a fixed locale, so
        // locale-specific case mappings apply.
        String songsTab_title = resources.getString(R.string.Songs).toUpperCase(locale);
        String artistTab_title = getString(R.string.Artists).toUpperCase(locale);
        String albumTab_title = getString(R.string.Albums).toUpperCase(locale);
        String playlistTab_title = resources.getString(R.string.Playlists).toUpperCase(locale);
        String genreTab_title = getString(R.string.Genres).toUpperCase(locale);
        String podcastTab_title = getString(R.string.Podcasts).toUpperCase(locale);
        String folderTab_title = getString(R.string.Folders).toUpperCase(locale);

        // The order of the adds sets each tab's index: Songs is 0, Artists 1, Albums 2, and so on
        // up to Folders at 6. A saved index refers to this order, so reordering the adds changes
        // which tab a saved value opens.
        List<FragmentEntry> fragments = new ArrayList<>();
        fragments.add(new FragmentEntry(new SongsFragment(), songsTab_title));
        fragments.add(new FragmentEntry(new ArtistsFragment(), artistTab_title));
        fragments.add(new FragmentEntry(new AlbumsFragment(), albumTab_title));
        fragments.add(new FragmentEntry(new PlaylistsFragment(), playlistTab_title));
        fragments.add(new FragmentEntry(new GenresFragment(), genreTab_title));
        fragments.add(new FragmentEntry(new PodcastsFragment(), podcastTab_title));
        fragments.add(new FragmentEntry(new FoldersFragment(), folderTab_title));

        return fragments;
    }

    @Override
    protected int getTitleResId() {
        return R.string.Music;
    }

    @Override
    protected ViewPager.OnPageChangeListener getPageChangeListener() {
        return new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                AppLog.log(packageName, logPrefix + "onPageSelected - " + position);
                // apply() saves the change in the background without blocking the page switch;
                // selecting Albums stores 2.
                SharedPreferences.Editor editor = getActivity().getSharedPreferences("com.polk.playfi.applicationpreferences", Context.MODE_PRIVATE).edit();
                editor.putInt(lastCategoryKey, position);
                editor.apply();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };

    }

    @Override
    protected int getCurrentItem() {
        // When nothing has been saved yet, 0 is returned, which is the Songs tab. A saved value is
        // returned unchanged and only points to the intended tab while the order in getPages stays
        // the same.
        int lastCategory = getActivity().getSharedPreferences("com.polk.playfi.applicationpreferences", Context.MODE_PRIVATE).getInt(lastCategoryKey, 0);
        AppLog.log(packageName, logPrefix + "getCurrentPageIndex - " + lastCategory);
        return lastCategory;
    }

}
