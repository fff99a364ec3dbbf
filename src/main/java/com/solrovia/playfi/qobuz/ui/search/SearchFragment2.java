/*
 * Runs the search screen as a small state machine on ActionBarSearchFragment, where each state is
 * a child fragment tagged with its SearchState label. It starts in the initializing state and
 * moves to the history list once the activity exists. It switches to autocomplete suggestions
 * while the typed text trims to more than one character, and to final results when a query is
 * applied or a suggestion is picked. getBackNavigationMap tells the base where each back step
 * leads, and onSearchTextChanged relies on it to leave the results and suggestion views.
 */
package com.solrovia.playfi.qobuz.ui.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.qobuz.QobuzApi;
import com.solrovia.playfi.widget.ActionBarSearchFragment;
import com.polk.playfi.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchFragment2 extends ActionBarSearchFragment {

	/**
	 * The labels serve as state names and fragment tags. onSuggestionSelected and onResume repeat
	 * two of them as string literals, so renaming a label breaks those lookups.
	 */
	private enum SearchState {
		
		STATE_INITIALIZING("SearchInitializingFragment"),
		STATE_HISTORY("SearchHistoryFragment"),
		STATE_AUTOCOMPLETE_SEARCH("AutoCompleteSearchResultFragment"),
		STATE_FINAL_RESULTS("SearchResultsFragment");
		
		private final String label;
		SearchState(String label) {
			this.label = label;
		}
		public String getValue() {
			return label;
		}
		
	}

	@Override
	protected String getLogTag() {
		return "SearchFragment";
	}
	
	@Override
	protected String getInitialState() {
		return SearchState.STATE_INITIALIZING.getValue();
	}
	
	@Override
	protected int getThemeResId() {
		return R.style.Theme_Qobuz;
	}

	@Override
	protected List<String> getStates() {
		List<String> allStates = new ArrayList<String>();
		// EnumSet iterates in declaration order, so the list runs initializing, history,
		// autocomplete, then final results.
		for (SearchState searchState : EnumSet.allOf(SearchState.class)) {
			allStates.add(searchState.getValue());
		}
		return allStates;
	}
	
	@Override
    protected Map<String, String> getBackNavigationMap() {
		// Both result states step back to history, and history steps back to initializing;
		// initializing has no entry.
		Map<String, String> stateTransitions = new HashMap<String, String>();
		stateTransitions.put(SearchState.STATE_FINAL_RESULTS.getValue(), SearchState.STATE_HISTORY.getValue());
		stateTransitions.put(SearchState.STATE_AUTOCOMPLETE_SEARCH.getValue(), SearchState.STATE_HISTORY.getValue());
		stateTransitions.put(SearchState.STATE_HISTORY.getValue(), SearchState.STATE_INITIALIZING.getValue());
		return stateTransitions;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// if activity is an AppCompatActivity and has a valid action bar
		FragmentActivity activity = getActivity();
		if(activity instanceof AppCompatActivity){
			
			ActionBar actionBar = ((AppCompatActivity)activity).getSupportActionBar();
			if(actionBar != null) {
				
				View actionBarView = actionBar.getCustomView();
				View queryWrapper = actionBarView.findViewById(R.id.generic_search_query);
				AutoCompleteTextView queryText = (AutoCompleteTextView) queryWrapper.findViewById(R.id.search_src_text);
				// Sets the private TextView cursor resource field of the search field to 0 through
				// reflection; any failure, such as the field not existing, is only printed.
				try {
					
					// reset the cursor drawable of the search field through reflection
					Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
					f.setAccessible(true);
					f.set(queryText,0);
					
				} 
				catch (Exception e) {
					
					e.printStackTrace();
					
				}
				
			}
			
		}
		
		// Only the initializing state leads to history here; any other current state is left
		// unchanged.
		if(getCurrentState().equals(SearchState.STATE_INITIALIZING.getValue())){
			
			navigateToState(SearchState.STATE_HISTORY.getValue(), createHistoryFragment());
		}
	}
	
	@Override
	protected String getSearchHint() {
		return getString(R.string.Qobuz_Search_Qobuz_Hint);
	}

	private SearchHistoryFragment createHistoryFragment() {
		
		AppLog.log(logTag, "getSearchHistoryFragment this ["+this+"]" );
		return new SearchHistoryFragment();
		
	}

	@Override
	protected void onSearchTextChanged(String newText) {
		
		String currentState = getCurrentState();
		// Typing while final results are shown first steps back, which the back map sends to
		// history; the rest of the method then works from the new current state.
		if(currentState.equals(SearchState.STATE_FINAL_RESULTS.getValue())){
			
		    navigateBack();
		    currentState = getCurrentState();
		}

		// Example: in history, typing "ab" trims to length 2 and the state is not autocomplete, so
		// a new suggestions fragment is pushed. Typing on to "abc" in autocomplete reuses that
		// fragment through search(). Deleting back to "a" steps out of suggestions. Short text
		// with no suggestions fragment present does nothing.
		if(currentState.equals(SearchState.STATE_AUTOCOMPLETE_SEARCH.getValue()) || newText.trim().length() <= 1) {
			
		    Fragment auto = findFragmentByTag(SearchState.STATE_AUTOCOMPLETE_SEARCH.getValue());
		    if (auto != null) {
		        if (!TextUtils.isEmpty(newText) && newText.trim().length() > 1) {
		            ((AutoCompleteSearchResultsFragment)auto).search(newText);
		        }
		        else {
		            navigateBack();
		        }
		    }
			
		}
		else { 
			navigateToState(SearchState.STATE_AUTOCOMPLETE_SEARCH.getValue(), createAutoCompleteFragment(newText));
		}
		
	}

	/**
	 * Helper method to easily create an autocomplete fragment.
	 * @param newText The search query to query.
	 * @return a new {@link AutoCompleteSearchResultsFragment} for the query
	 */
	private Fragment createAutoCompleteFragment(String newText) {
		
		AppLog.log(logTag, "getAutoCompleteSearchResultsFragment this ["+this+"]" );
		AutoCompleteSearchResultsFragment autoCompleteFragment = new AutoCompleteSearchResultsFragment();
		
		// pass query parameter down to fragment
		Bundle argBundle = new Bundle();
		// This is the same argument key that the suggestions fragment reads in onCreate.
		argBundle.putString("com.solrovia.playfi.qobuz.extra.search_query", newText);
		autoCompleteFragment.setArguments(argBundle);
		
		return autoCompleteFragment;
	}

	@Override
	protected void onSearchSubmitted() {
		
		clearFocusDelayed();
	    
	}

	@Override
	protected void onSearchQueryApplied(String finalText) {
		
		setSearchQuery(finalText, false);
		String currentState = getCurrentState();
		// If results are already showing, nothing new is pushed, so the existing results fragment
		// keeps its earlier query.
		if(!currentState.equals(SearchState.STATE_FINAL_RESULTS.getValue())){
			
			navigateToState(SearchState.STATE_FINAL_RESULTS.getValue(), createFinalResultsFragment(finalText));
		}
		
	}

	private Fragment createFinalResultsFragment(String finalText) {
		
		AppLog.log(logTag, "getFinalSearchResultsFragment this ["+this+"]" );
		
		// Creating a results fragment also clears the search field's focus as a side effect.
		clearFocusDelayed();
		
		SearchResultsFragment searchFragment = new SearchResultsFragment();
		
		// pass query parameter down to fragment
		Bundle argBundle = new Bundle();
		argBundle.putString("com.solrovia.playfi.qobuz.extra.search_query", finalText);
		searchFragment.setArguments(argBundle);
	    return searchFragment;
		
	}
	
	public void onSuggestionSelected(String query) {
		
		setSearchQuery(query, false);
		// The literal tag equals the history state's label. If that fragment exists, onError is
		// called with the query, and the query goes to setCredentials together with the session
		// token.
		if(findFragmentByTag("SearchHistoryFragment") != null) {
			
			((SearchHistoryFragment)findFragmentByTag("SearchHistoryFragment")).onError(query);
			QobuzApi.getInstance().setCredentials(query, QobuzApi.getInstance().getSessionToken());
			
		}
		
		// Only the suggestions state moves to final results on a pick; from any other state, just
		// the query text and history calls take effect.
		if(SearchState.STATE_AUTOCOMPLETE_SEARCH.getValue().equals(getCurrentState())) {
			
			navigateToState(SearchState.STATE_FINAL_RESULTS.getValue(), createFinalResultsFragment(query));
		
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The literal equals the final results label, so focus is cleared whenever results are
		// showing on resume.
		if(getCurrentState().equals("SearchResultsFragment")) {
			clearSearchFocus();
		}
		
	}

}
