/*
 * Runs the iHeartRadio search screen as a small state machine on top of ActionBarSearchFragment.
 * The labels of SearchState are the state names and are also used to look up fragments by tag.
 * When the activity is created in the initializing state, the screen moves to the more-results
 * state with a SearchResultsFragment. Typing switches to, or updates, a
 * PredictiveSearchResultFragment, and clearing the text navigates back. getBackNavigationMap
 * decides which state each back step leads to.
 */
package com.solrovia.playfi.iheartradio.ui.moreresults;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.widget.ActionBarSearchFragment;
import com.polk.playfi.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment that shows the search view in the Action Bar
 */
public class IHeartRadioSearchFragment extends ActionBarSearchFragment {

    /**
     * Each label is both a state name given to the base class and a fragment tag, as the
     * findFragmentByTag lookup with the predictive label shows.
     */
    private enum SearchState {
        STATE_INITIALIZING("SearchInitializingFragment"),
        STATE_MORE_RESULT("SearchMoreResultFragment"),
        STATE_PREDICTIVE_SEARCH("PredictiveSearchResultFragment");

        private final String label;

        SearchState(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    protected boolean isMoreResultState() {
        return SearchState.STATE_MORE_RESULT.getLabel().equals(getCurrentState());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The more-results fragment is pushed only while the current state is the initializing
        // label; in any other state nothing is pushed here.
        if (getCurrentState() == SearchState.STATE_INITIALIZING.getLabel()) {
            navigateToState(SearchState.STATE_MORE_RESULT.getLabel(), createMoreResultFragment());
        }

        // Hide the cursor in the search EditText.
        FragmentActivity activity = getActivity();
        // The cursor is hidden only for AppCompatActivity hosts, because the search field is
        // reached through the support action bar's custom view.
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            ActionBar actionBar = appCompatActivity.getSupportActionBar();

            View customSupportActionBarView = actionBar.getCustomView();
            AutoCompleteTextView autoCompleteTextView;
            View searchView = customSupportActionBarView.findViewById(R.id.generic_search_query);
            autoCompleteTextView = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
            try {
                // Sets TextView's private cursor drawable field by reflection; any exception, such
                // as a missing field, is swallowed so the fragment still opens with the normal
                // cursor.
                Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
                field.setAccessible(true);
                field.set(autoCompleteTextView, 0);
            }
            catch (Exception ignored) {
            }
        }
    }

    /**
     * Sent to each predictive fragment as its is_search flag, which controls whether station, talk
     * show and featured station top hits are built there; subclasses may override it.
     */
    protected boolean isSearchResultAllowed() {
        return true;
    }

    protected Fragment createMoreResultFragment() {
        SearchResultsFragment moreResultFragment = new SearchResultsFragment();
        Bundle searchFragment = new Bundle();
        searchFragment.putBoolean("com.solrovia.playfi.iheartradio.extra.is_search", true);
        moreResultFragment.setArguments(searchFragment);
        return moreResultFragment;
    }

    @Override
    protected Drawable getHomeUpIndicator() {
        return ApplicationSingleton.getInstance().combineImages(
                getResources(),
                R.drawable.generic_ic_arrow_back_small,
                R.drawable.iheartradio_ab_main_icon);
    }

    @Override
    protected void onSearchTextChanged(String searchQuery) {
        // Show the predictive search fragment, or update the one already shown
        if (!SearchState.STATE_PREDICTIVE_SEARCH.getLabel().equals(getCurrentState()) && searchQuery.length() > 1) {
            navigateToState(SearchState.STATE_PREDICTIVE_SEARCH.getLabel(), createPredictiveFragment(searchQuery));
        }
        else {
            Fragment predictiveSearchResultFragment =
                    findFragmentByTag(SearchState.STATE_PREDICTIVE_SEARCH.getLabel());
            if (predictiveSearchResultFragment != null) {
                if (!TextUtils.isEmpty(searchQuery)) {
                    // Writes the query into the fragment's own arguments bundle before updating,
                    // so the query it reads in onCreate stays current if the fragment is
                    // recreated.
                    predictiveSearchResultFragment.getArguments().putString("com.solrovia.playfi.iheartradio.extra.search_query", searchQuery);
                    ((PredictiveSearchResultFragment) predictiveSearchResultFragment).updateQuery(searchQuery);
                } else {
                    // Empty text with a predictive fragment present steps back out of it.
                    navigateBack();
                }
            }
        }
    }

    private Fragment createPredictiveFragment(String searchQuery) {
        PredictiveSearchResultFragment fragment = new PredictiveSearchResultFragment();
        Bundle bundle = new Bundle();
        bundle.putString("com.solrovia.playfi.iheartradio.extra.search_query", searchQuery);
        bundle.putBoolean("com.solrovia.playfi.iheartradio.extra.is_search", isSearchResultAllowed());
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void onSearchSubmitted() {
        clearFocusDelayed();
    }

    @Override
    protected void onSearchQueryApplied(String searchQuery) {
        // Unlike onSearchTextChanged there is no length check, so even a one-character applied
        // query opens the predictive state.
        if (!SearchState.STATE_PREDICTIVE_SEARCH.getLabel().equals(getCurrentState())) {
            navigateToState(SearchState.STATE_PREDICTIVE_SEARCH.getLabel(), createPredictiveFragment(searchQuery));
        }

        setSearchQuery(searchQuery, false);
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_IHeartRadio;
    }

    @Override
    protected List<String> getStates() {
        List<String> stateList = new ArrayList<>();
        // EnumSet iterates in declaration order, so states are listed initializing, more result,
        // predictive.
        for (SearchState state : EnumSet.allOf(SearchState.class)) {
            stateList.add(state.getLabel());
        }
        return stateList;
    }

    @Override
    protected Map<String, String> getBackNavigationMap() {
        Map<String, String> map = new HashMap<>();
        // Back from predictive leads to initializing and back from more result leads to
        // predictive; initializing has no entry.
        map.put(SearchState.STATE_PREDICTIVE_SEARCH.getLabel(), SearchState.STATE_INITIALIZING.getLabel());
        map.put(SearchState.STATE_MORE_RESULT.getLabel(), SearchState.STATE_PREDICTIVE_SEARCH.getLabel());
        return map;
    }

    @Override
    protected String getLogTag() {
        return "IHeartRadioSearchFragment";
    }

    @Override
    protected String getInitialState() {
        return SearchState.STATE_INITIALIZING.getLabel();
    }
}
