/*
 * Base for Tidal track list screens. Pages are loaded by AsyncLoaderTask, which calls fetchTracks
 * on the fetcher held in a TidalServiceProvider, here this fragment, and broadcasts either the
 * page or the error. readItemCount appends each page to trackResults. buildItems turns those
 * tracks into rows whose layout depends on isTidalFragmentShown. Selecting a row starts a
 * PlayTrackTask over all loaded tracks, unless that track is already playing in the active zone,
 * in which case the now-playing action is broadcast. Playback events, registered between onResume
 * and onPause, refresh the list, and subclasses change behaviour through isQueueMode, isEditMode
 * and the resource getters.
 */
package com.solrovia.playfi.tidal.ui.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources.Theme;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.EventListener;
import com.solrovia.playfi.sdk.player.PlaybackConstants;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.sdk.tidal.ImageUrls;
import com.solrovia.playfi.sdk.tidal.Task;
import com.solrovia.playfi.sdk.tidal.TidalErrorCode;
import com.solrovia.playfi.sdk.tidal.TidalException;
import com.solrovia.playfi.sdk.tidal.TidalService;
import com.solrovia.playfi.sdk.tidal.Track;
import com.solrovia.playfi.sdk.tidal.TrackResultSet;
import com.solrovia.playfi.tidal.task.PlayTrackTask;
import com.solrovia.playfi.tidal.ui.listeners.GenresListener;
import com.solrovia.playfi.tidal.ui.listeners.SelectionListener;
import com.solrovia.playfi.widget.AsyncTaskExecutorService;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ExecutableTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Provides base functionality for all tidal track list fragments.  Includes functionality for loading data, handling
 * item click to start playback.
 */
public abstract class AbsTracksFragment extends TidalMediaMenuFragment implements EventListener, Task, GenresListener,
        TrackPageFetcher, AsyncTaskExecutorService.TaskCallback {

    /**
     * Every page loaded so far, merged by readItemCount; null before the first page and again
     * after a play start in queue mode, which forces a full reload.
     */
    protected TrackResultSet trackResults;
    protected TidalService tidalManager;
    protected ApplicationSingleton deviceManager;
    /**
     * The play request in progress; startPlayTask starts nothing while it is set, and
     * onGenresLoaded clears it.
     */
    private PlayTrackTask playTrackTask;
    /**
     * Set in onAttach and used to register for playback events in onResume and to unregister in
     * onPause.
     */
    private PlayerManager playerManager;

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Tidal;
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        ((TextView) view).setText(getEmptyTextResId());
        return view;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return -1;
    }

    @Override
    protected int getPagerAdapter() {
        return 20;
    }

    @Override
    protected Object refreshTabs() {
        // The accumulated tracks handed back here are the data set that buildItems casts to
        // TrackResultSet.
        return trackResults;
    }

    @Override
    public void onAttach(Context context) {
        AppLog.debug(logTag, "onAttach this [" + this + "]");
        super.onAttach(context);

        playerManager = PlayerManager.getInstance();
        deviceManager = ApplicationSingleton.getInstance();
        tidalManager = TidalService.getInstance();
    }

    @Override
    protected Drawable getCurrentItem() {
        TypedValue typedValue = new TypedValue();
        Theme theme = getThemedContext().getTheme();

        int drawableResId;
        theme.resolveAttribute(R.attr.ab_main_icon, typedValue, true);
        drawableResId = typedValue.resourceId;

        return ApplicationSingleton.getInstance().combineImages(getResources(), R.drawable.generic_noskin_ic_arrow_back_small, drawableResId);
    }

    @Override
    protected void handleResultIntent(Intent result) {
        // The failure intent is reused with only its action changed, so its error extras go out
        // with the load-failure broadcast.
        result.setAction("com.solrovia.playfi.tidal.launch_load_failure_intent_action");
        getBroadcastManager().sendBroadcast(result);
    }

    @Override
    protected int readItemCount(Intent intent) {
        TrackResultSet resultSet = (TrackResultSet) intent.getSerializableExtra("ResultSet");

        //Incrementally load tracks
        if (trackResults != null) {
            // A later page is appended to the held tracks, keeping the new page's offset and total
            // but the etag of the set already held; 50 held plus 50 at offset 50 gives 100 tracks
            // with offset 50.
            TrackResultSet segment = new TrackResultSet();
            segment.setTotalNumberOfItems(resultSet.getTotalNumberOfItems());
            segment.setOffset(resultSet.getOffset());
            segment.setTracks((Track[]) ArrayUtils.addAll(trackResults.getTracks(), resultSet.getTracks()));
            segment.setEtag(trackResults.getETag());
            trackResults = segment;
        } else {
            trackResults = resultSet;
        }

        // Only the new page is counted, so the example above returns 50, not 100.
        Track[] tracks = resultSet.getTracks();

        //If in queue mode and the loaded tracks came back null, ask to pop the now playing and queue fragments.
        if (isQueueMode() && tracks == null) {
            Intent popNowPlayingQueue = new Intent();
            popNowPlayingQueue.setAction("com.solrovia.playfi.tidal.pop_now_playing_and_queue_fragment");
            getBroadcastManager().sendBroadcast(popNowPlayingQueue);
        }

        // Edit-mode screens rebuild the options menu once each new page is in.
        if (isEditMode() && getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
        return tracks != null ? tracks.length : 0;
    }

    @Override
    protected void saveResultSet(Bundle bundle, String tag) {
        bundle.putSerializable(tag, trackResults);
    }

    @Override
    protected void restoreResultSet(Bundle bundle, String tag) {
        trackResults = (TrackResultSet) bundle.getSerializable(tag);
    }

    @Override
    public void onGenresLoaded() {
        // Clearing the task lets the next row selection start playback again.
        playTrackTask = null;
        // Outside queue mode, and until the base reports no more data, the next 50 tracks are
        // requested from the current offset and this fragment is set as TidalService's event
        // listener.
        if (!isQueueMode() && !noMoreData) {
            executeTask(offset, 50);
            tidalManager.setEventListener(this);
        }
    }

    @Override
    public void run() {
        // Called through the Task interface; it cancels whatever load the base class has running.
        cancelTask();
    }

    @Override
    protected List<ListItemData> buildItems(Object dataSet) {
        ArrayList<ListItemData> selectionList = new ArrayList<>();
        // A null data set yields an empty list.
        if (dataSet != null) {
            Track[] trackArray = ((TrackResultSet) dataSet).getTracks();
            int trackCount = trackArray != null ? trackArray.length : 0;

            // Read once per build: the queue position of the playing track and whether the active
            // zone is idle decide which rows are enabled in queue mode.
            int selectedTrackIndex = tidalManager.getCurrentTrackIndex();

            SpeakerEnums.ZoneLayout zone = deviceManager.getActiveZone();
            boolean zoneAvailable = !playerManager.isPlaying(zone) && !playerManager.isPaused(zone);

            for (int i = 0; i < trackCount; i++) {
                // Null entries get no row, so after a gap the row positions fall behind the array
                // indices; toTrackIndex maps them back.
                if (trackArray[i] != null) {
                    Track track = trackArray[i];

                    String trackTitle = track.getTitle();
                    long trackId = track.getId();
                    // The flag taken from isAllowStreaming decides whether a row is enabled, and
                    // onItemSelected checks it before playing.
                    boolean isTrackExplicit = track.isAllowStreaming();
                    // A missing artist or album gives empty names, id 0 and no cover URL instead
                    // of failing.
                    String artistName = (track.getArtist() != null)
                            ? track.getArtist().getName()
                            : "";
                    String albumTitle = (track.getAlbum() != null)
                            ? track.getAlbum().getName()
                            : "";

                    long albumID = (track.getAlbum() != null)
                            ? track.getAlbum().getId()
                            : 0;

                    long artistID = (track.getArtist() != null)
                            ? track.getArtist().getId()
                            : 0;

                    ListItemData item = null;

                    String imageUrl = (track.getAlbum() != null)
                            ? ImageUrls.getImageUrl((track.getAlbum().getCover()),
                                    ImageUrls.ImageType.TYPE_ALBUM, ImageUrls.ImageSize.SIZE_SMALL)
                            : null;
                    // The list kind picks the row layout: cover and artist for normal lists, a
                    // count row for albums, and a count row with the artist for playlists.
                    switch (isTidalFragmentShown()) {
                        case TYPE_NORMAL:
                            item = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU);
                            item.setCaption(imageUrl);
                            item.setLabel(artistName);
                            break;
                        case TYPE_ALBUM:
                            item = new ListItemData(ListItemType.LIST_ITEM_COUNT_TEXT_PLAYICON_CONTEXT_MENU);
                            break;
                        case TYPE_PLAYLIST:
                            item = new ListItemData(ListItemType.LIST_ITEM_COUNT_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU);
                            item.setLabel(artistName);
                            break;
                    }

                    if (item != null) {
                        item.setTitle(trackTitle);
                        if (isQueueMode() && isTrackExplicit) {
                            // In queue mode a row is enabled when the zone is neither playing nor
                            // paused, or when the row lies before the playing track; with the
                            // playing track at index 3 and the zone busy, rows 0 to 2 are enabled.
                            boolean playItemEnabled = zoneAvailable || i < selectedTrackIndex;
                            item.setExpanded(playItemEnabled);
                            item.setClickable(playItemEnabled);
                        } else {
                            // Outside queue mode the row is enabled only when the flag is false.
                            item.setExpanded(!isTrackExplicit);
                            item.setClickable(!isTrackExplicit);
                        }

                        item.setColumns(getItemMenuResId());
                        // Ids are stored as strings, and album and artist ids are 0 when missing.
                        item.setPayload(new TidalMediaMenuFragment.TrackItem(trackTitle, trackId + "", artistName, albumTitle, isTrackExplicit, albumID + "", artistID + "", imageUrl));
                        selectionList.add(item);
                    }
                }
            }
        }
        return selectionList;
    }

    /**
     * @return The kind of track list, which picks the layout of each item
     */
    protected TrackListType isTidalFragmentShown() {
        return TrackListType.TYPE_NORMAL;
    }

    /**
     * @return The menu resource id for this fragment's item
     */
    protected int getItemMenuResId() {
        return R.menu.tidal_track_list_item_menu;
    }

    protected int getEmptyTextResId() {
        return R.string.Tidal_No_Tracks_Found;
    }

    /**
     * @return true to refresh the options menu after each load and to not match the playing track outside queue mode.
     */
    protected boolean isEditMode() {
        return false;
    }

    @Override
    protected boolean onItemLongClick(ListItemData clickedItem, int position) {
        // A row can match only while the active zone is playing or paused Tidal media and a
        // current track exists.
        if ((PlayerManager.getInstance().isPlaying(ApplicationSingleton.getInstance().getActiveZone()) ||
                PlayerManager.getInstance().isPaused(ApplicationSingleton.getInstance().getActiveZone())) &&
                PlayerManager.getInstance().getMediaType(ApplicationSingleton.getInstance().getActiveZone()) == PlayerTypes.MusicService.TIDAL_MEDIA &&
                TidalService.getInstance().getCurrentTrack() != null) {

            TrackItem item = (TrackItem) clickedItem.getPayload();

            // Outside queue mode the track id alone must match, and edit mode never matches; in
            // queue mode the queue index must match too, so a repeated track matches only at its
            // queued position.
            if (!isQueueMode()) {
                return !isEditMode() && (Integer.valueOf(item.getId()) ==
                        TidalService.getInstance().getCurrentTrack().getId());
            } else {
                return Integer.valueOf(item.getId()) ==
                        TidalService.getInstance().getCurrentTrack().getId() &&
                        TidalService.getInstance().getCurrentTrackIndex() == position;
            }
        }

        return false;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData clickedItem) {
        if (clickedItem != null && clickedItem.getPayload() != null) {
            // Only rows whose payload flag is set start playback.
            if (((TrackItem) clickedItem.getPayload())
                    .isExplicit()) {
                playTrack(position, clickedItem);
            }
        }
    }

    /**
     * Attempts to play the track selected from the list view.
     * If it's the same track as what is currently playing, then don't play the track, just show
     * now playing.
     *
     * @param position        The position of the currently selected item
     * @param selectedDataSet The item that was clicked on
     */
    protected void playTrack(int position, ListItemData selectedDataSet) {

        PlayerManager playerManager = PlayerManager.getInstance();

        boolean selectingAlreadyPlayingTrack = false;
        TrackItem item = (TrackItem) selectedDataSet.getPayload();
        // The same matching rules as onItemLongClick decide whether the tap refers to the track
        // already playing.
        if ((playerManager.isPaused(deviceManager.getActiveZone()) ||
                playerManager.isPlaying(deviceManager.getActiveZone())) &&
                playerManager.getMediaType(deviceManager.getActiveZone()) == PlayerTypes.MusicService.TIDAL_MEDIA &&
                tidalManager.getCurrentTrack() != null) {
            if (isQueueMode()) {
                // Compares the position of the current item in relation to the item that is now playing
                // If they match, then the item is currently playing.
                selectingAlreadyPlayingTrack = Integer.valueOf(item.getId()) ==
                        tidalManager.getCurrentTrack().getId() &&
                        tidalManager.getCurrentTrackIndex() == position;
            } else {
                // The user selected a track that is the same as what is currently playing
                selectingAlreadyPlayingTrack = !isEditMode() && (Integer.valueOf(item.getId()) ==
                        TidalService.getInstance().getCurrentTrack().getId());
            }
        }
        AppLog.debug(logTag, "startTrack - selectingAlreadyPlayingTrack: " + selectingAlreadyPlayingTrack + ", mPlayTrackTask: " + playTrackTask);
        if (!selectingAlreadyPlayingTrack) {
            // The task gets its own ArrayList built from the loaded tracks, with the array index
            // of the clicked row as the start index.
            startPlayTask(new ArrayList<Track>(Arrays.asList(trackResults.getTracks())), toTrackIndex(position));
        } else {
            showNowPlaying();
        }
    }

    /**
     * The index in the track array of the row at this position; buildItems skips null tracks.
     */
    private int toTrackIndex(int position) {
        // Counts non-null entries until the row is reached; with [A, null, B], row 1 maps to index
        // 2, and a row past the last entry returns the position unchanged.
        Track[] tracks = trackResults.getTracks();
        for (int i = 0, row = 0; tracks != null && i < tracks.length; i++) {
            if (tracks[i] != null && row++ == position) {
                return i;
            }
        }
        return position;
    }

    private void startPlayTask(List<Track> trackList, int position) {
        // A tap while a play task is still held is ignored.
        if (playTrackTask == null) {
            playTrackTask = new PlayTrackTask(trackList, getBroadcastManager(), this);
            playTrackTask.execute(position);
        }
    }

    private void showNowPlaying() {
        Intent nowPlayingIntent = new Intent();
        nowPlayingIntent.setAction("com.solrovia.playfi.tidal.now_playing_fragment");
        getBroadcastManager().sendBroadcast(nowPlayingIntent);
    }

    /**
     * @return flag if the current track list belong to the now playing queue
     */
    protected boolean isQueueMode() {
        return false;
    }

    @Override
    public void onResume() {
        AppLog.debug(logTag, "onResume this [" + this + "]");
        super.onResume();
        // Playback events reach onEvent only while the fragment is resumed.
        playerManager.addListener(this, deviceManager.getActiveZone());
    }

    @Override
    public void onPause() {
        AppLog.debug(logTag, "onPause this [" + this + "]");
        super.onPause();
        playerManager.removeListener(this, deviceManager.getActiveZone());
    }

    @Override
    public void onEvent(SpeakerEnums.ZoneLayout zone, PlayerTypes.MusicService mediaType, PlaybackConstants.PlaybackEvent event) {
        // A Tidal play start in the active zone clears and reloads the whole list in queue mode;
        // elsewhere it only refreshes the adapter, so row state follows the new track.
        if (zone == deviceManager.getActiveZone() && mediaType == PlayerTypes.MusicService.TIDAL_MEDIA &&
                event == PlaybackConstants.PlaybackEvent.PLAY_STARTED) {
            if (isQueueMode()) {
                trackResults = null;
                reloadListView();
            } else {
                refreshAdapter(false);
            }
        } else if (isQueueMode() && trackResults != null && trackResults.getTracks() != null &&
                tidalManager.getCurrentTrackIndex() == trackResults.getTracks().length - 1 &&
                zone == deviceManager.getActiveZone() && mediaType == PlayerTypes.MusicService.TIDAL_MEDIA &&
                event == PlaybackConstants.PlaybackEvent.END_OF_TRACK && !playerManager.isPlaying(zone) &&
                !playerManager.isPaused(zone) && isQueueMode()) {
            // Reached when the last queued track ends in the active Tidal zone and the zone is
            // neither playing nor paused: a notice is shown and the queue screen is asked to
            // close.
            Toast.makeText(getActivity().getApplicationContext(), R.string.Reached_the_end_of_the_playlist, Toast.LENGTH_SHORT).show();
            Intent popNowPlayingQueue = new Intent();
            popNowPlayingQueue.setAction("com.solrovia.playfi.tidal.pop_now_playing_queue_fragment");
            getBroadcastManager().sendBroadcast(popNowPlayingQueue);
        }
    }

    @Override
    protected Class<? extends ExecutableTask> getTaskClass() {
        return AsyncLoaderTask.class;
    }

    @Override
    protected Object getTaskParams() {
        // This TidalService is the value that AsyncLoaderTask.setExtra accepts.
        return TidalService.getInstance();
    }

    @Override
    protected Object getTaskConfig() {
        // The provider points back at this fragment as the fetcher, so the loader task ends up
        // calling this class's fetchTracks; setPayload expects exactly this type.
        TidalServiceProvider tidalService = new TidalServiceProvider();
        tidalService.setFetcher(this);
        return tidalService;
    }

    @Override
    protected String getTaskTag() {
        return null;
    }

    @Override
    protected AsyncTaskExecutorService.TaskCallback getTaskListener() {
        return this;
    }

    @Override
    public boolean shouldContinue(String tag, Intent intent) {
        AppLog.info(getLogTag(), "onIncrementalLoadFailure");
        // Returns true for every tag and intent.
        return true;
    }

    @Override
    public int onResult(String tag, Object result, Intent onResultIntent, boolean continueIncremental) {
        AppLog.info(getLogTag(), "onIncrementalLoadSuccess");

        int count = 0;
        // A page with tracks is passed to TidalService.setQueue and its size is returned; a null,
        // non-track or empty result gives 0.
        if (result != null && result instanceof TrackResultSet) {
            TrackResultSet trackResultSet = (TrackResultSet) result;
            if (trackResultSet.getTracks() != null) {
                Track[] trackList = ((TrackResultSet) result).getTracks();
                TidalService.getInstance().setQueue(Arrays.asList(trackList), false, true);
                count = ((TrackResultSet) result).getTracks().length;
            }
        }

        return count;
    }

    @Override
    public void onFinished(String tag) {
        AppLog.info(getLogTag(), "onIncrementalLoadCanceled");
    }

    @Override
    public SelectionListener getTrackMenuCallbacks() {
        // No selection callbacks are supplied by this base class.
        return null;
    }

    /**
     * Loads one page of tracks and broadcasts it. Every setter must be applied before it runs,
     * because loadTracks reads tidalService and tidalManager, and broadcastResult reads
     * broadcastManager and both actions.
     */
    public static class AsyncLoaderTask extends DefaultPriorityAsyncTask implements ExecutableTask {
        private int offset;
        private int limit;
        private TidalService tidalManager;
        private TidalServiceProvider tidalService;
        private TrackResultSet resultSet;
        private com.solrovia.playfi.sdk.tidal.Error error;

        private LocalBroadcastManager broadcastManager;
        private String successAction;
        private String errorAction;

        @Override
        protected void onPostExecute(Object o) {
            // The code returned by doInBackground arrives as an Object and is cast back before
            // broadcasting.
            TidalErrorCode result = (TidalErrorCode)o;
            broadcastResult(result);
        }

        @Override
        protected TidalErrorCode doInBackground(Object[] voids) {
            return loadTracks((Void[]) voids);
        }

        protected TidalErrorCode loadTracks(Void... params) {
            TidalErrorCode result = TidalErrorCode.SUCCESS;
            try {
                // A TidalException is turned into its error code and error object, and no page is
                // kept.
                resultSet = tidalService.getFetcher().fetchTracks(tidalManager, offset, limit, tidalService.getFetchArgument());
            } catch (TidalException e) {
                result = e.getErrorEnum();
                error = e.getError();
            }
            return result;
        }

        protected void broadcastResult(TidalErrorCode result) {
            if (result == TidalErrorCode.SUCCESS) {
                // Broadcast the result set object
                Intent intent = new Intent();
                intent.setAction(successAction);
                intent.putExtra("ResultSet", resultSet);
                Track[] trackArray = resultSet.getTracks();
                int trackCount = trackArray != null ? trackArray.length : 0;
                // End of data is flagged when offset plus count reaches the total or when the page
                // is empty; offset 100 with 20 tracks and a total of 120 is the end, as is offset
                // 40 with 0 tracks.
                intent.putExtra("NoMoreData",
                        trackCount + resultSet.getOffset() == resultSet.getTotalNumberOfItems() ? true :
                                (trackCount == 0) ? true : false);
                broadcastManager.sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                // Failures go out under the action given through setFinishedAction.
                intent.setAction(errorAction);
                intent.putExtra("error_code_enum", result);
                intent.putExtra("error_code", error);
                broadcastManager.sendBroadcast(intent);
            }
        }


        @Override
        public void setExtra(Object extra) {
            // Anything other than a TidalService is ignored and the previous value is kept.
            if (extra instanceof TidalService) {
                tidalManager = (TidalService) extra;
            }
        }

        @Override
        public void setStartIndex(int startIndex) {
            offset = startIndex;
        }

        @Override
        public void setItemCount(int itemCount) {
            limit = itemCount;
        }

        @Override
        public void setBroadcastManager(LocalBroadcastManager localBroadcastManager) {
            // A null manager keeps the one set earlier.
            if (localBroadcastManager != null) {
                broadcastManager = localBroadcastManager;
            }
        }

        @Override
        public void setSuccessAction(String action) {
            successAction = action;
        }

        @Override
        public void setFinishedAction(String action) {
            errorAction = action;
        }

        @Override
        public void setPayload(Object payload) {
            // The payload must be a TidalServiceProvider, otherwise the cast throws
            // ClassCastException.
            tidalService = (TidalServiceProvider) payload;
        }
    }

    public enum TrackListType {
        /**
         * TYPE_NORMAL is the default returned by isTidalFragmentShown.
         */
        TYPE_NORMAL,
        TYPE_ALBUM,
        TYPE_PLAYLIST;
    }
}
