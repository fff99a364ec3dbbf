package com.solrovia.playfi.vtuner.ui.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.vtuner.ui.PlaybackSession;
import com.solrovia.playfi.widget.ActionBarSearchFragment;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * <code>SearchFragment</code> provides the search input functionality for the
 * Vtuner service.
 * </p>
 *
 */
public class SearchFragment2 extends ActionBarSearchFragment {

    // States of the search screen, named after the fragment shown in each
    private enum SearchState {
        /**
         * The labels are the state keys handed to the base class through toString. Renaming a
         * label changes the key, and the back map and state checks use the same key.
         */
        STATE_INITIALIZING("VtunerSearchInitializingFragment"),
        STATE_HISTORY("SearchHistoryFragment"),
        STATE_PREDICTIVE_SEARCH("VtunerPredictiveSearchResultFragment");

        private final String label;

        private SearchState(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    @Override
    protected String getLogTag() {
        return "SearchFragment";
    }

    @Override
    public void onSearchQueryApplied(String query) {
        // Show the final results for the query
        showFinalSearchResults(query);
    }

    @Override
    protected String getInitialState() {
        return SearchState.STATE_INITIALIZING.toString();
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_Vtuner;
    }

    @Override
    protected List<String> getStates() {
        // Collect all state names
        List<String> states = new ArrayList<>();
        // EnumSet.allOf iterates in declaration order, so the list is initializing, history,
        // predictive.
        for (SearchState state : EnumSet.allOf(SearchState.class)) {
            states.add(state.toString());
        }
        return states;
    }

    @Override
    protected Map<String, String> getBackNavigationMap() {
        // Back from predictive goes to history, and back from history goes to initializing.
        // Initializing has no entry.
        Map<String, String> backNavigationMap = new HashMap<>();
        backNavigationMap.put(SearchState.STATE_PREDICTIVE_SEARCH.toString(),
                SearchState.STATE_HISTORY.toString());
        backNavigationMap.put(SearchState.STATE_HISTORY.toString(), SearchState.STATE_INITIALIZING.toString());
        return backNavigationMap;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // On first creation, the initializing state is immediately replaced by the history list.
        if (getCurrentState() == SearchState.STATE_INITIALIZING.toString()) {
            navigateToState(SearchState.STATE_HISTORY.toString(), createSearchHistoryFragment());
        }
    }

    @Override
    protected void onSearchTextChanged(String query) {
        // If not currently showing search results for submission AND a query has been entered.
        if (!SearchState.STATE_PREDICTIVE_SEARCH.toString().equals(getCurrentState()) && StringUtils.isNotEmpty(query)) {
            // Instantiate fragment to display predictive search results
            navigateToState(SearchState.STATE_PREDICTIVE_SEARCH.toString(), createSearchResultsFragment(query));

        } else {
            // Reached when predictive results are already showing, or when the query fails
            // StringUtils.isNotEmpty. An empty query goes back, which per the back map lands on history. A
            // non-empty one is passed to the existing results fragment.
            Fragment fragment = findFragmentByTag(SearchState.STATE_PREDICTIVE_SEARCH.toString());
            if (fragment != null) {
                if (TextUtils.isEmpty(query)) {
                    navigateBack();
                } else {
                    ((SearchResultFragment) fragment).submitSearchQuery(query);
                }
            }
        }
    }

    @Override
    protected void onSearchSubmitted() {
        // Submitting only drops focus. The results come from onSearchQueryApplied.
        clearSearchFocus();
    }

    /**
     * Instantiate a new {@link SearchHistoryFragment}
     *
     * @return New instance
     */
    public SearchHistoryFragment createSearchHistoryFragment() {
        AppLog.log(logTag, "getSearchHistory this [" + this + "]");
        return new SearchHistoryFragment();
    }

    /**
     * Instantiate a new {@link SearchResultFragment}
     *
     * @param query String representation of the search query
     * @return New instance
     */
    public SearchResultFragment createSearchResultsFragment(String query) {
        AppLog.log(logTag, "getSearchResultsFragment this [" + this + "]");
        SearchResultFragment fragment = new SearchResultFragment();
        Bundle vtunerExtras = new Bundle();
        // This is the same key FullSearchResultFragment reads from its arguments.
        vtunerExtras.putString("com.solrovia.playfi.vtuner.extras.search_query", query);
        fragment.setArguments(vtunerExtras);

        return fragment;
    }

    /**
     * Show the final complete search results corresponding to the search query
     *
     * @param query String representation of the search query
     */
    public void showFinalSearchResults(String query) {
        // Display predictive search results fragment
        AppLog.log(logTag, "showFinalSearchResults this [" + this + "]");
        // If predictive results are already showing, no new fragment is created, but the query is
        // still saved and set.
        clearSearchFocus();

        // Instantiate fragment to display predictive search results
        if (!SearchState.STATE_PREDICTIVE_SEARCH.toString().equals(getCurrentState()))
            navigateToState(SearchState.STATE_PREDICTIVE_SEARCH.toString(), createSearchResultsFragment(query));

        PlaybackSession.getInstance().saveInBackground(query);
        setSearchQuery(query, false);
    }

}
