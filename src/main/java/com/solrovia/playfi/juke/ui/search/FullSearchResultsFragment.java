/*
 * Shows full search results for one query as four pager tabs (artists, albums, tracks and
 * playlists). Each tab gets the same query through its arguments. The tab shown first follows the
 * search type argument, and cancel requests are passed on to every page fragment that implements
 * CancelCallback.
 */
package com.solrovia.playfi.juke.ui.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;

import com.solrovia.playfi.juke.ui.callbacks.CancelCallback;
import com.solrovia.playfi.widget.FragmentEntry;
import com.solrovia.playfi.widget.PagedTabsFragment;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FullSearchResultsFragment extends PagedTabsFragment implements CancelCallback {
    private String searchQuery;
    /**
     * Picks the starting tab in getCurrentItem; when null, the base class chooses.
     */
    private String searchType;

    @Override
    protected String getLogTag() {
        return "JukeFullSearchResultsFragment";
    }

    /**
     * Get the tag used by the ViewPager for the specified page index.
     * @param index the position within the ViewPager
     * @return the tag that the FragmentManager uses to save the Fragment for the specified index
     */
    private static String getFragmentTag(int index) {
        // Matches the tag FragmentPagerAdapter gives its fragments, view id plus position, so
        // onCancel can find pages by index. Example: index 2 finds the tracks page.
        return "android:switcher:" + R.id.viewpager + ":" + index;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            searchQuery = getArguments().getString("com.solrovia.playfi.juke.extra.search_query");
            searchType = getArguments().getString("com.solrovia.playfi.juke.extra.search_type");
        }
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_Juke;
    }

    @Override
    protected int getTitleResId() {
        return R.string.Empty_Action_Bar_Title;
    }

    @Override
    protected List<FragmentEntry> getPages() {
        List<FragmentEntry> pages = new ArrayList<>();

        Bundle args = new Bundle();
        // One Bundle is shared by all four pages; each reads only the query key.
        args.putString("com.solrovia.playfi.juke.extra.search_query", searchQuery);

        /** Create each page fragment with the search query as its arguments. */
        SearchArtistsFragment artistsFragment = new SearchArtistsFragment();
        artistsFragment.setArguments(args);
        SearchAlbumsFragment albumsFragment = new SearchAlbumsFragment();
        albumsFragment.setArguments(args);
        SearchTracksFragment tracksFragment = new SearchTracksFragment();
        tracksFragment.setArguments(args);
        SearchPlaylistsFragment playlistsFragment = new SearchPlaylistsFragment();
        playlistsFragment.setArguments(args);

        /** Add the pages and their names. */
        pages.add(0,
                new FragmentEntry(artistsFragment, getResources().getString(R.string.Artists).toUpperCase(Locale.getDefault())));
        pages.add(1,
                new FragmentEntry(albumsFragment, getResources().getString(R.string.Albums).toUpperCase(Locale.getDefault())));
        pages.add(2,
                new FragmentEntry(tracksFragment, getResources().getString(R.string.Tracks).toUpperCase(Locale.getDefault())));
        pages.add(3,
                new FragmentEntry(playlistsFragment, getResources().getString(R.string.Playlists).toUpperCase(Locale.getDefault())));
        return pages;
    }

    @Override
    protected int getCurrentItem() {
        int current = 0;
        if (searchType != null) {
            // Example: "track" gives 2, the tracks tab. An unknown type leaves 0, the artists tab.
            switch (searchType) {
                case "album":
                    current = 1;
                    break;
                case "track":
                    current = 2;
                    break;
                case "playlist":
                    current = 3;
                    break;
                case "artist":
                    current = 0;
                    break;
            }
        }
        else {
            current = super.getCurrentItem();
        }
        return current;
    }

    @Override
    public void onCancel() {
        FragmentPagerAdapter adapter = (FragmentPagerAdapter)getPagerAdapter();
        // Requires at least four pages. Pages not yet created, or not implementing CancelCallback,
        // are skipped.
        if (adapter != null && adapter.getCount() >= 4) {
            Fragment f;
            for (int i = 0; i < adapter.getCount(); i++) {
                f = getChildFragmentManager().findFragmentByTag(getFragmentTag(i));
                if (f instanceof CancelCallback) {
                    ((CancelCallback)f).onCancel();
                }
            }
        }
    }
}
