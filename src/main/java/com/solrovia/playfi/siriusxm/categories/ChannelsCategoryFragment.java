/*
 * Loads the SiriusXM channel guide on a background task and lists each channel of each category as
 * a text row. ChannelsCategoryLoadTask fetches the guide through the service obtained in onAttach.
 * On success it broadcasts the result under getMoreDataAction, and readItemCount reads that intent
 * and merges the categories into the resultSet field. Connection errors go to the shared error
 * handler, and other errors are broadcast under the failure action. Tapping a channel row
 * broadcasts that channel to the channels list action, and resultSet is kept across saved instance
 * state.
 */
package com.solrovia.playfi.siriusxm.categories;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.sdk.siriusxm.Channel2;
import com.solrovia.playfi.sdk.siriusxm.ChannelCategory;
import com.solrovia.playfi.sdk.siriusxm.ChannelCategoryResultSet;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmErrorCode;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmErrorHandler;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmException;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmService;
import com.solrovia.playfi.widget.BaseSelectableListFragment;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Fragment to display categories of channels
 */
public class ChannelsCategoryFragment extends BaseSelectableListFragment {
    /**
     * Stays null until onAttach runs, and the load task dereferences it in doInBackground.
     */
    private SiriusXmService siriusXmService;
    /**
     * Holds the categories from every load so far. readItemCount replaces or extends it,
     * refreshTabs returns it, and saveResultSet and restoreResultSet round-trip it.
     */
    private ChannelCategoryResultSet resultSet;

    /**
     * Wraps a Channel2 as a list-item payload, so onItemSelected can tell channel rows apart with
     * instanceof and read the channel back.
     */
    private static class ChannelHolder implements Serializable {
        private final Channel2 channel;

        public ChannelHolder(Channel2 channel) {
            this.channel = channel;
        }

        public Channel2 getChannel() {
            return channel;
        }
    }

    private class ChannelsCategoryLoadTask extends PriorityAsyncTask<Void, Void, SiriusXmErrorCode> {
        /**
         * This is the task's own copy, separate from the fragment field. It is written on the
         * background thread and read in onPostExecute, and stays null if the fetch throws.
         */
        private ChannelCategoryResultSet resultSet;

        @Override
        protected SiriusXmErrorCode doInBackground(Void... params) {
            try {
                // A SiriusXmException returns its error code and leaves resultSet null; otherwise
                // the task returns SUCCESS.
                resultSet = siriusXmService.getCurrentGuide();
            } catch (SiriusXmException e) {
                return e.getErrorCode();
            }
            return SiriusXmErrorCode.SUCCESS;
        }

        @Override
        protected void onPostExecute(SiriusXmErrorCode errorCode) {
            // The whole guide goes out in one broadcast with NoMoreData set to true, because
            // createTask ignores offset and count and fetches only once.
            if(errorCode == SiriusXmErrorCode.SUCCESS) {
                Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", resultSet);
                intent.putExtra("NoMoreData", true);
                getBroadcastManager().sendBroadcast(intent);
            }
            else if (errorCode == SiriusXmErrorCode.CONNECTION_FAILED ||
                    errorCode == SiriusXmErrorCode.CONNECTION_TIMEOUT ||
                    errorCode == SiriusXmErrorCode.SOCKET_TIMEOUT ||
                    errorCode == SiriusXmErrorCode.SSL_PEER_UNVERIFIED ||
                    errorCode == SiriusXmErrorCode.SSL_PROTOCOL_EXCEPTOION ||
                    errorCode == SiriusXmErrorCode.UNKNOWN_HOST) {
                // The six connection, timeout, SSL and host codes go to the shared error handler
                // together with the current device, and no failure intent is broadcast for them.
                SiriusXmErrorHandler siriusXmErrorHandler = SiriusXmErrorHandler.getInstance();
                siriusXmErrorHandler.handleError(errorCode, SiriusXmService.getInstance().getCurrentDevice());
            } else {
                // Any other non-success code is broadcast under the action from
                // shouldShowActionBar, with the code attached as an extra.
                Intent intent = new Intent();
                intent.setAction(shouldShowActionBar());
                intent.putExtra("com.solrovia.playfi.iheartradio.error_code", errorCode);
                getBroadcastManager().sendBroadcast(intent);
            }
        }

        @Override
        protected int getPriority() {
            return 3;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        siriusXmService = SiriusXmService.getInstance();
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        return getThemedContext().getResources().getString(R.string.Channels);
    }

    @Override
    protected Drawable getCurrentItem() {
        return ContextCompat.getDrawable(getContext(), R.drawable.generic_noskin_ic_arrow_back_small);
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        TextView emptyView = (TextView) inflater.inflate(R.layout.generic_emptyview_text, null, false);
        emptyView.setText(getString(R.string.No_Content_Found));
        return emptyView;
    }

    @Override
    protected String getLogTag() {
        return "SiriusXmChannelsCategoryFragment";
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return -1;
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_SiriusXM;
    }

    @Override
    protected int getPagerAdapter() {
        return 20;
    }

    @Override
    protected Object refreshTabs() {
        return resultSet;
    }

    /**
     * Flattens the categories into one text row per channel, first in category order and then in
     * channel order. A null set, a null array or a null category entry adds no rows. For example,
     * categories with 3 and 2 channels give 5 rows, and positions 0 to 2 come from the first
     * category.
     */
    @Override
    protected List<ListItemData> buildItems(Object object) {
        List<ListItemData> items = new ArrayList<ListItemData>();
        ChannelCategoryResultSet resultSet = (ChannelCategoryResultSet)object;
        if(resultSet != null) {
            ChannelCategory[] categories = resultSet.getCategories();
            int numCategories = categories!=null?categories.length:0;
            for(int i = 0; i < numCategories; i++) {
                if(categories[i] != null) {
                    for(Channel2 channel : categories[i].getChannelGroups()) {
                        ListItemData item = new ListItemData(ListItemType.LIST_ITEM_TEXT);
                        item.setTitle(channel.getName());
                        item.setPayload(new ChannelHolder(channel));
                        items.add(item);
                    }
                }
            }
        }
        return items;
    }

    /**
     * Looks the row up again by position, and only rows carrying a ChannelHolder send a broadcast.
     * Position 0 also gets is_all_channel_request, so the first channel in buildItems order is
     * flagged that way.
     */
    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData selectedItem) {
        ListItemData item = getItem(position);
        if (item != null) {
            if(item.getPayload() instanceof ChannelHolder) {
                ChannelHolder holder = (ChannelHolder)item.getPayload();
                Intent intent = new Intent();
                intent.putExtra("com.solrovia.playfi.siriusxm.genre", holder.getChannel());
                if(position == 0) {
                    intent.putExtra("is_all_channel_request", true);
                }
                intent.setAction("com.solrovia.playfi.siriusxm.channels_list_fragment");
                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }

    /**
     * Offset and count are ignored, so every load fetches the full guide again.
     */
    @Override
    protected PriorityAsyncTask createTask(int offset, int count) {
        return new ChannelsCategoryLoadTask();
    }

    @Override
    protected void handleResultIntent(Intent intent) {
        Toast.makeText(getThemedContext(), "Load failure...", Toast.LENGTH_SHORT).show();
    }

    /**
     * If categories are already loaded, builds a new set with the old categories followed by the
     * new ones; ArrayUtils.addAll accepts either array being null. The return value counts only
     * the new set's categories. For example, with 4 loaded and 3 arriving, resultSet ends up
     * holding 7 and the method returns 3.
     */
    @Override
    protected int readItemCount(Intent intent) {
        int numItems = 0;
        ChannelCategoryResultSet newSet = (ChannelCategoryResultSet)intent.getSerializableExtra("ResultSet");
        if(resultSet != null) {
            ChannelCategoryResultSet updateResultSet = new ChannelCategoryResultSet();
            // Append the newly loaded categories to the ones already loaded
            ChannelCategory[] newArray = (ChannelCategory[]) ArrayUtils.addAll(resultSet.getCategories(), newSet.getCategories());
            updateResultSet.setCategories(newArray);
            resultSet = updateResultSet;
        }
        else {
            resultSet = newSet;
        }
        ChannelCategory[] categories = newSet.getCategories();
        numItems = categories!=null?categories.length:0;
        return numItems;
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.siriusxm.channels_category_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.siriusxm.channels_category_failure";
    }

    /**
     * Stores the merged set under the key the caller supplies.
     */
    @Override
    protected void saveResultSet(Bundle outState, String key) {
        outState.putSerializable(key, resultSet);
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {
        resultSet = (ChannelCategoryResultSet)savedInstanceState.getSerializable(key);
    }
}
