package com.solrovia.playfi.deezer.ui.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.deezer.DeezerService;
import com.solrovia.playfi.widget.ActionBarSearchFragment;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A master-level {@link Fragment} to orchestrate/act as a navigator over a search user flow that includes the following screens:
 * <ol>
 * <li>The {@link SearchHistoryFragment}, responsible for displaying all previous search queries to the user, and
 * obtaining the query when it is selected</li>
 * <li>The {@link FullSearchResultsFragment}, responsible for displaying final search results for a particular query</li>
 * <li>An autocomplete fragment, responsible for providing the user with in-progress search results as they type</li>
 * </ol>
 */
public class SearchFragment2 extends ActionBarSearchFragment {

    /**
     * Searching states
     */
    private enum SearchState {
        /**
         * Each label is both a state name and the tag of the fragment shown for it.
         * "AutoCompleteSearchResultFragment" and "FullSearchResultsFragment" are also matched as
         * literal strings further down, so renaming a label breaks those lookups.
         */
        STATE_INITIALIZING("SearchInitializingFragment"), STATE_HISTORY("SearchHistoryFragment"), STATE_AUTOCOMPLETE_SEARCH("AutoCompleteSearchResultFragment"), STATE_FINAL_RESULTS("FullSearchResultsFragment");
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
        return "DeezerSearchFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.log(logTag, "onCreate this [" + this + "]");
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // load initial fragment
        if(getCurrentState().equals(SearchState.STATE_INITIALIZING.getLabel())) {
            // The history fragment is pushed only while still in the initializing state, so a
            // state already past it is left in place.
            navigateToState(SearchState.STATE_HISTORY.getLabel(), createSearchHistoryFragment());
        }
    }

    /**
     * Create and return a new {@link SearchHistoryFragment}
     *
     * @return a newly-created {@link SearchHistoryFragment}
     */
    private SearchHistoryFragment createSearchHistoryFragment() {
        AppLog.log(logTag, "getSearchHistoryFragment this [" + this + "]");

        final SearchHistoryFragment hist = new SearchHistoryFragment();

        return hist;
    }

    @Override
    protected String getSearchHint() {
        return getString(R.string.Deezer_Search_Message);
    }

    @Override
    protected String getInitialState() {
        return SearchState.STATE_INITIALIZING.getLabel();
    }

    @Override
    protected void onSearchTextChanged(String searchText) {
        // if the search box holds only whitespace, clear it and just return to the
        // search history fragment
        if(!TextUtils.isEmpty(searchText) && searchText.trim().length() == 0) {
            // Whitespace-only text, e.g. "   ", is non-empty but trims to length 0. An empty
            // string skips this branch and goes to the autocomplete path.
            setSearchQuery("", false);
            navigateToState(SearchState.STATE_HISTORY.getLabel(), createSearchHistoryFragment());
        }
        else {
            String currState = getCurrentState();

            // if the final results fragment is currently active, navigate back from it first
            if(currState.equals(SearchState.STATE_FINAL_RESULTS.getLabel())) {
                // Final results backs out to history (see getBackNavigationMap), so typing after
                // a result screen starts autocomplete over history rather than over the results.
                navigateBack();
                // The state is read again because navigateBack has just changed it.
                currState = getCurrentState();
            }

            // From any state other than autocomplete, including history, a new autocomplete
            // fragment is pushed with the current text.
            if(currState.equals(SearchState.STATE_AUTOCOMPLETE_SEARCH.getLabel()) == false) {
                navigateToState(SearchState.STATE_AUTOCOMPLETE_SEARCH.getLabel(), createAutoCompleteFragment(searchText));
            }
            else {
                // refresh the autocomplete fragment with the latest search text
                Fragment f = findFragmentByTag("AutoCompleteSearchResultFragment");
                // If no fragment carries the autocomplete tag, the text change is ignored.
                if(f != null) {
                    if(TextUtils.isEmpty(searchText) == false) {
                        ((AutoCompleteSearchResultsFragment)f).setSearchQuery(searchText);
                    }
                    else {
                        // Empty text while autocomplete is showing backs out to history instead of
                        // querying with nothing.
                        navigateBack();
                    }
                }
            }
        }
    }

    @Override
    protected void onSearchSubmitted() {
        clearFocusDelayed();
    }

    @Override
    protected void onSearchQueryApplied(final String searchText) {
        // make sure the search query is up-to-date in the view
        setSearchQuery(searchText, false);

        // load the final results fragment if it's not already showing
        if (getCurrentState().equals(SearchState.STATE_FINAL_RESULTS.getLabel()) == false) {
            // Reapplying a query while results are showing does not push a second results
            // fragment. The query text is still updated above.
            navigateToState(SearchState.STATE_FINAL_RESULTS.getLabel(), createFinalResultsFragment(searchText));
        }
    }

    /**
     * Create and return a new {@link AutoCompleteSearchResultsFragment}
     *
     * @param query the initial search query to be used
     *
     * @return a newly-created {@link AutoCompleteSearchResultsFragment}
     */
    private AutoCompleteSearchResultsFragment createAutoCompleteFragment(String query) {
        AppLog.log(logTag, "getAutoCompleteSearchResultsFragment this [" + this + "]");

        final AutoCompleteSearchResultsFragment auto = new AutoCompleteSearchResultsFragment();

        // pass the input query to the fragment
        final Bundle args = new Bundle();
        // SearchTrackResultsFragment reads this same argument key in onCreate.
        args.putString("com.solrovia.playfi.deezer.extra.search_query", query);
        auto.setArguments(args);

        return auto;
    }

    /**
     * Apply a search query, saving it to the search history, and show the final results for it.
     *
     * @param query the query to be searched for
     * @param formattedQuery passed along when saving the query to the search history
     */
    public void submitSearch(final String query, final String formattedQuery) {

        setSearchQuery(query, false);
        // The query is saved to history only while the history fragment can be found. Otherwise it
        // is only applied to the search box.
        if(findFragmentByTag("SearchHistoryFragment") != null) {
            ((SearchHistoryFragment) findFragmentByTag("SearchHistoryFragment")).onError(query);
            // formattedQuery is saved here alongside the query. onError below saves the same query
            // again with null.
            DeezerService.getInstance().saveSetting(query, formattedQuery);
        }

        if(getCurrentState().equals(SearchState.STATE_AUTOCOMPLETE_SEARCH.getLabel())) {
            navigateToState(SearchState.STATE_FINAL_RESULTS.getLabel(), createFinalResultsFragment(query));
        }
    }

    /**
     * Create and return a new {@link FullSearchResultsFragment}
     *
     * @param searchQuery the initial search query to be used
     *
     * @return a newly-created {@link FullSearchResultsFragment}
     */
    private FullSearchResultsFragment createFinalResultsFragment(final String searchQuery) {
        AppLog.log(logTag, "getFinalSearchResultsFragment this [" + this + "]");

        // Building the results fragment also drops focus from the search box, before navigation
        // takes place.
        clearFocusDelayed();

        final FullSearchResultsFragment res = new FullSearchResultsFragment();

        final Bundle args = new Bundle();
        args.putString("com.solrovia.playfi.deezer.extra.search_query", searchQuery);
        res.setArguments(args);
        return res;
    }

    @Override
    public void onResume() {
        super.onResume();

        if(this.getCurrentState().equals("FullSearchResultsFragment")) {
            // Coming back to the results screen leaves the search box without focus.
            clearSearchFocus();
        }
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_Deezer;
    }

    @Override
    protected List<String> getStates() {
        final List<String> res = new ArrayList<String>();

        // EnumSet.allOf iterates in declaration order: initializing, history, autocomplete, final
        // results.
        for(final SearchState state : EnumSet.allOf(SearchState.class)) {
            res.add(state.getLabel());
        }

        return res;
    }

    @Override
    protected Map<String, String> getBackNavigationMap() {
        final Map<String, String> res = new HashMap<String, String>();

        // Final results and autocomplete both back out to history, and history backs out to
        // initializing. Initializing has no entry.
        res.put(SearchState.STATE_FINAL_RESULTS.getLabel(), SearchState.STATE_HISTORY.getLabel());
        res.put(SearchState.STATE_AUTOCOMPLETE_SEARCH.getLabel(), SearchState.STATE_HISTORY.getLabel());
        res.put(SearchState.STATE_HISTORY.getLabel(), SearchState.STATE_INITIALIZING.getLabel());

        return res;
    }
}
