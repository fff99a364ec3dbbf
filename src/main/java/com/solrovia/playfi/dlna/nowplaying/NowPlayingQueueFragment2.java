/*
 * Shows the DLNA now-playing queue as a selectable list, loaded by LoadTracksTask and reloaded
 * whenever the queue-loaded broadcast arrives. A successful load is broadcast with a ResultSet
 * extra, readItemCount appends it to the tracks array, and buildItems turns that array into one
 * row per track with the ItemId as its payload. Tapping a row starts a PlayItemsTask over the
 * whole tracks array, unless that track is already the selected DLNA item; in that case the screen
 * backs out instead. Player events for the active zone, received between onResume and onPause,
 * refresh the list and the header.
 */
package com.solrovia.playfi.dlna.nowplaying;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.dlna.playback.PlayItemsTask;
import com.solrovia.playfi.dlna.ui.callback.Refreshable;
import com.solrovia.playfi.sdk.controller.MediaItem;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.dlna.DlnaErrorCode;
import com.solrovia.playfi.sdk.dlna.DlnaException;
import com.solrovia.playfi.sdk.dlna.DlnaManager;
import com.solrovia.playfi.sdk.dlna.ItemId;
import com.solrovia.playfi.sdk.player.EventListener;
import com.solrovia.playfi.sdk.player.PlaybackConstants;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.widget.BaseSelectableListFragment;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.apache.commons.lang3.ArrayUtils;

public class NowPlayingQueueFragment2 extends BaseSelectableListFragment implements Refreshable, EventListener {

    /**
     * Listens for the queue-loaded broadcast; it is replaced on each createContentView and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver queueReceiver;


    @Override
    protected View createContentView(Context context, ViewGroup root, Bundle savedInstanceState) {
        View rval = super.createContentView(context, root, savedInstanceState);


        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.playfi.sdk.dlna.now_playing_queue_tracks_loaded");
        if (queueReceiver != null) {
            getBroadcastManager().unregisterReceiver(queueReceiver);
        }
        queueReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.solrovia.playfi.sdk.dlna.now_playing_queue_tracks_loaded")) {
                    tracks = null;
                    try {
                        // Reloads the whole queue synchronously from DlnaManager. If getQueue
                        // throws, tracks stays null and buildItems(null) returns an empty list, so
                        // the list is cleared rather than left showing old rows.
                        tracks = dlnaManager.getQueue();
                    } catch (DlnaException e) {
                        e.printStackTrace();
                    }

                    setItems(buildItems(tracks));
                }
            }
        };
        // The receiver is registered on every content-view creation, replacing the receiver of the
        // previous view.
        getBroadcastManager().registerReceiver(queueReceiver, filter);

        return rval;
    }

    @Override
    protected String getLogTag() {
        return "DlnaNowPlayingQueueFragment";
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Dlna;
    }

    @Override
    protected int getPagerAdapter() {
        return 50;
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.dlna.now_playing_queue_tracks_fail";
    }

    /**
     * LoadTracksTask.reportResult sends successful loads with this action, carrying the tracks in
     * the ResultSet extra that readItemCount appends.
     */
    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.dlna.now_playing_queue_tracks_success";
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        return this.getString(R.string.Queue);
    }

    /**
     * Ignores request and id: each call returns a fresh LoadTracksTask that fetches the full
     * queue.
     */
    @Override
    protected PriorityAsyncTask createTask(int request, int id) {
        return new LoadTracksTask();
    }


    /**
     * private data
     */

    private boolean headerShown;

    /**
     * Set in onAttach; the receiver, the load task and the header getters all read it, so they
     * rely on the fragment having been attached.
     */
    DlnaManager dlnaManager;

    /**
     * Queue as last loaded, in list order. List positions index straight into it because
     * buildItems adds no header row while shouldShowShuffleHeader returns false; a header would
     * shift every position by one.
     */
    private ItemId[] tracks;

    /**
     * Non-null while a play request is in flight; refresh() clears it so that another track can be
     * started.
     */
    private PlayItemsTask playTrackTask;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        dlnaManager = DlnaManager.getInstance();
    }

    @Override
    protected void onItemSelected(AdapterView<?> adapterView, View v, int position, long id, ListItemData item) {
        // Only rows built from an ItemId that has a stream URL start playback; header rows and
        // tracks without a stream URL are ignored.
        if (item.getPayload() instanceof ItemId) {
            final ItemId track = (ItemId) item.getPayload();
            if (track.getStreamUrl() != null) {
                playTrack(position, item);
            }
        }
    }

    protected void playTrack(int position, ListItemData track) {
        final PlayerManager playerManager = PlayerManager.getInstance();
        final ItemId trackData = (ItemId) track.getPayload();

        // True only when the active zone is playing or prepared with DLNA media and DlnaManager's
        // selected item has the same item id as the tapped track. Example: tapping the track that
        // is already playing calls goBack instead of restarting it.
        final boolean selectingAlreadyPlayingTrack
                = (playerManager.isActive(ApplicationSingleton.getInstance().getActiveZone())
                || playerManager.isPrepared(ApplicationSingleton.getInstance().getActiveZone()))
                && playerManager.getMediaType(ApplicationSingleton.getInstance().getActiveZone()) == PlayerTypes.MusicService.DLNA_MEDIA
                && dlnaManager.getSelectedItem() != null
                && (dlnaManager.getSelectedItem().getItemId()).equals(trackData.getItemId());

        AppLog.debug(logTag, "startTrack " + "- selectingAlreadyPlayingTrack: " + selectingAlreadyPlayingTrack + ", mPlayTrackTask: " + playTrackTask);

        if (!selectingAlreadyPlayingTrack) {
            // Passes the whole queue plus the tapped position, so playback starts at that track
            // within the queue.
            startPlayTask(tracks, position);
        } else {
            goBack();
        }
    }

    private boolean startPlayTask(ItemId[] tracks, int position) {
        boolean rval = true;

        // Only one play task runs at a time: while playTrackTask is set, later taps start nothing
        // and return false until refresh() clears it.
        if (playTrackTask == null) {
            playTrackTask = new PlayItemsTask(tracks, this.getBroadcastManager(), this, true);
            playTrackTask.execute((Object[]) new Integer[]{position});
        } else {
            rval = false;
        }

        return rval;
    }

    @Override
    public void refresh() {
        playTrackTask = null;
    }

    private void goBack() {
        getActivity().onBackPressed();
    }

    @Override
    protected void onHeaderArtClicked() {
        goBack();
    }

    @Override
    protected boolean onItemLongClick(ListItemData item, int position) {
        final PlayerManager playerManager = PlayerManager.getInstance();

        // Returns false unless the active zone is prepared or playing DLNA media, a DLNA item is
        // selected and the row holds an ItemId.
        if (!(playerManager.isPrepared(ApplicationSingleton.getInstance().getActiveZone())
                || playerManager.isActive(ApplicationSingleton.getInstance().getActiveZone()))
                || playerManager.getMediaType(ApplicationSingleton.getInstance().getActiveZone()) != PlayerTypes.MusicService.DLNA_MEDIA
                || DlnaManager.getInstance().getSelectedItem() == null
                || !(item.getPayload() instanceof ItemId)) {
            return false;
        }
        final ItemId trackData = (ItemId) item.getPayload();

        // The match is by URL, not item id: the session's song URI is compared case-insensitively
        // with the track's stream URL, and a null on either side gives false.
        final MediaItem currentTrackData = playerManager.getSession(ApplicationSingleton.getInstance().getActiveZone());

        // true when this item is the track currently playing
        return currentTrackData != null
                && trackData.getStreamUrl() != null
                && currentTrackData.getSongURI() != null
                && currentTrackData.getSongURI().equalsIgnoreCase(trackData.getStreamUrl());
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        // The layout's root is cast to TextView, so generic_emptyview_text must have a TextView as
        // its root.
        View rval = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        ((TextView) rval).setText(R.string.No_Songs_Found);
        return rval;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return 0;
    }

    @Override
    public void onResume() {
        super.onResume();

        // now receiving player events
        PlayerManager.getInstance().addListener(this, ApplicationSingleton.getInstance().getActiveZone());
    }

    @Override
    public void onPause() {
        super.onPause();

        // no longer receiving player events
        PlayerManager.getInstance().removeListener(this, ApplicationSingleton.getInstance().getActiveZone());
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver added in createContentView so queue broadcasts stop reaching a
        // destroyed fragment.
        if (queueReceiver != null) {
            getBroadcastManager().unregisterReceiver(queueReceiver);
            queueReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    protected List<ListItemData> buildItems(Object results) {
        List<ListItemData> rval = new ArrayList<ListItemData>();
        if (results != null) {
            // results must be an ItemId[]; null gives an empty list.
            ItemId[] albums = (ItemId[]) results;
            final int numTracks = (albums != null) ? albums.length : 0;

            // headerShown limits the header to one appearance per fragment instance, even across
            // rebuilds; while shouldShowShuffleHeader returns false it is never added.
            if (!headerShown && numTracks > 0 && shouldShowShuffleHeader()) {
                // header
                ListItemData shuffleData = new ListItemData(com.solrovia.playfi.widget.ListItemType.LIST_ITEM_HEADER);
                shuffleData.setTitle(getResources().getString(getShuffleLabelRes()).toUpperCase(Locale.getDefault()));
                shuffleData.setEnabled(false);
                rval.add(shuffleData);

                headerShown = true;
            }

            for (int i = 0; i < numTracks; i++) {
                // A missing artist or title becomes an empty string so the row still renders; the
                // ItemId is kept as payload for onItemSelected and onItemLongClick.
                String artist = albums[i].getArtist() != null ? albums[i].getArtist() : "";
                String song = albums[i].getTitleName() != null ? albums[i].getTitleName() : "";

                // track list item
                ListItemData data = new ListItemData(com.solrovia.playfi.widget.ListItemType.LIST_ITEM_COUNT_TEXT_SUBTEXT_PLAYICON);
                data.setTitle(song);
                data.setLabel(artist);
                data.setPayload(albums[i]);
                rval.add(data);
            }
        }
        return rval;
    }

    @Override
    protected void saveResultSet(Bundle target, String resultSetKey) {
        // Saves the accumulated queue so that restoreResultSet can bring it back without a reload.
        target.putSerializable(resultSetKey, tracks);
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String resultSetKey) {
        tracks = (ItemId[]) savedInstanceState.getSerializable(resultSetKey);
    }

    @Override
    protected Object refreshTabs() {
        return tracks;
    }

    @Override
    protected void handleResultIntent(Intent intent) {
        Toast.makeText(getThemedContext(), "Load failure...", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int readItemCount(Intent intent) {
        // Appends each page to tracks and returns only the size of the new page. Example: with 3
        // tracks held and a page of 2, tracks grows to 5 and 2 is returned; a null page leaves the
        // contents unchanged and returns 0.
        ItemId[] moreTracks = (ItemId[]) intent.getSerializableExtra("ResultSet");
        if (tracks != null) {
            tracks = (ItemId[]) ArrayUtils.addAll(tracks, moreTracks);
        } else {
            tracks = moreTracks;
        }
        return moreTracks != null ? moreTracks.length : 0;
    }

    private boolean shouldShowShuffleHeader() {
        return false;
    }


    /**
     * Fetches the queue off the UI thread into its own tracks field, separate from the fragment's,
     * and reports the outcome by broadcast from onPostExecute.
     */
    private class LoadTracksTask extends DefaultPriorityAsyncTask {
        private ItemId[] tracks;

        @Override
        protected void onPostExecute(Object result) {
            reportResult((DlnaErrorCode) result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadTracks((Void[]) params);
        }

        protected DlnaErrorCode loadTracks(Void... params) {
            DlnaErrorCode rval = DlnaErrorCode.SUCCESS;
            try {
                tracks = dlnaManager.getQueue();
            } catch (DlnaException e) {
                // A DlnaException becomes its error code, which makes reportResult send the pop
                // broadcast instead of results.
                rval = e.getErrorEnum();
            }
            return rval;
        }

        protected void reportResult(DlnaErrorCode result) {
            // return the result data (tracks) to our paging adapter via the broadcast report
            if ((result == DlnaErrorCode.SUCCESS) && (tracks != null)) {
                Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", tracks);
                // The whole queue arrives as one page, so NoMoreData is always true here.
                intent.putExtra("NoMoreData", true);
                getBroadcastManager().sendBroadcast(intent);
            } else {
                // done, tell the paging adapter to remove this fragment (no result data!)
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.dlna.pop_now_playing_queue_fragment");
                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }

    @Override
    protected boolean shouldShowSingleTab() {
        // The header is shown only when DlnaManager has a selected item; the header text and art
        // getters below read from that item directly.
        return dlnaManager.getSelectedItem() != null;

    }

    @Override
    protected boolean shouldShowPrimaryArt() {
        return true;
    }

    @Override
    protected String getHeaderText1() {
        return dlnaManager.getSelectedItem().getTitleName();
    }

    @Override
    protected String getHeaderText2() {
        return dlnaManager.getSelectedItem().getArtist();
    }

    @Override
    protected String getHeaderText3() {
        return dlnaManager.getSelectedItem().getAlbum();
    }

    @Override
    protected String getOffscreenLimit() {
        return dlnaManager.getSelectedItem().getAlbumArtUri();
    }

    @Override
    protected String getHeaderBackgroundArtUrl() {
        return dlnaManager.getSelectedItem().getAlbumArtUri();
    }

    private int getShuffleLabelRes() {
        return R.string.Shuffle;
    }

    @Override
    public void onEvent(SpeakerEnums.ZoneLayout zoneLayout, PlayerTypes.MusicService musicService, PlaybackConstants.PlaybackEvent playbackEvent) {
        try {
            // PLAY_STARTED for the active zone's DLNA playback means a new selected item, so the
            // header is rebuilt along with the list. END_OF_TRACK is handled for any zone and
            // service and only refreshes the list.
            if (zoneLayout == ApplicationSingleton.getInstance().getActiveZone()
                    && musicService == PlayerTypes.MusicService.DLNA_MEDIA
                    && playbackEvent == PlaybackConstants.PlaybackEvent.PLAY_STARTED) {
                // playback started, update the queue table
                refreshAdapter(false);
                reinitializeHeader();

            } else if (playbackEvent == PlaybackConstants.PlaybackEvent.END_OF_TRACK) {
                // moved to the next song
                refreshAdapter(false);
            }

        } catch (Exception ex) {
            // Exceptions are caught here so that a failed refresh does not escape onEvent to its
            // caller.
            ex.printStackTrace();
        }
    }
}
