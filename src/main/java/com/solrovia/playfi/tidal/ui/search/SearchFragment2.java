/*
 * Runs the TIDAL search screen as a state machine over four child fragments, each state named by
 * the tag of the fragment it shows. It moves from initializing to history once the activity is
 * created, to predictive results while the user types, and to final results when a query is
 * applied. The back map sends final and predictive results to history and history to initializing.
 * The inherited ActionBarSearchFragment supplies the current state, navigation, fragment lookup
 * and focus handling, and calls the text, submit and apply hooks overridden here.
 */
package com.solrovia.playfi.tidal.ui.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.widget.ActionBarSearchFragment;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * User interface for TIDAL search.
 */
public class SearchFragment2 extends ActionBarSearchFragment
{
    //Fragment states of this search screen, labelled by the tag of the fragment shown in each state
    private enum SearchState
    {
        STATE_INITIALIZING("SearchInitializingFragment"),
        STATE_HISTORY("SearchHistoryFragment"),
        STATE_PREDICTIVE_SEARCH("PredictiveSearchResultFragment"),
        STATE_FINAL_RESULTS("SearchResultFragment");

        /**
         * The label doubles as the fragment tag, so findFragmentByTag and every state comparison
         * here use it.
         */
        private final String label;

        SearchState(String label)
        {
            this.label = label;
        }

        public String getLabel()
        {
            return label;
        }
    }

    @Override
    public void onSearchQueryApplied(String source) {
        setSearchQuery(source, false);
        // When final results are already showing, only the query text is set and no new results
        // fragment is created.
        if(!getCurrentState().equals(SearchState.STATE_FINAL_RESULTS.getLabel())) {
            navigateToState(SearchState.STATE_FINAL_RESULTS.getLabel(), createFinalResultsFragment(source));
        }
    }

    @Override
    protected int getThemeResId()
    {
        return R.style.Theme_Tidal;
    }

    @Override
    protected String getLogTag()
    {
        return "TidalSearchFragment";
    }

    @Override
    protected String getInitialState()
    {
        return SearchState.STATE_INITIALIZING.getLabel();
    }

    /**
     * EnumSet iterates in declaration order, so the list is always initializing, history,
     * predictive, final.
     */
    @Override
    protected List<String> getStates()
    {
        List<String> returnList = new ArrayList<>();
        Iterator<SearchState> iterator = EnumSet.allOf(SearchState.class).iterator();
        while (iterator.hasNext()) {
            SearchState i = iterator.next();
            returnList.add(i.getLabel());
        }

        return returnList;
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
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Upon creation, show the history fragment.
        if(getCurrentState().equals(SearchState.STATE_INITIALIZING.getLabel())) {
            navigateToState(SearchState.STATE_HISTORY.getLabel(), createHistoryFragment());
        }
    }

    @Override
    protected void onSearchTextChanged(String searchText) {
        String currentState = getCurrentState();
        // Typing over final results first steps back one entry: to the predictive fragment the
        // query was typed in, or to history when a history row opened the results. Emptied text
        // stays on history; the next branch handles the rest.
        if(currentState.equals(SearchState.STATE_FINAL_RESULTS.getLabel())) {
            // Example: results for "rock" are showing and the user deletes a letter; back lands on
            // predictive, which then gets updateQuery("roc") below.
            navigateBack();
            currentState = getCurrentState();
            if (TextUtils.isEmpty(searchText) && currentState.equals(SearchState.STATE_HISTORY.getLabel())) {
                return;
            }
        }
        // When we are not already in predictive state, transition to it.
        if(!currentState.equals(SearchState.STATE_PREDICTIVE_SEARCH.getLabel())) {
            navigateToState(SearchState.STATE_PREDICTIVE_SEARCH.getLabel(), createPredictiveFragment(searchText));
        } else {
            // Looked up by the state label; the cast holds because createPredictiveFragment makes
            // the only fragment shown in this state.
            Fragment fragment = findFragmentByTag(SearchState.STATE_PREDICTIVE_SEARCH.getLabel());
            if (fragment != null) {
                // Empty text never reaches updateQuery, which would ignore it; the screen steps
                // back to history instead.
                if (!TextUtils.isEmpty(searchText)) {
                    ((PredictiveSearchResultFragment) fragment).updateQuery(searchText);
                } else {
                    //The user removed the whole query string, go back to history.
                    navigateBack();
                }
            }
        }
    }

    @Override
    protected void onSearchSubmitted() {
        clearFocusDelayed();
    }

    private SearchHistoryFragment createHistoryFragment() {
        AppLog.log(logTag, "getSearchHistoryFragment this [" + this + "]");
        return new SearchHistoryFragment();
    }

    private SearchResultFragment createPredictiveFragment(String searchQuery) {
        AppLog.log(logTag, "getPredictiveSearchResultsFragment this [" + this + "]");
        PredictiveSearchResultFragment fragment = new PredictiveSearchResultFragment();
        Bundle args = new Bundle();
        args.putString("com.solrovia.playfi.tidal.extra.search_query", searchQuery);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Clears search focus as final results are built, the same thing onSearchSubmitted and
     * onResume do.
     */
    private SearchResultFragment createFinalResultsFragment(String searchQuery) {
        AppLog.log(logTag, "getFinalSearchResultsFragment this [" + this + "]");
        clearFocusDelayed();
        SearchResultFragment fragment = new SearchResultFragment();
        Bundle args = new Bundle();
        args.putString("com.solrovia.playfi.tidal.extra.search_query", searchQuery);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        //If showing the final results, clear the search focus on resume
        if(getCurrentState().equals("SearchResultFragment")) {
            clearSearchFocus();
        }
    }
}
