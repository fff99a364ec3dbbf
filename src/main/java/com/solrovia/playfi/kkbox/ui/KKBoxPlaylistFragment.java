/*
 * Lists the user's KKBox playlists as playable channels and starts one when it is selected.
 * PlaylistLoadTask fetches the playlists from KKBoxManager, turns a KKBoxException into its error
 * code, and broadcasts either the result set or that code. readItemCount merges each delivered
 * page into resultSet, and buildItems turns its channels into text rows that carry the channel id
 * as payload. isItemPlayable compares those payloads with the manager's current channel to mark
 * the playing row. A selection follows the same start path as the favorites screen: one
 * ChannelLoadTask at a time, cleared by onComplete.
 */
package com.solrovia.playfi.kkbox.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.kkbox.task.ChannelLoadListener;
import com.solrovia.playfi.kkbox.task.ChannelLoadTask;
import com.solrovia.playfi.kkbox.ui.search.KKBoxSearchBaseFragment;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.kkbox.Channel;
import com.solrovia.playfi.sdk.kkbox.DmcaInfo;
import com.solrovia.playfi.sdk.kkbox.ErrorCode;
import com.solrovia.playfi.sdk.kkbox.KKBoxException;
import com.solrovia.playfi.sdk.kkbox.KKBoxManager;
import com.solrovia.playfi.sdk.kkbox.KKBoxTypes;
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
 * A {@link android.support.v4.app.Fragment} to show the list of KKBox playlists.
 */
public class KKBoxPlaylistFragment extends KKBoxSearchBaseFragment implements ChannelLoadListener {

    /**
     * Playlists gathered across every delivered page. startChannel indexes its channels by list
     * position, and it is saved to and restored from the bundle.
     */
    private DmcaInfo resultSet;

    /**
     * Non-null while a channel start is running. playChannel skips new starts until onComplete
     * sets this back to null.
     */
    private ChannelLoadTask playChannelTask;
    private KKBoxManager kkboxManager;
    private ApplicationSingleton appController;

    @Override
    protected String getLogTag() {
        return "KKBoxPlaylistFragment";
    }

    @Override
    public void onAttach(Context context) {
        AppLog.debug(logTag, "onAttach this [" + this + "]");
        super.onAttach(context);
        // Set on attach so the load task, the selection path and the playable check all use the
        // same manager.
        kkboxManager = KKBoxManager.getInstance();
        appController = ApplicationSingleton.getInstance();
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_KKBox;
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        // The layout's own texts are kept. Only the button is wired, to a broadcast with the KKBox
        // app action.
        View emptyView = inflater.inflate(R.layout.kkbox_emptyview_playlists, null, false);

        Button b = (Button) emptyView.findViewById(R.id.kkbox_button);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This intent gets its action through the constructor, while the other broadcasts
                // in this fragment call setAction.
                Intent intent = new Intent("com.solrovia.playfi.kkbox.kkbox_app");
                getBroadcastManager().sendBroadcast(intent);
            }
        });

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
    protected Object refreshTabs() {
        return resultSet;
    }

    @Override
    protected void handleResultIntent(Intent intent) {
        ErrorCode errorCode = (ErrorCode) intent.getSerializableExtra("error_code");
        // Only a timeout is re-broadcast as an error-dialog request. Other codes send nothing
        // here.
        if (errorCode == ErrorCode.CONNECTION_TIMEOUT) {
            Intent i = new Intent();
            i.setAction("com.solrovia.playfi.kkbox.show_error_dialog");
            i.putExtra("error_code", errorCode);
            getBroadcastManager().sendBroadcast(i);
        }
    }

    @Override
    protected int readItemCount(Intent intent) {
        // results is the page just received, and resultSet is what has been gathered so far.
        DmcaInfo results = (DmcaInfo) intent.getSerializableExtra("ResultSet");

        // For example, with 20 channels held and a page of 5 arriving, the merged set holds all 25
        // in order and takes its total from the new page, and the method returns 5.
        if (resultSet != null) {
            // This is a subsequent page, so we need to create a new Playlists object that includes the Channels of both.
            DmcaInfo playlists = new DmcaInfo();

            playlists.setTotal(results.getTotal());

            // ArrayUtils.addAll returns a copy of the other array when one side is null, so a page
            // without channels leaves the held channels intact.
            Channel[] channels = (Channel[]) ArrayUtils.addAll(resultSet.getChannels(), results.getChannels());

            playlists.setChannels(channels);

            resultSet = playlists;
        } else {
            resultSet = results;
        }

        // The count returned is for the new page only, not the merged total, and a null array
        // counts as 0.
        Channel[] channels = results.getChannels();
        return channels != null ? channels.length : 0;
    }

    @Override
    protected void saveResultSet(Bundle outState, String key) {
        outState.putSerializable(key, resultSet);
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {
        resultSet = (DmcaInfo) savedInstanceState.getSerializable(key);
    }

    @Override
    protected List<ListItemData> buildItems(Object resultSet) {
        // Builds one play-icon text row per channel, titled with its name. A null set or a null
        // channel array gives an empty list.
        List<ListItemData> menuItemList = new ArrayList<>();

        if (resultSet != null) {
            Channel[] channels = ((DmcaInfo)resultSet).getChannels();

            int channelCount = channels != null ? channels.length : 0;

            for (int i = 0; i < channelCount; i++) {
                Channel channel = channels[i];
                ListItemData item = new ListItemData(ListItemType.LIST_ITEM_TEXT_PLAYICON);
                item.setTitle(channel.getName());
                // The channel ID stored as the payload is what isItemPlayable compares against the
                // current channel.
                item.setPayload(channel.getId());
                menuItemList.add(item);
            }
        }

        return menuItemList;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData item) {
        // If an item is selected execute a task to begin playing the associated KKBox channel
        startChannel(position);
    }

    @Override
    public void onComplete() {
        // Clearing the reference lets the next selection start a channel. Selections made while a
        // start was running were dropped.
        playChannelTask = null;
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int offset, int priority) {
        // Each load gets a new PlaylistLoadTask, which fetches the playlists in one call.
        return new PlaylistLoadTask();
    }

    @Override
    protected String getMoreDataAction() {
        // PlaylistLoadTask sends successful results under this action, and readItemCount reads
        // their ResultSet extra.
        return "com.solrovia.playfi.kkbox.playlist_load_success";
    }

    @Override
    protected String shouldShowActionBar() {
        // Returns the action for failed loads. PlaylistLoadTask sends the failing error code under
        // it.
        return "com.solrovia.playfi.kkbox.playlist_load_fail";
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        return getResources().getString(R.string.KKBOX_Playlists);
    }

    private void startChannel(int position) {
        PlayerManager playerManager = PlayerManager.getInstance();

        // The position indexes the merged channels, so rows must keep the order buildItems gave
        // them.
        Channel[] channels = resultSet.getChannels();
        Channel channel = channels[position];
        String channelId = channel.getId();

        AppLog.debug(logTag, "startChannel - " + channel.toString());

        boolean selectingAlreadyPlayingStation = false;
        SpeakerEnums.ZoneLayout currentZone = appController.getActiveZone();
        // A selection counts as already playing when all of these hold: the zone is playing or
        // paused, the service is KKBox, a current channel exists, and its id matches ignoring
        // case. In that case the now-playing screen is shown instead of restarting the channel.
        if ((playerManager.isPlaying(currentZone) ||
                playerManager.isPaused(currentZone)) &&
                playerManager.getMusicService(currentZone) == PlayerTypes.MusicService.KKBOX_MEDIA &&
                kkboxManager.getCurrentChannel() != null &&
                kkboxManager.getCurrentChannel().getId().equalsIgnoreCase(channelId)) {
            selectingAlreadyPlayingStation = true;
        }
        AppLog.debug(logTag, "startChannel - selectingAlreadyPlayingStation: " + selectingAlreadyPlayingStation + ", mPlayChannelTask: " + playChannelTask);

        // If the selected music station is already playing we don't need to play it again
        if (!selectingAlreadyPlayingStation) {
            playChannel(channel);
        } else {
            showNowPlayingFragment();
        }
    }

    private void playChannel(Channel channel) {
        // Only one start runs at a time. A second selection before onComplete clears the field
        // does nothing.
        if (playChannelTask == null) {

            playChannelTask = new ChannelLoadTask(getBroadcastManager(), this);
            playChannelTask.execute(channel);
        }
    }

    /**
     * Display the now playing fragment. This will switch the currently visible fragment to the now playing fragment.
     */
    private void showNowPlayingFragment() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.kkbox.now_playing_fragment");
        intent.putExtra("cancellable", false);
        getBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected boolean isItemPlayable(ListItemData item, int index) {
        SpeakerEnums.ZoneLayout currentZone = ApplicationSingleton.getInstance().getActiveZone();
        PlayerManager playerManager = PlayerManager.getInstance();

        // A row is marked only while the active zone is playing or paused on KKBox in channel
        // mode. The ids are then compared with equals, which is case-sensitive.
        if ((playerManager.isPlaying(currentZone) ||
                playerManager.isPaused(currentZone)) &&
                playerManager.getMusicService(currentZone) == PlayerTypes.MusicService.KKBOX_MEDIA &&
                kkboxManager.getPlayMode() == KKBoxTypes.PlaybackMode.CHANNEL_MODE) {
            Channel channel = kkboxManager.getCurrentChannel();
            if (channel != null) {
                String channelId = channel.getId();
                String payloadChannelId = (String) item.getPayload();
                // A null current channel id, or a payload that does not match, gives false.
                return (channelId != null && channelId.equals(payloadChannelId));
            }
        }
        return false;
    }

    /**
     * AsyncTask that loads playlists from the KKBoxManager
     */
    private class PlaylistLoadTask extends DefaultPriorityAsyncTask {
        /**
         * The task's own reference, which shadows the fragment field. It reaches the fragment only
         * through the broadcast intent.
         */
        private DmcaInfo resultSet;

        @Override
        protected void onPostExecute(Object result) {
            broadcastResult((ErrorCode) result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadPlaylists((Void[]) params);
        }

        protected ErrorCode loadPlaylists(Void... voids) {
            ErrorCode errorCode = ErrorCode.SUCCESS;

            try {
                // A KKBoxException is turned into its error code, which selects the failure
                // broadcast. In that case resultSet stays null.
                resultSet = kkboxManager.getPlayList();
            } catch (KKBoxException e) {
                errorCode = e.getErrorCode();
            }

            return errorCode;
        }

        protected void broadcastResult(ErrorCode errorCode) {
            // SUCCESS sends the playlists under getMoreDataAction. Any other code is sent under
            // the failure action with the code attached.
            if (errorCode == ErrorCode.SUCCESS) {
                Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", resultSet);
                intent.putExtra("NoMoreData", true);    // we always have a 'full' result set for playlists
                getBroadcastManager().sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                intent.setAction(shouldShowActionBar());
                intent.putExtra("error_code", errorCode);
                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }
}
