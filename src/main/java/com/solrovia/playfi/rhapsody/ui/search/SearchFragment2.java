package com.solrovia.playfi.rhapsody.ui.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.rhapsody.ui.RhapsodyManager;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyService;
import com.solrovia.playfi.widget.ActionBarSearchFragment;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link ActionBarSearchFragment} extension that serves as the landing fragment for transitions to
 * the Rhapsody search module.
 */
public class SearchFragment2 extends ActionBarSearchFragment implements SearchPageCallback {
    @Override
    protected String getLogTag() {
        return "RhapsodySearchFragment";
    }

    @Override
    public void setCurrentTab(int position) {
        // Relays the predictive page's tab change to children such as SearchHistoryFragment2, so
        // the history shows the same tab after going back.
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof SearchPageCallback) {
                ((SearchPageCallback) fragment).setCurrentTab(position);
            }
        }
    }

    //Fragment controls.

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.log(logTag, "onCreate this [" + this + "]");

        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    protected int getThemeResId() {
        return R.style.Rhapsody;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Show the search history fragment while still in the initializing state.
        if (getCurrentState().equals(SearchState.STATE_INITIALIZING.getFragmentName())) {
            // The history page is added only from the initializing state. In any other state it is
            // not added again.
            navigateToState(SearchState.STATE_HISTORY.getFragmentName(), createSearchHistoryFragment());
        }
    }

    /**
     * A factory method that creates a {@link SearchHistoryFragment2} obj used to display the list of
     * search history items for the Rhapsody search component.
     *
     * @return a new {@link SearchHistoryFragment2} object.
     */
    private SearchHistoryFragment2 createSearchHistoryFragment() {
        AppLog.log(logTag, "getSearchHistoryFragment this [" + this + "]");
        return new SearchHistoryFragment2();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        AppLog.log(logTag, "onCreateOptionsMenu [" + this + "]");

        inflater.inflate(R.menu.generic_search_clear_history_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_clear_history:
                // Clear the search history of the current user
                RhapsodyManager.getInstance().getDataManager(getThemedContext()).clearSearchHistory(RhapsodyService.getInstance().getUserToken());
                // The stored history for the current user token is cleared first, then the screen
                // is updated.
                clearHistory();
                break;
            // The search action is consumed with no handling here, so the superclass never sees
            // it.
            case R.id.action_search:
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void clearHistory() {
        // Empties the query only while the predictive results are showing. The history page is
        // refreshed either way if it exists.
        if (getCurrentState().equals(SearchState.STATE_PREDICTIVE_SEARCH.getFragmentName())) {
            setSearchQuery("", false);
        }

        // Need to update the history
        Fragment historyFragment = findFragmentByTag("SearchHistoryFragment");
        if (historyFragment != null) {
            SearchHistoryFragment2 historyFrag = (SearchHistoryFragment2) historyFragment;
            historyFrag.refreshHistory();
        }
    }

    //Overridden ActionBarSearchFragment methods.

    @Override
    protected void onSearchTextChanged(String newText) {
        //The predictive search fragment has not yet been added.
        if (!getCurrentState().equals(SearchState.STATE_PREDICTIVE_SEARCH.getFragmentName())) {
            // The first text outside the predictive state creates that page with the text as its
            // starting query. Later text goes to the existing page.
            navigateToState(SearchState.STATE_PREDICTIVE_SEARCH.getFragmentName(), createPredictiveFragment(newText));
        } else {
            //The predictive search fragment already exists.
            Fragment fragment = findFragmentByTag("PredictiveSearchResultFragment");
            if (fragment != null) {
                // Empty text navigates back, which the back map sends to history.
                // PredictiveSearchResultFragment would ignore an empty query anyway.
                if (!TextUtils.isEmpty(newText)) {
                    //Not an empty search query. Search by the new query.
                    PredictiveSearchResultFragment predictiveFragment = (PredictiveSearchResultFragment) fragment;
                    predictiveFragment.setSearchQuery(newText);
                } else {
                    //Empty search query, navigate back.
                    navigateBack();
                }
            }
        }
    }

    /**
     * A factory method that creates a {@link PredictiveSearchResultFragment} obj used to display the
     * search results for the Rhapsody search component.
     *
     * @param newText   The search query to be used for the predictive search.
     * @return      A {@link PredictiveSearchResultFragment} object with all appropriate attributes
     *              and extras set accordingly.
     */
    private PredictiveSearchResultFragment createPredictiveFragment(String newText) {
        AppLog.log(logTag, "getPredictiveSearchResultsFragment this [" + this + "]");
        PredictiveSearchResultFragment fragment = new PredictiveSearchResultFragment();
        Bundle extras = new Bundle();
        // This key must match the one the predictive result pages read in onCreate.
        extras.putString("com.solrovia.playfi.rhapsody.extra.search_query", newText);

        //Pass the tab selection state from the search history fragment if there is one.
        Fragment historyFragment = findFragmentByTag("SearchHistoryFragment");
        // Without a history page no tab index is stored, so the predictive page opens on tab 0.
        if (historyFragment != null) {
            extras.putInt("com.solrovia.playfi.rhapsody.extra.search_tab_index", ((SearchHistoryFragment2)historyFragment).getCurrentItem());
        }

        fragment.setArguments(extras);

        return fragment;
    }

    @Override
    protected void onSearchSubmitted() {
        clearFocusDelayed();
    }

    @Override
    protected void onSearchQueryApplied(String queryText) {
        //Create the predictive search fragment if not already created.
        if (!getCurrentState().equals(SearchState.STATE_PREDICTIVE_SEARCH.getFragmentName())) {
            // Creates the predictive page only if it is missing, then applies the query through
            // setSearchQuery in either case.
            navigateToState(SearchState.STATE_PREDICTIVE_SEARCH.getFragmentName(), createPredictiveFragment(queryText));
        }

        setSearchQuery(queryText, false);
    }

    //Enum handlers.

    @Override
    protected String getInitialState() {
        return SearchState.STATE_INITIALIZING.getFragmentName();
    }

    @Override
    protected List<String> getStates() {
        List<String> ret = new ArrayList<>();
        // States are listed in enum declaration order.
        EnumSet<SearchState> set = EnumSet.allOf(SearchState.class);
        for (SearchState state : set) {
            ret.add(state.getFragmentName());
        }
        return ret;
    }

    @Override
    protected Map<String, String> getBackNavigationMap() {
        // Back goes from predictive to history to initializing. The initializing state has no
        // entry.
        Map<String, String> ret = new HashMap<>();
        ret.put(SearchState.STATE_PREDICTIVE_SEARCH.getFragmentName(), SearchState.STATE_HISTORY.getFragmentName());
        ret.put(SearchState.STATE_HISTORY.getFragmentName(), SearchState.STATE_INITIALIZING.getFragmentName());
        return ret;
    }

    /**
     * Clears the search query.
     */
    public void resetSearch() {
        // Called from SearchHistoryFragment2.onActivityCreated, so showing the history clears the
        // query.
        setSearchQuery("", false);
    }

    //Inner enum.

    private enum SearchState {
        /**
         * These names are also the child tags looked up by findFragmentByTag and compared in
         * onResume. The literals used there must match.
         */
        STATE_INITIALIZING("SearchInitializingFragment"),
        STATE_HISTORY("SearchHistoryFragment"),
        STATE_PREDICTIVE_SEARCH("PredictiveSearchResultFragment");

        private final String fragmentName;
        SearchState(String name) {
            this.fragmentName = name;
        }

        public String getFragmentName() { return this.fragmentName; }
    }

    @Override
    public void onResume() {
        super.onResume();

        //Clear the search box focus when resuming on the predictive search results.
        if (this.getCurrentState().equals("PredictiveSearchResultFragment")){
            // Compares against the literal name of STATE_PREDICTIVE_SEARCH, so renaming that state
            // means changing this string too.
            clearSearchFocus();
        }
    }
}
