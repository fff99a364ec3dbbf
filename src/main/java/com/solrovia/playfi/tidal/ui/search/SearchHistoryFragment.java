/*
 * Shows the user's recent search queries as a selectable list and passes a tapped query to the
 * parent fragment. A LoadHistoryTask reads the stored entries for the current TidalService user ID
 * in its doInBackground. It then broadcasts either a success intent carrying a SearchHistory with
 * NoMoreData set, or a failure intent with an error code. readItemCount copies the SearchHistory
 * from a result intent's ResultSet extra into the history field, which refreshTabs returns and
 * buildItems turns into a header row plus one text row per query. The options menu can wipe the
 * stored history and reload the list.
 */
package com.solrovia.playfi.tidal.ui.search;

import android.content.Intent;
import android.content.res.Resources;
import android.database.SQLException;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.tidal.TidalErrorCode;
import com.solrovia.playfi.sdk.tidal.TidalService;
import com.solrovia.playfi.tidal.db.SearchHistoryEntry;
import com.solrovia.playfi.tidal.ui.TidalManager;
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

public class SearchHistoryFragment extends BaseSelectableListFragment implements ErrorListener {
    /**
     * Latest loaded or restored history; null until readItemCount or restoreResultSet sets it,
     * which is why onError checks it before adding.
     */
    private SearchHistory history;

    @Override
    protected String getLogTag() {
        return "TidalSearchHistoryFragment";
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Tidal;
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        TextView emptyText = (TextView) v;
        emptyText.setText(R.string.Beats_No_Search_History);

        return v;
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for the fragment to receive onCreateOptionsMenu and onOptionsItemSelected calls.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        AppLog.log(logTag, "onCreateOptionsMenu [" + this + "]");
        inflater.inflate(R.menu.beatsmusic_search_menu, menu);
    }

    @Override
    protected List<ListItemData> buildItems(Object bundle) {
        List<ListItemData> items = new ArrayList<>();
        // bundle is expected to be a SearchHistory; a null bundle yields an empty list.
        if (bundle != null) {
            SearchHistory searchHistory = (SearchHistory) bundle;

            // The header is added only when there is at least one query, so an empty history
            // produces no rows at all; it is disabled so it cannot be selected.
            if (searchHistory.items.size() > 0) {
                ListItemData dataItem = new ListItemData(ListItemType.LIST_ITEM_HEADER);
                dataItem.setEnabled(false);
                Resources resources = getResources();
                // Upper-cased with the device's default locale.
                dataItem.setTitle(resources.getString(R.string.Tidal_Recent_Searches).toUpperCase(Locale.getDefault()));
                items.add(dataItem);
            }
            for (String searchHistoryItem : searchHistory.items) {
                ListItemData dataItem = new ListItemData(ListItemType.LIST_ITEM_TEXT);
                dataItem.setTitle(searchHistoryItem);
                // The query itself is the payload, which onItemSelected casts back to String.
                dataItem.setPayload(searchHistoryItem);
                items.add(dataItem);
            }
        }

        return items;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData data) {
        String query = (String) data.getPayload();
        performSearch(query);
    }

    private void performSearch(String query) {
        // The host must be a parent fragment implementing CompleteListener; any other host,
        // including none, fails fast with IllegalStateException instead of dropping the tap.
        Fragment parent = getParentFragment();
        if(!(parent instanceof CompleteListener)) {
            throw new IllegalStateException("SearchHistoryFragment should be hosted as a child of" +
                                                    "a Fragment implementing ISearchProvider");
        }
        ((CompleteListener) parent).onComplete(query);
    }

    @Override
    protected Object refreshTabs() {
        return history;
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int methodType, int offset) {
        // methodType and offset are ignored: each call builds a fresh task that loads the whole
        // history at once and marks NoMoreData true in its success broadcast.
        return new LoadHistoryTask();
    }

    @Override
    protected void handleResultIntent(Intent resultIntent) {
        // Shows the same short toast whatever the intent holds.
        Toast.makeText(getThemedContext(), "Load failure...", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int readItemCount(Intent resultIntent) {
        // Replaces history with the SearchHistory under the ResultSet extra, so saveResultSet and
        // refreshTabs later see this data; the returned count is its number of queries.
        history = (SearchHistory) resultIntent.getSerializableExtra("ResultSet");
        return history.items.size();
    }

    @Override
    protected void saveResultSet(Bundle outState, String key) {
        outState.putSerializable(key, history);
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {
        history = (SearchHistory) savedInstanceState.getSerializable(key);
    }

    private class LoadHistoryTask extends DefaultPriorityAsyncTask {
        /**
         * Written by loadInBackground and read by broadcastResult in onPostExecute; stays null if
         * loading threw.
         */
        private SearchHistory result;

        @Override
        protected void onPostExecute(Object taskResult) {
            broadcastResult((TidalErrorCode) taskResult);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadInBackground((Void[]) params);
        }

        protected TidalErrorCode loadInBackground(Void... params) {
            TidalErrorCode retVal = TidalErrorCode.SUCCESS;
            // Only SQLException is turned into an error code; that database-failure code then
            // routes broadcastResult to the failure action.
            try {
                result = loadHistory();
            } catch (SQLException sqle) {
                retVal = TidalErrorCode.PLAYFI_TIDAL_DATABASE_OPEARATION_FAILED;
            }

            return retVal;
        }

        protected void broadcastResult(TidalErrorCode taskResult) {
            if (taskResult == TidalErrorCode.SUCCESS) {
                Intent intent = new Intent();
                // Success action; the intent carries the loaded history and NoMoreData true, since
                // everything was read in one go.
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", result);
                intent.putExtra("NoMoreData", true);
                getBroadcastManager().sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                // Failure action, with the TidalErrorCode under error_code.
                intent.setAction(shouldShowActionBar());
                intent.putExtra("error_code", taskResult);
                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.tidal.search_history_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.tidal.search_history_fail";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
            // Consumed here with no action; returning true stops further handling of the item.
            case R.id.action_search:
                break;
            case R.id.action_clear_history:
                // Clears the stored history for the current user ID, then calls reloadListView so
                // a new load runs against the cleared store.
                TidalManager.getInstance().getSessionManager(getThemedContext().getApplicationContext())
                            .clearSearchHistory(TidalService.getInstance().getUserId());
                reloadListView();
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    @Override
    public void onError(String searchQuery) {
        // Passes the query and current user ID to TidalManager.login, then moves the query to the
        // front of the in-memory history if one is loaded; the list rows are not rebuilt here.
        TidalManager.getInstance().login(searchQuery,
                TidalService.getInstance().getUserId());
        if (history != null) {
            history.addEntry(searchQuery);
        }
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        return "";
    }

    @Override
    protected Drawable getCurrentItem() {
        // Resolves the theme attribute ab_main_icon to a drawable resource ID, which combineImages
        // joins with the small back arrow.
        TypedValue outValue = new TypedValue();
        getThemedContext().getTheme().resolveAttribute(
                R.attr.ab_main_icon, outValue, true);
        int mainIcon = outValue.resourceId;
        // Back arrow combined with the theme's main icon
        return ApplicationSingleton.getInstance().combineImages(getResources(),
                R.drawable.generic_noskin_ic_arrow_back_small, mainIcon);
    }

    /**
     * Serializable so it can travel in the result intent and in the saved-instance Bundle.
     */
    private static class SearchHistory implements Serializable {
        ArrayList<String> items = new ArrayList<>();

        /**
         * Keeps queries most recent first without duplicates: an equal string is removed before
         * inserting at index 0, and when size passes 10 one entry is dropped from the end.
         * Example: [a, b, c] with addEntry(b) becomes [b, a, c]; a list of 10 plus a new query
         * grows to 11 and loses its last item.
         */
        void addEntry(String item) {
            items.remove(item);
            items.add(0, item);

            if (items.size() > 10) {
                items.remove(items.size() - 1);
            }
        }
    }

    /**
     * Called from LoadHistoryTask.doInBackground. Keeps the order returned by the session manager,
     * and a null entry list produces an empty SearchHistory rather than null. Any SQLException
     * from the session manager propagates to loadInBackground, which maps it to an error code.
     */
    private SearchHistory loadHistory() {
        ArrayList<String> searchHistoryQueries = new ArrayList<>();
        List<SearchHistoryEntry> historyEntries = TidalManager.getInstance().getSessionManager
                (getThemedContext().getApplicationContext())
                .getSearchHistory(TidalService.getInstance().getUserId());

        SearchHistory searchHistory = new SearchHistory();
        if (historyEntries != null) {
            for (SearchHistoryEntry history : historyEntries) {
                searchHistoryQueries.add(history.getQuery());
            }
        }
        searchHistory.items = searchHistoryQueries;
        return searchHistory;
    }
}
