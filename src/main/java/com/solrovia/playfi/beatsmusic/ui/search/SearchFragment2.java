/*
 * Hosts the Beats search screen as a set of states, each shown by a child fragment, and switches
 * among history, predictive suggestions and final results as the user types and submits. The base
 * ActionBarSearchFragment calls onSearchTextChanged, onSearchQueryApplied and onSearchSubmitted;
 * each picks a SearchState tag and either pushes a new child through navigateToState or passes the
 * query to the child already shown. getStates and getBackNavigationMap tell the base class which
 * tags exist and where back leads from each.
 */
package com.solrovia.playfi.beatsmusic.ui.search;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.widget.ActionBarSearchFragment;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Top level entry point fragment for Beats search.
 */
public class SearchFragment2 extends ActionBarSearchFragment {

    @Override
    protected String getLogTag() {
        return "BeatsSearchFragment";
    }

    @Override
    public void onSearchQueryApplied(String query) {
        // Make sure we are showing the final results fragment if not already displayed..
        if(!SearchState.STATE_FINAL_RESULTS.getTag().equals(getCurrentState())) {
            // Push the final results fragment
            navigateToState(SearchState.STATE_FINAL_RESULTS.getTag(), createFinalResultsFragment(query));
        }
    }

    @Override
    protected String getInitialState() {
        return SearchState.STATE_INITIALIZING.getTag();
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_BeatsMusic_Search;
    }

    @Override
    protected List<String> getStates() {
        List<String> states = new ArrayList<String>();

        // EnumSet.allOf iterates in declaration order, so the list is initializing, history,
        // predictive, final results.
        for (SearchState state : EnumSet.allOf(SearchState.class)) {
            states.add(state.getTag());
        }

        return states;
    }

    @Override
    protected Map<String, String> getBackNavigationMap() {
        // STATE_INITIALIZING has no entry. Back from final results leads to history, not to
        // predictive search.
        Map<String, String> transitions = new HashMap<String, String>();
        transitions.put(SearchState.STATE_FINAL_RESULTS.getTag(), SearchState.STATE_HISTORY.getTag());
        transitions.put(SearchState.STATE_HISTORY.getTag(), SearchState.STATE_INITIALIZING.getTag());
        transitions.put(SearchState.STATE_PREDICTIVE_SEARCH.getTag(), SearchState.STATE_INITIALIZING.getTag());

        return transitions;
    }

    @Override
    protected Drawable getSearchIcon() {
        return getResources().getDrawable(R.drawable.beats_ab_main_icon);
    }



    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The history fragment is pushed only while the current state is the initializing tag.
        if(getCurrentState() == SearchState.STATE_INITIALIZING.getTag()) {
            // Push the history fragment
            navigateToState(SearchState.STATE_HISTORY.getTag(), createHistoryFragment());
        }
    }

    @Override
    protected void onSearchTextChanged(String query) {
        // For example, typing while final results are shown first goes back to history through the
        // back map, and then the predictive fragment is pushed with the new query.
        String searchViewState = getCurrentState();
        if(SearchState.STATE_FINAL_RESULTS.getTag().equals(searchViewState)) {
            navigateBack();
            searchViewState = getCurrentState();
        }

        if(!SearchState.STATE_PREDICTIVE_SEARCH.getTag().equals(searchViewState)) {
            // Push the predictive search fragment
            navigateToState(SearchState.STATE_PREDICTIVE_SEARCH.getTag(), createPredictiveFragment(query));
        } else {
            // Predictive fragment is already being displayed, delegate search to it.
            final Fragment predictiveSearchFragment =  findFragmentByTag("PredictiveSearchResultFragment");
            // If no fragment has the tag, the query is dropped.
            if(predictiveSearchFragment != null) {
                ((PredictiveSearchResultFragment)predictiveSearchFragment).performSearch(query);
            }
        }
    }

    @Override
    protected void onSearchSubmitted() {
        // Hide the ime when the search is submitted
        clearFocusDelayed();
    }

    /**
     * @return A new instance of {@link SearchHistoryFragment}
     */
    private SearchHistoryFragment createHistoryFragment() {
        AppLog.debug(logTag, "getSearchHistoryFragment this [" + this + "]");
        return new SearchHistoryFragment();
    }

    /**
     * @return A new instance of {@link PredictiveSearchResultFragment}
     */
    private PredictiveSearchResultFragment createPredictiveFragment(String query) {
        AppLog.debug(logTag, "getPredictiveSearchResultsFragment this [" + this + "]");
        PredictiveSearchResultFragment fragment = new PredictiveSearchResultFragment();

        Bundle args = new Bundle();
        // Same key that PredictiveSearchResultFragment.onCreate reads back.
        args.putString("com.solrovia.playfi.beatsmusic.extra.search_query", query);
        fragment.setArguments(args);

        return fragment;
    }

    private SearchResultFragment createFinalResultsFragment(String query) {
        AppLog.debug(logTag, "getFinalSearchResultsFragment this [" + this + "]");
        // Hide the ime if showing
        clearFocusDelayed();

        SearchResultFragment fragment = new SearchResultFragment();

        Bundle args = new Bundle();
        // Same query key as the predictive fragment uses.
        args.putString("com.solrovia.playfi.beatsmusic.extra.search_query", query);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Tags double as child fragment tags. The predictive tag is the one findFragmentByTag looks
     * up.
     */
    private enum SearchState {
        /**
         * The initializing state is the start state and the target of back from history and from
         * predictive search.
         */
        STATE_INITIALIZING("SearchInitializingFragment"),
        STATE_HISTORY("SearchHistoryFragment"),
        STATE_PREDICTIVE_SEARCH("PredictiveSearchResultFragment"),
        STATE_FINAL_RESULTS("SearchResultFragment");

        private final String tag;

        SearchState(String tag) {
            this.tag = tag;
        }

        public String getTag() {
            return tag;
        }
    }

}
