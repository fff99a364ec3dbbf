/*
 * Shows previous search queries of one search type and resubmits a query when its row is tapped.
 * HistoryLoaderTask reads the current user's stored history from the Rhapsody data manager, keeps
 * entries whose type matches getSearchType, and broadcasts them as one SearchHistory with
 * NoMoreData set. readItemCount stores that object in the history field. buildItems turns it into
 * a header plus one text row per query, and it is saved to and restored from instance state.
 * Selecting a row records the query in the in-memory history and passes it to the grandparent
 * fragment, which must be a CompleteListener.
 */
package com.solrovia.playfi.rhapsody.ui.search;

import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.solrovia.playfi.rhapsody.data.RhapsodySearchHistoryEntry;
import com.solrovia.playfi.rhapsody.ui.RhapsodyManager;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyErrorCode;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyService;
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

public abstract class SearchHistoryFragment extends BaseSelectableListFragment implements Refreshable, ErrorListener {

    /**
     * A serializable wrapper holding the previous search queries, newest first.
     */
    private static class SearchHistory implements Serializable {
        /**
         * loadHistory fills this directly from the database list, so it is not held to the
         * 10-entry cap that addEntry applies.
         */
        ArrayList<String> mEntries;

        SearchHistory() {
            mEntries = new ArrayList<>();
        }

        void addEntry(String query) {
            // When there are 10 or more entries, the last one is dropped before the query moves to
            // the front. With entries a to j, adding k drops j and gives k, a to i. Adding c drops
            // j, removes c and puts c first, leaving 9. Only the first matching occurrence of the
            // query is removed.
            if (mEntries.size() >= 10) {
                mEntries.remove(mEntries.size() - 1);
            }
            mEntries.remove(query);
            mEntries.add(0, query);
        }
    }

    private SearchHistory history;

    @Override
    protected List<ListItemData> buildItems(Object resultSet) {
        // Only a SearchHistory is accepted, and any other result set type throws
        // IllegalStateException.
        if (!(resultSet instanceof SearchHistory)) {
            throw new IllegalStateException("getListDataSet invoked with a type other than RhapsodySearchHistoryResultSet");
        }

        List<ListItemData> html5QueryItems = new ArrayList<>();
        SearchHistory searchHistory = (SearchHistory) resultSet;

        // The header is added only when there is at least one query, so an empty history produces
        // an empty item list.
        if (searchHistory.mEntries.size() > 0) {
            ListItemData header = new ListItemData(ListItemType.LIST_ITEM_HEADER);
            header.setTitle((CharSequence) getResources().getString(R.string.Previous_Searches).toUpperCase(Locale.getDefault()));
            header.setEnabled(false);
            html5QueryItems.add(header);
        }

        for (final String searchItem : searchHistory.mEntries) {
            ListItemData cardModel = new ListItemData(ListItemType.LIST_ITEM_TEXT);
            cardModel.setTitle((CharSequence) searchItem);
            html5QueryItems.add(cardModel);
        }

        return html5QueryItems;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData data) {
        // Rows whose title is null or empty are ignored.
        if (!TextUtils.isEmpty(data.getTitle())) {
            submitQuery(String.valueOf(data.getTitle()));
        }
    }

    private void submitQuery(String query) {
        // Records the query at the front of the loaded history before handing it on.
        onError(query);
        // The listener is looked up two fragment levels above this one. If that fragment is not a
        // CompleteListener, the selection throws IllegalStateException.
        Fragment parentFragment = getParentFragment().getParentFragment();

        if (parentFragment instanceof CompleteListener) {
            ((CompleteListener) parentFragment).onComplete(query);
        } else {
            throw new IllegalStateException("SearchHistoryFragment should be hosted as a child of" +
                    "a Fragment implementing ISearchProvider");
        }
    }

    @Override
    public void onError(String string) {
        // Does nothing until a history has been read from a broadcast or restored.
        if (history != null) {
            history.addEntry(string);
        }
    }

    @Override
    public void refresh() {
        reloadListView();
    }

    /**
     * @return SearchHistory
     */
    private SearchHistory loadHistory() {
        List<String> listItems = new ArrayList<>();
        SearchHistory html5QuerySearchItemResults = new SearchHistory();
        Context context = getThemedContext();
        RhapsodyService rhapsodyService = RhapsodyService.getInstance();

        // History is looked up by the current user token. A null list leaves the returned
        // SearchHistory empty.
        List<RhapsodySearchHistoryEntry> searchHistoryList = RhapsodyManager.getInstance().getDataManager
                (context).getSearchHistory(rhapsodyService.getUserToken());

        if (searchHistoryList != null) {
            for (RhapsodySearchHistoryEntry entry : searchHistoryList) {
                // Entries of other search types are skipped, and the data manager's order is kept.
                final int searchType = getSearchType();
                if (entry.getSearchType() == searchType) {
                    String query = entry.getQuery();
                    listItems.add(query);
                }
            }
        }

        // The cast holds because listItems was created as an ArrayList.
        html5QuerySearchItemResults.mEntries = (ArrayList<String>) listItems;

        return html5QuerySearchItemResults;
    }

    protected abstract int getSearchType();

    /**
     * Loads the search history and broadcasts the result.
     */
    private class HistoryLoaderTask extends DefaultPriorityAsyncTask {

        private SearchHistory result;

        @Override
        protected void onPostExecute(Object errorCode) {
            broadcastResult((RhapsodyErrorCode) errorCode);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchHistory((Void[]) params);
        }

        protected RhapsodyErrorCode fetchHistory(Void... voids) {
            RhapsodyErrorCode errorCode = RhapsodyErrorCode.SUCCESS;

            try {
                // Only SQLException is mapped to the database error code. Any other exception is
                // not caught here.
                result = loadHistory();
            } catch (SQLException e) {
                errorCode = RhapsodyErrorCode.PLAYFI_RHAPSODY_DATABASE_OPEARATION_FAILED;
            }

            return errorCode;
        }

        protected void broadcastResult(RhapsodyErrorCode errorCode) {
            if (errorCode == RhapsodyErrorCode.SUCCESS) {
                Intent resultSetIntent = new Intent();
                resultSetIntent.setAction(getMoreDataAction());
                resultSetIntent.putExtra("ResultSet", result);

                // loadHistory returns the whole list in one request, so NoMoreData is always true.
                resultSetIntent.putExtra("NoMoreData", true);

                getBroadcastManager().sendBroadcast(resultSetIntent);
            } else {
                Intent finishedIntent = new Intent();
                finishedIntent.setAction(shouldShowActionBar());
                finishedIntent.putExtra("error_code", errorCode);
                getBroadcastManager().sendBroadcast(finishedIntent);
            }
        }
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
        textView.setText(R.string.Beats_No_Search_History);

        return emptyView;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return -1;
    }

    @Override
    protected int getPagerAdapter() {
        return 10;
    }

    @Override
    protected boolean getPageChangeListener() {
        return false;
    }

    @Override
    protected Object refreshTabs() {
        // Returns the history last read from a broadcast or restored from state, which is null
        // before either happens.
        return history;
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int offset, int limit) {
        // Offset and limit are ignored because loadHistory always reads the full list.
        return new HistoryLoaderTask();
    }

    @Override
    protected void handleResultIntent(Intent intent) {
        // Reads the error code stored under error_code, as HistoryLoaderTask sets it on failure,
        // and shows it as a toast.
        RhapsodyErrorCode errorCode = (RhapsodyErrorCode) intent.getSerializableExtra("error_code");
        RhapsodyManager.showErrorToast(getThemedContext(), errorCode);
    }

    @Override
    protected int readItemCount(Intent intent) {
        // Keeps the broadcast history in the field so that onError and saveResultSet work on it.
        // The returned count is its number of entries.
        history = (SearchHistory) intent.getSerializableExtra("ResultSet");

        return history.mEntries.size();
    }

    @Override
    protected void saveResultSet(Bundle outState, String mode) {
        // SearchHistory is Serializable and holds an ArrayList of Strings, so it goes straight
        // into the Bundle under the mode key. restoreResultSet reads it back with that same key.
        outState.putSerializable(mode, history);
    }

    @Override
    protected void restoreResultSet(Bundle intent, String mode) {
        history = (SearchHistory) intent.getSerializable(mode);
    }
}
