/*
 * Lists previous search queries under a header and passes a chosen query to the parent fragment.
 * createTask supplies a LoadSearchHistoryTask. On a background thread the task fills the
 * PlaybackSession media cache and collects each entry's query into a SearchResultSet. When done,
 * it broadcasts the set under the success action, or an error code under the failure action.
 * readItemCount keeps the broadcast set in resultSet, which refreshTabs, saveResultSet and onError
 * then use. The clear-history menu item calls clearMediaCache and reloads the list.
 */
package com.solrovia.playfi.vtuner.ui.search;

import android.content.Context;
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
import com.solrovia.playfi.sdk.vtuner.VtunerError;
import com.solrovia.playfi.vtuner.history.SearchHistoryEntry;
import com.solrovia.playfi.vtuner.ui.PlaybackSession;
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
 * <code>SearchHistoryFragment</code> provides the search history functionality for the
 * Vtuner service.
 */
public class SearchHistoryFragment extends BaseSelectableListFragment implements ErrorListener {

    /*
     * Manager objects
     */
    private PlaybackSession vtunerManager;

    /**
     * The result set
     */
    private SearchResultSet resultSet;

    /*
     * Browse count
     */
    private final int maxHistoryItems = 10;


    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Vtuner;
    }
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The session is fetched on each attach, so vtunerManager is null before the first attach.
        vtunerManager = PlaybackSession.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu is not called and the clear-history item never
        // appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        AppLog.log(logTag, "onCreateOptionsMenu [" + this + "]");

        // Inflate the menu resource
        inflater.inflate(R.menu.beatsmusic_search_menu, menu);
    }

    @Override
    protected List<ListItemData> buildItems(Object data) {
        ArrayList<ListItemData> items = new ArrayList<>();

        // Null data gives an empty list with no header.
        if (data != null) {
            SearchResultSet resultSet = (SearchResultSet) data;

            // The header is added only when there is at least one result. It is disabled and its
            // text is uppercased in the default locale.
            if (resultSet.getResults().size() > 0) {
                // Add header
                ListItemData header = new ListItemData(ListItemType.LIST_ITEM_HEADER);
                header.setEnabled(false);
                header.setTitle(getResources().getString(R.string.Previous_Searches).toUpperCase(Locale.getDefault()));
                items.add(header);
            }

            // Add each of the history search results
            ListItemData listItem;
            // Example: results ["jazz", "news"] give the header plus two rows, three items in all.
            // Each row's title and payload are the same string.
            for (String result : resultSet.getResults()) {
                listItem = new ListItemData(ListItemType.LIST_ITEM_TEXT);
                listItem.setTitle(result);
                listItem.setPayload((Object) result);

                // Add to list data set
                items.add(listItem);
            }
        }
        return items;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData selectedItem) {
        // The cast holds for history rows because buildItems sets their titles from Strings.
        notifySearchProvider((String) selectedItem.getTitle());
    }

    /**
     * Notify the search provider that a history item has been selected and its query should be submitted.
     *
     * @param itemTitle %String title of the selected history item, which will be used as the search query
     */
    private void notifySearchProvider(String itemTitle) {
        Fragment parentFragment = getParentFragment();
        // A missing parent is also rejected, because instanceof is false for null.
        if (!(parentFragment instanceof CompleteListener)) {
            throw new IllegalStateException(
                    "SearchHistoryFragment should be hosted as a child of" +
                            "a Fragment implementing ISearchProvider");
        }

        ((CompleteListener) parentFragment).onComplete(itemTitle);
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        // Inflate empty view
        View emptyView = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        
        // Set empty view text
        ((TextView)emptyView).setText(R.string.Beats_No_Search_History);
        
        return emptyView;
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
        return null;
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        // Not Sorted
        return -1;
    }

    @Override
    protected int getPagerAdapter() {
        return 10;
    }

    @Override
    protected Object refreshTabs() {
        // Returns the set last stored by readItemCount or restoreResultSet. It is null before
        // either runs.
        return resultSet;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            // The search item returns true without doing anything, so the event is not passed to
            // the base class.
            case R.id.action_search:
                // Search
                break;
            case R.id.action_clear_history:
                // Clear search history
                vtunerManager.clearMediaCache();
                // The list is reloaded so the cleared history is shown.
                reloadListView();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int deletePosition, int createPosition) {
        // Both positions are ignored, and each call creates a new task.
        return new LoadSearchHistoryTask();
    }

    @Override
    protected void handleResultIntent(Intent result) {
        // Every failure shows the same short toast, whatever error code the intent carries.
        Toast.makeText(getActivity(), getString(R.string.Load_Failure), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int readItemCount(Intent result) {
        // This also stores the loaded set for refreshTabs and saveResultSet. If the extra is
        // missing, getSerializableExtra returns null and the size call throws.
        resultSet = (SearchResultSet) result.getSerializableExtra("ResultSet");
        // This also stores the loaded set for refreshTabs and saveResultSet. If the extra is
        // missing, getSerializableExtra returns null and the size call throws.
        return resultSet.getResults().size();
    }

    /**
     * Runs on the task's background thread, so getActivity must be non-null while it runs. If
     * mediaItems is null, the result set is returned without results being set.
     */
    private SearchResultSet loadSearchHistory() {
        ArrayList<String> mediaTitles = new ArrayList<>();
        // Build out the media cache first.
        vtunerManager.getMediaCache(getActivity().getApplicationContext());

        // Now request the media items.
        List<SearchHistoryEntry> mediaItems = vtunerManager.getMediaItems();

        // maxHistoryItems (10) is passed to the constructor.
        SearchResultSet resultSet = new SearchResultSet(maxHistoryItems);

        //  Retrieve the titles from the media cache.
        if (mediaItems != null) {
            // Queries keep the order in which getMediaItems returns the entries.
            for (SearchHistoryEntry entry : mediaItems) {
                mediaTitles.add(entry.getQuery());
            }

            resultSet.setResults(mediaTitles);
        }
        return resultSet;
    }

    private class LoadSearchHistoryTask extends DefaultPriorityAsyncTask {

        /**
         * Written on the background thread and read in onResultReady. It stays null after an
         * SQLException, but then only the error intent is sent.
         */
        private SearchResultSet result;

        @Override
        protected Object doInBackground(Object[] args) {
            return loadInBackground((Void[]) args);
        }

        protected VtunerError loadInBackground(Void... args) {

            VtunerError resultVal = VtunerError.SUCCESS;
            try {
                result = loadSearchHistory();
            } catch (SQLException e) {
                resultVal = VtunerError.UNKNOWN_ERROR;
            }
            return resultVal;
        }

        @Override
        protected void onPostExecute(Object output) {
            onResultReady((VtunerError) output);
        }

        protected void onResultReady(VtunerError resultVal) {
            // Call base class
            super.onPostExecute(resultVal);

            if (resultVal == VtunerError.SUCCESS) {
                // Build intent with loaded search history
                Intent returnIntent = new Intent();
                returnIntent.setAction(getMoreDataAction());
                returnIntent.putExtra("ResultSet", result);
                // The whole history is loaded in one pass, so every success reports NoMoreData as
                // true.
                returnIntent.putExtra("NoMoreData", true);
                getBroadcastManager().sendBroadcast(returnIntent);
            } else {
                // Build error intent
                Intent errorIntent = new Intent();
                errorIntent.setAction(shouldShowActionBar());
                // The VtunerError value itself is the extra, since enums are Serializable.
                errorIntent.putExtra("error_code", resultVal);
                getBroadcastManager().sendBroadcast(errorIntent);
            }
        }
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.vtuner.search_history_load_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.vtuner.search_history_load_fail";
    }

    @Override
    protected void saveResultSet(Bundle outState, String bundleKey) {
        // Saves whatever resultSet holds, including null when nothing has loaded yet.
        outState.putSerializable(bundleKey, resultSet);
    }

    @Override
    protected String getLogTag() {
        return "SearchHistoryFragment";
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String bundleKey) {
        resultSet = (SearchResultSet) savedInstanceState.getSerializable(bundleKey);
    }

    @Override
    public void onError(String error) {
        // The error text is appended as one more result, and the list is not rebuilt here. It is
        // dropped when no set has been loaded or restored.
        if (resultSet != null) {
            resultSet.addResult(error);
        }
    }

}
