/*
 * Shows the stored search queries and runs one again when it is tapped. searchHistory is set up in
 * onActivityCreated, and LoadHistoryTask then copies its query strings into a serializable
 * HistoryResult in the background. The task broadcasts that result, or UNKNOWN_ERROR if an
 * SQLException is thrown. readItemCount keeps the result, and buildItems adds a disabled header
 * followed by one text row per query. A tapped query goes to the parent fragment's
 * CompleteListener.onComplete, and the clear-history menu item empties the store and reloads the
 * list.
 */
package com.solrovia.playfi.kkbox.ui.search;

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
import com.solrovia.playfi.kkbox.KkboxSearchHistory;
import com.solrovia.playfi.kkbox.data.SearchHistoryEntry;
import com.solrovia.playfi.sdk.kkbox.ErrorCode;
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
 * Displays the current search history
 */

public class SearchHistoryFragment extends BaseSelectableListFragment implements ErrorListener {
    @Override
    protected String getLogTag() {return "KKBoxSearchHistoryFragment";}

    /**
     * The latest loaded history, replaced whole on each delivery. onError reorders it in place.
     */
    private HistoryResult results;
    /**
     * Set in onActivityCreated. buildHistoryResult and the clear-history item both need it to be
     * set first.
     */
    private KkboxSearchHistory searchHistory;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        searchHistory = KkboxSearchHistory.getInstance();
        // Initialized with the application context rather than the activity.
        searchHistory.initialize(getActivity().getApplicationContext());
    }

    /**
     * Called from LoadHistoryTask.doInBackground. It copies only the query strings into a new
     * serializable result, in the order getEntries returns them. An SQLException thrown here is
     * turned into a failure code by the task.
     */
    private HistoryResult buildHistoryResult() {
        ArrayList<String> searchTerms = new ArrayList<>();
        for (SearchHistoryEntry entry : searchHistory.getEntries()) {
            searchTerms.add(entry.getQuery());
        }
        HistoryResult result = new HistoryResult();
        result.items = searchTerms;
        return result;
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_KKBox;
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        View emptyView = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        TextView emptyText = (TextView) emptyView;
        emptyText.setText(R.string.Beats_No_Search_History);
        return emptyView;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return R.string.Beats_No_More_Data;
    }

    @Override
    protected int getPagerAdapter() {
        return 100;
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Indicate that this fragment has it's own options menu
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        AppLog.logInfo(logTag, "onCreateOptionsMenu [" + this + "]");
        inflater.inflate(R.menu.kkbox_search_history_menu, menu);
    }

    @Override
    protected List<ListItemData> buildItems(Object data) {
        ArrayList<ListItemData> listItemData = new ArrayList<>();

        if (data != null) {
            HistoryResult result = (HistoryResult) data;
            // The header appears only when there is at least one query, so an empty history gives
            // no rows and the empty view shows instead.
            if (result.items.size() > 0) {
                // Header
                ListItemData header = new ListItemData(ListItemType.LIST_ITEM_HEADER);
                String headerText = getResources().getString(R.string.Previous_Searches).toUpperCase(Locale.getDefault());
                header.setTitle(headerText);
                // Disabled so the header cannot be selected.
                header.setEnabled(false);
                listItemData.add(header);
            }

            // Items
            for (String item : result.items) {
                ListItemData listItem = new ListItemData(ListItemType.LIST_ITEM_TEXT);
                listItem.setTitle(item);
                listItem.setPayload(item);
                listItemData.add(listItem);
            }
        }

        return listItemData;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View v, int position, long id, ListItemData data) {
        // The payload is the query text itself, so the header's offset of one row does not matter
        // here.
        String query = (String) data.getPayload();
        performSearch(query);
    }

    private void performSearch(String query) {
        Fragment parent = getParentFragment();
        // The parent fragment must implement CompleteListener. A fragment hosted directly in an
        // activity has no parent fragment, fails this check and throws.
        if (!(parent instanceof CompleteListener)) {
            throw new IllegalStateException("SearchHistoryFragment should be hosted as a child of" +
                    "a Fragment implementing ISearchProvider");
        }
        CompleteListener provider = (CompleteListener) parent;
        provider.onComplete(query);
    }

    @Override
    protected Object refreshTabs() {
        return results;
    }

    /**
     * Called to instantiate the AsyncTask that will load data for the ListView.
     */
    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int position, int offset) {
        return new LoadHistoryTask();
    }

    @Override
    protected void handleResultIntent(Intent intent) {
        // Every failure shows the same short toast. The error code in the intent is not read.
        Toast.makeText(getThemedContext(), "Load failure...", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int readItemCount(Intent resultIntent) {
        // Replaces the stored result, and the count is the number of queries.
        results = (HistoryResult) resultIntent.getSerializableExtra("ResultSet");
        return results.items.size();
    }

    @Override
    protected void saveResultSet(Bundle outState, String key) {
        outState.putSerializable(key, results);
    }

    @Override
    protected void restoreResultSet(Bundle inState, String key) {
        results = (HistoryResult) inState.getSerializable(key);
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.kkbox.search_history_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.kkbox.search_history_fail";
    }

    @Override
    protected Drawable getActionBarIcon() {
        return null;
    }

    @Override
    protected CharSequence getTitle() {
        return "";
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menu) {
        boolean handled = true;
        switch (menu.getItemId()) {
            // Reported as handled without any action here.
            case R.id.action_search:
                break;
            case R.id.action_clear_history:
                // Clears the store first so the reload reads the emptied history.
                searchHistory.clearHistory();
                reloadListView();
                break;
            default:
                // Any other item is handled by the superclass.
                handled = super.onOptionsItemSelected(menu);
        }

        return handled;
    }

    private class LoadHistoryTask extends DefaultPriorityAsyncTask<Void, Void, ErrorCode> {
        private HistoryResult result;

        @Override
        protected ErrorCode doInBackground(Void... voids) {
            ErrorCode error = ErrorCode.SUCCESS;
            try {
                result = buildHistoryResult();
            } catch (SQLException e) {
                // A failed read is reported as UNKNOWN_ERROR, and result stays null.
                error = ErrorCode.UNKNOWN_ERROR;
            }
            return error;
        }

        @Override
        protected void onPostExecute(ErrorCode errorCode) {
            if (errorCode == ErrorCode.SUCCESS) {
                Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", result);
                intent.putExtra("NoMoreData", true);
                getBroadcastManager().sendBroadcast(intent);
            }
            else {
                Intent intent = new Intent();
                intent.setAction(shouldShowActionBar());
                intent.putExtra("error_code", errorCode);
                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }

    @Override
    public void onError(String query) {
        // Reorders only the in-memory list. The stored history and the shown rows are not changed
        // here.
        if (results != null) {
            results.moveToFront(query);
        }
    }

    /**
     * Serializable so it can travel in broadcast extras and in saved instance state.
     */
    private static class HistoryResult implements Serializable {
        ArrayList<String> items = new ArrayList<>();
        HistoryResult() {

        }

        void moveToFront(String item) {
            // remove(Object) drops only the first equal entry. For example, [a, b, c] with c gives
            // [c, a, b], and an unknown d gives [d, a, b, c].
            items.remove(item);
            items.add(0, item);
        }
    }


}
