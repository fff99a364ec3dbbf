/*
 * Shows the full vTuner search results for a query and a podcast flag read from the fragment
 * arguments. loadItems passes both to vtunerManager.getCategoryList. buildItems turns the returned
 * VtunerCommonResultSet into rows. Track2 entries become station rows with a play icon, and
 * Podcast entries become plain text rows. Each row carries its source object as payload. The query
 * also serves as the screen title, and two action strings label load success and failure.
 */
package com.solrovia.playfi.vtuner.ui.search;

import android.os.Bundle;

import com.solrovia.playfi.sdk.vtuner.Podcast;
import com.solrovia.playfi.sdk.vtuner.Track2;
import com.solrovia.playfi.sdk.vtuner.VtunerException;
import com.solrovia.playfi.vtuner.VtunerCommonResultSet;
import com.solrovia.playfi.vtuner.ui.list.VtunerListFragment;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.StringUtils;

/**
 * <code>FullSearchResultFragment</code> displays the complete Vtuner search results for a query.
 *
 */
public class FullSearchResultFragment extends VtunerListFragment {

    /*
     * Search data
     */
    private String searchQuery;
    private boolean isPodcastSearch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments, searchQuery stays null and isPodcastSearch stays false, and both
        // reach getCategoryList as they are.
        if (args != null) {
            searchQuery = args.getString("com.solrovia.playfi.vtuner.extras.search_query");
            isPodcastSearch = args.getBoolean("com.solrovia.playfi.vtuner.extras.is_podcast");
        }
    }

    @Override
    protected String getLogTag() {
        return "FullSearchResultFragment";
    }

    @Override
    protected int getOptionsMenuId() {
        return -1;
    }

    @Override
    protected ArrayList<Object> loadItems() throws VtunerException {
        // The raw cast needs the returned list to be an ArrayList at runtime, or a
        // ClassCastException is thrown here.
        return (ArrayList) vtunerManager.getCategoryList(searchQuery, isPodcastSearch);
    }

    @Override
    protected List<ListItemData> buildItems(Object resultSet) {
        ArrayList<ListItemData> items = new ArrayList<ListItemData>();
        if (resultSet instanceof VtunerCommonResultSet) {
            VtunerCommonResultSet searchResults = (VtunerCommonResultSet) resultSet;
            List<?> results = searchResults.getResults();
            // Entries of any other type are skipped, so the row count can be smaller than the
            // result count. An empty result list gives an empty list.
            for (Object o : results) {
                ListItemData listItem;
                if (o instanceof Track2) {
                    Track2 item = (Track2) o;

                    listItem = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT_SUBTEXT_PLAYICON);
                    // The call sign is checked for null before StringUtils.isEmpty is called on it. If it
                    // passes, the title combines call sign and name through the Station_Name
                    // format. Otherwise the title is the name alone.
                    if (item.getCallSign() != null && !StringUtils.isEmpty(item.getCallSign())) {
                        // The Station_Name format receives the call sign and then the name as its
                        // two arguments.
                        listItem.setTitle(String.format(getString(R.string.Station_Name), item.getCallSign(), item.getName()));
                    } else {
                        listItem.setTitle(item.getName());
                    }
                    listItem.setLabel(item.getDescription());
                    listItem.setSummary(item.getDetails());
                    listItem.setPayload(item);

                    items.add(listItem);
                } else if (o instanceof Podcast) {

                    Podcast item = (Podcast) o;

                    listItem = new ListItemData(ListItemType.LIST_ITEM_TEXT);
                    listItem.setTitle(item.getName());
                    listItem.setPayload(item);

                    items.add(listItem);
                }

            }
            return items;
        } else {
            // Any other input, including null, throws instead of producing an empty list.
            throw new IllegalStateException("getListDataSet invoked with a type other than VtunerCommonResultSet");
        }
    }

    @Override
    protected String getEmptyMessage() {
        return getString(R.string.Beats_No_Search_Results);
    }

    @Override
    protected String getMoreDataAction() {
        // This action labels a successful load; the next method returns the failure action.
        return "com.solrovia.playfi.vtuner.full_search_result_load_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.vtuner.full_search_result_load_fail";
    }

    @Override
    protected CharSequence getTitle() {
        // The title is null when no query argument was supplied.
        return searchQuery;
    }
}
