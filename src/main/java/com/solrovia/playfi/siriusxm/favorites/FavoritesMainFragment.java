/*
 * Runs the favorites screens as a small state machine on BaseSearchFragment, with state labels
 * taken from FavoritesState. On activity creation in the initializing state, it navigates to the
 * channels and shows pager. showShowDetails and showNowPlayingDetails, which FavoriteShowsFragment
 * calls, push a details screen only while the pager is showing. getBackNavigationMap sends both
 * details screens back to the pager. validateStates steps back from a details screen only when
 * that screen's current item is 1.
 */
package com.solrovia.playfi.siriusxm.favorites;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.siriusxm.Show;
import com.solrovia.playfi.siriusxm.base.ShowEpisodeInfo;
import com.solrovia.playfi.widget.BaseSearchFragment;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Main fragment that is responsible for displaying the favorite pager and the show details screens opened from it.
 *
 * @see BaseSearchFragment
 */

public class FavoritesMainFragment extends BaseSearchFragment {

    @Override
    protected String getLogTag() {
        return "SiriusXmFavoritesMainFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.log(logTag, "onCreate this [" + this + "]");
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_SiriusXM;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Navigates only from the initializing state, so a fragment created again in a later state
        // does not push the pager a second time.
        if (getCurrentState().contentEquals(FavoritesState.STATE_INITIALIZING.getLabel())) {
            navigateToState(FavoritesState.STATE_CHANNELS_SHOWS.getLabel(), createFavoritesFragment());
        }
    }

    private FavoritesPagerFragment createFavoritesFragment() {
        AppLog.log(logTag, "getFavoritesFragment this [" + this + "]");
        return new FavoritesPagerFragment();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        AppLog.log(logTag, "onCreateOptionsMenu [" + this + "]");
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The details fragment receives the show and an is_from_favorites flag set to true in its
     * arguments.
     */
    private FavoritesShowDetailsFragment createShowDetailsFragment(Show show) {
        AppLog.log(logTag, "FavoritesMainFragment this [" + this + "]");
        FavoritesShowDetailsFragment fragment = new FavoritesShowDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.solrovia.playfi.siriusxm.show", show);
        bundle.putBoolean("is_from_favorites", true);
        fragment.setArguments(bundle);
        return fragment;
    }

    private FavoritesNowPlayingDetailsFragment createNowPlayingFragment(ShowEpisodeInfo showEpisodeInfo) {
        AppLog.log(logTag, "getFavoritesNowPlayingDetailsFragment this [" + this + "]");
        FavoritesNowPlayingDetailsFragment fragment = new FavoritesNowPlayingDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.solrovia.playfi.siriusxm.show_episode_info", showEpisodeInfo);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Shows show details fragment
     *
     * @param show
     */
    public void showShowDetails(Show show) {
        // Calls made in any other state, such as while a details screen is already open, are
        // ignored.
        if (getCurrentState().contentEquals(FavoritesState.STATE_CHANNELS_SHOWS.getLabel())) {
            navigateToState(FavoritesState.STATE_SHOW_DETAILS.getLabel(), createShowDetailsFragment(show));
        }
    }

    /**
     * Shows now playing details fragment
     *
     * @param showEpisodeInfo
     */
    public void showNowPlayingDetails(ShowEpisodeInfo showEpisodeInfo) {
        // Like showShowDetails, this acts only from the pager state.
        if (getCurrentState().contentEquals(FavoritesState.STATE_CHANNELS_SHOWS.getLabel())) {
            navigateToState(FavoritesState.STATE_NOW_PLAYING_DETAILS.getLabel(), createNowPlayingFragment
                    (showEpisodeInfo));
        }
    }

    /**
     * @return true if navigating to a previous state, false otherwise
     */
    public boolean validateStates() {
        // Returns the result of navigateBack only on a details screen whose current item is 1; for
        // example, a show details screen at item 0 returns false and does not navigate.
        if (getCurrentState().contentEquals(FavoritesState.STATE_SHOW_DETAILS.getLabel()) || getCurrentState()
                .contentEquals(FavoritesState.STATE_NOW_PLAYING_DETAILS.getLabel())) {
            // Fragments are looked up by a tag equal to the current state's label.
            Fragment currentFragment = findFragmentByTag(getCurrentState());
            if (currentFragment instanceof FavoritesShowDetailsFragment) {
                if (((FavoritesShowDetailsFragment) currentFragment).getCurrentItem() == 1) {
                    return navigateBack();
                }
            } else if (currentFragment instanceof FavoritesNowPlayingDetailsFragment) {
                if (((FavoritesNowPlayingDetailsFragment) currentFragment).getCurrentItem() == 1) {
                    return navigateBack();
                }
            }
        }
        return false;
    }

    @Override
    protected List<String> getStates() {
        List<String> states = new ArrayList<>();
        // EnumSet.allOf iterates in declaration order, so the list runs from the initializing
        // label to the now-playing details label.
        EnumSet<FavoritesState> set = EnumSet.allOf(FavoritesState.class);
        for (FavoritesState state : set) {
            states.add(state.getLabel());
        }
        return states;
    }

    @Override
    protected Map<String, String> getBackNavigationMap() {
        // Both details states lead back to the pager, and the pager leads back to the initializing
        // state.
        Map<String, String> backNavigationMap = new HashMap<>();
        backNavigationMap.put(FavoritesState.STATE_SHOW_DETAILS.getLabel(), FavoritesState
                .STATE_CHANNELS_SHOWS.getLabel());
        backNavigationMap.put(FavoritesState.STATE_NOW_PLAYING_DETAILS.getLabel(), FavoritesState
                .STATE_CHANNELS_SHOWS.getLabel());
        backNavigationMap.put(FavoritesState.STATE_CHANNELS_SHOWS.getLabel(), FavoritesState.STATE_INITIALIZING
                .getLabel());
        return backNavigationMap;
    }

    @Override
    protected String getInitialState() {
        return FavoritesState.STATE_INITIALIZING.getLabel();
    }

    /**
     * Enum that handles the different stack fragments that are associated with the favorites feature.
     *
     * @see FavoritesMainFragment
     */
    private enum FavoritesState {
        /**
         * Each label serves as the state name and as the tag by which validateStates finds the
         * fragment.
         */
        STATE_INITIALIZING("FavoriteInitializingFragment"),
        STATE_CHANNELS_SHOWS("FavoritesFragment"),
        STATE_SHOW_DETAILS("FavoritesShowDetailsFragment"),
        STATE_NOW_PLAYING_DETAILS("FavoritesShowNowPlayingDetailsFragment");

        private final String label;

        FavoritesState(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }
}
