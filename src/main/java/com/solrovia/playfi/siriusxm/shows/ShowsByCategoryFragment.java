/*
 * Lists show categories from the playableCategories and otherCategories lists held by the
 * SiriusXmShowFragment base, with filterMode choosing between them. showInvalidFiltersDialog
 * supplies the data by returning the session manager's channel info. The two category lists are
 * saved and restored under their own keys, alongside whatever the base class saves.
 */
package com.solrovia.playfi.siriusxm.shows;

import android.os.Bundle;

import com.solrovia.playfi.sdk.siriusxm.ResultSet;
import com.solrovia.playfi.sdk.siriusxm.ShowCategory;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmException;
import com.solrovia.playfi.siriusxm.FilterSettings;
import com.solrovia.playfi.siriusxm.base.SiriusXmShowFragment;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ShowsByCategoryFragment extends SiriusXmShowFragment {

    @Override
    protected CharSequence getTitle() {
        return getThemedContext().getResources().getString(R.string.Shows_by_Category);
    }

    @Override
    protected List<ListItemData> buildItems(Object resultSet) {
        // Overwrites the category array of the set passed in with the filtered lists: playable
        // only, other only, or both with playable first. Example: 2 playable and 1 other category
        // under BOTH_SELECTED give 3 rows in that order. Each row keeps its category as payload.
        List<ListItemData> items = new ArrayList<>();

        if (resultSet != null) {
            ResultSet results = (ResultSet) resultSet;
            if (filterMode != FilterSettings.FilterMode.BOTH_SELECTED.getValue()) {
                if (filterMode == FilterSettings.FilterMode.NOW_PLAYING_SELECTED.getValue()) {
                    results.setShowCategories(playableCategories.toArray(new ShowCategory[playableCategories.size()]));
                } else {
                    results.setShowCategories(otherCategories.toArray(new ShowCategory[otherCategories.size()]));
                }
            } else {
                List<ShowCategory> showCategories = new ArrayList<ShowCategory>();
                showCategories.addAll(playableCategories);
                showCategories.addAll(otherCategories);
                results.setShowCategories(showCategories.toArray(new ShowCategory[showCategories.size()]));
            }

            ShowCategory[] categories = results.getShowCategories();
            int categoryCount = categories != null ? categories.length : 0;

            for (int index = 0; index < categoryCount; ++index) {
                ShowCategory c = categories[index];

                if (c != null) {
                    ListItemData contents = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT);

                    contents.setTitle(c.getName());
                    // The show count both picks the plural form and fills the format argument; in
                    // English a count of 1 takes the singular form and 7 the plural.
                    contents.setLabel(getResources().getQuantityString(R.plurals.SiriusXm_Shows, Integer.valueOf(c.getShowCount()), Integer.valueOf(c.getShowCount())));
                    contents.setPayload(c);

                    items.add(contents);
                }
            }
        }

        return items;
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.siriusxm.shows_by_category_success";
    }

    @Override
    protected void saveResultSet(Bundle outState, String key) {
        // The base state is written first, and then both lists are always written, so any state
        // saved here holds both keys.
        super.saveResultSet(outState, key);
        outState.putSerializable("now_playing_type_records_list", (Serializable) playableCategories);
        outState.putSerializable("on_demand_type_records_list", (Serializable) otherCategories);
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {
        super.restoreResultSet(savedInstanceState, key);
        // Read back without a key check; Bundle returns null for a missing key, which would leave
        // the field null.
        playableCategories = (List<ShowCategory>) savedInstanceState.getSerializable("now_playing_type_records_list");
        otherCategories = (List<ShowCategory>) savedInstanceState.getSerializable("on_demand_type_records_list");
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.siriusxm.shows_by_category_failure";
    }

    @Override
    protected String getResultAction() {
        // The action name for this screen's clear-and-reset broadcast.
        return "com.solrovia.playfi.siriusxm.shows_by_category_clear_and_reset_list";
    }

    @Override
    protected ResultSet showInvalidFiltersDialog() throws SiriusXmException {
            // The data for this list comes from the session manager's channel info, and any
            // SiriusXmException passes to the caller.
            return sessionManager.getChannelInfo();
    }
}
