/*
 * Artist counterpart of the album search tab: it runs a paged artist search for the current query
 * in the background and reports each page as a local broadcast. onCreate takes the first query
 * from the arguments, and createTask builds a SearchArtistsTask per page. That task sends a
 * success broadcast with the result set and a NoMoreData flag, or a failure broadcast with an
 * error code. setSearchQuery replaces the query and clears the fragment's resultSet before
 * reloading, and each task reads the searchQuery field while its background work runs.
 */
package com.solrovia.playfi.rhapsody.ui.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.rhapsody.ui.mymusic.RhapsodyTopArtistsFragment;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyArtist;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyArtistResultSet;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyErrorCode;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyException;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;

/**
 * Rhapsody extension of {@link RhapsodyTopArtistsFragment} that retrieves and loads the list of
 * {@link com.solrovia.playfi.sdk.rhapsody.RhapsodyArtist} results(predictive search) from the
 * server.
 */
public class PredictiveArtistsSearchResultsFragment extends RhapsodyTopArtistsFragment implements SearchQueryListener {
    //Variables.
    private String searchQuery;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.log(logTag, "onCreate [" + this + "]");

        super.onCreate(savedInstanceState);

        // This is the same arguments bundle and key as the albums tab, so both tabs start with the
        // query typed in SearchFragment2.
        Bundle args = getArguments();
        searchQuery = args.getString("com.solrovia.playfi.rhapsody.extra.search_query");
    }

    //Fragment controls.

    @Override
    protected String getLogTag() {
        return "RhapsodyPredictiveArtistsSearchResultsFragment";
    }

    @Override
    protected int getProgressLayoutId() {
        return R.layout.rhapsody_list_search_progress;
    }

    @Override
    protected int getPagerAdapter() {
        return 20;
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        View emptyView = inflater.inflate(R.layout.generic_emptyview_text, null, false);

        ((TextView)emptyView).setText(R.string.Beats_No_Search_Results);

        return emptyView;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return -1;
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int searchMode, int offset) {
        return new SearchArtistsTask(searchMode, offset);
    }

    @Override
    protected String getMoreDataAction() {
        // Success action for this tab's pages. It differs from the albums tab's action, so each
        // tab's broadcasts carry their own action.
        return "com.solrovia.playfi.rhapsody.predictive_artists_search_result_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.rhapsody.predictive_artists_search_result_fail";
    }

    @Override
    protected String getContentsAction() {
        return "com.solrovia.playfi.rhapsody.artist_contents_fragment";
    }

    //SearchQueryListener methods.

    @Override
    public void setSearchQuery(String searchQuery) {
        // Empty queries are ignored. The list is reset and the fragment's result set cleared
        // before reloadListView, so a new query starts from an empty list.
        if(searchQuery.length() > 0) {
            setItems(new ArrayList<ListItemData>());

            this.searchQuery = searchQuery;
            resultSet = null;
            reloadListView();
        }
    }

    //Inner classes.

    private class SearchArtistsTask extends DefaultPriorityAsyncTask {
        /**
         * limit comes from createTask's searchMode argument. It is both the page size requested
         * and the bar for deciding that no more data is left.
         */
        private final int limit;
        private final int offset;

        /**
         * This field shadows the fragment's resultSet, which setSearchQuery clears. Each task
         * keeps its own page here until deliverResult broadcasts it.
         */
        private RhapsodyArtistResultSet resultSet;

        SearchArtistsTask(int searchMode, int offset) {
            this.offset = offset;
            this.limit = searchMode;
        }

        // Load in background
        protected RhapsodyErrorCode loadArtists(Void... dummy) {
            RhapsodyErrorCode errorCode = RhapsodyErrorCode.SUCCESS;
            try {
                // client.searchArtists runs on the background thread. A RhapsodyException is
                // turned into its error enum, so onPostExecute always receives an error code
                // rather than an exception.
                resultSet = client.searchArtists(searchQuery, offset, limit);
            } catch (RhapsodyException e) {
                errorCode = e.getErrorEnum();
            }
            return errorCode;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadArtists((Void[])params);
        }

        @Override
        protected void onPostExecute(Object err) {
            RhapsodyErrorCode ret = (RhapsodyErrorCode)err;
            deliverResult(ret);
        }

        // Deliver result on UI thread
        protected void deliverResult(RhapsodyErrorCode ret) {

            // On SUCCESS with a null result set, nothing is broadcast.
            if (ret == RhapsodyErrorCode.SUCCESS) {
                // If we have a result set, broadcast it.
                if (resultSet != null) {
                    Intent intent = new Intent();
                    intent.setAction(getMoreDataAction());
                    intent.putExtra("ResultSet", resultSet);

                    boolean noMoreData = false;
                    if(resultSet.getArtists() != null) {
                        RhapsodyArtist[] artists = resultSet.getArtists();
                        // With a limit of 20, 7 artists gives true and ends paging. A full page of
                        // 20 gives false, so another page can be loaded. A null artist array keeps
                        // the flag false.
                        noMoreData = (artists.length < limit);
                    }

                    intent.putExtra("NoMoreData", noMoreData);

                    getBroadcastManager().sendBroadcast(intent);
                }
            } else {
                // Any code other than SUCCESS sends the failure action with the code under
                // error_code.
                Intent intent = new Intent();
                intent.setAction(shouldShowActionBar());
                intent.putExtra("error_code", ret);
                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }
}
