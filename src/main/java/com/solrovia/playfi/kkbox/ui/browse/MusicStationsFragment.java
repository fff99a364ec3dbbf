/*
 * Lists the music-station categories from KKBoxManager and opens one when it is selected.
 * LoadCategoriesTask calls getCategories off the main thread, turns a KKBoxException into its
 * error code, and broadcasts the success or failure action. readItemCount merges each delivered
 * set into categoryResults, and buildItems makes one text-with-play-icon row per category with the
 * category id as payload. Selecting a row broadcasts the category under the same extra key that
 * CategoryChannelsFragment.onCreate reads. A long press is reported as handled only for the row
 * whose payload matches the KKBox channel now playing.
 */
package com.solrovia.playfi.kkbox.ui.browse;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.kkbox.ui.search.KKBoxSearchBaseFragment;
import com.solrovia.playfi.sdk.kkbox.Category2;
import com.solrovia.playfi.sdk.kkbox.CategoryResultSet;
import com.solrovia.playfi.sdk.kkbox.Channel;
import com.solrovia.playfi.sdk.kkbox.ErrorCode;
import com.solrovia.playfi.sdk.kkbox.KKBoxException;
import com.solrovia.playfi.sdk.kkbox.KKBoxManager;
import com.solrovia.playfi.sdk.kkbox.KKBoxTypes;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Lists the categories for Music Stations.
 */
public class MusicStationsFragment extends KKBoxSearchBaseFragment {
    @Override
    protected String getLogTag() {return "KKBoxMusicStationsFragment";}

    /**
     * The union of every delivered set, in delivery order. onItemSelected indexes into it by row
     * position.
     */
    private CategoryResultSet categoryResults;

    private KKBoxManager kkboxService;

    @Override
    public void onAttach(Context context) {
        AppLog.logInfo(logTag, "onAttach this [" + this + "]");
        super.onAttach(context);
        kkboxService = KKBoxManager.getInstance();
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_KKBox;
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        View emptyView = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        TextView emptyText = (TextView) emptyView;
        emptyText.setText(R.string.No_Content_Found);
        return emptyView;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return R.string.Beats_No_More_Data;
    }

    @Override
    protected int getPagerAdapter() {
        return 100;
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected Object refreshTabs() {
        return categoryResults;
    }

    @Override
    protected void handleResultIntent(Intent intent) {
        // Only a connection timeout is passed on, as a show-error-dialog broadcast. Other error
        // codes are dropped here.
        ErrorCode error = (ErrorCode) intent.getSerializableExtra("error_code");
        if (error == ErrorCode.CONNECTION_TIMEOUT) {
            Intent errorIntent = new Intent();
            errorIntent.setAction("com.solrovia.playfi.kkbox.show_error_dialog");
            errorIntent.putExtra("error_code", error);
            getBroadcastManager().sendBroadcast(errorIntent);
        }
    }

    @Override
    protected int readItemCount(Intent resultIntent) {
        CategoryResultSet results = (CategoryResultSet) resultIntent.getSerializableExtra("ResultSet");
        // The first delivery is kept as is. Later ones build a new set from ArrayUtils.addAll applied
        // to the old and then the new category arrays, with the total count taken from the newest
        // result.
        if (categoryResults != null) {
            CategoryResultSet combined = new CategoryResultSet();
            combined.setTotalCount(results.getTotalCount());
            Category2[] list;
            // ArrayUtils.addAll returns a copy of one array when the other is null, and null when
            // both are.
            list = (Category2[]) ArrayUtils.addAll(categoryResults.getCategories(), results.getCategories());
            combined.setCategories(list);
            categoryResults = combined;
        }
        else {
            categoryResults = results;
        }
        // The count covers only the new delivery, not the merged set. For example, 5 categories
        // and then 3 leave 8 in categoryResults, but the second call returns 3.
        Category2[] categories = results.getCategories();
        return categories != null ? categories.length : 0;
    }

    @Override
    protected void saveResultSet(Bundle outState, String key) {
        // Saves the merged set, so a restore brings back every category loaded so far.
        outState.putSerializable(key, categoryResults);
    }

    @Override
    protected void restoreResultSet(Bundle inState, String key) {
        categoryResults = (CategoryResultSet) inState.getSerializable(key);
    }

    @Override
    protected List<ListItemData> buildItems(Object data) {
        ArrayList<ListItemData> listItemData = new ArrayList<>();

        // Null data or a null category array gives an empty list. No header row is added, so row
        // positions equal array indexes.
        if (data != null) {
            CategoryResultSet catResults = (CategoryResultSet) data;

            // Items
            Category2[] categories = catResults.getCategories();
            int count = categories != null ? categories.length : 0;
            for (int i = 0; i < count; i++) {
                Category2 category = categories[i];
                ListItemData item = new ListItemData(ListItemType.LIST_ITEM_TEXT_PLAYICON);
                item.setTitle(category.getName());
                // The category id is the payload, and onItemLongClick compares it with the current
                // channel id.
                item.setPayload(category.getId());
                listItemData.add(item);
            }
        }

        return listItemData;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View v, int position, long id, ListItemData data) {
        // The row position is used directly as the array index, which holds because buildItems
        // adds no extra rows.
        Category2 category = categoryResults.getCategories()[position];

        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.kkbox.category_fragment");
        intent.putExtra("com.solrovia.playfi.kkbox.extra.category", category);
        getBroadcastManager().sendBroadcast(intent);
    }

    /**
     * Called to instantiate the AsyncTask that will load data for the ListView.
     */
    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int position, int offset) {
        // position and offset are not used. Each call makes a new task that loads all categories.
        return new LoadCategoriesTask();
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.kkbox.categories_load_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.kkbox.categories_load_fail";
    }

    @Override
    protected CharSequence getTitle() {
        return getResources().getString(R.string.Music_Stations);
    }

    @Override
    protected boolean onItemLongClick(ListItemData item, int position) {
        boolean longClickHandled = false;

        // True only for the item matching the KKBox channel that is currently playing
        ApplicationSingleton appSingleton = ApplicationSingleton.getInstance();
        SpeakerEnums.ZoneLayout zoneLayout = appSingleton.getActiveZone();
        PlayerManager playerManager = PlayerManager.getInstance();
        // A long press counts only while KKBox media is active or prepared in the active zone, the
        // play mode is channel mode, and the current channel's id equals this item's payload. In
        // every other case false is returned.
        if ((playerManager.isActive(zoneLayout) || playerManager.isPrepared(zoneLayout)) &&
                playerManager.getMediaType(zoneLayout) == PlayerTypes.MusicService.KKBOX_MEDIA) {
            if (kkboxService.getPlayMode() == KKBoxTypes.PlaybackMode.CHANNEL_MODE) {
                Channel currentChannel = kkboxService.getCurrentChannel();
                if (currentChannel != null) {
                    String currentChannelId = currentChannel.getChannelId();
                    String itemChannelId = (String) item.getPayload();
                    if (currentChannelId != null && currentChannelId.equals(itemChannelId)) {
                        longClickHandled = true;
                    }
                }
            }
        }

        return longClickHandled;
    }

    private class LoadCategoriesTask extends DefaultPriorityAsyncTask<Void, Void, ErrorCode> {
        private CategoryResultSet result;

        @Override
        protected ErrorCode doInBackground(Void... voids) {
            // When getCategories throws, result stays null and the exception's error code is sent
            // with the failure action.
            ErrorCode error = ErrorCode.SUCCESS;
            try {
                result = kkboxService.getCategories();
            } catch (KKBoxException e) {
                error = e.getErrorCode();
            }
            return error;
        }

        @Override
        protected void onPostExecute(ErrorCode errorCode) {
            if (errorCode == ErrorCode.SUCCESS) {
                Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", result);
                // NoMoreData is true because all categories arrive in one load.
                intent.putExtra("NoMoreData", true);
                getBroadcastManager().sendBroadcast(intent);
            }
            else {
                Intent intent = new Intent();
                intent.setAction(shouldShowActionBar());
                intent.putExtra("error_code", errorCode);
                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }

}
