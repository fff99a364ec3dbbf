/*
 * Drives the QQ Music search screen as a small state machine over child fragments, with each state
 * label also serving as a fragment tag. The screen starts in the initializing state and moves to
 * history once the activity is created. Typing switches to predictive results or updates them, and
 * applying or choosing a query moves to final results. The back map sends final and predictive
 * results back to history, and history back to initializing.
 */
package com.solrovia.playfi.qqmusic.ui.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.widget.ActionBarSearchFragment;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchFragment2 extends ActionBarSearchFragment {

    /**
     * The labels are compared with getCurrentState and also appear as literal strings in the
     * findFragmentByTag calls and in onResume, so changing a label means changing those places
     * too.
     */
    private enum SearchState {
        STATE_INITIALIZING("SearchInitializingFragment"),
        STATE_HISTORY("SearchHistoryFragment"),
        STATE_PREDICTIVE_SEARCH("PredictiveSearchResultFragment"),
        STATE_FINAL_RESULTS("SearchResultFragment");

        private final String label;

        SearchState(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    @Override
    protected String getLogTag() {
        return "QQMusicSearchFragment";
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_QQMusic;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only when the state is still initializing is a history fragment pushed; if a later state
        // is already current, no second history fragment is added.
        if (SearchState.STATE_INITIALIZING.getLabel().equals(getCurrentState())) {
            SearchHistoryFragment fragment = createHistoryFragment();
            navigateToState(SearchState.STATE_HISTORY.getLabel(), fragment);
        }
    }

    private SearchHistoryFragment createHistoryFragment() {
        AppLog.debug(logTag, "getSearchHistoryFragment this [" + this + "]");
        return new SearchHistoryFragment();
    }

    @Override
    protected void onSearchTextChanged(String searchText) {
        String currentState = getCurrentState();
        // Typing while final results are shown first steps back once and then re-reads the state,
        // so the check below sees where that step landed.
        if (SearchState.STATE_FINAL_RESULTS.getLabel().equals(currentState)) {
            navigateBack();
            currentState = getCurrentState();
        }

        // Entering the predictive state passes the text as an argument. Once there, later text
        // goes to the existing fragment through setQuery, and clearing the text steps back
        // instead.
        if (!SearchState.STATE_PREDICTIVE_SEARCH.getLabel().equals(currentState)) {
            PredictiveSearchResultFragment fragment = createPredictiveFragment(searchText);
            navigateToState(SearchState.STATE_PREDICTIVE_SEARCH.getLabel(), fragment);
        } else {
            Fragment predictiveFragment = findFragmentByTag("PredictiveSearchResultFragment");
            if (predictiveFragment != null) {
                if (!TextUtils.isEmpty(searchText)) {
                    ((PredictiveSearchResultFragment) predictiveFragment).setQuery(searchText);
                } else {
                    navigateBack();
                }
            }
        }
    }

    private PredictiveSearchResultFragment createPredictiveFragment(String searchText) {
        AppLog.debug(logTag, "getPredictiveSearchResultsFragment this [" + this + "]");
        PredictiveSearchResultFragment predictiveSearchResultFragment = new PredictiveSearchResultFragment();
        Bundle args = new Bundle();
        args.putString("com.solrovia.playfi.qqmusic.extra.artist_name", searchText);
        predictiveSearchResultFragment.setArguments(args);
        return predictiveSearchResultFragment;
    }

    private SearchResultFragment createFinalResultsFragment(String searchText) {
        AppLog.debug(logTag, "getFinalSearchResultsFragment this [" + this + "]");
        // Search focus is cleared whenever a final-results fragment is built, which covers both
        // onSearchQueryApplied and showArtistResults.
        clearSearchFocus();
        SearchResultFragment finalResultFragment = new SearchResultFragment();
        Bundle finalResultArgs = new Bundle();
        finalResultArgs.putString("com.solrovia.playfi.qqmusic.extra.artist_name", searchText);
        finalResultFragment.setArguments(finalResultArgs);
        return finalResultFragment;
    }

    @Override
    protected void onSearchSubmitted() {
        clearSearchFocus();
    }


    @Override
    protected void onSearchQueryApplied(String searchText) {
        // The query is written into the search bar with false as the second argument. A
        // final-results fragment is pushed only when one is not already current, so reapplying a
        // query while on results does not stack another.
        setSearchQuery(searchText, false);
        if (!SearchState.STATE_FINAL_RESULTS.getLabel().equals(getCurrentState())) {
            SearchResultFragment fragment = createFinalResultsFragment(searchText);
            navigateToState(SearchState.STATE_FINAL_RESULTS.getLabel(), fragment);
        }
    }

    @Override
    protected String getInitialState() {
        return SearchState.STATE_INITIALIZING.getLabel();
    }

    @Override
    protected List<String> getStates() {
        // The labels come in enum declaration order: initializing, history, predictive, final.
        List<String> searchStates = new ArrayList<>();
        for (SearchState searchState : EnumSet.allOf(SearchState.class)) {
            searchStates.add(searchState.getLabel());
        }
        return searchStates;
    }

    @Override
    protected Map<String, String> getBackNavigationMap() {
        Map<String, String> backNavMap = new HashMap<>();
        backNavMap.put(SearchState.STATE_FINAL_RESULTS.getLabel(), SearchState.STATE_HISTORY.getLabel());
        backNavMap.put(SearchState.STATE_PREDICTIVE_SEARCH.getLabel(), SearchState.STATE_HISTORY.getLabel());
        backNavMap.put(SearchState.STATE_HISTORY.getLabel(), SearchState.STATE_INITIALIZING.getLabel());
        return backNavMap;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back to final results keeps the search field unfocused.
        if (getCurrentState().equals("SearchResultFragment")) {
            clearSearchFocus();
        }
    }

    /**
     * This is called by a child fragment to display the final result page from a predictive
     * result choice.
     *
     * @param trackName The name of text to query
     */
    public void showArtistResults(String trackName) {
        // Choosing a suggestion fills the search bar and records the name through the history
        // fragment's onError. It moves to final results only from the predictive state.
        setSearchQuery(trackName, false);
        if (findFragmentByTag("SearchHistoryFragment") != null) {
            ((SearchHistoryFragment) findFragmentByTag("SearchHistoryFragment")).onError(trackName);
        }
        if (SearchState.STATE_PREDICTIVE_SEARCH.getLabel().equals(getCurrentState())) {
            SearchResultFragment fragment = createFinalResultsFragment(trackName);
            navigateToState(SearchState.STATE_FINAL_RESULTS.getLabel(), fragment);
        }
    }
}
