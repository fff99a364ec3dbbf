/*
 * Search screen fragment that ties the soft keyboard and a footer broadcast to the "more result"
 * state reported by its base class. onAttach gets the LocalBroadcastManager. onActivityCreated
 * finds the SearchView in the action bar's custom view and adds a focus listener. That listener
 * and onSearchTextChanged both go through toggleKeyboard. Showing the keyboard sets ADJUST_RESIZE
 * and broadcasts the force-hide footer action, and hiding it sets ADJUST_NOTHING and broadcasts
 * force-show, so the window mode and the footer change together.
 */
package com.solrovia.playfi.iheartradio.ui.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.solrovia.playfi.iheartradio.ui.moreresults.IHeartRadioSearchFragment;
import com.solrovia.playfi.iheartradio.ui.moreresults.SearchResultsFragment;
import com.polk.playfi.R;

public class SearchFragment2 extends IHeartRadioSearchFragment {

    private SearchView searchView;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Obtained here so it is set before onActivityCreated can reach toggleKeyboard, which
        // sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    protected String getSearchHint() {
        return getThemedContext().getResources().getString(R.string.IHeartRadio_Create_Station);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            // Requires an AppCompatActivity whose support action bar has a custom view containing
            // generic_search_query; a missing bar or view fails with a NullPointerException. Any
            // other activity type leaves searchView null and adds no focus listener.
            searchView = (SearchView) ((AppCompatActivity) activity).getSupportActionBar().getCustomView().findViewById(R.id.generic_search_query);

            // Show the keyboard right away if the search view already has focus
            if (!isSearchResultAllowed() && searchView.hasFocus()) {
                toggleKeyboard(true);
            }

            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // Focus changes outside the more-result state are ignored, so this listener
                    // only drives the keyboard while more results are shown.
                    if (isMoreResultState()) {
                        if (hasFocus) {
                            toggleKeyboard(true);
                        } else {
                            toggleKeyboard(false);
                        }
                    }
                }
            });
        }
    }

    @Override
    protected Fragment createMoreResultFragment() {
        SearchResultsFragment search = new SearchResultsFragment();

        Bundle extras = new Bundle();
        // The flag is stored as false under the is_search key, for SearchResultsFragment to read
        // from its arguments.
        extras.putBoolean("com.solrovia.playfi.iheartradio.extra.is_search", false);
        search.setArguments(extras);

        return search;
    }

    /**
     * With show true and outside the more-result state nothing happens: intent stays null and
     * nothing is broadcast. With show false the soft input mode is reset and the show-footer
     * broadcast is sent whatever the state.
     */
    private void toggleKeyboard(boolean show) {
        Intent intent = null;
        if (show) {
            // Show keyboard
            if (isMoreResultState()) {
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The third argument is the hide flags; the window token comes from the search
                // view, so searchView must already be set.
                inputMethodManager.toggleSoftInputFromWindow(searchView.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 2);
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                intent = new Intent("com.solrovia.playfi.iheartradio.force_hide_master_volume_footer");
            }
        } else {
            // Hide keyboard
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            intent = new Intent("com.solrovia.playfi.iheartradio.force_show_master_volume_footer");
        }

        if (intent != null) {
            broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    protected void onSearchTextChanged(String query) {
        super.onSearchTextChanged(query);

        // Re-syncs the window with the state after each text change. Leaving the more-result state
        // while the mode is ADJUST_RESIZE hides the keyboard, and entering it while the mode is
        // ADJUST_NOTHING shows it. When the mode already matches, neither branch runs and nothing
        // is broadcast.
        if (!isMoreResultState() && getActivity().getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) {
            toggleKeyboard(false);
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        } else if (isMoreResultState() && getActivity().getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING) {
            toggleKeyboard(true);
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @Override
    protected boolean isSearchResultAllowed() {
        // Always false, so the check in onActivityCreated depends only on whether the search view
        // has focus.
        return false;
    }
}
