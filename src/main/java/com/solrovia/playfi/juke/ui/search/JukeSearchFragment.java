/*
 * Drives the Juke search screen in the action bar as a small state machine whose states are the
 * labels of the SearchState enum. Each state is shown as a child fragment tagged with its label,
 * and those same tags are what findFragmentByTag looks up. Startup moves from initializing to
 * search history. Typing swaps in or updates the autocomplete results. Applying a query, or
 * picking one through saveAndShowResults, opens the full results. Whitespace-only text resets to
 * history, and cancel requests are forwarded to the full results fragment while it is current.
 */
package com.solrovia.playfi.juke.ui.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.juke.ui.callbacks.CancelCallback;
import com.solrovia.playfi.sdk.juke.JukeService;
import com.solrovia.playfi.widget.ActionBarSearchFragment;
import com.polk.playfi.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of {@link SearchContainerFragment} for the Juke search UI.
 *
 */

public class JukeSearchFragment extends ActionBarSearchFragment implements CancelCallback {

    @Override
    protected String getLogTag() {
        return "JukeSearchFragment";
    }

    @Override
    public void onSearchQueryApplied(String query) {
        // The applied query is written back into the search field before any navigation happens.
        setSearchQuery(query,false);
        // Skips navigation while results are already current, so applying a query again does not
        // stack a second results fragment. The search type is resolved from the query and the
        // current account, then carried in the results fragment's arguments.
        if(!getCurrentState().equals(SearchState.STATE_FINAL_RESULTS.getLabel())) {
            String searchType = JukeService.getInstance().getSearchType(query, JukeService.getInstance().getAccountId());
            navigateToState(SearchState.STATE_FINAL_RESULTS.getLabel(), createFinalResultsFragment(query, searchType));
        }
    }

    @Override
    protected String getSearchHint() {
        return getString(R.string.Enter_Artist_Album_Track);
    }

    @Override
    protected String getInitialState() {
        return SearchState.STATE_INITIALIZING.getLabel();
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_Juke;
    }

    @Override
    protected List<String> getStates() {
        // Hands the base class the state labels rather than the enum values, listed in declaration
        // order because EnumSet.allOf iterates in that order.
        List<String> states = new ArrayList<String>();
        for(SearchState state : EnumSet.allOf(SearchState.class)) {
            states.add(state.getLabel());
        }
        return states;
    }

    @Override
    protected Map<String, String> getBackNavigationMap() {
        // Final results and autocomplete both lead back to history, and history leads back to
        // initializing. Initializing has no entry in this map.
        Map<String,String> backNavigationMap = new HashMap<>();
        backNavigationMap.put(SearchState.STATE_FINAL_RESULTS.getLabel(),SearchState.STATE_HISTORY.getLabel());
        backNavigationMap.put(SearchState.STATE_AUTOCOMPLETE_SEARCH.getLabel(),SearchState.STATE_HISTORY.getLabel());
        backNavigationMap.put(SearchState.STATE_HISTORY.getLabel(),SearchState.STATE_INITIALIZING.getLabel());
        return backNavigationMap;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentActivity activity = getActivity();
        if(activity instanceof AppCompatActivity) {
            // Digs the text field out of the action bar's custom search view so its cursor can be
            // themed. This only happens when the host is an AppCompatActivity.
            AutoCompleteTextView searchText = (AutoCompleteTextView) ((AppCompatActivity) activity).getSupportActionBar().getCustomView().findViewById(R.id.generic_search_query).findViewById(R.id.search_src_text);
            try {
                // Set the search cursor drawable through reflection
                Field textField = TextView.class.getDeclaredField("mCursorDrawableRes");
                // mCursorDrawableRes is a private TextView field, so access must be forced before
                // a drawable resource id can be written into it. Any failure here leaves the
                // default cursor in place.
                textField.setAccessible(true);
                textField.set(searchText,R.drawable.juke_search_cursor_drawable);
            }
            //If thats not possible, don't customize the cursor.
            //Just print the stack trace for debugging
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Show the search history when the search starts
        if(getCurrentState().equals(SearchState.STATE_INITIALIZING.getLabel())) {
            // The jump to history happens only from the initializing state, so a later
            // onActivityCreated call that finds another state current leaves that state alone.
            navigateToState(SearchState.STATE_HISTORY.getLabel(), createSearchHistoryFragment());
        }
    }

    @Override
    protected void onSearchTextChanged(String newText) {
        // Non-empty text made only of whitespace, such as "  ", clears the field and shows
        // history. An empty string "" instead goes to the else branch, which pops back out of
        // autocomplete.
        if(!TextUtils.isEmpty(newText) && newText.trim().length() == 0) {
            setSearchQuery("",false);
            navigateToState(SearchState.STATE_HISTORY.getLabel(), createSearchHistoryFragment());
        } else {
            //If the current screen is the FinalResultsFragment, then pop it off the top of the backstack
            //so that the current screen is the AutoCompleteSearchResultsFragment again
            String currentState = getCurrentState();
            if(currentState.equals(SearchState.STATE_FINAL_RESULTS.getLabel())) {
                // The state is re-read because navigateBack has just changed which state is
                // current.
                navigateBack();
                currentState = getCurrentState();
            }
            //If the current screen is not the AutoCompleteSearchResultsFragment, then we replace the current
            //screen with it using the navigation stack, or if its already the current screen, then just update the
            //existing fragment if the query is not empty, else pop the screen off the top of the navigation stack
            if(!currentState.equals(SearchState.STATE_AUTOCOMPLETE_SEARCH.getLabel())) {
                // This path also runs for empty text when the current state is not autocomplete,
                // creating an autocomplete fragment whose query argument is "".
                navigateToState(SearchState.STATE_AUTOCOMPLETE_SEARCH.getLabel(), createAutoCompleteFragment(newText));
            } else {
                // Collects query from the view and sends query for search results
                Fragment fragment = findFragmentByTag(SearchState.STATE_AUTOCOMPLETE_SEARCH.getLabel());
                // If no fragment carries the autocomplete tag, the text change is dropped.
                if (fragment != null) {
                    if (!TextUtils.isEmpty(newText)) {
                        ((AutoCompleteSearchResultsFragment) fragment).setSearchQuery(newText);
                    } else {
                        // Empty text while autocomplete is current leaves autocomplete, which the
                        // back map sends to history.
                        navigateBack();
                    }
                }
            }
        }
    }

    @Override
    protected void onSearchSubmitted() {
        // Submitting only drops focus from the search field. Moving to results happens in
        // onSearchQueryApplied or saveAndShowResults.
        clearFocusDelayed();
    }

    private SearchHistoryFragment createSearchHistoryFragment() {
        AppLog.log(logTag, "getSearchHistoryFragment this [" + this + "]");
        return new SearchHistoryFragment();
    }

    private AutoCompleteSearchResultsFragment createAutoCompleteFragment(String text) {
        AppLog.log(logTag, "getAutoCompleteSearchResultsFragment this [" + this + "]");
        AutoCompleteSearchResultsFragment completeSearchResultFragment = new AutoCompleteSearchResultsFragment();
        Bundle bundle = new Bundle();
        // This argument key is the one the search result list fragments read back in their
        // onCreate.
        bundle.putString("com.solrovia.playfi.juke.extra.search_query", text);
        completeSearchResultFragment.setArguments(bundle);
        return completeSearchResultFragment;
    }

    private FullSearchResultsFragment createFinalResultsFragment(String text, String searchType) {
        AppLog.log(logTag, "getFinalSearchResultsFragment this [" + this + "]");
        // Building a results fragment also clears focus, so every path into final results takes
        // focus off the search field.
        clearFocusDelayed();
        FullSearchResultsFragment fullSearchResultsFragment = new FullSearchResultsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("com.solrovia.playfi.juke.extra.search_query", text);
        bundle.putString("com.solrovia.playfi.juke.extra.search_type", searchType);
        fullSearchResultsFragment.setArguments(bundle);
        return fullSearchResultsFragment;
    }

    /**
     * Takes a chosen query with its search type and puts it in the field. It records the query
     * only while the history fragment is still attached, and opens final results only when
     * autocomplete is current.
     */
    public void saveAndShowResults(String text, String searchType){
        setSearchQuery(text, false);
        if(findFragmentByTag(SearchState.STATE_HISTORY.getLabel()) != null) {
            ((SearchHistoryFragment)findFragmentByTag(SearchState.STATE_HISTORY.getLabel())).onError(text);
            // The history fragment's onError has already stored the query with a null type and
            // added it to its list. This call stores it again, this time with the resolved type.
            JukeService.getInstance().storeSearch(text, searchType, JukeService.getInstance().getAccountId());
        }
        if(getCurrentState().equals(SearchState.STATE_AUTOCOMPLETE_SEARCH.getLabel())){
            navigateToState(SearchState.STATE_FINAL_RESULTS.getLabel(),createFinalResultsFragment(text, searchType));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back to a screen that shows final results keeps focus off the search field.
        if(getCurrentState().equals(SearchState.STATE_FINAL_RESULTS.getLabel())) {
            clearSearchFocus();
        }
    }

    @Override
    public void onCancel() {
        if(getCurrentState().equals(SearchState.STATE_FINAL_RESULTS.getLabel())) {
            // The cast relies on the fragment tagged with the final results label being the one
            // built by createFinalResultsFragment.
            FullSearchResultsFragment fullSearchResultsFragment = (FullSearchResultsFragment)findFragmentByTag(SearchState.STATE_FINAL_RESULTS.getLabel());
            fullSearchResultsFragment.onCancel();
        }
    }

    /**
     * Each label serves as both the state identifier and the child fragment tag, so the four
     * labels must stay distinct.
     */
    private enum SearchState {
        STATE_INITIALIZING("SearchInitializingFragment"),
        STATE_HISTORY("SearchHistoryFragment"),
        STATE_AUTOCOMPLETE_SEARCH("AutoCompleteSearchResultFragment"),
        STATE_FINAL_RESULTS("FullSearchResultsFragment");

        private final String label;

        SearchState(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }
}
