/*
 * Hosts the My Music screen as three swipeable tabs for artists, albums and tracks, and remembers
 * the selected tab in JukeManager. onPageSelected stores the position and getCurrentItem reads it
 * back, so the pager reopens on the last tab shown. onCancel relays a cancel to each tab page that
 * implements CancelCallback.
 */
package com.solrovia.playfi.juke.ui.mymusic;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.solrovia.playfi.juke.ui.JukeManager;
import com.solrovia.playfi.juke.ui.callbacks.CancelCallback;
import com.solrovia.playfi.widget.FragmentEntry;
import com.solrovia.playfi.widget.PagedTabsFragment;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fragment showing the user's "My Music" content.
 */
public class MyMusicFragment extends PagedTabsFragment implements ViewPager.OnPageChangeListener, CancelCallback {

    @Override protected String getLogTag() {
        return "JukeMyMusicFragment";
    }

    @Override protected ViewPager.OnPageChangeListener getPageChangeListener() {
        return this;
    }

    @Override protected List<FragmentEntry> getPages() {
        List<FragmentEntry> pages = new ArrayList<>();
        // These indexes fix the tab order: artists 0, albums 1, tracks 2. Positions passed to
        // onPageSelected follow this order.
        pages.add(0, new FragmentEntry(new ArtistsTabFragment(), getResources().getString(R.string.Artists).toUpperCase(Locale.getDefault())));
        pages.add(1, new FragmentEntry(new AlbumsTabFragment(), getResources().getString(R.string.Albums).toUpperCase(Locale.getDefault())));
        pages.add(2, new FragmentEntry(new TracksTabFragment(), getResources().getString(R.string.Tracks).toUpperCase(Locale.getDefault())));
        return pages;
    }

    @Override protected int getThemeResId() {
        return R.style.Theme_Juke;
    }

    @Override protected int getTitleResId() {
        return R.string.Tidal_My_Music;
    }

    @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * The value stored here is what getCurrentItem returns when the pager is set up again.
     */
    @Override public void onPageSelected(int position) {
        JukeManager.getInstance().setPosition(position);
    }

    @Override public void onPageScrollStateChanged(int state) {

    }

    @Override protected int getCurrentItem() {
        return JukeManager.getInstance().getPosition();
    }

    @Override
    public void onCancel() {
        FragmentPagerAdapter adapter = (FragmentPagerAdapter) getPagerAdapter();
        // Relays only once the adapter reports at least three pages; with fewer pages, or no
        // adapter, nothing is cancelled.
        if (adapter!=null && adapter.getCount() >=3) {
            for (int i = 0; i < adapter.getCount(); i++) {
                // Pages are looked up by the tag FragmentPagerAdapter assigned; for example, index
                // 2 gives "android:switcher:" + the pager id + ":2". Pages not yet added come back
                // null and fail the instanceof check.
                Fragment frag = getChildFragmentManager().findFragmentByTag(getPageTag(i));
                if (frag instanceof CancelCallback) {
                    ((CancelCallback)frag).onCancel();
                }
            }
        }

    }

    // Tag that FragmentPagerAdapter gives to the page fragments it adds
    private static String getPageTag(int index) {
        return "android:switcher:" + R.id.pager + ":" + index;
    }
}
