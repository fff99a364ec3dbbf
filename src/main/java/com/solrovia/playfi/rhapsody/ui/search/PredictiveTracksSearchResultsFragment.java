/*
 * Shows track search results for a query that first arrives in the fragment arguments and can
 * later be replaced through setSearchQuery. A static AsyncLoaderTask, configured through the
 * ExecutableTask setters, runs searchTracksByTag with the query received as payload and reports
 * through local broadcasts. The success action carries the result set and a NoMoreData flag, and
 * the failure action carries the error code. getTaskConfig exposes the current query as task
 * configuration. setMenuVisibility ties player-listener registration to whether this page is
 * visible.
 */
package com.solrovia.playfi.rhapsody.ui.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.rhapsody.ui.mymusic.TracksFragment;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyErrorCode;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyException;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyService;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyTrack;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyTrackResultSet;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ExecutableTask;
import com.polk.playfi.R;

public class PredictiveTracksSearchResultsFragment extends TracksFragment implements SearchQueryListener {

    /**
     * Set in onCreate from the arguments and replaced by each non-empty setSearchQuery call.
     */
    private String searchQuery;

    /**
     * Loads a page of track search results for the query passed as payload.
     */
    public static class AsyncLoaderTask extends DefaultPriorityAsyncTask implements ExecutableTask {

        private RhapsodyTrackResultSet resultSet;

        private String successAction;
        private String failAction;
        private LocalBroadcastManager broadcastManager;
        private int offset;
        private int limit;
        /**
         * Null until setPayload receives a String. searchTracksByTag then gets that query together
         * with offset and limit.
         */
        private String query;
        private RhapsodyService service;

        @Override
        protected void onPostExecute(Object errorCode) {
            broadcastResult((RhapsodyErrorCode) errorCode);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchTracks((Void[]) params);
        }

        protected RhapsodyErrorCode fetchTracks(Void... voids) {
            RhapsodyErrorCode errorCode = RhapsodyErrorCode.SUCCESS;

            try {
                // A RhapsodyException becomes its error enum. resultSet then keeps whatever it
                // held before.
                resultSet = service.searchTracksByTag(query, offset, limit);
            } catch (RhapsodyException e) {
                errorCode = e.getErrorEnum();
            }

            return errorCode;
        }

        protected void broadcastResult(RhapsodyErrorCode errorCode) {
            if (errorCode == RhapsodyErrorCode.SUCCESS) {
                // A SUCCESS code with a null result set sends no broadcast at all, so neither the
                // success nor the failure action fires.
                if (resultSet != null) {
                    Intent resultSetIntent = new Intent();
                    resultSetIntent.setAction(successAction);
                    resultSetIntent.putExtra("ResultSet", resultSet);
                    // Stays false when the result set has no track array, so a null track array
                    // yields NoMoreData false.
                    boolean noMoreData = false;

                    if (resultSet.getTracks() != null) {
                        RhapsodyTrack[] rhapsodyTracks = resultSet.getTracks();

                        int resultCount = rhapsodyTracks != null
                                ? rhapsodyTracks.length
                                : 0;

                        // Here the comparison is with the requested limit. With limit 20, 20
                        // tracks gives false and 7 tracks gives true.
                        noMoreData = resultCount < limit;
                    }

                    resultSetIntent.putExtra("NoMoreData", noMoreData);

                    broadcastManager.sendBroadcast(resultSetIntent);
                }
            } else {
                Intent finishedIntent = new Intent();
                finishedIntent.setAction(failAction);
                finishedIntent.putExtra("error_code", errorCode);
                broadcastManager.sendBroadcast(finishedIntent);
            }
        }

        @Override
        public void setExtra(Object extra) {
            if (extra instanceof RhapsodyService) {
                service = (RhapsodyService) extra;
            }
        }

        @Override
        public void setStartIndex(int startIndex) {
            offset = startIndex;
        }

        @Override
        public void setBroadcastManager(LocalBroadcastManager broadcastManager) {
            this.broadcastManager = broadcastManager;
        }

        @Override
        public void setItemCount(int count) {
            limit = count;
        }

        @Override
        public void setSuccessAction(String successAction) {
            this.successAction = successAction;
        }

        @Override
        public void setFinishedAction(String finishedAction) {
            failAction = finishedAction;
        }

        @Override
        public void setPayload(Object payload) {
            // A non-String payload leaves the previous query in place.
            if (payload != null && payload instanceof String) {
                query = (String) payload;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.debug(logTag, "onCreate [" + this + "]");
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // getArguments() is dereferenced directly, so the fragment must be created with an
        // arguments Bundle.
        searchQuery = args.getString("com.solrovia.playfi.rhapsody.extra.search_query");
    }

    @Override
    protected String getLogTag() {
        return "RhapsodyPredictiveTracksSearchResultsFragment";
    }

    @Override
    protected int getProgressLayoutId() {
        return R.layout.rhapsody_list_search_progress;
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Rhapsody;
    }

    /**
     * Creation of empty view to be displayed if there are no items in returned result.
     *
     * @param inflater LayoutInflater
     * @return View
     */
    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        View emptyView = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        TextView textView = (TextView) emptyView;
        textView.setText(R.string.Beats_No_Search_Results);

        return emptyView;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return -1;
    }

    @Override
    protected int getPagerAdapter() {
        return 20;
    }

    /**
     * Class to use to generate a concrete AsyncLoaderTask
     *
     * @return Class Object
     */
    @Override
    protected Class<? extends ExecutableTask> getTaskClass() {
        return AsyncLoaderTask.class;
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.rhapsody.predictive_tracks_search_result_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.rhapsody.predictive_tracks_search_result_fail";
    }

    @Override
    public void setSearchQuery(String searchQuery) {
        // An empty query is ignored, keeping the previous query and its rows.
        if (searchQuery.length() > 0) {
            // The running task is cancelled before the query changes, and the inherited resultSet
            // is cleared before reloadListView, so the old query's results are not kept.
            cancelBackgroundTask();
            this.searchQuery = searchQuery;

            resultSet = null;
            reloadListView();
        }
    }

    @Override
    public void setMenuVisibility(boolean isVisible) {
        AppLog.debug(logTag, "setMenuVisibility this [" + this + "], visible: " + isVisible);
        super.setMenuVisibility(isVisible);
        // listenToPlayer follows visibility, so hiding the page also turns player listening off.
        listenToPlayer = isVisible;

        // Nothing is registered until both playerManager and playerController exist. When visible,
        // the adapter is refreshed before the listener is added for the active zone. When hidden,
        // the listener is removed using the same active-zone lookup.
        if (playerManager != null && playerController != null) {
            if (listenToPlayer) {
                refreshAdapter(false);
                playerManager.addListener(this, playerController.getActiveZone());
            } else {
                playerManager.removeListener(this, playerController.getActiveZone());
            }
        }
    }

    @Override
    protected Object getTaskConfig() {
        // Hands out the current query as task configuration. After setSearchQuery this already
        // holds the new query when reloadListView runs.
        return searchQuery;
    }
}
