/*
 * Shows the account's saved search terms under a "previous searches" header and hands a tapped
 * term to the parent fragment's CompleteListener. LoadHistoryTask reads the history from
 * JukeService in the background, then broadcasts one of two intents: a success intent carrying a
 * SearchResultSet on getMoreDataAction, or a failure intent carrying a JukeErrorCode on
 * shouldShowActionBar. Those broadcasts feed readItemCount, buildItems and handleResultIntent.
 * readItemCount is where the resultSet field gets assigned, and that field is saved to and
 * restored from instance state. Clearing history from the menu wipes the stored terms and reloads
 * the list.
 */
package com.solrovia.playfi.juke.ui.search;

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
import com.solrovia.playfi.sdk.juke.JukeErrorCode;
import com.solrovia.playfi.sdk.juke.JukeService;
import com.solrovia.playfi.sdk.juke.JukeSearchTerm;
import com.solrovia.playfi.widget.BaseSelectableListFragment;
import com.solrovia.playfi.widget.CompleteListener;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.solrovia.playfi.widget.ErrorListener;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * General fragment used to display search history with option to clear search history
 *
 */
public class SearchHistoryFragment extends BaseSelectableListFragment implements ErrorListener {

    /**
     * Holds search term items
     **/
    private SearchResultSet resultSet;

    /**
     * results is filled by loadInBackground and then read by notifyResult, carrying the loaded set
     * from the background phase to the post-execute phase of the same task.
     */
    private class LoadHistoryTask extends DefaultPriorityAsyncTask {

        private SearchResultSet results;

        @Override
        protected void onPostExecute(Object result) {
            notifyResult((JukeErrorCode) result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadInBackground((Void[]) params);
        }

        protected JukeErrorCode loadInBackground(Void... params) {
            JukeErrorCode errorCode = JukeErrorCode.SUCCESS;
            try {
                // Only SQLException maps to the database error code, and results then stays null.
                // Other exceptions are not caught here.
                results = SearchHistoryFragment.this.loadHistory();
            } catch (SQLException e) {
                errorCode = JukeErrorCode.PLAYFI_JUKE_DATABASE_OPEARATION_FAILED;
            }
            return errorCode;
        }

        protected void notifyResult(JukeErrorCode result) {
            // loadHistory never returns null, so a SUCCESS code always takes this branch. Any
            // error code takes the failure broadcast instead.
            if (result == JukeErrorCode.SUCCESS && results != null) {
                Intent intent = new Intent();
                intent.setAction(SearchHistoryFragment.this.getMoreDataAction());
                intent.putExtra("ResultSet", results);
                // NoMoreData is set to true because the whole history arrives in this single
                // broadcast.
                intent.putExtra("NoMoreData", true);
                SearchHistoryFragment.this.getBroadcastManager().sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                // The failure broadcast goes out on the action string returned by
                // shouldShowActionBar, which is the search_history_fail action.
                intent.setAction(SearchHistoryFragment.this.shouldShowActionBar());
                intent.putExtra("error_code_enum", result);
                SearchHistoryFragment.this.getBroadcastManager().sendBroadcast(intent);
            }
        }
    }

    /**
     * Loads search history from database
     */
    private SearchResultSet loadHistory() {
        // The service list is copied into a fresh ArrayList. A null history gives an empty term
        // list rather than a null set.
        ArrayList<JukeSearchTerm> termList = new ArrayList<>();
        List<JukeSearchTerm> searchTermList = JukeService.getInstance().getSearchHistory(JukeService.getInstance().getAccountId());
        SearchResultSet searchResultSet = new SearchResultSet(10);
        if (searchTermList != null) {
            for (JukeSearchTerm item : searchTermList) {
                termList.add(item);
            }
        }
        searchResultSet.setTerms(termList);
        return searchResultSet;
    }

    @Override
    protected String getLogTag() {
        return "JukeSearchHistoryFragment";
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Juke;
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        ((TextView) view).setText(R.string.Beats_No_Search_History);
        return view;
    }

    @Override
    protected int getPagerAdapter() {
        return -1;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return 20;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        AppLog.log(logTag, "onCreateOptionsMenu [" + this + "]");
        inflater.inflate(R.menu.beatsmusic_search_menu, menu);
    }

    @Override
    protected List<ListItemData> buildItems(Object result) {
        List<ListItemData> items = new ArrayList<ListItemData>();
        if (result != null) {
            SearchResultSet list = (SearchResultSet) result;
            // The header is added only when at least one term exists, so an empty history builds
            // an empty item list.
            if (list.getTerms().size() > 0) {
                ListItemData item = new ListItemData(ListItemType.LIST_ITEM_HEADER);
                item.setEnabled(false);
                item.setTitle((CharSequence) getResources().getString(R.string.Previous_Searches).toUpperCase(Locale.getDefault()));
                items.add(item);
            }
            for (JukeSearchTerm term : list.getTerms()) {
                // Each term uses the header item type too, but is left enabled, unlike the
                // disabled header above it.
                ListItemData item = new ListItemData(ListItemType.LIST_ITEM_HEADER);
                item.setTitle((CharSequence) term.getSearchTerm());
                items.add(item);
            }
        }
        return items;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData item) {
        openSearch((String)item.getTitle());
    }

    private void openSearch(String query){
        // The parent is expected to be JukeSearchFragment's container implementing
        // CompleteListener. Any other host makes the first tap throw.
        Fragment parentFragment = getParentFragment();
        if(parentFragment instanceof CompleteListener) {
            ((CompleteListener)parentFragment).onComplete(query);
        } else {
            // The parent must implement CompleteListener. Any other host fails at the first tap.
            throw new IllegalStateException("SearchHistoryFragment should be hosted as a child of" +
                    "a Fragment implementing ISearchProvider");
        }
    }

    @Override
    protected Object refreshTabs() {
        return resultSet;
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int offset, int limit) {
        return new LoadHistoryTask();
    }

    @Override
    protected void handleResultIntent(Intent intent) {
        // An error code produces a toast showing the enum's name, except COULD_NOT_RESOLVE_HOST,
        // which stays silent. An intent with no code gets the generic load failure toast.
        if (intent != null && intent.hasExtra("error_code_enum") && intent.getSerializableExtra("error_code_enum") != null) {
            JukeErrorCode jukeErrorCode = (JukeErrorCode) intent.getSerializableExtra("error_code_enum");
            if (jukeErrorCode != JukeErrorCode.COULD_NOT_RESOLVE_HOST) {
                Toast.makeText(getThemedContext(), jukeErrorCode.name(), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getThemedContext(), getString(R.string.Load_Failure), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected int readItemCount(Intent intent) {
        // The success broadcast's set replaces resultSet, and its term count is returned as the
        // item count.
        resultSet = (SearchResultSet) intent.getSerializableExtra("ResultSet");
        return resultSet.getTerms().size();
    }

    @Override
    protected void saveResultSet(Bundle outState, String key) {
        outState.putSerializable(key, resultSet);
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {
        resultSet = (SearchResultSet) savedInstanceState.getSerializable(key);
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.juke.search_history_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.juke.search_history_fail";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_clear_history: {
                // Stored history for the current account is cleared before the list is reloaded,
                // so the reload reads the emptied history.
                JukeService.getInstance().clearSearchHistory(JukeService.getInstance().getAccountId());
                reloadListView();
                return true;
            }
            case R.id.action_search:
                // The search action is consumed here without doing anything further.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onError(String query) {
        // The query is stored with no search type. It is appended to resultSet only if a load has
        // already filled it.
        JukeService.getInstance().storeSearch(query, null, JukeService.getInstance().getAccountId());
        if(resultSet != null)
            resultSet.addTerm(query);
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        return "";
    }
}
