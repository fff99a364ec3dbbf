/*
 * Shows search results that reload half a second after the query stops changing, debouncing typing
 * through a Handler on the main looper. updateQuery cancels the running task and any queued
 * reload, stores the new query in the inherited searchQuery field and queues a fresh Runnable, so
 * only the last one within the delay survives. When it fires, it clears resultSet and calls
 * reloadListView if the view still exists. onDestroyView removes anything still queued.
 */
package com.solrovia.playfi.tidal.ui.search;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.solrovia.playfi.tidal.ui.widgets.AbsMultiSectionFragment;
import com.solrovia.playfi.widget.ErrorListener;

/**
 * Search results that are reloaded shortly after the user changes the query.
 */
public class PredictiveSearchResultFragment extends SearchResultFragment implements ErrorListener {
    /**
     * Holds the queued reload; the Runnable does not clear this field after running, so
     * schedulePendingSearch depends on cancelPendingSearch nulling it first.
     */
    private Runnable pendingSearch;
    private Handler searchHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected String getLogTag() {
        return "TidalPredictiveSearchResultFragment";
    }

    @Override
    protected AbsMultiSectionFragment.FragmentType getFragmentType() {
        return AbsMultiSectionFragment.FragmentType.TYPE_PREDICTIVE;
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.tidal.predictive_search_result_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.tidal.predictive_search_result_fail";
    }

    /*****************************************************************************************************************

     * Public methods
     *
     ******************************************************************************************************************/

    public void updateQuery(String queryString) {
        // Empty text is ignored here; the search screen handles an emptied query by navigating
        // back instead.
        if (queryString.length() > 0) {
            cancelTask();
            cancelPendingSearch();
            this.searchQuery = queryString;
            schedulePendingSearch();
        }
    }

    /*****************************************************************************************************************

     * Overridden & implemented methods
     *
     ******************************************************************************************************************/

    @Override
    public void onError(String errorMessage) {
        // Stops the running task but leaves any queued reload in place.
        cancelTask();
    }

    /*****************************************************************************************************************

     * Internal helper methods
     *
     ******************************************************************************************************************/

    private void cancelPendingSearch() {
        if (pendingSearch != null) {
            searchHandler.removeCallbacks(pendingSearch);
            pendingSearch = null;
        }
    }

    // Reloads the results after a short delay so that quick typing triggers a single search.
    private void schedulePendingSearch() {
        if (pendingSearch == null) {
            pendingSearch = new Runnable() {
                @Override
                public void run() {
                    if (getView() != null) {
                        resultSet = null;
                        reloadListView();
                    }
                }
            };
            // Example: keystrokes at 0, 200 and 400 ms each cancel and repost, so one reload runs
            // at 900 ms with the last query.
            searchHandler.postDelayed(pendingSearch, 500);
        }


    }

    @Override
    public void onDestroyView() {
        // Removed before the view goes away so a queued reload does not fire after teardown.
        cancelPendingSearch();
        super.onDestroyView();
    }
}
