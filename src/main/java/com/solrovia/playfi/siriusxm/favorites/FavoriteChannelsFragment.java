/*
 * Lists the favorite channels and lets a click on an item ask for the channel's removal.
 * fetchChannels loads the favorites through the SiriusXmService singleton. refreshChannels, once
 * channels are loaded, starts FavoriteChannelsLoadTask, which fetches fresh content for those
 * channels and broadcasts it back. The receiver built in onActivityCreated is registered from
 * onStart to onStop. It handles that refresh broadcast and the removal-success broadcast, which
 * clears channelList and reloads the list.
 */
package com.solrovia.playfi.siriusxm.favorites;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.solrovia.playfi.sdk.siriusxm.Channel;
import com.solrovia.playfi.sdk.siriusxm.ChannelMetadata;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmException;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmService;
import com.solrovia.playfi.siriusxm.dialog.SiriusXmDialogFragment;
import com.solrovia.playfi.siriusxm.base.ChannelListFragment;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.PriorityAsyncTask;

/**
 * Fragment that is responsible for managing the favorite channels.  This fragment displays favorite channel list and
 * allows removing a channel from favorites.
 *
 * @see ChannelListFragment
 */
public class FavoriteChannelsFragment extends ChannelListFragment {
    /**
     * Built in onActivityCreated and registered in onStart, which relies on Android running
     * onActivityCreated before onStart.
     */
    private BroadcastReceiver favoriteChannelsReceiver;
    /**
     * Holds both actions the receiver handles, for the registration in onStart.
     */
    private IntentFilter favoriteChannelsFilter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.playfi.siriusxm.remove_favorite_channel_success");
        filter.addAction("refresh_metadata_update_action");
        favoriteChannelsFilter = filter;
        favoriteChannelsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "com.solrovia.playfi.siriusxm.remove_favorite_channel_success":
                        // Drop the cached channels so the list is fetched again
                        channelList = null;
                        reloadListView();
                        break;
                    case "refresh_metadata_update_action":
                        // Both checks guard the cast; a broadcast without a result set changes
                        // nothing.
                        if (intent.getExtras() != null
                                && intent.getSerializableExtra("channel_metadata_result_set") != null) {
                            channelList = (ChannelMetadata) intent
                                    .getSerializableExtra("channel_metadata_result_set");
                            setItems(buildItems(channelList));
                        }
                        break;
                }
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while the fragment is started, so broadcasts sent while it is stopped
        // are not received.
        getBroadcastManager().registerReceiver(favoriteChannelsReceiver, favoriteChannelsFilter);
    }

    @Override
    protected boolean getPageChangeListener() {
        return false;
    }

    @Override
    protected String getLogTag() {
        return "SiriusXmFavoriteChannelsFragment";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.siriusxm.favorite_channels_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.siriusxm.favorite_channels_failure";
    }

    @Override
    protected ChannelMetadata fetchChannels() throws SiriusXmException {
        // Reads favorites through SiriusXmService.getInstance rather than the siriusXmManager
        // field that refreshChannels passes to the task.
        return SiriusXmService.getInstance().getFavoriteChannels();
    }

    @Override
    protected void refreshChannels() {
        // With nothing loaded yet, or a null channels array, no task starts and nothing is
        // broadcast.
        if (channelList != null && channelList.getChannels() != null) {
            new FavoriteChannelsLoadTask(siriusXmManager, getBroadcastManager(), channelList).execute(new Void[0]);
        }
    }

    @Override
    protected void onItemViewClick(View v, ListItemData data, int position) {
        // Assumes every clickable row carries a Channel payload.
        Channel channel = (Channel) data.getPayload();
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.siriusxm.generic_dialog_fragment");
        // The dialog type is sent as an ordinal int, so the receiving side must read it against
        // the same DialogType order.
        intent.putExtra("com.solrovia.playfi.siriusxm.dialog_type", SiriusXmDialogFragment.DialogType
                .REMOVE_FROM_FAVORITE.ordinal());
        intent.putExtra("com.solrovia.playfi.siriusxm.channel_metadata", channel);
        getBroadcastManager().sendBroadcast(intent);
    }

    @Override
    public void onStop() {
        super.onStop();
        getBroadcastManager().unregisterReceiver(favoriteChannelsReceiver);
    }

    /**
     * Holds the channel set passed at creation and asks the service for current content for those
     * channels in the background.
     */
    private static class FavoriteChannelsLoadTask extends PriorityAsyncTask {
        private final SiriusXmService sxmService;
        private final LocalBroadcastManager broadcastManager;
        private final ChannelMetadata channels;

        FavoriteChannelsLoadTask(SiriusXmService sxmService, LocalBroadcastManager broadcastManager,
                                 ChannelMetadata channels) {
            this.sxmService = sxmService;
            this.broadcastManager = broadcastManager;
            this.channels = channels;
        }

        @Override
        protected int getPriority() {
            return 3;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchFavoriteChannels((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            publishResult((ChannelMetadata) result);
        }

        protected ChannelMetadata fetchFavoriteChannels(Void... params) {
            // getContentByIds gets the current channels array; with no channels the task yields
            // null.
            return channels != null && channels.getChannels() != null ? sxmService.getContentByIds(channels
                    .getChannels()) : null;
        }

        protected void publishResult(ChannelMetadata channels) {
            // A null result sends no broadcast, so the list keeps its current content.
            if (channels != null) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("channel_metadata_result_set", channels);
                Intent intent = new Intent();
                intent.setAction("refresh_metadata_update_action");
                intent.putExtras(bundle);
                broadcastManager.sendBroadcast(intent);
            }
        }
    }
}
