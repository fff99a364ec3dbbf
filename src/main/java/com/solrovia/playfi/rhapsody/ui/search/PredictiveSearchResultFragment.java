package com.solrovia.playfi.rhapsody.ui.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.solrovia.playfi.widget.ErrorListener;
import com.solrovia.playfi.widget.FragmentEntry;
import com.solrovia.playfi.widget.PagedTabsFragment;
import com.solrovia.playfi.widget.pager.SectionPagerAdapter;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An extension of {@link PagedTabsFragment} that displays the results of a predictive search based off of a specific
 * search query entered into the search field of {@link com.solrovia.playfi.widget.ActionBarSearchFragment}.
 */
public class PredictiveSearchResultFragment extends PagedTabsFragment implements ErrorListener {
    //Variables.
    private int tabIndex;
    /**
     * The same Bundle is handed to all three child pages, so each starts with the same search
     * query extra.
     */
    private Bundle arguments;

    //Fragment controls.

    @Override
    protected String getLogTag() {
        return "RhapsodyPredictiveSearchResultFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments and the starting tab are read only on first creation. When the fragment is
        // restored from saved state, they are not read here.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            tabIndex = args.getInt("com.solrovia.playfi.rhapsody.extra.search_tab_index");
            arguments = getArguments();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Allow this fragment to participate in populating menu items
        setHasOptionsMenu(true);
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_Rhapsody;
    }

    @Override
    protected boolean shouldShowActionBar() {
        return false;
    }

    /**
     * Propagate the call down to each child fragment.
     */
    @Override
    public void onError(String errorCode) {
        // Does nothing until the adapter holds at least three pages. Then every page found by its
        // adapter tag that is an ErrorListener gets the same code. Pages not yet created are
        // skipped because the lookup returns null.
        SectionPagerAdapter pagerAdapter = ((SectionPagerAdapter)getPagerAdapter());
        if ((pagerAdapter != null) && (pagerAdapter.getCount() >= 3)) {
            //Pass the error state down to each child fragment.
            for (int x = 0; x < pagerAdapter.getCount();x++) {
                //Obtain the fragment, cast it to a ErrorListener and, if successful, call its
                //onError method passing in the error code
                Fragment fragment = getChildFragmentManager().findFragmentByTag(getChildFragmentTag(x));
                if (fragment instanceof ErrorListener) {
                    ((ErrorListener) fragment).onError(errorCode);
                }
            }
        }
    }

    /**
     * Generate a FragmentPagerAdapter tag for the fragment located at a specific position of the
     * received adapter.
     * @param position      The position within the adapter of the desired fragment.
     * @return              The newly created FragmentPagerAdapter tag.
     */
    private static String getChildFragmentTag(int position) {
        // Matches the tag FragmentPagerAdapter gives its pages, so lookups work only while the
        // pager view id is R.id.pager. Example: position 2 gives "android:switcher:" + pager id +
        // ":2".
        return "android:switcher:" + R.id.pager + ":" + position;
    }

    //Methods that override PagedTabsFragment methods.

    @Override
    protected int getCurrentItem() {
        // Taken from the search_tab_index extra, or 0 (artists) when the extra is absent.
        return tabIndex;
    }

    @Override
    protected ViewPager.OnPageChangeListener getPageChangeListener() {
        return new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int position) {
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // A SearchPageCallback parent forwards the new tab to its own children. This class
                // is not a SearchPageCallback, so the call does not come back here.
                tabIndex = position;
                Fragment parent = getParentFragment();
                if (parent instanceof SearchPageCallback) {
                    ((SearchPageCallback) parent).setCurrentTab(position);
                }
            }
        };
    }

    @Override
    protected List<FragmentEntry> getPages() {
        // Positions 0, 1 and 2 (artists, albums, tracks) must match the history tabs, because the
        // history tab index picks the starting page here.
        List<FragmentEntry> entries = new ArrayList<>();

        PredictiveArtistsSearchResultsFragment artistsFragment = new PredictiveArtistsSearchResultsFragment();
        artistsFragment.setArguments(arguments);
        entries.add(0, new FragmentEntry(artistsFragment, getResources().getString(R.string.Rhapsody_Artists).toUpperCase(Locale.getDefault())));
        PredictiveAlbumsSearchResultsFragment albumsFragment = new PredictiveAlbumsSearchResultsFragment();
        albumsFragment.setArguments(arguments);
        entries.add(1, new FragmentEntry(albumsFragment, getResources().getString(R.string.Rhapsody_Albums).toUpperCase(Locale.getDefault())));
        PredictiveTracksSearchResultsFragment tracksFragment = new PredictiveTracksSearchResultsFragment();
        tracksFragment.setArguments(arguments);
        entries.add(2, new FragmentEntry(tracksFragment, getResources().getString(R.string.Rhapsody_Tracks).toUpperCase(Locale.getDefault())));

        return entries;
    }

    @Override
    protected int getTitleResId() {
        return R.string.Empty_Action_Bar_Title;
    }

    /**
     * Set the search query for this fragment. The query is propagated down to each child
     * fragment. If the supplied string is empty then ignore the request.
     * @param searchQuery   The current search query or an empty string
     */
    public void setSearchQuery(String searchQuery) {
        // Empty strings are ignored. The query reaches the child pages only once all three exist.
        if (searchQuery.length() > 0) {

            // Propagate search query down to each child fragment.
            SectionPagerAdapter adapter = ((SectionPagerAdapter) getPagerAdapter());
            if ((adapter != null) && (adapter.getCount() >= 3)) {
                for (int x = 0; x < adapter.getCount(); x++) {
                    // Obtain the fragment, cast it to a SearchQueryListener and, if successful, call its
                    // setSearchQuery method passing in the search query.
                    Fragment fragment = getChildFragmentManager().findFragmentByTag(getChildFragmentTag(x));
                    if (fragment instanceof SearchQueryListener) {
                        ((SearchQueryListener) fragment).setSearchQuery(searchQuery);
                    }
                }
            }
        }
    }
}
