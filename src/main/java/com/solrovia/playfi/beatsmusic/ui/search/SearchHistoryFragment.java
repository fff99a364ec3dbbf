/*
 * Lists the user's stored Beats search queries under a header, and passes a tapped query to the
 * parent fragment as a completed search. Loading runs through the base list fragment: createTask
 * starts SearchHistoryTask, which reads the history store on a background thread through
 * loadHistory and broadcasts the resulting SearchHistory. readItemCount keeps that in history,
 * refreshTabs returns it and buildItems turns it into rows. The options menu can clear the store
 * and reload, and onError records a query both in the store and in the loaded copy.
 */
package com.solrovia.playfi.beatsmusic.ui.search;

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
import com.solrovia.playfi.beatsmusic.BeatsManager;
import com.solrovia.playfi.beatsmusic.history.SearchHistoryEntry;
import com.solrovia.playfi.sdk.beatsmusic.BeatsResult;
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
 * Displays a list of the most recent query strings submitted by the current user.
 */
public class SearchHistoryFragment extends BaseSelectableListFragment implements ErrorListener {

    /**
     * Last loaded or restored snapshot; null until the first load, and refreshTabs returns it as
     * is.
     */
    private SearchHistory history;

    /**
     * Called from SearchHistoryTask, so it runs on the background thread. Query strings keep the
     * order getEntries returns, and count matches the number of entries read.
     */
    private SearchHistory loadHistory() {
        ArrayList<String> queryStrings = new ArrayList<>();
        List<SearchHistoryEntry> entries = BeatsManager.getInstance().getSearchHistoryStore(getThemedContext().getApplicationContext()).getEntries();
        for(SearchHistoryEntry entry : entries) {
            queryStrings.add(entry.getQuery());
        }

        SearchHistory foundHistory = new SearchHistory();
        foundHistory.count = entries.size();
        foundHistory.queries = queryStrings;

        return foundHistory;
    }

    @Override
    protected String getLogTag() {
        return "BeatsSearchHistoryFragment";
    }
    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_BeatsMusic_Search;
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        ((TextView)view).setText(R.string.Beats_No_Search_History);
        return view;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return R.string.Beats_No_More_Data;
    }

    @Override
    protected int getPagerAdapter() {
        return 10;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        AppLog.debug(logTag, "onCreateOptionsMenu [" + this + "]");
        inflater.inflate(R.menu.beatsmusic_search_menu, menu);
    }

    @Override
    protected List<ListItemData> buildItems(final Object result) {
        ArrayList<ListItemData> listItemsData = new ArrayList<>();

        if(result != null) {
            SearchHistory history = (SearchHistory)result;

            // The header is added only when there is at least one query, so an empty history
            // produces no rows at all.
            if(history.queries.size() > 0) {
                // Add the header as a divider...
                ListItemData headerData = new ListItemData(ListItemType.LIST_ITEM_HEADER);
                // The header is disabled and has no payload, unlike the query rows.
                headerData.setEnabled(false);
                headerData.setTitle(getResources().getString(R.string.Previous_Searches).toUpperCase(Locale.getDefault()));

                listItemsData.add(headerData);
            }

            for(String query : history.queries) {
                ListItemData listItemData = new ListItemData(ListItemType.LIST_ITEM_TEXT);
                listItemData.setTitle(query);
                // The payload is the query string itself, which onItemSelected casts back to a
                // String.
                listItemData.setPayload(query);
                listItemsData.add(listItemData);
            }
        }

        return listItemsData;
    }

    @Override
    protected void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id, final ListItemData listItem) {
        forwardQuery((String)listItem.getPayload());
    }

    /**
     * Send the selected entry through to the parent fragment implementing
     * {@link com.solrovia.playfi.widget.CompleteListener}.
     *
     * @param selectedQuery String containing the query term to be forwarded.
     */
    private void forwardQuery(String selectedQuery) {
        Fragment parent = getParentFragment();
        // The hosting parent must implement CompleteListener; any other parent, or none, leads to
        // an IllegalStateException.
        if(parent instanceof CompleteListener) {
            ((CompleteListener)parent).onComplete(selectedQuery);
        } else {
            throw new IllegalStateException("SearchHistoryFragment should be hosted as a child of" +
                    "a Fragment implementing ISearchProvider");
        }
    }

    @Override
    protected Object refreshTabs() {
        return history;
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int page, int priority) {
        return new SearchHistoryTask();
    }

    @Override
    protected void handleResultIntent(final Intent data) {
        Toast.makeText(getThemedContext(), "Load failure...", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int readItemCount(final Intent data) {
        // The count covers only the queries, not the header: three queries return 3, although
        // buildItems makes 4 rows.
        history = (SearchHistory)data.getSerializableExtra("ResultSet");

        return history.queries.size();
    }

    @Override
    protected void saveResultSet(final Bundle outState, final String key) {
        // SearchHistory is Serializable, so the whole snapshot goes into the Bundle and
        // restoreResultSet reads it back under the same key.
        outState.putSerializable(key, history);
    }

    @Override
    protected void restoreResultSet(final Bundle savedState, final String key) {
        history = (SearchHistory)savedState.getSerializable(key);
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.beatsmusic.search_history_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.beatsmusic.search_history_fail";
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.action_search:
                // Nothing to do here for the search action
                break;
            case R.id.action_clear_history:
                // Delete all existing entries
                BeatsManager.getInstance().getSearchHistoryStore(getThemedContext().getApplicationContext()).clear();
                // Force a reload...
                reloadListView();
                break;
            default:
                // Any other menu item is handled by the base class, and its result is returned.
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onError(String query) {
        // The query is written to the store, and it is also added to the loaded copy, so the
        // visible history changes without a new load.
        BeatsManager.getInstance().getSearchHistoryStore(getThemedContext().getApplicationContext()).addQuery(query);
        if(history != null) {
            history.addQuery(query);
        }
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        return "";
    }

    @Override
    protected Drawable getActionBarIcon() {
        return getResources().getDrawable(R.drawable.beats_ab_main_icon);
    }

    @Override
    protected boolean shouldShowLoadingProgress() {
        return false;
    }

    /**
     * Serializable snapshot that is sent in the success broadcast and kept in the saved-state
     * Bundle.
     */
    private static class SearchHistory implements Serializable {
        // Query strings ordered from most recent to oldest
        ArrayList<String> queries = new ArrayList<String>();;
        int count = 0;

        SearchHistory(){}

        /**
         * For example, with queries ["b","a"], addQuery("a") removes the existing "a" and inserts
         * it at index 0, giving ["a","b"].
         */
        void addQuery(String query) {
            // Ensure list is fully unique query strings ...
            queries.remove(query);
            // always on head, since most recent...
            queries.add(0,query);
        }
    }

    private class SearchHistoryTask extends DefaultPriorityAsyncTask {
        private SearchHistory results;

        @Override
        protected void onPostExecute(Object result) {
            broadcastResult((BeatsResult)result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchHistory((Void[])params);
        }

        /**
         * Only SQLException is turned into a failure code; other exceptions are not caught here.
         */
        protected BeatsResult fetchHistory (final Void... notUsed) {
            BeatsResult result = BeatsResult.SUCCESS;

            try {
                results = loadHistory();
            } catch (final SQLException e){
                result = BeatsResult.PLAYFI_BEATS_DATABASE_OPEARATION_FAILED;
            }

            return result;
        }

        protected void broadcastResult (final BeatsResult result) {
            if(result == BeatsResult.SUCCESS) {
                Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", results);
                // The whole history is sent at once, so it is marked as having no further data.
                intent.putExtra("NoMoreData", true);
                getBroadcastManager().sendBroadcast(intent);

            } else {
                Intent intent = new Intent();
                intent.setAction(shouldShowActionBar());
                intent.putExtra("error_code", result);
                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }
}
