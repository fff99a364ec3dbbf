/*
 * Lists SiriusXM channels for subclasses that supply fetchChannels and refreshChannels, and keeps
 * the rows current while the fragment is on screen. createTask starts a LoadChannelsTask, which
 * stores the fetched list in channelList and broadcasts it under the "ResultSet" extra.
 * readItemCount reads that extra back, and buildItems turns it into rows, showing live titles on
 * the channel now playing in the active zone. A one-second Timer posts a local broadcast whose
 * receiver calls refreshChannels while the fragment is resumed, and onStop cancels the Timer.
 * Selecting a row opens Now Playing, requests the pause-point-lost dialog, or tunes through a
 * single PlayChannelTask that onPlaybackFinished releases.
 */
package com.solrovia.playfi.siriusxm.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.siriusxm.SiriusXMSessionState;
import com.solrovia.playfi.siriusxm.dialog.SiriusXmDialogFragment.DialogType;
import com.solrovia.playfi.siriusxm.tasks.PlayChannelTask;
import com.solrovia.playfi.siriusxm.tasks.PlaybackCallback;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.sdk.siriusxm.ApiConstants;
import com.solrovia.playfi.sdk.siriusxm.Channel;
import com.solrovia.playfi.sdk.siriusxm.ChannelMetadata;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmErrorCode;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmErrorHandler;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmException;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmSeekInfo;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmService;
import com.solrovia.playfi.widget.BaseSelectableListFragment;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import org.apache.commons.lang3.StringUtils;

/**
 * Base class providing shared functionality to all channel and channel list fragments.
 */
public abstract class ChannelListFragment extends BaseSelectableListFragment implements PlaybackCallback {

    /**
     * These singletons are fetched in onAttach, so every method that checks the active zone or the
     * current metadata depends on onAttach having run first.
     */
    protected ApplicationSingleton playerManager;
    protected PlayerManager playbackManager;
    protected SiriusXmService siriusXmManager;
    /**
     * Holds the last loaded list, written by the load task, by readItemCount and by
     * restoreResultSet. Only while it is non-null can onResume or refreshTabs start the refresh
     * timer.
     */
    protected ChannelMetadata channelList;

    /**
     * True from onResume until onStop, not onPause. It gates the receiver's refresh and the timer
     * start after a load.
     */
    private boolean isResumed;
    /**
     * Null whenever no timer runs. Every start path checks it, so at most one timer schedules
     * refreshes.
     */
    private Timer refreshTimer;
    /**
     * Non-null while a tune is in flight. A new PlayChannelTask starts only when this is null, so
     * taps during a tune are ignored until onPlaybackFinished clears it.
     */
    private PlayChannelTask tuneTask;
    private BroadcastReceiver refreshReceiver;

    /**
     * The TimerTask that broadcasts a request to update
     * the various channel metadata every second.
     *
     */
    private static class RefreshTask extends TimerTask {

        private LocalBroadcastManager broadcastManager;

        RefreshTask(LocalBroadcastManager broadcastManager) {
            this.broadcastManager = broadcastManager;
        }

        @Override
        public void run() {
            Intent intent = new Intent();
            // This action must match the filter registered in onStart.
            intent.setAction("refresh_channel_metadata_action");
            // LocalBroadcastManager delivers to receivers on the main thread, so refreshChannels
            // runs there rather than on the Timer thread.
            broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        playerManager = ApplicationSingleton.getInstance();
        playbackManager = PlayerManager.getInstance();
        siriusXmManager = SiriusXmService.getInstance();
    }

    @Override
    protected boolean getPageChangeListener() { return true; }

    @Override
    protected Drawable getCurrentItem() {
        return ContextCompat.getDrawable(getThemedContext(), R.drawable.generic_noskin_ic_arrow_back_small);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Created here, before onStart registers it. The isResumed check limits refreshes to the
        // span between onResume and onStop.
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                    if (isResumed) {
                        refreshChannels();
                    }
            }
        };

    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("refresh_channel_metadata_action");
        // Registered on each start and removed in onStop, so registrations stay paired across
        // repeated start and stop cycles.
        getBroadcastManager().registerReceiver(refreshReceiver, intentFilter);
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        // With no loaded list there is nothing to refresh; in that case showLoadResult or
        // refreshTabs starts the timer later.
        if (channelList != null && refreshTimer == null) {
            startRefreshTimer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        isResumed = false;
        getBroadcastManager().unregisterReceiver(refreshReceiver);

        // A cancelled Timer cannot be scheduled again, so the field is nulled and a fresh Timer is
        // built on the next start.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    @Override
    protected List<ListItemData> buildItems(Object data) {
        List<ListItemData> listItemDatas = new ArrayList<ListItemData>();
        if (data != null) {
            Channel channels[] = ((ChannelMetadata) data).getChannels();
            int channelLength = channels != null ? channels.length : 0;
            for (int count = 0; count < channelLength; count++) {
                if (channels[count] != null) {
                    Channel channel = channels[count];
                    // Each non-null channel's seek info and its title and subtitle are
                    // dereferenced directly, so they must be present; their text fills the row's
                    // title and label.
                    SiriusXmSeekInfo info = channel.getSeekInfo();
                    String title = info.getTitle().getText();
                    String label = info.getSubtitle().getText();
                    String caption = channel.getCaption();
                    ListItemData itemData = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU);
                    itemData.setTitle(title);
                    itemData.setLabel(label);
                    itemData.setCaption(caption);
                    // The value is -1 unless a subclass overrides getContextMenuResId.
                    itemData.setColumns(getContextMenuResId());
                    itemData.setPayload(channel);
                    // The playing channel is looked for only when the metadata is a Channel and the
                    // active zone is prepared or active with SiriusXM radio.
                    boolean isSameChannel = siriusXmManager.getMetadata() instanceof Channel &&
                                   (playbackManager.isPrepared(playerManager.getActiveZone()) || playbackManager.isActive(playerManager.getActiveZone())) &&
                                   playbackManager.getMediaType(playerManager.getActiveZone()) == PlayerTypes.MusicService.SIRIUSXM_RADIO;
                    if (isSameChannel) {
                        // The playing live channel shows the current live metadata instead of the listed one
                        Channel metaDataChannel = (Channel) siriusXmManager.getMetadata();
                        // Keys are compared ignoring case, so "abc" and "ABC" mark the same row.
                        if (channel.getChannelKey().equalsIgnoreCase(metaDataChannel.getChannelKey())) {
                            // getLastTitle and getLastArtist replace the row's title and label only
                            // in LIVE mode, and only when both are non-null and fail the
                            // StringUtils.isBlank test.
                            if (siriusXmManager.getPlaybackMode() == ApiConstants.StreamType.LIVE &&
                                    siriusXmManager.getLastTitle() != null && !StringUtils.isBlank(siriusXmManager.getLastTitle()) &&
                                    siriusXmManager.getLastArtist() != null && !StringUtils.isBlank(siriusXmManager.getLastArtist())) {
                                itemData.setTitle(siriusXmManager.getLastTitle());
                                itemData.setLabel(siriusXmManager.getLastArtist());
                            }
                        }
                    }
                    listItemDatas.add(itemData);
                }
            }
        }
        return listItemDatas;
    }

    /**
     * Subclasses may override this; the value is copied unchanged into setColumns for every row.
     */
    protected int getContextMenuResId() {
        return -1;
    }

    /**
     * Handles to displaying of favorite dialog fragment
     * for Sirius XM channel is clicked on.
     */
    @Override
    protected void onItemViewClick(View view, ListItemData item, int position) {
        // After the base handling, the row's channel is broadcast with the CHANNEL_FAVORITE type,
        // sent as the enum's ordinal rather than the enum itself.
        super.onItemViewClick(view, item, position);

        Channel channel = (Channel) item.getPayload();
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.siriusxm.generic_dialog_fragment");
        intent.putExtra("com.solrovia.playfi.siriusxm.dialog_type", DialogType.CHANNEL_FAVORITE.ordinal());
        intent.putExtra("com.solrovia.playfi.siriusxm.channel_metadata", channel);
        getBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData item) {
        // Rows whose payload is not a Channel are ignored.
        if (item.getPayload() instanceof Channel) {
            Channel chosenChannel = (Channel) item.getPayload();
            boolean isSameChannel = false;
            // Tapping the channel that is already playing opens Now Playing instead of tuning again.
            if ((playbackManager.isActive(playerManager.getActiveZone()) || playbackManager.isPrepared(playerManager.getActiveZone())) &&
                    playbackManager.getMediaType(playerManager.getActiveZone()) == PlayerTypes.MusicService.SIRIUSXM_RADIO &&
                    siriusXmManager.getMetadata() != null && (siriusXmManager.getMetadata()instanceof Channel)) {
                Channel playingChannel = (Channel) siriusXmManager.getMetadata();
                // Here the keys are compared with exact case.
                if (chosenChannel.getChannelKey().equals(playingChannel.getChannelKey())) {
                    isSameChannel = true;
                } else {
                    // The pause point counts as lost when the chosen channel differs from the one
                    // playing, the session is not active, the zone is active and an ad is playing.
                    // The dialog is then requested with the chosen channel, and no tune starts.
                    boolean isPausePointLost = !SiriusXMSessionState.getInstance().isActive() &&
                            playbackManager.isActive(playerManager.getActiveZone()) && siriusXmManager.isAdPlaying();
                    if (isPausePointLost) {
                        //Show pause point was lost dialog
                        showPausePointLost(chosenChannel);
                        return;
                    }
                }
            }
            if (isSameChannel) {
                //Show Now Playing Channel Fragment
                showNowPlayingChannel();
            } else {
                // The fragment passes itself as the PlaybackCallback, which is how
                // onPlaybackFinished later clears tuneTask.
                if (tuneTask == null) {
                    tuneTask = new PlayChannelTask(chosenChannel, getBroadcastManager(), this);
                    tuneTask.execute(new Void[0]);
                }
            }
        }
    }

    private void showNowPlayingChannel() {
        Intent intent = new Intent();
        // The broadcast carries no extras; listeners of this action get only the request.
        intent.setAction("com.solrovia.playfi.siriusxm.now_playing_channel_fragment");
        getBroadcastManager().sendBroadcast(intent);
    }

    /**
     * Uses the same generic dialog action as the favorite request and differs only in the
     * PAUSE_POINT_LOST type ordinal.
     */
    private void showPausePointLost(Channel chosenChannel) {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.siriusxm.generic_dialog_fragment");
        intent.putExtra("com.solrovia.playfi.siriusxm.dialog_type", DialogType.PAUSE_POINT_LOST.ordinal());
        intent.putExtra("com.solrovia.playfi.siriusxm.channel_metadata", chosenChannel);
        getBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected boolean onItemLongClick(ListItemData itemData, int position) {
        boolean isSameChannel = false;
        if (itemData.getPayload() instanceof Channel) {
            if ((playbackManager.isActive(playerManager.getActiveZone()) || playbackManager.isPrepared(playerManager.getActiveZone())) &&
                    playbackManager.getMediaType(playerManager.getActiveZone()) == PlayerTypes.MusicService.SIRIUSXM_RADIO &&
                    siriusXmManager.getMetadata() instanceof Channel) {
                Channel playingChannel = (Channel) siriusXmManager.getMetadata();
                if (((Channel) itemData.getPayload()).getChannelKey().contentEquals(playingChannel.getChannelKey())) {
                    isSameChannel = true;
                }
            }
        }
        return isSameChannel;
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        // The inflated root is cast to TextView, so the layout's root element must be a TextView.
        View emptyView = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        ((TextView) emptyView).setText(getString(R.string.No_Content_Found));
        return emptyView;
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
        return 0;
    }

    @Override
    protected Object refreshTabs() {
        if (channelList != null) {
            if (refreshTimer == null) {
                startRefreshTimer();
            }
        }
        return channelList;
    }

    /**
     * Starts the timer that runs every second
     *
     */
    private void startRefreshTimer() {
        this.refreshTimer = new Timer();
        // The first tick comes after 1000 ms and then every 1000 ms at a fixed rate, so late ticks
        // can run back to back to catch up.
        this.refreshTimer.scheduleAtFixedRate(new RefreshTask(getBroadcastManager()), 1000, 1000);
    }

    @Override
    protected PriorityAsyncTask createTask(int start, int count) {
        // start and count are ignored; each load fetches the whole list, which is why
        // showLoadResult always sets NoMoreData.
        return new LoadChannelsTask();
    }

    private class LoadChannelsTask extends PriorityAsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return loadChannels((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showLoadResult((SiriusXmErrorCode) result);
        }

        /**
         * A SiriusXmException is turned into its error code instead of propagating, and
         * channelList then keeps its previous value. A normal return reports SUCCESS.
         */
        protected SiriusXmErrorCode loadChannels(Void... params) {
            try {
                channelList = fetchChannels();
            }
            catch (SiriusXmException e) {
                return e.getErrorCode();
            }

            return SiriusXmErrorCode.SUCCESS;
        }

        /**
         * Any error code not named in the branches below is dropped, with no message or broadcast.
         */
        protected void showLoadResult(SiriusXmErrorCode errorCode) {
            if (errorCode == SiriusXmErrorCode.SUCCESS) {
                // An empty or null result still counts as success. It is only logged, then
                // broadcast with NoMoreData set to true and followed by a timer start when none
                // runs and the fragment is resumed.
                if (channelList == null || channelList.getChannels() == null || (channelList.getChannels().length == 0)) {
                   AppLog.log(logTag, " NO RESULTS FOUND (it seems timeStamp for PDT call is not working) ");
                }
                //Send success intent to update list ui.
                Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                // readItemCount reads the list back from the same "ResultSet" key.
                intent.putExtra("ResultSet", channelList);
                intent.putExtra("NoMoreData", true);
                getBroadcastManager().sendBroadcast(intent);

                //Start timer to refresh channel metadata
                if (refreshTimer == null && isResumed) {
                    startRefreshTimer();
                }

            } else if (errorCode == SiriusXmErrorCode.CONNECTION_FAILED ||
                    errorCode == SiriusXmErrorCode.CONNECTION_TIMEOUT ||
                    errorCode == SiriusXmErrorCode.SOCKET_TIMEOUT ||
                    errorCode == SiriusXmErrorCode.SSL_PEER_UNVERIFIED ||
                    errorCode == SiriusXmErrorCode.SSL_PROTOCOL_EXCEPTOION ||
                    errorCode == SiriusXmErrorCode.UNKNOWN_HOST ||
                    errorCode == SiriusXmErrorCode.LOGGED_SOMEWHERE_ELSE ||
                    errorCode == SiriusXmErrorCode.INVALID_SESSION ||
                    errorCode == SiriusXmErrorCode.INTERNAL_ERROR) {
                 // These connection, SSL and session errors all go to the shared error handler
                 // together with the current device.
                 SiriusXmErrorHandler.getInstance().handleError(errorCode, SiriusXmService.getInstance().getCurrentDevice());
            } else if (errorCode == SiriusXmErrorCode.BYPASS_MODE) {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.siriusxm.bypass_mode");
                getBroadcastManager().sendBroadcast(intent);
            } else if (errorCode == SiriusXmErrorCode.CONTENT_UNAVAILABLE) {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.siriusxm.on_content_unavailable");
                getBroadcastManager().sendBroadcast(intent);
            }
        }

        @Override
        protected int getPriority() {
            return 3;
        }
    }

    @Override
    protected void handleResultIntent(Intent intent) {
        // Every result intent handled here shows the same short toast, whatever its contents.
        Toast.makeText(getThemedContext(), "Load failure...", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int readItemCount(Intent intent) {
        // Replaces channelList with the broadcast list. A missing extra or channel array counts as
        // 0 items, while a list of 12 channels returns 12.
        channelList = (ChannelMetadata) intent.getSerializableExtra("ResultSet");
        Channel channels[] = channelList != null ? channelList.getChannels() : null;
        return channels != null ? channels.length : 0;
    }

    @Override
    protected void saveResultSet(Bundle savedInstanceState, String savedTabName) {
        // The list is stored under the tab name, so restoreResultSet must be called with the same
        // name to find it.
        savedInstanceState.putSerializable(savedTabName, channelList);
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String savedTabName) {
        channelList = (ChannelMetadata) savedInstanceState.getSerializable(savedTabName);
    }

    @Override
    protected String getLogTag() {
        return "SiriusXmAbsChannelsFragment";
    }

    /**
     * Called from LoadChannelsTask; a thrown SiriusXmException becomes the error code that
     * showLoadResult acts on.
     */
    protected abstract ChannelMetadata fetchChannels() throws SiriusXmException;

    /**
     * Called from the receiver on each one-second tick while the fragment is resumed.
     */
    protected abstract void refreshChannels();

    @Override
    public void onPlaybackFinished() {
        // Clearing the task lets the next row selection start a new tune.
        if (tuneTask != null) {
            tuneTask = null;
        }
    }
}
