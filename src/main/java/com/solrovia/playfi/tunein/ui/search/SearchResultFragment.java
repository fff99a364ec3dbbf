package com.solrovia.playfi.tunein.ui.search;

import android.content.Intent;
import android.os.Bundle;

import org.apache.commons.lang3.StringUtils;

import com.solrovia.playfi.sdk.tunein.Child;
import com.solrovia.playfi.sdk.tunein.Item;
import com.solrovia.playfi.sdk.tunein.SearchDataSet;
import com.solrovia.playfi.sdk.tunein.TuneInConstants;
import com.solrovia.playfi.sdk.tunein.TuneInErrorCode;
import com.solrovia.playfi.sdk.tunein.TuneInException;
import com.solrovia.playfi.tunein.ui.browse.AbsBrowseFragment;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays the TuneIn {@link Item}s of a {@link SearchDataSet} loaded for a search query.
 */
public class SearchResultFragment extends AbsBrowseFragment {

    /**
     * Null until a load succeeds or state is restored, and reset on each query change. While null,
     * getBrowseItems falls back to the base items.
     */
    private SearchDataSet searchResults;
    private String searchQuery;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the query stays null until getMenuIconRes supplies one.
        if (getArguments() != null) {
            searchQuery = getArguments().getString("com.solrovia.playfi.tunein.extras.search_query");
        }
    }

    /**
     * Replaces the search query, cancels the running load and reloads the list.
     * Queries of one character or less are ignored.
     *
     * @param searchString The {@link String} to be searched by TuneIn.
     */
    public void getMenuIconRes(String searchString) {
        // Input of one character or less is ignored, so the current query and results stay in
        // place.
        if (searchString.length() > 1) {
            // Cancel before replacing the query, since the load task reads searchQuery while it
            // runs.
            cancelBackgroundTask();
            searchQuery = searchString;
            searchResults = null;
            reloadListView();
        }
    }

    /**
     * Builds the {@link ListItemData} list for the given search result set.
     *
     * @param resultSet The {@link Object} to parse for the {@link ListItemData}.
     * @return The {@link List} of {@link ListItemData}.
     */
    @Override
    protected List<ListItemData> buildItems(Object resultSet) {
        ArrayList<ListItemData> data = new ArrayList<>();

        // Only a SearchDataSet is accepted; any other type, including null, throws.
        if (!(resultSet instanceof SearchDataSet)) {
            throw new IllegalStateException("getListDataSet invoked with a type other than SearchDataSet");
        }

        SearchDataSet result = (SearchDataSet) resultSet;
        if (result.getItems() != null && result.getItems().length > 0) {
            // A lone "Prompt" item with no children becomes the empty-view message, and no rows
            // are produced.
            if (result.getItems().length == 1 && result.getItems()[0].getType().equals("Prompt") && searchResults.getItems()[0].getChildCount() < 1) {
                emptyMessage = result.getItems()[0].getTitle();
                updateEmptyView();
                data = new ArrayList<>();
            } else {
                for (Item item : result.getItems()) {
                    // Create the ListItemData
                    String title = item.getTitle();
                    ListItemData itemData;
                    // Prompt items become plain text rows. Other items use the info layout with a
                    // blank footer.
                    if (item.getType().equals("Prompt")) {
                        itemData = new ListItemData(ListItemType.LIST_ITEM_TEXT);
                    } else {
                        itemData = new ListItemData(ListItemType.LIST_ITEM_TEXT_INFO);
                        itemData.setFooter("");
                    }

                    // Set title
                    if (StringUtils.isNotEmpty(title)) {
                        itemData.setTitle(title);
                    }

                    // Set item to add item to data list
                    data.add(itemData);

                    // Show a maximum of three children
                    if (item.getChilds() != null && item.getChildCount() > 0) {
                        // Caps children at three: counts 0, 1 and 2 add rows, and the fourth pass
                        // breaks. With five children the item row is followed by three child rows
                        // and one "More" row carrying the whole item as payload.
                        int count = 0;
                        for (Child child : item.getChilds()) {
                            if (count > 2) {
                                break;
                            }

                            // Add child item i.e. add it to data list
                            addChildItem(child, data);
                            count++;
                        }

                        // Add more item if more than three children exist
                        if (item.getChildCount() > 3) {
                            // Create the ListItemData
                            itemData = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);

                            // Set title
                            itemData.setTitle(getString(R.string.TuneIn_More));

                            // Set icon
                            itemData.setSortOrder(R.drawable.tunein_list_icon_chevron_right);

                            // Set payload
                            itemData.setPayload(item);

                            // Set item to add item to data list
                            data.add(itemData);
                        }
                    }
                }
            }
        }

        return data;
    }

    @Override
    protected int getOptionsMenuId() {
        return -1;
    }

    @Override
    protected Object refreshTabs() {
        return searchResults;
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int startIndex, int endIndex) {
        return new SearchLoadTask();
    }

    @Override
    protected int readItemCount(Intent intent) {
        // The result set arrives in the "ResultSet" extra that SearchLoadTask puts on its success
        // broadcast. The method always returns 0.
        searchResults = (SearchDataSet) intent.getSerializableExtra("ResultSet");
        return 0;
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.tunein.search_load_success_intent_action";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.tunein.search_load_failed_intent_action";
    }

    @Override
    protected void saveResultSet(Bundle bundle, String key) {
        bundle.putSerializable(key, searchResults);
    }

    @Override
    protected void restoreResultSet(Bundle bundle, String key) {
        searchResults = (SearchDataSet) bundle.getSerializable(key);
    }

    @Override
    protected void loadNextPage(String path) {
        // Don't load anymore pages on search call
    }

    @Override
    protected Item[] getBrowseItems() {
        if (searchResults != null && searchResults.getItems() != null && searchResults.getItems().length > 0) {
            return searchResults.getItems();
        }
        return super.getBrowseItems();
    }

    @Override
    protected String getLogTag() {
        return "SearchResultFragment";
    }

    @Override
    protected TuneInConstants.SectionType getContentType() {
        return null;
    }

    @Override
    protected String getBrowseString() {
        return null;
    }

    @Override
    protected boolean isFavoritesMode() {
        return false;
    }

    /**
     * Task that loads the search results for the current query from TuneIn and broadcasts the outcome.
     */
    private class SearchLoadTask extends DefaultPriorityAsyncTask<Void, Void, TuneInErrorCode> {
        private SearchDataSet results;

        @Override
        protected TuneInErrorCode doInBackground(Void... nothing) {
            // Stays success unless TuneIn throws. On failure results stays null and only the error
            // code is broadcast.
            TuneInErrorCode error = TuneInErrorCode.PLAYFI_TUNEIN_SUCCESS;

            try {
                // Reads the outer field when the task runs, so it searches whatever query is
                // current at that moment.
                results = tuneInManager.search(searchQuery, true);

            } catch (TuneInException e) {
                e.printStackTrace();
                error = e.getTuneInErrorEnum();
            }

            return error;
        }

        @Override
        protected void onPostExecute(TuneInErrorCode error) {
            super.onPostExecute(error);

            if (error == TuneInErrorCode.PLAYFI_TUNEIN_SUCCESS) {
                Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", results);
                // Search results come as a single page, so the broadcast marks the end of data.
                // loadNextPage does nothing.
                intent.putExtra("NoMoreData", true);
                getBroadcastManager().sendBroadcast(intent);

            } else {
                Intent intent = new Intent();
                intent.setAction(shouldShowActionBar());
                // The failure broadcast carries only the error code, not a result set.
                intent.putExtra("com.solrovia.playfi.tunein.extras.error_code_enum", error);
                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }
}
