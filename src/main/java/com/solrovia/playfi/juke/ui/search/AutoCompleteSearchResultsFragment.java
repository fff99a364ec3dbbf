/*
 * Shows auto-complete suggestions for a typed query and hands a chosen suggestion to the parent
 * JukeSearchFragment for full results. The query comes from the fragment arguments at creation, or
 * from setSearchQuery. setSearchQuery cancels the running fetch, clears the cached matches and
 * reloads the list. SearchTask resolves the auto-complete link from the root juke, runs the search
 * and broadcasts either the result set or an error code. readItemCount stores the received set,
 * and buildItems turns it into one text row per match.
 */
package com.solrovia.playfi.juke.ui.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.juke.JukeErrorCode;
import com.solrovia.playfi.sdk.juke.JukeException;
import com.solrovia.playfi.sdk.juke.JukeLinks;
import com.solrovia.playfi.sdk.juke.JukeService;
import com.solrovia.playfi.sdk.juke.RootJuke;
import com.solrovia.playfi.sdk.juke.Search;
import com.solrovia.playfi.sdk.juke.SearchDataSet;
import com.solrovia.playfi.widget.BaseSelectableListFragment;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

public class AutoCompleteSearchResultsFragment extends BaseSelectableListFragment {
    /**
     * Read by SearchTask only when it runs, so the latest value from the arguments or
     * setSearchQuery is the one searched.
     */
    private String searchQuery;
    /**
     * Cached matches for the current query; set by readItemCount and restoreResultSet, and cleared
     * by setSearchQuery.
     */
    private SearchDataSet searchData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.log(logTag, "onCreate [" + this + "]");
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The same argument key is used by the search page fragments, so one query string
            // drives them all.
            searchQuery = getArguments().getString("com.solrovia.playfi.juke.extra.search_query");
        }
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Juke;
    }

    @Override
    protected int getPagerAdapter() {
        return 20;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return -1;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int pos, long id, ListItemData listItemData) {
        /** Show the full results for the selected suggestion. */
        if (getParentFragment() instanceof JukeSearchFragment && listItemData.getPayload() instanceof Search) {
            Search search = (Search)listItemData.getPayload();
            ((JukeSearchFragment)getParentFragment()).saveAndShowResults(search.getName(), search.getType());
        }
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.juke.autocomplete_search_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.juke.autocomplete_search_fail";
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        ((TextView)v).setText(getString(R.string.No_Results_Found));
        return v;
    }

    @Override
    protected String getLogTag() {
        return "JukeAutoCompleteSearchResultsFragment";
    }

    public void setSearchQuery(String sQuery) {
        // An empty query is ignored and the previous suggestions stay; a null query would throw on
        // length().
        if (sQuery.length() > 0) {
            // Stops any fetch still running for the old text before the new query is stored and
            // loaded.
            cancelBackgroundTask();

            searchQuery = sQuery;
            // Clearing the data makes refreshTabs return null, so the reload fetches again instead
            // of reusing old matches.
            searchData = null;
            reloadListView();
        }
    }

    @Override
    protected PriorityAsyncTask createTask(int pageNumber, int pageSize) {
        return new SearchTask();
    }

    @Override
    protected Object refreshTabs() {
        return searchData;
    }

    @Override
    protected void saveResultSet(Bundle out, String key) {
        out.putSerializable(key, searchData);
    }

    @Override
    protected void restoreResultSet(Bundle in, String key) {
        searchData = (SearchDataSet)in.getSerializable(key);
    }

    @Override
    protected List<ListItemData> buildItems(Object data) {
        List<ListItemData> listItems = new ArrayList();
        if (data != null) {
            // This local shadows the field, so building rows never changes the cached set. A null
            // matches array gives an empty list.
            SearchDataSet searchData = (SearchDataSet)data;

            Search[] matches = searchData.getMatches();
            if (matches != null) {
                for (Search match : matches) {
                    // Suggestions are plain text rows with the Search kept as payload for
                    // onItemSelected.
                    ListItemData item = new ListItemData(ListItemType.LIST_ITEM_TEXT);
                    item.setTitle(match.getName());
                    item.setPayload(match);
                    listItems.add(item);
                }
            }
        }
        return listItems;
    }

    @Override
    protected void handleResultIntent(Intent result) {
        /** Check for error. */
        if(result != null && result.hasExtra("error_code_enum") && result.getSerializableExtra("error_code_enum") != null) {
            JukeErrorCode errorCode = (JukeErrorCode)result.getSerializableExtra("error_code_enum");
            if (errorCode != JukeErrorCode.COULD_NOT_RESOLVE_HOST) {
                Toast.makeText(getThemedContext(), errorCode.name(), Toast.LENGTH_SHORT).show();
            }
        }
        else {
            Toast.makeText(getThemedContext(), getString(R.string.Load_Failure), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected int readItemCount(Intent result) {
        // Requires the ResultSet extra to be present; only a null matches array is treated as zero
        // items.
        searchData = (SearchDataSet)result.getSerializableExtra("ResultSet");
        return searchData.getMatches() != null ? searchData.getMatches().length : 0;
    }

    public class SearchTask extends DefaultPriorityAsyncTask {
        private SearchDataSet results;

        protected JukeErrorCode loadSearchResults(Void... params) {
            // Stays SUCCESS unless the search throws.
            JukeErrorCode result = JukeErrorCode.SUCCESS;
            try {
                RootJuke rootJuke = JukeService.getInstance().getRootJuke();
                // The search URL is resolved by the "catalog:auto-complete" relation from the root
                // juke's links and templates.
                String searchUrl = JukeLinks.findHref(rootJuke.getLinks(), rootJuke.getLinkTemplates(), "catalog:auto-complete");
                results = JukeService.getInstance().search(searchQuery, searchUrl);
            }
            catch (JukeException jE) {
                result = jE.getErrorEnum();
            }
            return result;
        }

        protected void onLoadComplete(JukeErrorCode result) {
            // Only the code is checked; any code other than SUCCESS goes out on the fail action.
            if (result == JukeErrorCode.SUCCESS) {
                /** Broadcast results. */
                Intent moreData = new Intent();
                moreData.setAction(getMoreDataAction());
                moreData.putExtra("ResultSet", results);
                // Suggestions arrive as a single page, so no further loads are requested.
                moreData.putExtra("NoMoreData", true);
                getBroadcastManager().sendBroadcast(moreData);
            } else {
                /** Broadcast the error. */
                Intent errorIntent = new Intent();
                errorIntent.setAction(shouldShowActionBar());
                errorIntent.putExtra("error_code_enum", result);
                getBroadcastManager().sendBroadcast(errorIntent);
            }
        }

        @Override
        protected void onPostExecute(Object mResults) {
            JukeErrorCode result = (JukeErrorCode)mResults;
            onLoadComplete(result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadSearchResults((Void[]) params);
        }
    }
}
