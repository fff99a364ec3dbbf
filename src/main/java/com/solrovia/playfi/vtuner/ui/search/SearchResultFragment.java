/*
 * Shows vTuner search results for a query taken from the fragment arguments, in a radio-station
 * section and a podcast section, each capped at five rows plus a View All row. loadItems runs two
 * searches, with the flag false and then true, and joins the results; buildItems here replaces the
 * base grouping entirely. The query is kept through state save and restore. submitSearchQuery
 * swaps in a new query, cancels any running load, clears the cached results and reloads.
 */
package com.solrovia.playfi.vtuner.ui.search;

import android.os.Bundle;

import com.solrovia.playfi.sdk.vtuner.Podcast;
import com.solrovia.playfi.sdk.vtuner.Track2;
import com.solrovia.playfi.sdk.vtuner.VtunerException;
import com.solrovia.playfi.vtuner.VtunerCommonResultSet;
import com.solrovia.playfi.vtuner.ui.list.VtunerListFragment;
import com.solrovia.playfi.widget.ErrorListener;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;
import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchResultFragment extends VtunerListFragment implements ErrorListener {

    /**
     * Null when no arguments were given; loadItems uses it, and getSearchQuery hands it to the
     * view-all screen.
     */
    private String searchQuery;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            searchQuery = arguments.getString("com.solrovia.playfi.vtuner.extras.search_query");
        }

    }

    @Override
    protected String getEmptyMessage() {
        return getString(R.string.No_Search_Results);
    }

    @Override
    protected ArrayList<Object> loadItems() throws VtunerException {
        ArrayList<Object> items = new ArrayList<>();
        
        items.addAll(vtunerManager.getSearchResults(searchQuery, false));
        items.addAll(vtunerManager.getSearchResults(searchQuery, true));
        
        return items;
    }

    @Override
    protected int getOptionsMenuId() {
        return -1;
    }

    @Override
    protected List<ListItemData> buildItems(Object items) {

        if (items instanceof VtunerCommonResultSet) {

            return filterResults(((VtunerCommonResultSet)items).getItems());

        }
        else {

            throw new IllegalStateException("getListDataSet invoked with a type other than VtunerCommonResultSet");

        }

    }

    /**
     * Each section keeps the loaded order of its type; entries of other types, including String
     * messages, produce no rows.
     */
    private List<ListItemData> filterResults(ArrayList<Object> results) {

        // Lists to hold stations and podcasts separately
        ArrayList<Track2> stations = new ArrayList<>();
        ArrayList<Podcast> podcasts = new ArrayList<>();

        // Create a new list to be returned. This will be a list of ListItemData objects which will have headers
        ArrayList<ListItemData> items = new ArrayList<>();

        // Traverse through all objects and separate into two different lists
        for (Object object : results) {

            if (object instanceof Track2)
                stations.add((Track2)object);
            else if (object instanceof Podcast)
                podcasts.add((Podcast) object);

        }

        // Add stations to our final items list
        if (!stations.isEmpty()) {

            // Add header

            ListItemData header = new ListItemData(ListItemType.LIST_ITEM_HEADER);
            header.setTitle(getString(R.string.Radio_Stations).toUpperCase(Locale.getDefault()));

            items.add(header);

            // Add station items

            int i = 0;
            for (Track2 station : stations) {

                // The counter allows indexes 0 to 4, so at most five stations appear, and the
                // sixth adds a View All row and stops the loop. With 7 stations the section is a
                // header, 5 stations and View All; with exactly 5 there is no View All row.
                if (i > 4) {

                    ListItemData viewAll = new ListItemData(ListItemType.LIST_ITEM_TEXT);

                    viewAll.setTitle(getString(R.string.View_All));
                    viewAll.setPayload(new ViewAllStationsItem());

                    items.add(viewAll);

                    break;

                }

                ListItemData item = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT_SUBTEXT_PLAYICON);

                // A null or empty frequency shows only the name; otherwise the frequency and the
                // name fill the Station_Name format string.
                if (station.getFrequency() == null || StringUtils.isEmpty(station.getFrequency())) {
                    item.setTitle(station.getName());
                }
                else
                    item.setTitle(String.format(getString(R.string.Station_Name), station.getFrequency(), station.getName()));

                item.setLabel(station.getSubtitle());
                item.setSummary(station.getSummary());

                item.setPayload(station);

                items.add(item);

                i++;

            }

        }

        // Add podcasts to our final items list
        if (!podcasts.isEmpty()) {

            // Add header

            ListItemData header = new ListItemData(ListItemType.LIST_ITEM_HEADER);
            header.setTitle(getString(R.string.Podcasts).toUpperCase(Locale.getDefault()));

            items.add(header);

            // Add podcast items

            int i = 0;
            for (Podcast podcast : podcasts) {

                // Podcasts have the same five-row cap, ending in a podcast view-all marker.
                if (i > 4) {

                    final ListItemData viewAll = new ListItemData(ListItemType.LIST_ITEM_TEXT);

                    viewAll.setTitle(getString(R.string.View_All));
                    viewAll.setPayload(new ViewAllPodcastsItem());

                    items.add(viewAll);

                    break;

                }

                final ListItemData item = new ListItemData(ListItemType.LIST_ITEM_TEXT);

                item.setTitle(podcast.getTitle());
                item.setPayload(podcast);

                items.add(item);

                i++;

            }

        }

        return items;

    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.vtuner.search_result_load_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.vtuner.search_result_load_fail";
    }

    @Override
    protected void saveResultSet(Bundle outState, String key) {
        // The query is saved beside the result set, and restore reads it back before the
        // superclass restores the results.
        outState.putString("com.solrovia.playfi.vtuner.extras.search_query", searchQuery);

        super.saveResultSet(outState, key);
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {
        searchQuery = savedInstanceState.getString("com.solrovia.playfi.vtuner.extras.search_query");

        super.restoreResultSet(savedInstanceState, key);
    }

    @Override
    protected String getLogTag() {
        return "SearchResultFragment";
    }

    @Override
    public void onError(String input) {
        // Not implemented
    }

    /**
     * Returns false and changes nothing for blank input or when the fragment is not added; input
     * must not be null. For example, "  jazz " becomes the query "jazz".
     */
    protected boolean submitSearchQuery(String input) {
        boolean validInput = false;

        if (input.trim().length() > 0 && isAdded()) {
            validInput = true;

            //  First cancel background task if running
            cancelBackgroundTask();

            searchQuery = input.trim();

            // Reset the result set.
            resultSet = null;

            //  Now reload the list view
            reloadListView();
        }

        return validInput;
    }

    @Override
    protected CharSequence getTitle() {
        return getString(R.string.Empty_String);
    }

    @Override
    public String getSearchQuery() {

        return searchQuery;

    }

}
