package com.solrovia.playfi.kkbox.ui.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.kkbox.KkboxSearchHistory;
import com.solrovia.playfi.widget.ActionBarSearchFragment;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;

/**
 * Fragment for handling KKBox searches.
 */
public class KKBoxSearchFragment extends ActionBarSearchFragment {

    /**
     * Each label doubles as the fragment tag; toString returns it, so state names, back-map
     * entries and findFragmentByTag all use the same strings.
     */
    private enum SearchState {
        STATE_INITIALIZING("SearchInitializingFragment"), //Initial state before the first navigation
        STATE_HISTORY("SearchHistoryFragment"), //List of previously searched queries
        STATE_PREDICTIVE_SEARCH("PredictiveSearchResultFragment");

        private final String label;

        SearchState(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Gets the log tag.
     *
     * @return the log tag
     */
    @Override
    protected String getLogTag() {
        return "KKBoxSearchFragment";
    }

    /**
     * Callback for when the search query has been submitted
     */
    @Override
    public void onSearchQueryApplied(String query) {
        showFinalSearchResults(query);
    }

    /**
     * Let {@link ActionBarSearchFragment} know what the initial state should be for the next SearchFragment Instance
     */
    @Override
    protected String getInitialState() {
        return SearchState.STATE_INITIALIZING.toString();
    }

    /**
     * Gets the theme res id.
     *
     * @return the theme res id
     */
    @Override
    protected int getThemeResId() {
        return R.style.Theme_KKBox;
    }

    /**
     * Return the list of state names defined by the {@link SearchState} enum
     */
    @Override
    protected List<String> getStates() {
        List<String> searchStates = new ArrayList<>();
        for (SearchState state : EnumSet.allOf(SearchState.class)) {
            searchStates.add(state.toString());
        }

        return searchStates;
    }

    /**
     * Return the search state backwards navigation map to be used when deciding which state to transition to
     */
    @Override
    protected Map<String, String> getBackNavigationMap() {
        // Back from predictive results goes to history, and back from history goes to
        // initializing; initializing has no entry.
        Map<String, String> backMap = new HashMap<>();
        backMap.put(SearchState.STATE_PREDICTIVE_SEARCH.toString(), SearchState.STATE_HISTORY.toString());
        backMap.put(SearchState.STATE_HISTORY.toString(), SearchState.STATE_INITIALIZING.toString());

        return backMap;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getSearchHint() {
        return getResources().getString(R.string.Please_Enter_A_Song_Name);
    }

    //==========================
    //
    // Lifecycle
    //
    //==========================

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This is the initial creation of the Search flow
        if (getCurrentState().equals(SearchState.STATE_INITIALIZING.toString())) {
            navigateToState(SearchState.STATE_HISTORY.toString(), createSearchHistoryFragment());
        }
    }

    @Override
    protected void onSearchTextChanged(String newSearchText) {
        // Entering predictive search creates the fragment with the first text. While it exists,
        // later edits go through updateQuery, and an emptied field navigates back instead.
        if (!getCurrentState().equals(SearchState.STATE_PREDICTIVE_SEARCH.toString())
                && StringUtils.isNotEmpty(newSearchText)) {
            //Currently not in predictive search, show results for the new search text
            navigateToState(SearchState.STATE_PREDICTIVE_SEARCH.toString(), createPredictiveSearchFragment(newSearchText));
        } else {
            //Show a new set of results according to new search text
            Fragment predictiveSearchResultFragment = findFragmentByTag(SearchState.STATE_PREDICTIVE_SEARCH.toString());
            if (predictiveSearchResultFragment != null) {
                if (!TextUtils.isEmpty(newSearchText)) {
                    ((PredictiveSearchResultFragment) predictiveSearchResultFragment).updateQuery(newSearchText);
                } else {
                    //Go back to previous state as search field is empty
                    navigateBack();
                }
            }
        }
    }

    @Override
    protected void onSearchSubmitted() {
        clearFocusDelayed();
    }

    //========================
    //
    // Private
    //
    //========================

    private SearchHistoryFragment createSearchHistoryFragment() {
        AppLog.d(logTag, "getSearchHistoryFragment this [" + this + "]");
        return new SearchHistoryFragment();
    }

    private PredictiveSearchResultFragment createPredictiveSearchFragment(String initialSearchText) {
        AppLog.d(logTag, "getPredictiveSearchResultsFragment this [" + this + "]");

        PredictiveSearchResultFragment predictiveSearchResultFragment = new PredictiveSearchResultFragment();
        Bundle predictiveSearchArguments = new Bundle();
        // The key must match the one PredictiveSearchResultFragment.onCreate reads.
        predictiveSearchArguments.putString("com.solrovia.playfi.kkbox.extra.search_query", initialSearchText);
        predictiveSearchResultFragment.setArguments(predictiveSearchArguments);

        return predictiveSearchResultFragment;
    }

    private void showFinalSearchResults(String query) {
        AppLog.d(logTag, "showFinalSearchResults this [" + this + "]");

        clearFocusDelayed();

        // An existing predictive results fragment is kept; a new one is created for the query only
        // when the current state is something else.
        if (!getCurrentState().equals(SearchState.STATE_PREDICTIVE_SEARCH.toString())) {
            navigateToState(SearchState.STATE_PREDICTIVE_SEARCH.toString(), createPredictiveSearchFragment(query));
        }

        //Save search to history and update current search query
        KkboxSearchHistory.getInstance().saveQuery(query);
        setSearchQuery(query, false);
    }
}
