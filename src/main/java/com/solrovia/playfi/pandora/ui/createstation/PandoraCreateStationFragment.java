/*
 * Runs the Create Station search screen as a set of child-fragment states on top of
 * ActionBarSearchFragment: initializing, empty view, predictive results and final results, each
 * named by its enum label. On activity creation it moves from initializing to the empty view. Text
 * changes then open or requery the autocomplete fragment, or go back when the text is cleared.
 * Applying a query opens the final results. Child fragments receive this fragment's own arguments
 * plus the query. A sign-out menu item sends a local broadcast. Removal of the fragment stops
 * playback.
 */
package com.solrovia.playfi.pandora.ui.createstation;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.config.ControllerManager;
import com.solrovia.playfi.widget.ActionBarSearchFragment;
import com.polk.playfi.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Search fragment for the Create Station screen, built on {@link ActionBarSearchFragment}.
 */
public class PandoraCreateStationFragment extends ActionBarSearchFragment {

    /**
     * The labels act as the state names passed to the base class; the predictive label is also the
     * same string later passed to findFragmentByTag.
     */
    private enum SearchState {

        STATE_INITIALIZING("SearchInitializingFragment"),
        STATE_EMPTY_VIEW("CreateStationEmptyViewFragment"),
        STATE_PREDICTIVE_SEARCH("AutoCompleteSearchResultFragment"),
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
    public void onCreate(Bundle savedInstanceState) {

        // Enables the options-menu callbacks that add and handle the sign-out item.
        setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        AppLog.debug(logTag, "onCreateOptionsMenu [" + this + "]");
        inflater.inflate(R.menu.pandora_create_station_signout_options_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {

            case R.id.action_sign_out:

                // user has clicked on Sign Out
                // bypass the sign out prompt in override mode
                if (!ApplicationSingleton.isSolroviaOverride()) {
                    Intent i = new Intent();
                    i.setAction("com.solrovia.playfi.pandora.logout_dialog_fragment");
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
                }
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected String getLogTag() {
        return "PandoraCreateStationFragment";
    }

    @Override
    protected String getSearchHint() {
        return getString(R.string.Type_In_Artist_Genre_Or_Track);
    }

    @Override
    public void onSearchQueryApplied(String query) {

        // Update the search query
        setSearchQuery(query, false);

        // Re-applying a query while final results are already shown only updates the query text
        // and creates no new fragment.
        if (!getCurrentState().equals(SearchState.STATE_FINAL_RESULTS.getLabel())) {
            navigateToState(SearchState.STATE_FINAL_RESULTS.getLabel(), createFinalResultsFragment(query));
        }
    }

    @Override
    protected String getInitialState() {
        return SearchState.STATE_INITIALIZING.getLabel();
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_Pandora;
    }

    @Override
    protected List<String> getStates() {

        List<String> states = new ArrayList<>();

        // EnumSet iterates in declaration order, so the list is always initializing, empty view,
        // predictive, final.
        for (SearchState searchState : EnumSet.allOf(SearchState.class)) {
            states.add(searchState.getLabel());
        }

        return states;
    }

    @Override
    protected Map<String, String> getBackNavigationMap() {
        // Each key is a state and its value is where back navigation goes: final and predictive go
        // to the empty view, and the empty view goes to initializing.
        Map<String, String> backNavigationMap = new HashMap<>();

        // Final and predictive results go back to the empty view,
        // the empty view goes back to the initializing state.
        backNavigationMap.put(SearchState.STATE_FINAL_RESULTS.getLabel(), SearchState.STATE_EMPTY_VIEW.getLabel());
        backNavigationMap.put(SearchState.STATE_PREDICTIVE_SEARCH.getLabel(), SearchState.STATE_EMPTY_VIEW.getLabel());
        backNavigationMap.put(SearchState.STATE_EMPTY_VIEW.getLabel(), SearchState.STATE_INITIALIZING.getLabel());
        return backNavigationMap;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Only a screen still in its initial state is moved to the empty view; a restored screen
        // already in another state is left as it is.
        if (getCurrentState().equals(SearchState.STATE_INITIALIZING.getLabel())) {
            // Initially load the empty view
            navigateToState(SearchState.STATE_EMPTY_VIEW.getLabel(), createEmptyViewFragment());
        }

        // Clear the search field's cursor drawable through reflection.
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                // Reaches the text field inside the search view held by the action bar's custom
                // view.
                AutoCompleteTextView searchEditText = (AutoCompleteTextView) actionBar.getCustomView()
                        .findViewById(R.id.generic_search_query)
                        .findViewById(R.id.search_src_text);

                // Sets TextView's private cursor drawable resource to 0 by reflection; any
                // reflection failure is swallowed and leaves the default cursor.
                try {
                    Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
                    f.setAccessible(true);
                    f.set(searchEditText, 0);
                } catch (Exception ignored) {
                }
            }
        }

    }

    @Override
    protected void onSearchTextChanged(String newText) {
        String currentState = getCurrentState();
        // Typing while final results are shown first steps back to the empty view through the back
        // map, then re-reads the state so the checks below see the empty view.
        if (currentState.equals(SearchState.STATE_FINAL_RESULTS.getLabel())) {
            navigateBack();
            currentState = getCurrentState();
        }

        if (!currentState.equals(SearchState.STATE_PREDICTIVE_SEARCH.getLabel())) {
            // From the empty view, only non-empty text opens predictive results. For example,
            // typing "a" creates an autocomplete fragment whose query argument is "a".
            if (!TextUtils.isEmpty(newText)) {
                navigateToState(SearchState.STATE_PREDICTIVE_SEARCH.getLabel(), createAutocompleteFragment(newText));
            }
        } else {
            Fragment autoCompleteFragment = findFragmentByTag("AutoCompleteSearchResultFragment");
            // If the autocomplete fragment cannot be found by tag, the text change is dropped.
            if (autoCompleteFragment != null) {
                if (!TextUtils.isEmpty(newText)) {
                    ((AutoCompleteSearchResultFragment) autoCompleteFragment).requery(newText);
                } else {
                    // Clearing the text in predictive mode returns to the empty view.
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
    public void onResume() {

        super.onResume();

        // Drops search focus when the screen resumes without being visible.
        if (!isVisible()) {
            clearSearchFocus();
        }
    }

    private SearchEmptyViewFragment createEmptyViewFragment() {

        AppLog.debug(logTag, "getSearchEmptyViewFragment this [" + this + "]");

        return new SearchEmptyViewFragment();
    }

    private AutoCompleteSearchResultFragment createAutocompleteFragment(String newText) {

        AppLog.debug(logTag, "getAutocompleteSearchResultsFragment this [" + this + "]");

        AutoCompleteSearchResultFragment autoCompleteSearchResultFragment = new AutoCompleteSearchResultFragment();

        // Maintain arguments from current fragment, but make changes after.
        Bundle bundle = new Bundle();
        if (getArguments() != null) {
            // This is the same Bundle object as this fragment's arguments, not a copy, so the
            // query put below is also written into this fragment's arguments and carries the
            // add-variety and station-token keys along to the child.
            bundle = getArguments();
        }

        // Add the searchQuery parameter
        bundle.putString("com.solrovia.playfi.pandora.extra.search_query", newText);

        // Add list arguments
        autoCompleteSearchResultFragment.setArguments(bundle);

        return autoCompleteSearchResultFragment;
    }

    private SearchResultFragment createFinalResultsFragment(String searchQuery) {

        AppLog.debug(logTag, "getFinalSearchResultsFragment this [" + this + "]");

        // Focus is cleared only when there is a real query to show results for.
        if (searchQuery != null) {
            clearFocusDelayed();
        }

        SearchResultFragment searchResultFragment = new SearchResultFragment();

        // Maintain arguments from current fragment, but make changes after.
        Bundle bundle = new Bundle();
        if (getArguments() != null) {
            // Shares this fragment's argument Bundle in the same way as createAutocompleteFragment
            // does.
            bundle = getArguments();
        }

        // Add the searchQuery parameter
        bundle.putString("com.solrovia.playfi.pandora.extra.search_query", searchQuery);

        // Add list arguments
        searchResultFragment.setArguments(bundle);

        return searchResultFragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Ensures playback is reset once we exit the activity/fragment.
        if (isRemoving()) {
            ControllerManager.getInstance().stopPlayback();
        }
    }
}
