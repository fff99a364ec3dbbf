/*
 * Shows the locally saved search queries as a selectable list. createTask supplies a
 * HistoryLoadTask, which reads the history from DeezerService in the background, wraps it in a
 * SearchHistory and broadcasts it under the success action, or broadcasts an error code under the
 * failure action. readItemCount stores the broadcast history in the searchHistory field, which
 * refreshTabs returns and which is saved to and restored from instance state. Tapping a row hands
 * its text to the parent fragment through CompleteListener. The clear-history menu item wipes the
 * service's local data and reloads the list, and onError adds a new query to both the service and
 * the in-memory history.
 */
package com.solrovia.playfi.deezer.ui.search;

import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.deezer.DeezerErrorCode;
import com.solrovia.playfi.sdk.deezer.DeezerSearchHistoryItem;
import com.solrovia.playfi.sdk.deezer.DeezerService;
import com.solrovia.playfi.widget.BaseSelectableListFragment;
import com.solrovia.playfi.widget.CompleteListener;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ErrorListener;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fragment containing a list of {@link DeezerSearchHistoryItem}s representing individual locally-saved previous
 * search queries
 */
public class SearchHistoryFragment extends BaseSelectableListFragment implements ErrorListener {

    /*
     * UI state data
     */
    private SearchHistory searchHistory;


    /**
     * setHasOptionsMenu(true) is what makes Android call onCreateOptionsMenu here, so without it
     * the clear-history item would never appear.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    /**
     * Load search history and return as a {@link SearchHistory}
     *
     * @return a {@link SearchHistory} containing {@link com.solrovia.playfi.sdk.deezer.DeezerSearchHistoryItem}s
     */
    private SearchHistory loadSearchHistory() {
        final List<DeezerSearchHistoryItem> deezerSearchHistoryItems;
        final ArrayList<DeezerSearchHistoryItem> menuItems = new ArrayList<DeezerSearchHistoryItem>();

        // The service may return null, which gives an empty but non-null history, so the
        // getItems().size() calls in buildItems and readItemCount still work.
        deezerSearchHistoryItems = DeezerService.getInstance().getSearchHistory();

        final SearchHistory searchHistory = new SearchHistory(10);
        if(deezerSearchHistoryItems != null) {
            // Every returned item is copied into a new list, so the history holds its own list
            // rather than the one the service returned.
            for (DeezerSearchHistoryItem deezerSearchHistoryItem : deezerSearchHistoryItems) {
                menuItems.add(deezerSearchHistoryItem);
            }
        }

        searchHistory.setItems(menuItems);

        return searchHistory;
    }

    @Override
    protected List<ListItemData> buildItems(Object sourceData) {
        final List<ListItemData> data = new ArrayList<ListItemData>();

        // Null source data gives an empty list. The header row is added only when at least one
        // query exists, so an empty history produces no rows at all.
        if(sourceData != null) {
            final SearchHistory sourceHistory = (SearchHistory) sourceData;

            if(sourceHistory.getItems().size() > 0) {
                final ListItemData searchText = new ListItemData(ListItemType.LIST_ITEM_HEADER);
                searchText.setEnabled(false);
                // The header is disabled and its title is upper-cased in the device's default
                // locale.
                searchText.setTitle(getResources().getString(R.string.Previous_Searches).toUpperCase(Locale.getDefault()));
                data.add(searchText);
            }

            for(final DeezerSearchHistoryItem item : sourceHistory.getItems()) {
                final ListItemData menuData = new ListItemData(ListItemType.LIST_ITEM_TEXT);
                menuData.setTitle(item.getQuery());
                data.add(menuData);
            }
        }

        return data;
    }

    @Override
    protected void onItemSelected(AdapterView<?> adapterView, View v, int position, long id, ListItemData item) {
        // The row title is the query text set in buildItems, so it is passed on unchanged as the
        // selected query.
        selectSearchQuery((String)item.getTitle());
    }

    /**
     * Resolves the query associated with the selected {@link DeezerSearchHistoryItem}, and returns it to the parent
     * {@link SearchFragment2} for processing
     *
     * @param query the query associated with the selected search history item
     */
    private void selectSearchQuery(String query) {
        final Fragment parent = getParentFragment();

        // A null parent also fails this check, so a fragment hosted directly by an activity throws
        // here instead of silently dropping the selection.
        if (!(parent instanceof CompleteListener)) {
            throw new IllegalStateException("SearchHistoryFragment should be hosted as a child of" +
                    "a Fragment implementing ISearchProvider");
        } else {
            ((CompleteListener) parent).onComplete(query);
        }
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        final View emptyView = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        final TextView emptyText = (TextView) emptyView;

        emptyText.setText(R.string.Beats_No_Search_History);

        return emptyView;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return -1;
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Deezer;
    }

    @Override
    protected int getPagerAdapter() {
        return 10;
    }

    @Override
    protected Object refreshTabs() {
        return searchHistory;
    }

    @Override
    protected PriorityAsyncTask createTask(int page, int pageSize) {
        // The page and pageSize arguments are ignored, and each call loads the whole history at
        // once.
        return new HistoryLoadTask();
    }

    @Override
    protected void handleResultIntent(Intent resultIntent) {
        Toast.makeText(getThemedContext(), getString(R.string.Load_Failure), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int readItemCount(Intent resultIntent) {
        // The history in the "ResultSet" extra replaces the field, and its size is the count
        // returned.
        searchHistory = (SearchHistory)resultIntent.getSerializableExtra("ResultSet");
        return searchHistory.getItems().size();
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.search.search_history_load_success";
    }

    @Override
    protected String shouldShowActionBar() {
        // This is the action that handleLoadResult broadcasts when loading fails, and it is paired
        // with getMoreDataAction for success.
        return "com.solrovia.playfi.search.search_history_load_failed";
    }

    @Override
    protected void saveResultSet(Bundle outState, String key) {
        // The field is stored under the caller's key, and restoreResultSet reads it back under the
        // same key.
        outState.putSerializable(key, searchHistory);
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {
        searchHistory = (SearchHistory)savedInstanceState.getSerializable(key);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        AppLog.log(logTag, "onCreateOptionsMenu [" + this + "]");

        inflater.inflate(R.menu.generic_search_clear_history_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch(item.getItemId()) {
            case R.id.action_clear_history:
                // Local data is cleared before reloadListView, so the reload reads the history
                // that is now empty.
                DeezerService.getInstance().clearLocalData();
                reloadListView();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    protected boolean shouldShowLoadingProgress() {
        return true;
    }

    @Override
    protected String getLogTag() {
        return "DeezerSearchHistoryFragment";
    }

    /**
     * SearchFragment2.submitSearch calls this and then saves the same query again with its
     * formatted value. The in-memory list is updated only when a history has already been loaded.
     */
    @Override
    public void onError(String query) {
        // make sure the new search is saved to history and update the UI display without
        // a backend call
        DeezerService.getInstance().saveSetting(query, null);
        if(searchHistory != null) {
            searchHistory.addQuery(query);
        }
    }

    /**
     * Task for loading the locally saved search history
     */
    private class HistoryLoadTask extends DefaultPriorityAsyncTask {
        /**
         * loadHistory writes this in the background and handleLoadResult reads it. It stays null
         * if the history could not be read.
         */
        private SearchHistory result;

        @Override
        protected void onPostExecute(Object result) {
            handleLoadResult((DeezerErrorCode) result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadHistory((Void[]) params);
        }

        /**
         * Only an SQLException is turned into PLAYFI_DEEZER_QUERY_INVALID_ERROR, and any other
         * exception escapes the task.
         */
        protected DeezerErrorCode loadHistory(Void... params) {
            // load the locally saved search history
            DeezerErrorCode ret = DeezerErrorCode.PLAYFI_DEEZER_SUCCESS;

            try {
                result = loadSearchHistory();

            } catch(SQLException e) {
                ret = DeezerErrorCode.PLAYFI_DEEZER_QUERY_INVALID_ERROR;
            }
            return ret;
        }

        protected void handleLoadResult(DeezerErrorCode result) {
            // The superclass's post-execute handling runs before any broadcast is sent.
            super.onPostExecute(result);

            // Success needs both a success code and a loaded history. Otherwise the failure
            // broadcast carries the code, which is PLAYFI_DEEZER_QUERY_INVALID_ERROR after an
            // SQLException.
            if(result == DeezerErrorCode.PLAYFI_DEEZER_SUCCESS && this.result != null) {
                // send success intent
                Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", this.result);
                // NoMoreData is always true because the whole history arrives in this single
                // result.
                intent.putExtra("NoMoreData", true);
                getBroadcastManager().sendBroadcast(intent);
            } else {
                // send failure intent
                Intent intent = new Intent();
                intent.setAction(shouldShowActionBar());
                intent.putExtra("error_code_enum", result);
                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }
}
