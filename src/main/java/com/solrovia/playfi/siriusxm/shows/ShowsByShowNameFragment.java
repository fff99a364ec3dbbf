/*
 * Lists SiriusXM shows as rows that show each show's title and total episode count. The inherited
 * filterMode picks the playable shows, the other shows, or both. On resume the fragment registers
 * as the session's PlayerListener and, when it has no items, seeds itself from the favorites
 * result. publishResults wraps incoming shows in a ResultSet and broadcasts it, and onStop resets
 * the session cache.
 */
package com.solrovia.playfi.siriusxm.shows;

import android.content.Intent;

import com.solrovia.playfi.sdk.siriusxm.PlayerListener;
import com.solrovia.playfi.sdk.siriusxm.ResultSet;
import com.solrovia.playfi.sdk.siriusxm.Show;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmException;
import com.solrovia.playfi.siriusxm.FilterSettings.FilterMode;
import com.solrovia.playfi.siriusxm.base.SiriusXmShowFragment;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

public class ShowsByShowNameFragment extends SiriusXmShowFragment implements PlayerListener {

    @Override
    public void onResume() {
        super.onResume();
        // Registering on every resume lets publishResults calls from the session reach this
        // fragment.
        sessionManager.setPlayerListener(this);

        // Only an empty list is seeded from favorites, through onResultData; when items already
        // exist nothing is reloaded.
        if (getItemCount() <= 0) {
            ResultSet rs = this.sessionManager.getFavorites();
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
        sessionManager.resetCache();
    }

    @Override
    protected CharSequence getTitle() {
        return getThemedContext().getResources().getString(R.string.Shows_by_Show_Name);
    }

    @Override
    protected List<ListItemData> buildItems(Object data) {
        List<ListItemData> listItemDatas = new ArrayList<ListItemData>();
        if (data != null) {
            // filtering by category
            ResultSet rs = (ResultSet) data;
            // The shows already in data are replaced from the filter lists, and data itself is
            // modified. For example, with 4 playable and 1 other show, BOTH_SELECTED gives 5 rows
            // with the playable ones first, NOW_PLAYING_SELECTED gives 4, and any other mode gives
            // 1.
            if (filterMode != FilterMode.BOTH_SELECTED.getValue()) {
                if (filterMode == FilterMode.NOW_PLAYING_SELECTED.getValue()) {
                    rs.setShows(playableShows.toArray(new Show[playableShows.size()]));
                } else {
                    rs.setShows(otherShows.toArray(new Show[otherShows.size()]));
                }
            } else {
                List<Show> combinedCategories = new ArrayList<Show>();
                combinedCategories.addAll(playableShows);
                combinedCategories.addAll(otherShows);
                rs.setShows(combinedCategories.toArray(new Show[combinedCategories.size()]));
            }
            Show shows[] = rs.getShows();
            int showsLength = shows != null ? shows.length : 0;
            for (int count = 0; count < showsLength; count++) {
                if (shows[count] != null) {
                    ListItemData itemData = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
                    itemData.setTitle(shows[count].getTitle());
                    // The total episode count chooses the plural form and is also the number
                    // formatted into it, so 1 gives the singular text and 7 the plural.
                    String numOfEpisodes = getResources().getQuantityString(R.plurals.SiriusXm_On_Demand_Episodes, Integer.valueOf(shows[count].getTotalEpisodes()), shows[count].getTotalEpisodes());
                    itemData.setLabel(numOfEpisodes);
                    itemData.setPayload(shows[count]);
                    listItemDatas.add(itemData);
                }
            }
        }
        return listItemDatas;
    }

    @Override
    protected String getMoreDataAction() { return "com.solrovia.playfi.siriusxm.shows_by_show_name_success"; }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.siriusxm.shows_by_show_name_failure";
    }

    @Override
    protected String getResultAction() { return "com.solrovia.playfi.siriusxm.shows_by_show_name_clear_and_reset_list"; }

    @Override
    protected ResultSet showInvalidFiltersDialog() throws SiriusXmException {
        // Search results are returned only when favorites are null; otherwise favorites are returned.
        ResultSet rs = this.sessionManager.getFavorites();
        return (rs != null) ? rs : this.sessionManager.getSearchResults();
    }

    @Override
    public void publishResults(List<Show> value, String description) {
        // Results are broadcast only when the list is non-null and description is null; a call
        // with any description sends nothing. When rows already exist, the list goes out under the
        // clear-and-reset action; otherwise it goes under the success action with NoMoreData set.
        if (value != null && description == null) {
            Intent intent = new Intent();

            if (getItemCount() > 0) {
                intent.setAction(getResultAction());
            } else {
                intent.setAction(getMoreDataAction());
                intent.putExtra("NoMoreData", true);
            }
            ResultSet showsAsResultSet = new ResultSet();
            showsAsResultSet.setShows(value.toArray(new Show[value.size()]));
            intent.putExtra("ResultSet", showsAsResultSet);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
