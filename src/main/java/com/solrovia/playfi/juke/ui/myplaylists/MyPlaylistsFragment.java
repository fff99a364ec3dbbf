/*
 * Hosts two paged tabs of playlists, Created By Me then Bookmarked, each a PlaylistTabFragment
 * told its PlaylistType through a serialized argument. The selected tab index lives in
 * JukeManager's count: onPageSelected writes it and getCurrentItem reads it back, so the pager and
 * the child tabs share one value. A cancel that reaches this fragment is passed to each child page
 * that also implements CancelCallback, and each child then uses that index to decide whether to
 * react.
 */
package com.solrovia.playfi.juke.ui.myplaylists;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager.OnPageChangeListener;

import com.solrovia.playfi.juke.ui.JukeManager;
import com.solrovia.playfi.juke.ui.PlaylistType;
import com.solrovia.playfi.juke.ui.callbacks.CancelCallback;
import com.solrovia.playfi.widget.FragmentEntry;
import com.solrovia.playfi.widget.PagedTabsFragment;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MyPlaylistsFragment extends PagedTabsFragment implements OnPageChangeListener, CancelCallback {

    @Override
    protected String getLogTag() {
        return "JukeMyPlaylistsFragment";
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_Juke;
    }

    @Override
    protected int getTitleResId() {
        return R.string.My_Playlists;
    }

    @Override
    protected List<FragmentEntry> getPages() {
        // Order matters here: index 0 is Created By Me and index 1 is Bookmarked, which are the
        // indices PlaylistTabFragment.onCancel compares against the current item.
        List<FragmentEntry> entryList = new ArrayList<FragmentEntry>();

        PlaylistTabFragment createdByMeFragment = new PlaylistTabFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.solrovia.playfi.juke.extra.playlist_type", PlaylistType.CREATED_BY_ME);
        createdByMeFragment.setArguments(bundle);

        PlaylistTabFragment bookmarkedFragment = new PlaylistTabFragment();
        Bundle bundle1 = new Bundle();
        bundle1.putSerializable("com.solrovia.playfi.juke.extra.playlist_type", PlaylistType.BOOKMARKED);
        bookmarkedFragment.setArguments(bundle1);

        entryList.add(0, new FragmentEntry(createdByMeFragment, getResources().getString(R.string.Created_By_Me).toUpperCase(Locale.getDefault())));
        entryList.add(1, new FragmentEntry(bookmarkedFragment, getResources().getString(R.string.Bookmarked).toUpperCase(Locale.getDefault())));

        return entryList;
    }

    /**
     * Rebuilds the tag that FragmentPagerAdapter gives each page: "android:switcher:", then the
     * container id, then the item id. R.id.content is used as the id. With the default item id
     * equal to the position, page 1 gets the tag "android:switcher:<content id>:1".
     */
    private static String getPageFragmentTag(int aPosition) {
        return "android:switcher:" + R.id.content + ":" + aPosition;
    }

    @Override
    public void onCancel() {
        FragmentPagerAdapter adapter = (FragmentPagerAdapter) getPagerAdapter();
        // Pages are searched only when the adapter holds at least two. A page that was never
        // created has no tag, so the lookup returns null and the instanceof check skips it.
        if (adapter != null && adapter.getCount() >= 2) {
            for (int i = 0; i < adapter.getCount(); i++) {
                Fragment fragment = getChildFragmentManager().findFragmentByTag(getPageFragmentTag(i));
                if (fragment instanceof CancelCallback) {
                    CancelCallback callBack = (CancelCallback) fragment;
                    callBack.onCancel();
                }
            }
        }
    }

    @Override
    protected OnPageChangeListener getPageChangeListener() {
        return this;
    }

    /**
     * The value is not kept in this fragment, so the last selected tab comes back from JukeManager
     * whenever the fragment is rebuilt.
     */
    @Override
    protected int getCurrentItem() {
        return JukeManager.getInstance().getCount();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    public void onPageSelected(int aSelectedPage) {
        JukeManager.getInstance().setCount(aSelectedPage);
    }
}
