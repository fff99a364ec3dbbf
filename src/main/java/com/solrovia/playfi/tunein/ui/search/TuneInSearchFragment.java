/*
 * Drives the search screen as a small state machine on top of ActionBarSearchFragment, where each
 * state is identified by a string label and shown with its own child fragment. It starts in the
 * initializing state and moves straight to history. Queries longer than one character switch to
 * predictive search, which shows a SearchResultFragment. Later edits to the text are forwarded to
 * that results fragment, and blank text steps back along the back-navigation map: predictive, then
 * history, then initializing.
 */
package com.solrovia.playfi.tunein.ui.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import org.apache.commons.lang3.StringUtils;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.widget.ActionBarSearchFragment;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TuneInSearchFragment extends ActionBarSearchFragment {
    /**
     * Each label is the state string the base class tracks. The predictive label
     * "SearchResultFragment" is also the tag looked up in onSearchTextChanged and the literal
     * compared in onResume, so renaming it means changing those strings too.
     */
    private enum SearchState {
        STATE_INITIALIZING("SearchInitializingFragment"),
        STATE_HISTORY("SearchHistoryFragment"),
        STATE_PREDICTIVE_SEARCH("SearchResultFragment");

        private final String label;

        SearchState(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only a fresh initializing state is replaced with history; a state restored as history or
        // predictive is left as it is.
        if (getCurrentState().equals(SearchState.STATE_INITIALIZING.getLabel())) {
            navigateToState(SearchState.STATE_HISTORY.getLabel(), createHistoryFragment());
        }

        // A query passed in the arguments is applied as if the user had entered it, which can go
        // straight to predictive search.
        if (getArguments() != null && getArguments().containsKey("com.solrovia.playfi.tunein.extras.search_query")) {
            onSearchQueryApplied(getArguments().getString("com.solrovia.playfi.tunein.extras.search_query"));
        }
    }

    @Override
    protected void onSearchTextChanged(String newText) {
        // Example: in the history state, typing "ab" (length 2) creates a results fragment for
        // "ab". Typing only "a" reaches the else branch, finds no results fragment yet, and does
        // nothing.
        if (!getCurrentState().equals(SearchState.STATE_PREDICTIVE_SEARCH.getLabel()) && newText.length() > 1) {
            navigateToState(SearchState.STATE_PREDICTIVE_SEARCH.getLabel(), createPredictiveFragment(newText));
        } else {
            Fragment results = findFragmentByTag("SearchResultFragment");
            if (results != null) {
                // In the predictive state, non-blank text reloads the existing results, which
                // still ignore one-character text. Blank text steps back to history.
                if (StringUtils.isNotBlank(newText)) {
                    ((SearchResultFragment) results).getMenuIconRes(newText);
                } else {
                    navigateBack();
                }
            }
        }
    }

    @Override
    protected void onSearchSubmitted() {
        clearFocusDelayed();
    }

    @Override
    protected void onSearchQueryApplied(String newText) {
        // One-character queries are ignored, matching the threshold used by SearchResultFragment.
        if (newText.length() > 1) {
            setSearchQuery(newText, false);

            if (!getCurrentState().equals(SearchState.STATE_PREDICTIVE_SEARCH.getLabel())) {
                navigateToState(SearchState.STATE_PREDICTIVE_SEARCH.getLabel(), createPredictiveFragment(newText));
            }

            setSearchQuery(newText, false);
        }
    }

    @Override
    protected String getLogTag() {
        return "TuneInSearchFragment";
    }

    @Override
    protected String getInitialState() {
        return SearchState.STATE_INITIALIZING.getLabel();
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_TuneIn;
    }

    @Override
    protected List<String> getStates() {
        List<String> states = new ArrayList<>();
        // EnumSet iterates in declaration order, so the states list is initializing, history,
        // predictive.
        for (SearchState state : EnumSet.allOf(SearchState.class)) {
            states.add(state.getLabel());
        }

        return states;
    }

    @Override
    protected Map<String, String> getBackNavigationMap() {
        Map<String, String> backNavMap = new HashMap<>();
        // Back from predictive goes to history, and back from history goes to initializing.
        backNavMap.put(SearchState.STATE_PREDICTIVE_SEARCH.getLabel(), SearchState.STATE_HISTORY.getLabel());
        backNavMap.put(SearchState.STATE_HISTORY.getLabel(), SearchState.STATE_INITIALIZING.getLabel());
        return backNavMap;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Search focus is cleared only when resuming in the results state; the history state keeps
        // it.
        if (getCurrentState().equals("SearchResultFragment")) {
            clearSearchFocus();
        }
    }

    //=================================================================================================================
    // State Fragment "Getters"
    //=================================================================================================================

    /**
     * Creates a new {@link SearchHistoryFragment}.
     */
    private SearchHistoryFragment createHistoryFragment() {
        AppLog.log(logTag, "getSearchHistoryFragment this [" + this + "]");
        return new SearchHistoryFragment();
    }

    /**
     * Creates a new {@link SearchResultFragment} whose arguments hold the given {@code query}.
     */
    private SearchResultFragment createPredictiveFragment(String query) {
        AppLog.log(logTag, "getPredictiveSearchResultsFragment this [" + this + "]");
        SearchResultFragment fragment = new SearchResultFragment();
        Bundle b = new Bundle();
        // Uses the same key that SearchResultFragment.onCreate reads to get its initial query.
        b.putString("com.solrovia.playfi.tunein.extras.search_query", query);
        fragment.setArguments(b);
        return fragment;
    }
}
