/*
 * Runs the media search flow as a state machine of child fragments keyed by SearchState tags. It
 * starts in the history list, switches to a results fragment once text is typed or a query is
 * applied, and goes back when the text is cleared. Each SearchState's toString gives the tag
 * string that serves as both the state name and the fragment lookup key, so the enum and
 * findFragmentByTag must stay in step. Applied queries are recorded in the MediaBrowserManager
 * search history before the query is written back to the search field.
 */
package com.solrovia.playfi.mediabrowser.ui.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import org.apache.commons.lang3.StringUtils;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.mediabrowser.MediaBrowserManager;
import com.solrovia.playfi.widget.ActionBarSearchFragment;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment holding the entire search user flow.
 */
public class SearchContainerFragment extends ActionBarSearchFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only the initial state is replaced with history here, so a container recreated while
        // already in another state keeps that state.
        if (getCurrentState().equals(SearchState.INITIAL_STATE.toString())) {
            navigateToState(SearchState.HISTORY_STATE.toString(), createHistoryFragment());
        }
    }

    private SearchHistoryFragment createHistoryFragment() {
        return new SearchHistoryFragment();
    }

    private SearchResultFragment createSearchFragment(String searchTerm) {
        SearchResultFragment searchResultFragment = new SearchResultFragment();

        Bundle arguments = new Bundle();
        // This key must match the one SearchResultFragment.onCreate reads, and the term is stored
        // untrimmed.
        arguments.putString("com.solrovia.playfi.mediabrowser_extra_search_query", searchTerm);
        searchResultFragment.setArguments(arguments);

        return searchResultFragment;
    }

    public void showFinalSearchResults(String searchTerm) {
        AppLog.info(logTag, "showFinalSearchResults this [" + this + "]");

        clearFocusDelayed();

        // When results are already showing, no new fragment is made, but the term still goes to
        // history and to the search field below.
        if (!getCurrentState().equals(SearchState.SEARCH_STATE.toString())) {
            navigateToState(SearchState.SEARCH_STATE.toString(), createSearchFragment(searchTerm));
        }

        MediaBrowserManager.getInstance().updateSearchHistory(searchTerm);
        setSearchQuery(searchTerm, false);
    }

    /**
     * The search state is entered when it is not current and StringUtils.isNotEmpty accepts the term. Otherwise an
     * existing results fragment either navigates back when StringUtils.isEmpty accepts the term, or re-queries in
     * place. With no results fragment present, nothing happens.
     */
    @Override
    protected void onSearchTextChanged(String searchTerm) {
        // Trace: in the search state with text "", the first test fails, the results fragment is
        // found, and isEmpty("") sends the user back. With text "rock" the fragment is re-queried
        // instead. A null term behaves like "", since isNotEmpty(null) is false and isEmpty(null)
        // is true.
        if (!getCurrentState().equals(SearchState.SEARCH_STATE.toString())
                && StringUtils.isNotEmpty(searchTerm)) {
            navigateToState(SearchState.SEARCH_STATE.toString(), createSearchFragment(searchTerm));
        } else {
            Fragment searchFragment = findFragmentByTag(SearchState.SEARCH_STATE.toString());

            if (searchFragment != null) {
                if (StringUtils.isEmpty(searchTerm)) {
                    navigateBack();
                } else {
                    ((SearchResultFragment) searchFragment).updateSearchQuery(searchTerm);
                }
            }
        }
    }

    @Override
    protected void onSearchSubmitted() {
        // Submitting only drops focus; the results arrive through onSearchQueryApplied.
        clearFocusDelayed();
    }

    @Override
    protected void onSearchQueryApplied(String searchTerm) {
        showFinalSearchResults(searchTerm);
    }

    @Override
    protected String getLogTag() {
        return "MediaSearchFragment";
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_MediaBrowser;
    }

    @Override
    protected String getInitialState() {
        return SearchState.INITIAL_STATE.toString();
    }

    @Override
    protected List<String> getStates() {
        // EnumSet iterates in declaration order, so the list holds the INITIAL, HISTORY and SEARCH
        // tags in that order.
        List<String> states = new ArrayList<>();

        for (SearchState state : EnumSet.allOf(SearchState.class)) {
            states.add(state.toString());
        }

        return states;
    }

    @Override
    protected Map<String, String> getBackNavigationMap() {
        Map<String, String> map = new HashMap<>();

        // This is the only back mapping, and it sends the user from results to the initial state,
        // not to history.
        map.put(SearchState.SEARCH_STATE.toString(), SearchState.INITIAL_STATE.toString());

        return map;
    }

    /**
     * Enum of available states in this {@link ActionBarSearchFragment}.
     */
    public enum SearchState {
        /**
         * Displays after entering an empty query.
         */
        INITIAL_STATE("media_browser_initial_fragment_tag"),

        /**
         * Displays previous search queries.
         */
        HISTORY_STATE("media_browser_history_fragment_tag"),

        /**
         * Displays query results.
         */
        SEARCH_STATE("media_browser_search_fragment_tag");

        /**
         * Returned by toString, so this string is both the state name and the fragment tag.
         */
        private final String tag;

        SearchState(String tag) {
            this.tag = tag;
        }

        @Override
        public String toString() {
            return tag;
        }
    }
}
