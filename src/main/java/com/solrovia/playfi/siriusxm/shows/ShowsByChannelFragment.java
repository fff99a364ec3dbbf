/*
 * Lists SiriusXM show categories as rows that show each category's name and show count. Which
 * categories appear depends on the inherited filterMode, which picks the playable list, the other
 * list, or both. On resume the fragment registers as the session's BrowseListener and, when it has
 * no items, seeds itself from the recently played result. publishResults wraps incoming categories
 * in a ResultSet and broadcasts it, and onStop clears the session history.
 */
package com.solrovia.playfi.siriusxm.shows;

import android.content.Intent;

import com.solrovia.playfi.sdk.siriusxm.BrowseListener;
import com.solrovia.playfi.sdk.siriusxm.ResultSet;
import com.solrovia.playfi.sdk.siriusxm.ShowCategory;
import com.solrovia.playfi.siriusxm.FilterSettings.FilterMode;
import com.solrovia.playfi.siriusxm.base.SiriusXmShowFragment;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

public class ShowsByChannelFragment extends SiriusXmShowFragment implements BrowseListener {

    @Override
    protected CharSequence getTitle() {
        return getThemedContext().getResources().getString(R.string.Shows_by_Channel);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering on every resume lets publishResults calls from the session reach this
        // fragment.
        this.sessionManager.setBrowseListener(this);

        // Only an empty list is seeded from recently played, through onResultData; when items
        // already exist nothing is reloaded.
        if (getItemCount() <= 0) {
            ResultSet rs = this.sessionManager.getRecentlyPlayed();
            if (rs != null) {
                this.resultSet = rs;
                buildItems(resultSet);
                onResultData(rs);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        this.sessionManager.clearHistory();
    }

    @Override
    protected List<ListItemData> buildItems(Object data) {
        List<ListItemData> listItemDatas = new ArrayList<ListItemData>();
        if (data != null) {
            // filtering by category
            ResultSet rs = (ResultSet) data;
            // The categories already in data are replaced from the filter lists, and data itself
            // is modified. For example, with 2 playable and 3 other categories, BOTH_SELECTED
            // gives 5 rows with the playable ones first, NOW_PLAYING_SELECTED gives 2, and any
            // other mode gives the 3 others.
            if (filterMode != FilterMode.BOTH_SELECTED.getValue()) {
                if (filterMode == FilterMode.NOW_PLAYING_SELECTED.getValue()) {
                    rs.setShowCategories(this.playableCategories.toArray(new ShowCategory[this.playableCategories.size()]));
                } else {
                    rs.setShowCategories(this.otherCategories.toArray(new ShowCategory[this.otherCategories.size()]));
                }
            } else {
                List<ShowCategory> combinedCategories = new ArrayList<ShowCategory>();
                combinedCategories.addAll(this.playableCategories);
                combinedCategories.addAll(this.otherCategories);
                rs.setShowCategories(combinedCategories.toArray(new ShowCategory[combinedCategories.size()]));
            }
            ShowCategory categories[] = rs.getShowCategories();
            int showCategoriesLength = categories != null ? categories.length : 0;
            for (int count = 0; count < showCategoriesLength; count++) {
                if (categories[count] != null) {
                    ListItemData itemData = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
                    itemData.setTitle(categories[count].getName());
                    // The show count chooses the plural form and is also the number formatted into
                    // it, so 1 gives the singular text and 4 the plural.
                    String numOfEpisodes = getResources().getQuantityString(R.plurals.SiriusXm_Shows, Integer.valueOf(categories[count].getShowCount()), Integer.valueOf(categories[count].getShowCount()));
                    itemData.setLabel(numOfEpisodes);
                    itemData.setPayload(categories[count]);
                    listItemDatas.add(itemData);
                }
            }
        }
        return listItemDatas;
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.siriusxm.shows_by_channel_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.siriusxm.shows_by_channel_failure";
    }

    @Override
    protected String getResultAction() { return "com.solrovia.playfi.siriusxm.shows_by_channel_clear_and_reset_list"; }

    @Override
    public ResultSet showInvalidFiltersDialog() {
        ResultSet rs = this.sessionManager.getRecentlyPlayed();
        // Now playing is returned only when recently played is null; otherwise recently played is returned.
        return (rs != null) ? rs : this.sessionManager.getNowPlaying();
    }

    @Override
    public void publishResults(List<ShowCategory> value) {
        // A null list sends nothing. When rows already exist, the list goes out under the
        // clear-and-reset action; otherwise it goes under the success action with NoMoreData set.
        if (value != null) {
            Intent intent = new Intent();

            if (getItemCount() > 0) {
                intent.setAction(getResultAction());
            } else {
                intent.setAction(getMoreDataAction());
                intent.putExtra("NoMoreData", true);
            }
            ResultSet showCategoriesAsResultSet = new ResultSet();
            showCategoriesAsResultSet.setShowCategories(value.toArray(new ShowCategory[value.size()]));
            intent.putExtra("ResultSet", showCategoriesAsResultSet);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
