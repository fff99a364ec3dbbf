/*
 * Runs a paged album search for the current query on a background task and reports each page back
 * as a local broadcast. onCreate reads the first query from the arguments, and createTask builds
 * one SearchAlbumsTask per page. That task sends either a success broadcast with the result set
 * and a NoMoreData flag, or a failure broadcast with an error code, which handleResultIntent turns
 * into an error toast. The task reads the outer searchQuery field while it runs in the background,
 * so setSearchQuery's new query is used by the loads it triggers.
 */
package com.solrovia.playfi.rhapsody.ui.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.rhapsody.ui.RhapsodyManager;
import com.solrovia.playfi.rhapsody.ui.mymusic.UserLibraryAlbumsFragment;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyAlbum;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyAlbumResultSet;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyErrorCode;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyException;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;

/**
 * Rhapsody extension of {@link UserLibraryAlbumsFragment} that retrieves and loads the list of
 * {@link com.solrovia.playfi.sdk.rhapsody.RhapsodyAlbum} results(predictive search) from the server.
 */
public class PredictiveAlbumsSearchResultsFragment extends UserLibraryAlbumsFragment implements SearchQueryListener {
    //Variables.
    private String searchQuery;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.log(logTag, "onCreate [" + this + "]");

        super.onCreate(savedInstanceState);

        // Arguments must be set before onCreate. The key is the one
        // SearchFragment2.createPredictiveFragment writes, and PredictiveSearchResultFragment
        // hands that same bundle to each tab.
        Bundle args = getArguments();
        searchQuery = args.getString("com.solrovia.playfi.rhapsody.extra.search_query");
    }

    //Fragment controls.

    @Override
    protected String getLogTag() {
        return "RhapsodyPredictiveAlbumsSearchResultsFragment";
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
    protected int getContentThemeResId() {
        return R.style.Theme_Rhapsody;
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
        return new SearchAlbumsTask(searchMode, offset);
    }

    @Override
    protected void handleResultIntent(Intent intent) {
        // Report the error delivered with the failure broadcast.
        final RhapsodyErrorCode errorCode = (RhapsodyErrorCode) intent.getSerializableExtra("error_code");

        RhapsodyManager.showErrorToast(getThemedContext(), errorCode);
    }

    @Override
    protected String getMoreDataAction() {
        // deliverResult sets this action on its success broadcast. The artists tab uses a
        // different string, so the two tabs' broadcasts never share an action.
        return "com.solrovia.playfi.rhapsody.predictive_albums_search_result_success";
    }

    @Override
    protected String shouldShowActionBar() {
        // Returns the failure broadcast action. deliverResult sends it with the error_code extra
        // that handleResultIntent reads back.
        return "com.solrovia.playfi.rhapsody.predictive_albums_search_result_fail";
    }

    //SearchQueryListener methods.

    @Override
    public void setSearchQuery(String searchQuery) {
        // Empty queries are ignored and the current results stay. A null query throws. The list is
        // reset and the old albums dropped before reloadListView, so rows from the previous query are
        // not mixed with the new ones.
        if(searchQuery.length() > 0) {
            setItems(new ArrayList<ListItemData>());

            this.searchQuery = searchQuery;
            albums = null;
            reloadListView();
        }
    }

    //Inner classes.

    private class SearchAlbumsTask extends DefaultPriorityAsyncTask {
        /**
         * limit is the searchMode value given to createTask. It is both the page size requested
         * from the service and the threshold for NoMoreData.
         */
        private final int limit;
        private final int offset;

        /**
         * loadAlbums writes this on the background thread, and deliverResult reads it on the UI
         * thread. It stays null when the search throws.
         */
        private RhapsodyAlbumResultSet resultSet;

        SearchAlbumsTask(int searchMode, int offset) {
            this.offset = offset;
            this.limit = searchMode;
        }

        // Load in background
        protected RhapsodyErrorCode loadAlbums(Void... dummy) {
            RhapsodyErrorCode errorCode = RhapsodyErrorCode.SUCCESS;
            try {
                // A RhapsodyException becomes its error enum, so a failure reaches onPostExecute
                // as a returned value instead of an exception.
                resultSet = rhapsodyService.searchAlbums(searchQuery, offset, limit);
            } catch (RhapsodyException e) {
                errorCode = e.getErrorEnum();
            }
            return errorCode;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadAlbums((Void[])params);
        }

        @Override
        protected void onPostExecute(Object err) {
            RhapsodyErrorCode ret = (RhapsodyErrorCode)err;
            deliverResult(ret);
        }

        // Deliver result on UI thread
        protected void deliverResult(RhapsodyErrorCode ret) {

            // A SUCCESS with a null resultSet sends no broadcast of either kind.
            if (ret == RhapsodyErrorCode.SUCCESS) {
                // If we have a result set, broadcast it.
                if (resultSet != null) {
                    Intent intent = new Intent();
                    intent.setAction(getMoreDataAction());
                    intent.putExtra("ResultSet", resultSet);

                    boolean noMoreData = false;
                    if(resultSet.getAlbums() != null) {
                        RhapsodyAlbum[] albums = resultSet.getAlbums();
                        // A short page ends paging. With a limit of 20, 12 albums gives true, but
                        // exactly 20 gives false, so a further page can still be loaded. A null
                        // album array leaves the flag false.
                        noMoreData = (albums.length < limit);
                    }

                    intent.putExtra("NoMoreData", noMoreData);
                    getBroadcastManager().sendBroadcast(intent);
                }
            } else {
                // The error code travels as a serializable extra under error_code, the key
                // handleResultIntent looks up.
                Intent intent = new Intent();
                intent.setAction(shouldShowActionBar());
                intent.putExtra("error_code", ret);
                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }
}
