/*
 * Hosts the four My Music tabs in a view pager, builds them in getPages, and remembers the
 * selected tab in the preference store. onPageSelected writes the position as a string under
 * MyMusicSelectedTab, and getCurrentItem reads it back, falling back to 0, the playlists tab.
 * onFinished, also reached through onPlaylistInvalidated, finds each child by its pager tag and
 * forwards onFinished to those that implement TaskListener, so each tab checks its own pending
 * refresh. settings is assigned in onCreate, so the page listener and getCurrentItem depend on
 * onCreate having run first.
 */
package com.solrovia.playfi.tidal.ui.mymusic;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.controller.PreferenceStore;
import com.solrovia.playfi.tidal.ui.RefreshableFragment;
import com.solrovia.playfi.tidal.ui.TaskListener;
import com.solrovia.playfi.tidal.ui.search.SearchResultsBaseFragment;
import com.solrovia.playfi.widget.FragmentEntry;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This class is responsible for showing the My Music UI for PlayFi.
 */
public class MyMusicFragment extends SearchResultsBaseFragment implements ViewPager.OnPageChangeListener, TaskListener, RefreshableFragment {
    private PreferenceStore settings;

    /**
     * Each tab in the view pager has a corresponding child fragment which are uniquely identified by the tab index.
     * @param index    the tab index.
     * @return the unique view pager tag.
     */
    private static String getSwitcherTag(int index) {
        // Child lookups in onFinished match this string exactly, so it has to stay equal to the
        // tag the pager gives its fragments; index 2 yields the fixed prefix followed by 2.
        return "android:switcher:2131755151:" + index;
    }

    @Override
    protected String getLogTag() {
        return "TidalMyMusicFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = PreferenceStore.getInstance(getActivity());
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_Tidal;
    }

    @Override
    protected int getTitleResId() {
        return R.string.Tidal_My_Music;
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected Drawable getHomeAsUpIndicator() {
        TypedValue colorValue = new TypedValue();
        // With resolveRefs set to true, the attribute is followed to its final resource, and
        // resourceId holds that id; it is then passed to combineImages together with the
        // back-arrow drawable.
        getThemedContext().getTheme().resolveAttribute(R.attr.ab_main_icon, colorValue, true);
        int color = colorValue.resourceId;
        return ApplicationSingleton.getInstance().combineImages(
                getResources(),
                R.drawable.generic_noskin_ic_arrow_back_small,
                color);
    }

    @Override
    public void onFinished() {
        FragmentPagerAdapter adapter = (FragmentPagerAdapter) getPagerAdapter();
        if (adapter != null) {
            // Forwarding is skipped when fewer than four pages exist; getPages builds exactly
            // four.
            if (adapter.getCount() >= 4) {
                for (int i = 0; i < adapter.getCount(); i++) {
                    // A tab that has not been created yet yields null here, and the instanceof
                    // test below skips it.
                    Fragment fragment = getChildFragmentManager().findFragmentByTag(getSwitcherTag(i));
                    // This should always be a TaskListener.
                    if (fragment instanceof TaskListener) {
                        ((TaskListener) fragment).onFinished();
                    }
                }
            }
        }
    }

    @Override
    public void onPlaylistInvalidated() {
        // Invalidation is handled by the same forwarding pass, so each tab refreshes only if it
        // has a pending refresh.
        onFinished();
    }

    @Override
    protected ViewPager.OnPageChangeListener getPageChangeListener() {
        return this;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageSelected(int position) {
        // The position is stored as a string; getCurrentItem parses it back.
        settings.putString("MyMusicSelectedTab", String.valueOf(position));
    }

    @Override
    protected int getCurrentItem() {
        // Integer.valueOf throws NumberFormatException on a non-numeric string; when nothing is
        // stored, the default "0" selects the playlists tab.
        return Integer.valueOf(
                settings.getString("MyMusicSelectedTab", String.valueOf(0)));
    }

    @Override
    protected List<FragmentEntry> getPages() {
        // The indices fix the tab order as playlists, artists, albums, tracks; both the stored tab
        // position and the four-page check in onFinished depend on it. Titles are upper-cased
        // using the default locale.
        List<FragmentEntry> resources = new ArrayList<FragmentEntry>();

        resources.add(0, new FragmentEntry(
                new MyMusicPlaylistsFragment(),
                getResources().getString(R.string.Playlists).toUpperCase(Locale.getDefault())));
        resources.add(1, new FragmentEntry(
                new MyMusicArtistsFragment(),
                getResources().getString(R.string.Artists).toUpperCase(Locale.getDefault())));
        resources.add(2, new FragmentEntry(
                new MyMusicAlbumsFragment(),
                getResources().getString(R.string.Albums).toUpperCase(Locale.getDefault())));
        resources.add(3, new FragmentEntry(
                new MyMusicTracksFragment(),
                getResources().getString(R.string.Tracks).toUpperCase(Locale.getDefault())));
        return resources;
    }
}
