/*
 * Lists the saved searches under a header, lets a tap re-run a query through the parent, and
 * clears the history from the menu. Loading runs in LoadHistoryTask: the background step reads the
 * queries from the database, and the result step broadcasts them under the success action, or an
 * error code under the fail action. The "ResultSet" extra is read back in readItemCount into a
 * field, which refreshTabs returns and the saved-state methods store and restore. onError adds a
 * query both to the database and to the in-memory list.
 */
package com.solrovia.playfi.qqmusic.ui.search;

import android.content.Intent;
import android.database.SQLException;
import android.graphics.drawable.Drawable;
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
import com.solrovia.playfi.qqmusic.db.SearchHistoryEntry;
import com.solrovia.playfi.qqmusic.ui.QQMusicUiManager;
import com.solrovia.playfi.sdk.playback.OperationResult;
import com.solrovia.playfi.widget.BaseSelectableListFragment;
import com.solrovia.playfi.widget.CompleteListener;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ErrorListener;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Search history screen.
 * <p>
 * Displays previous searches and allows the user to initiate a new search or re-run any of the previous searches
 * by tapping on one of them.
 *
 */
public class SearchHistoryFragment extends BaseSelectableListFragment implements ErrorListener {

    /**
     * Holds the last loaded history; it stays null until readItemCount or restoreResultSet sets
     * it, which is why onError checks it first.
     */
    private SearchHistory searchHistory;

    @Override
    protected String getLogTag() {
        return "QQMusicSearchHistoryFragment";
    }

    /**
     * Retrieve the {@link SearchHistory} object from the search history database
     *
     * @return A <tt>SearchHistory</tt> object containing the recently searched items
     */
    private SearchHistory loadSearchHistory() {
        ArrayList<String> previousSearchList = new ArrayList<>();
        // The database is opened with the application context taken from the themed context. A
        // null list gives an empty SearchHistory with count 0; otherwise count is the number of
        // rows and entries holds the query strings in the order returned.
        List<SearchHistoryEntry> previousSearchData = QQMusicUiManager.getInstance().getDatabase(getThemedContext().getApplicationContext()).getSearchHistory();
        SearchHistory searchHistory = new SearchHistory();
        if (previousSearchData != null) {
            for (SearchHistoryEntry data : previousSearchData) {
                previousSearchList.add(data.getQuery());
            }
            searchHistory.count = previousSearchData.size();
        }
        searchHistory.entries = previousSearchList;
        return searchHistory;
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_QQMusic;
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        View emptyView = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        ((TextView)emptyView).setText(R.string.Beats_No_Search_History);
        return emptyView;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return -1;
    }

    @Override
    protected int getPagerAdapter() {
        // Returns 5, the same size addRecentQuery trims the in-memory list back to.
        return 5;
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enabling the options menu lets the clear-history menu inflated in onCreateOptionsMenu
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        AppLog.debug(logTag, "onCreateOptionsMenu [" + this+ "]");
        inflater.inflate(R.menu.generic_search_clear_history_menu, menu);
    }

    @Override
    protected CharSequence getTitle() {
        return "";
    }

    @Override
    protected Drawable getCurrentItem() {
        return getResources().getDrawable(R.drawable.generic_noskin_ic_arrow_back);
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected List<ListItemData> buildItems(Object result) {
        List<ListItemData> listItems = new ArrayList<>();
        if (result != null) {
            SearchHistory searchHistory = (SearchHistory) result;
            // Check for previous searches
            if (searchHistory.entries.size() > 0) {
                // Add history header
                ListItemData historyHeader = new ListItemData(ListItemType.LIST_ITEM_HEADER);
                historyHeader.setEnabled(false);
                historyHeader.setTitle(getResources().getString(R.string.Previous_Searches).toUpperCase(Locale.getDefault()));
                listItems.add(historyHeader);
            }

            // Add previous searches
            for (String entry : searchHistory.entries) {
                ListItemData listItem = new ListItemData(ListItemType.LIST_ITEM_TEXT);
                listItem.setTitle(entry);
                // The query is used as both title and payload; onItemSelected reads the payload
                // back as a String.
                listItem.setPayload(entry);
                listItems.add(listItem);
            }
        }
        return listItems;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData item) {
        // Tapping a row re-runs that query; the header row is disabled, so it cannot be chosen.
        openSearch((String)item.getPayload());
    }

    /**
     * Notify the parent to redirect to the new search results fragment
     *
     * @param searchText - The text which will be used to query for data
     */
    private void openSearch(String searchText) {
        Fragment parent = getParentFragment();
        // If the parent does not implement CompleteListener, a tap throws IllegalStateException.
        if(parent instanceof CompleteListener) {
            ((CompleteListener) parent).onComplete(searchText);
        } else {
            throw new IllegalStateException("SearchHistoryFragment should be hosted as a child of" +
                    "a Fragment implementing ISearchProvider");
        }
    }

    @Override
    protected Object refreshTabs() {
        return searchHistory;
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int offset, int numItems) {
        return new LoadHistoryTask();
    }

    @Override
    protected void handleResultIntent(Intent intentForFragment) {
        // Any failure shows a short toast, and the contents of the intent are not read.
        Toast.makeText(getThemedContext(),"Load failure...",Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int readItemCount(Intent intentForFragment) {
        searchHistory = (SearchHistory) intentForFragment.getSerializableExtra("ResultSet");
        // The item count is the size of the entries list; for example, three stored queries give
        // 3.
        return searchHistory.entries.size();
    }

    @Override
    protected void saveResultSet(Bundle outState, String key) {
        outState.putSerializable(key, searchHistory);
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {
        searchHistory = (SearchHistory) savedInstanceState.getSerializable(key);
    }

    @Override
    protected String getMoreDataAction(){
        return "com.solrovia.playfi.QQMusic.search_history_success";
    }

    @Override
    protected String shouldShowActionBar(){
        return "com.solrovia.playfi.QQMusic.search_history_fail";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;

        switch (item.getItemId()) {
            case R.id.action_clear_history:
                // Clearing deletes the stored history and then reloads the list, while the search
                // item is consumed without further action here.
                QQMusicUiManager.getInstance().getDatabase(getThemedContext().getApplicationContext()).clearSearchHistory();
                reloadListView();
                break;
            case R.id.action_search:
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    @Override
    public void onError(String searchText) {
        // Saves the query through QQMusicUiManager and, when a history is loaded, also moves the
        // query to the top of the in-memory list.
        QQMusicUiManager.getInstance().addSearchHistory(searchText);
        if (searchHistory != null) {
            searchHistory.addRecentQuery(searchText);
        }
    }

    /**
     * It is Serializable so it can travel as an intent extra and in saved state. count is set only
     * by loadSearchHistory and is left unchanged by addRecentQuery.
     */
    private static class SearchHistory implements Serializable {
        ArrayList<String> entries = new ArrayList<>();
        int count = 0;

        SearchHistory() {
        }

        /**
         * Keeps each query once, newest first, trimming one entry whenever the list grows past
         * five. For example, adding c to [a,b,c,d,e] gives [c,a,b,d,e], and adding f gives
         * [f,a,b,c,d] after e is dropped.
         */
        void addRecentQuery(String recentQuery) {
            entries.remove(recentQuery);
            entries.add(0, recentQuery);
            if (entries.size() > 5) {
                entries.remove(entries.size() - 1);
            }
        }
    }

    private class LoadHistoryTask extends DefaultPriorityAsyncTask {
        /**
         * Filled by the background step and read afterwards by onLoadResult.
         */
        private SearchHistory history;

        protected OperationResult loadHistory(Void... params) {

            OperationResult opResult = OperationResult.SUCCESS;

            // Only SQLException turns into the database-failure result; other exceptions are not
            // caught here.
            try
            {
                history = loadSearchHistory();
            } catch (SQLException e)
            {
                opResult = OperationResult.QQMUSIC_DATABASE_OPEARATION_FAILED;
            }

            return opResult;
        }

        protected void onLoadResult(OperationResult result)
        {
            if(result == OperationResult.SUCCESS)
            {
                Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", history);
                // NoMoreData is true because the whole history arrives in a single load.
                intent.putExtra("NoMoreData", true);
                getBroadcastManager().sendBroadcast(intent);
            }
            else
            {
                Intent intent = new Intent();
                intent.setAction(shouldShowActionBar());
                // The failing OperationResult travels in the error_code extra.
                intent.putExtra("error_code", result);
                getBroadcastManager().sendBroadcast(intent);
            }
        }

        /**
         * The background step returns an OperationResult, which onPostExecute passes on to
         * onLoadResult.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            // Bridges the untyped base-class methods to the typed helpers above.
            return loadHistory((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onLoadResult((OperationResult) result);
        }
    }
}
