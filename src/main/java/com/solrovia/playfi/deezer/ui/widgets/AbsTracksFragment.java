/*
 * Base for Deezer track lists: loads pages of tracks, shows them as rows and starts playback from
 * a tapped row. AsyncLoaderTask runs a loader made by TrackLoaderFactory in the background and
 * broadcasts the page under "ResultSet" with a "NoMoreData" flag, or an error action.
 * readItemCount merges each page into resultSet, and buildItems turns tracks into rows whose
 * ContextItem payload marks them as playable. A tap either starts a PlayTracksTask or, for the
 * track already playing, broadcasts a request for the now-playing queue. Between onResume and
 * onPause the fragment listens to player events on the active zone and refreshes or reloads the
 * list.
 */
package com.solrovia.playfi.deezer.ui.widgets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.deezer.tasks.PlayTracksTask;
import com.solrovia.playfi.deezer.ui.AlertDialogFragment;
import com.solrovia.playfi.deezer.ui.DeezerArtistEvents;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.deezer.DeezerCallback;
import com.solrovia.playfi.sdk.deezer.DeezerErrorCode;
import com.solrovia.playfi.sdk.deezer.DeezerException;
import com.solrovia.playfi.sdk.deezer.DeezerService;
import com.solrovia.playfi.sdk.deezer.DeezerTrack;
import com.solrovia.playfi.sdk.deezer.Track;
import com.solrovia.playfi.sdk.player.EventListener;
import com.solrovia.playfi.sdk.player.PlaybackConstants;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.widget.AsyncTaskExecutorService;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ExecutableTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.apache.commons.lang3.StringUtils;

public abstract class AbsTracksFragment
        extends DeezerContextMenuFragment
        implements DeezerArtistEvents.Refreshable, DeezerTrackListener, DeezerCallback, EventListener, AsyncTaskExecutorService.TaskCallback {

    /**
     * Chooses the row layout in buildItems: whether a row shows a count and whether it shows the
     * artist/album subtitle.
     */
    public enum TrackListType {
        TYPE_NORMAL, TYPE_ALBUM, TYPE_RECOMMENDED, TYPE_PLAYLIST, TYPE_CHARTS, TYPE_SEARCH_TRACK
    }

    /**
     * All tracks loaded so far across pages; it is saved and restored with instance state and is
     * cleared in playlist mode when playback starts.
     */
    protected DeezerTrack resultSet;

    protected DeezerService deezerManager;

    private PlayerManager playerManager;
    private ApplicationSingleton playerController;
    /**
     * Stays set after the first playback start, so later taps start nothing until refresh() clears
     * it.
     */
    private PlayTracksTask playTrackTask;

    @Override
    public void onAttach(Context context) {
        AppLog.debug(logTag, "onAttach this [" + this + "]");
        super.onAttach(context);
        playerManager = PlayerManager.getInstance();
        playerController = ApplicationSingleton.getInstance();
        deezerManager = DeezerService.getInstance();
    }

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        View view = super.createContentView(context, container, savedInstanceState);

        // The shuffle header takes list position 0, so every track row sits one position later
        // than its track index; onItemSelected and playTrackAt allow for this.
        if (shouldShowSingleTab()) {
            // Add shuffle header
            View header = View.inflate(context, R.layout.generic_list_item_shuffle, null);
            ApplicationSingleton.applyDefaultPadding(header);
            getListView().addHeaderView(header);
        }

        return view;
    }

    @Override
    protected List<ListItemData> buildItems(Object result) {
        List<ListItemData> items = new ArrayList<ListItemData>();
        if (result != null) {
            List<Track> tempList = ((DeezerTrack)result).getTracks();
            // A null track list is treated as empty, giving no rows.
            final int count = tempList != null ? tempList.size() : 0;
            for (int i = 0; i < count; i++) {
                // Null entries produce no row at all.
                if (tempList.get(i) != null) {
                    Track track = tempList.get(i);
                    String title = track.getTitle();
                    boolean readable = track.isReadable();
                    // When the artist or album is missing, names and artwork fall back to empty
                    // strings and the album count to 0.
                    String artistName = track.getArtist() != null ? track.getArtist().getArtistName() : "";
                    String albumName = track.getAlbum() != null ? track.getAlbum().getAlbumTitle() : "";
                    int albumCount = track.getArtist() != null ? track.getArtist().getArtistNoOfAlbums() : 0;
                    String artwork = track.getArtist() != null ? track.getArtist().getThumbnailUrl() : "";

                    // Subtitle is "artist - album", leaving out whichever part is empty
                    String subtitle = "";
                    // For example, artist "A" with album "B" gives "A - B", album "B" alone gives
                    // "B", and neither gives "".
                    if (!StringUtils.isBlank(artistName)) {
                        subtitle = artistName;
                    }
                    if (!StringUtils.isBlank(albumName)) {
                        if (!StringUtils.isBlank(subtitle)) {
                            subtitle += " - ";
                        }
                        subtitle += albumName;
                    }

                    ListItemData itemData;
                    // Normal, playlist and charts rows show a count and the subtitle; album and
                    // recommended rows show a count but no subtitle; search rows show the subtitle
                    // but no count.
                    switch (getListType()) {
                        case TYPE_NORMAL:
                        case TYPE_PLAYLIST:
                        case TYPE_CHARTS:
                            itemData = new ListItemData(ListItemType.LIST_ITEM_COUNT_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU);
                            itemData.setLabel(subtitle);
                            break;
                        case TYPE_ALBUM:
                        case TYPE_RECOMMENDED:
                            itemData = new ListItemData(ListItemType.LIST_ITEM_COUNT_TEXT_PLAYICON_CONTEXT_MENU);
                            break;
                        case TYPE_SEARCH_TRACK:
                            itemData = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU);
                            itemData.setLabel(subtitle);
                            break;
                        default:
                            itemData = null;
                            break;
                    }

                    itemData.setTitle(title);
                    // The context-menu resource is set for every row and replaced by -1 below for
                    // rows that cannot be played.
                    itemData.setColumns(getTrackMenuRes());

                    // A readable track gets a payload built from itself; a missing album or artist
                    // gives -1 for its id and "" for its cover.
                    if (readable) {
                        itemData.setPayload(new ContextItem(track.getTitle(), track.getId(),
                                                            artistName, albumName, track.isReadable(),
                                                            track.getAlbum() != null ? track.getAlbum().getAlbumId() : -1L, track.getArtist() != null ? track.getArtist().getArtistId() : -1L,
                                                            getDefaultAlbumId(), albumCount,
                                                            track.getAlbum() != null ? track.getAlbum().getAlbumCover() : "",
                                                            artwork, getDefaultCoverUrl(),
                                                            (track.getAlbum() != null) ? track.getAlbum().getCoverBig() : ""));
                        itemData.setExpanded(false);
                        itemData.setClickable(false);
                    } else if (track.getAlternative() != null) {
                        Track alternative = track.getAlternative();
                        itemData.setPayload(new ContextItem(alternative.getTitle(), alternative.getId(),
                                                            artistName, albumName, alternative.isReadable(),
                                                            alternative.getAlbum() != null ? alternative.getAlbum().getAlbumId() : -1L, alternative.getArtist() != null ? alternative.getArtist().getArtistId() : -1L,
                                                            getDefaultAlbumId(), albumCount,
                                                            alternative.getAlbum() != null ? alternative.getAlbum().getAlbumCover() : "",
                                                            artwork, getDefaultCoverUrl(),
                                                            (alternative.getAlbum() != null) ? alternative.getAlbum().getCoverBig() : ""));
                        itemData.setExpanded(false);
                        itemData.setClickable(false);
                    } else {
                        // With neither a readable track nor an alternative, the row has no payload
                        // and no menu, and onItemSelected shows the unavailable dialog for it.
                        itemData.setExpanded(true);
                        itemData.setClickable(true);
                        itemData.setColumns(-1);
                    }
                    items.add(itemData);
                }
            }
        }
        return items;
    }

    /**
     * Subclasses can override this and getDefaultAlbumId; both values go into every ContextItem
     * built above.
     */
    protected String getDefaultCoverUrl() { return ""; }

    protected long getDefaultAlbumId() { return -1L; }

    protected TrackListType getListType() {
        return TrackListType.TYPE_NORMAL;
    }

    /**
     * A negative value means no options menu is inflated.
     */
    protected abstract int getOptionsMenuRes();

    @Override
    protected void onItemSelected(AdapterView<?> adapterView, View view, int position, long rowId, ListItemData listItem) {
        // Position 0 is the shuffle header only when shouldShowSingleTab() adds one; in that case
        // a random playable track is started.
        if (shouldShowSingleTab() && position == 0 && resultSet != null) {
            List<Track> tracks = resultSet.getTracks();
            if (tracks != null && !tracks.isEmpty()) {
                Random rng = new Random(System.nanoTime());
                // Makes as many random draws as there are tracks, and a track can be drawn more
                // than once. For example, with 3 tracks of which one is playable, each of the 3
                // draws has a 1-in-3 chance, so the loop can fail and the unavailable dialog is
                // shown.
                for (int i = 0; i < tracks.size(); i++) {
                    int index = rng.nextInt(resultSet.getTracks().size());
                    Track track = tracks.get(index);
                    if (track.isReadable() || track.getAlternative() != null) {
                        // Passes a track index rather than a row position; playTrackAt treats a
                        // null item as shuffle and uses the index as given, while a non-null item
                        // has one taken off for the header.
                        playTrackAt(index, listItem);
                        return;
                    }
                }
                showTrackUnavailableDialog();
            }
        } else if (listItem != null) {
            // A null payload marks a row that buildItems found unplayable.
            if (listItem.getPayload() == null) {
                showTrackUnavailableDialog();
            } else if (((ContextItem) listItem.getPayload()).getFavorited()) {
                // Playback starts only when the payload's getFavorited() returns true; when it
                // returns false the tap does nothing.
                playTrackAt(position, listItem);
            }
        }
    }

    private void showTrackUnavailableDialog() {
        Intent intent = new Intent();
        intent.putExtra("alert_dialog_title", getResources().getString(R.string.Track_Unavailable));
        intent.putExtra("alert_dialog_message", getResources().getString(R.string.Track_Unavailable_Message));
        intent.putExtra("alert_dialog_positive_button_text", getResources().getString(R.string.OK));
        intent.putExtra("alert_dialog_task_enum", AlertDialogFragment.AlertTask.TRACK_UNAVAILABLE);
        intent.setAction("com.solrovia.playfi.deezer.launch_alert_dialog");
        getBroadcastManager().sendBroadcast(intent);
    }

    private void playTrackAt(int index, ListItemData clickedItem) {
        PlayerManager playerManager = PlayerManager.getInstance();
        boolean shuffle = false;
        // With the header present, a tapped row's position is one past its track index, so row 3
        // plays track 2. A null item means the shuffle header: shuffle is set and the service is
        // switched with setOffline(true).
        if (shouldShowSingleTab()) { // Shuffle mode
            if (clickedItem == null) {
                shuffle = true;
                deezerManager.setOffline(true);
            } else { // Ignore header row
                index = index - 1;
            }
        }

        boolean selectingAlreadyPlayingTrack;
        if (clickedItem != null && clickedItem.getPayload() != null) {
            ContextItem contextItem = (ContextItem)clickedItem.getPayload();
            // Counts as already playing when the active zone is prepared or active, is playing a
            // Deezer track, and the service's current track id equals this row's item id.
            selectingAlreadyPlayingTrack = (playerManager.isPrepared(playerController.getActiveZone()) || (playerManager.isActive(playerController.getActiveZone()))) &&
                    playerManager.getMediaType(playerController.getActiveZone()) == PlayerTypes.MusicService.DEEZER_TRACK &&
                    deezerManager.getCurrentTrack() != null && (deezerManager.getCurrentTrack().getId() == contextItem.getItemId());
        } else {
            selectingAlreadyPlayingTrack = false;
        }

        AppLog.debug(logTag, "startTrack - selectingAlreadyPlayingTrack: " + selectingAlreadyPlayingTrack + ", mPlayTrackTask: " + playTrackTask);
        if (!selectingAlreadyPlayingTrack) {
            // Track that's selected is a brand new track.
            if (resultSet != null) {
                // Nothing happens if no page has loaded yet.
                startPlayTask(resultSet.getTracks(), index, shuffle);
            }
        } else {
            // The track selected is already playing. Open the "Now Playing Queue" fragment.
            showNowPlayingQueue();
        }
    }

    private void startPlayTask(List<Track> tracks, int index, boolean shuffle) {
        // Only the first call after a refresh creates and runs a task; the chosen index is passed
        // to execute as the starting track.
        if (playTrackTask == null) {
            playTrackTask = new PlayTracksTask(tracks, getBroadcastManager(), this, shuffle);
            playTrackTask.execute(index);
        }
    }

    private void showNowPlayingQueue() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.deezer.now_playing_tracks_fragment");
        getBroadcastManager().sendBroadcast(intent);
    }

    protected boolean isPlaylistMode() {
        return false;
    }

    protected boolean isLoadMoreDisabled() {
        return false;
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        TextView emptyView = (TextView) inflater.inflate(R.layout.generic_emptyview_text, null, false);
        // Subclasses change the empty-list text through getEmptyTextResId.
        emptyView.setText(getEmptyTextResId());
        return emptyView;
    }

    protected int getEmptyTextResId() { return R.string.No_Tracks_Found; }

    @Override
    protected int getNoMoreDataMessageId() {
        return -1;
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Deezer;
    }

    @Override
    protected int getPagerAdapter() {
        return 0;
    }

    @Override
    protected Object refreshTabs() {
        return resultSet;
    }

    @Override
    protected void handleResultIntent(Intent intent) {
        // Any intent that reaches this method shows the same short load-failure toast.
        Toast.makeText(getThemedContext(), getString(R.string.Load_Failure), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int readItemCount(Intent intent) {
        // The first page is stored as is. Each later page appends its tracks to the existing list,
        // and a new DeezerTrack takes source, id, offset and total from the newest page. For
        // example, 100 stored tracks plus a page of 50 give 150 stored, and the method returns 50,
        // the size of the new page only.
        DeezerTrack resultSet = (DeezerTrack)intent.getSerializableExtra("ResultSet");

        if (this.resultSet != null) {
            DeezerTrack temp = new DeezerTrack();
            temp.setSource(resultSet.getSource());
            temp.setId(resultSet.getId());
            temp.setOffset(resultSet.getOffset());
            temp.setTotal(resultSet.getTotal());
            this.resultSet.getTracks().addAll(resultSet.getTracks());
            temp.setTracks(this.resultSet.getTracks());
            this.resultSet = temp;
        } else {
            this.resultSet = resultSet;
        }
        return resultSet.getTracks() != null ? resultSet.getTracks().size() : 0;
    }

    @Override
    protected void saveResultSet(Bundle savedInstanceState, String key) {
        // The merged track list is kept across recreation; restoreResultSet casts it back to
        // DeezerTrack.
        savedInstanceState.putSerializable(key, resultSet);
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {
        resultSet = (DeezerTrack) savedInstanceState.getSerializable(key);
    }

    @Override
    public void onResume() {
        AppLog.debug(logTag, "onResume this [" + this + "]");
        super.onResume();
        // Registration is tied to the active zone at resume time and undone at pause, so events
        // arrive only while the fragment is resumed.
        playerManager.addListener(this, playerController.getActiveZone());
    }

    @Override
    public void onPause() {
        AppLog.debug(logTag, "onPause this [" + this + "]");
        super.onPause();
        playerManager.removeListener(this, playerController.getActiveZone());
    }

    @Override
    public void onEvent(SpeakerEnums.ZoneLayout zoneId, PlayerTypes.MusicService type, PlaybackConstants.PlaybackEvent eventType) {
        // When a Deezer track starts on the active zone, playlist mode drops the stored tracks and
        // reloads the list; other modes only refresh the adapter.
        if (zoneId == playerController.getActiveZone() && type == PlayerTypes.MusicService.DEEZER_TRACK
            && eventType == PlaybackConstants.PlaybackEvent.PLAY_STARTED) {
            if (isPlaylistMode()) {
                resultSet = null;
                reloadListView();
            } else {
                refreshAdapter(false);
            }
        } else if (isPlaylistMode()) {
            // The end is reached when the service's current track index is the last index, e.g.
            // index 9 of 10 tracks.
            boolean isReachedEndOfList = resultSet != null && resultSet.getTracks() != null
                                         && resultSet.getTracks().size() > 0
                                         && deezerManager.getCurrentTrackIndex() == (resultSet.getTracks().size() - 1);
            // The toast and the broadcast to pop the now-playing queue fire only on END_OF_TRACK
            // for a Deezer track on the active zone, once the player is neither active nor
            // prepared.
            if (isReachedEndOfList && zoneId == playerController.getActiveZone()
                && type == PlayerTypes.MusicService.DEEZER_TRACK && eventType == PlaybackConstants.PlaybackEvent.END_OF_TRACK
                && !playerManager.isActive(zoneId) && !playerManager.isPrepared(zoneId) && isPlaylistMode()) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.Reached_the_end_of_the_playlist, Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.deezer.pop_now_playing_queue_fragment");
                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }

    @Override
    protected boolean onItemLongClick(ListItemData listItem, int position) {
        // Returns true only while a Deezer track is playing or prepared on the active zone and the
        // row is that track: in playlist mode its id and position must both match the current
        // track, otherwise the id must match and load-more must not be disabled.
        if ((playerManager.isActive(playerController.getActiveZone()) || (playerManager.isPrepared(playerController.getActiveZone()))) &&
            playerManager.getMediaType(playerController.getActiveZone()) == PlayerTypes.MusicService.DEEZER_TRACK &&
            deezerManager.getCurrentTrack() != null) {
            ContextItem highlightedItem = (ContextItem) listItem.getPayload();

            if (isPlaylistMode()) {
                if (highlightedItem != null && deezerManager.getCurrentTrack().getId() == highlightedItem.getItemId() &&
                    deezerManager.getCurrentTrackIndex() == position) {
                    return true;
                }
            } else if (!isLoadMoreDisabled() && highlightedItem != null && deezerManager.getCurrentTrack().getId() == highlightedItem.getItemId()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Class<? extends ExecutableTask> getTaskClass() { return AsyncLoaderTask.class; }

    @Override
    protected Object getTaskParams() {
        // Hands over the service instance, the type that AsyncLoaderTask.setExtra accepts.
        return DeezerService.getInstance();
    }

    @Override
    protected Object getTaskConfig() {
        // The factory holds this fragment, and AsyncLoaderTask.setPayload casts its payload to
        // this factory type.
        TrackLoaderFactory loaderFactory = new TrackLoaderFactory();
        loaderFactory.setFragment(this);
        return loaderFactory;
    }

    @Override
    protected String getTaskTag() { return null; }

    @Override
    protected AsyncTaskExecutorService.TaskCallback getTaskListener() { return this; }

    @Override
    public boolean shouldContinue(String successAction, Intent intent) {
        AppLog.info(getLogTag(), "onIncrementalLoadFailure");
        // Always returns true, whatever the intent holds.
        return true;
    }

    @Override
    public int onResult(String successAction, Object result, Intent intent, boolean noMoreResults) {
        AppLog.info(getLogTag(), "onIncrementalLoadSuccess");

        int count = 0;
        // Tracks from a DeezerTrack result are queued into the service and their count is
        // returned; a null result, another type or a null track list returns 0.
        if (result != null && result instanceof DeezerTrack) {
            if (((DeezerTrack)result).getTracks() != null) {
                DeezerService.getInstance().queueTracks(((DeezerTrack)result).getTracks(), false, true);
                count = ((DeezerTrack)result).getTracks().size();
            }
        }

        return count;
    }

    @Override
    public void onFinished(String successAction) {
        AppLog.info(getLogTag(), "onIncrementalLoadCanceled");
    }

    @Override
    public void refresh() {
        // Clearing the play task here is what lets the next tap start playback again.
        playTrackTask = null;
        if (!isPlaylistMode() && !noMoreData) {
            // The inherited offset is passed as the start index, which AsyncLoaderTask stores as
            // its pageIndex; a fixed page size of 100 is requested.
            int pageNumber = offset;
            int pageSize = 100;

            executeTask(pageNumber, pageSize);

            deezerManager.setListener(this);
        }
    }

    @Override
    public void onComplete() {
        // Completion reported by the service cancels the running load task.
        cancelTask();
    }

    protected int getTrackMenuRes() {
        return R.menu.deezer_track_menu;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        int menuRes = getOptionsMenuRes();
        // Subclasses return a negative resource to show no options menu.
        if (menuRes >= 0) {
            inflater.inflate(menuRes, menu);
        }
    }

    /**
     * Before it runs, the executor must give it a loader factory through setPayload, the service
     * through setExtra, a start index, a broadcast manager and both actions. doInBackground loads
     * one page and onPostExecute reports it by broadcast.
     */
    public static class AsyncLoaderTask extends DefaultPriorityAsyncTask implements ExecutableTask {

        private LocalBroadcastManager broadcastManager;
        private String successAction;
        private String errorAction;
        private TrackLoaderFactory loaderHandler;
        private DeezerTrack resultSet;
        private int pageIndex;
        private DeezerService deezerManager;


        @Override
        protected void onPostExecute(Object result) {
            DeezerErrorCode errorCode = (DeezerErrorCode) result;
            this.onPostLoad(errorCode);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadTracks((Void[]) params);
        }

        protected DeezerErrorCode loadTracks(Void... params) {
            DeezerErrorCode errorCode = DeezerErrorCode.PLAYFI_DEEZER_SUCCESS;
            try {
                // On a DeezerException the error code comes from the exception and resultSet keeps
                // its previous value, which is null on the first run.
                resultSet = loaderHandler.createLoader().loadTrack(deezerManager, pageIndex, loaderHandler.getSortOrder());
            } catch (DeezerException e) {
                e.printStackTrace();
                errorCode = e.getErrorEnum();
            }
            return errorCode;
        }

        protected void onPostLoad(DeezerErrorCode errorCode) {

            if (errorCode == DeezerErrorCode.PLAYFI_DEEZER_SUCCESS) {
                // Notify the fragment we got some results.
                Intent intent = new Intent();
                intent.setAction(successAction);
                intent.putExtra("ResultSet", resultSet);

                boolean noMoreData;
                int size = resultSet.getTracks() != null ? resultSet.getTracks().size() : 0;
                // The last page is reached when offset plus size equals the total: offset 200, 37
                // tracks and total 237 gives true, while offset 0, 100 tracks and total 237 gives
                // false.
                if (resultSet.getOffset() + size == resultSet.getTotal()) {
                    noMoreData = true;
                } else if (size == 0 || resultSet.getTotal() == 0) {
                    noMoreData = true;
                } else {
                    noMoreData = false;
                }

                intent.putExtra("NoMoreData", noMoreData);
                broadcastManager.sendBroadcast(intent);
            } else {
                // Notify the fragment the load fails.
                Intent intent = new Intent();
                intent.setAction(errorAction);
                // On failure only the error code is sent; no result set goes with it.
                intent.putExtra("error_code_enum", errorCode);
                broadcastManager.sendBroadcast(intent);
            }
        }

        @Override
        public void setExtra(Object extra) {
            if (extra instanceof DeezerService) {
                deezerManager = (DeezerService)extra;
            }
        }

        @Override
        public void setStartIndex(int startIndex) {
            pageIndex = startIndex;
        }

        /**
         * Ignored: the page size is not used by this task.
         */
        @Override
        public void setItemCount(int itemCount) {
        }

        @Override
        public void setBroadcastManager(LocalBroadcastManager broadcastManager) {
            // A null manager is ignored and the earlier one is kept.
            if (broadcastManager != null) {
                this.broadcastManager = broadcastManager;
            }
        }

        @Override
        public void setSuccessAction(String successAction) {
            this.successAction = successAction;
        }

        @Override
        public void setFinishedAction(String finishedAction) {
            // The finished action is broadcast only when a load fails.
            this.errorAction = finishedAction;
        }

        @Override
        public void setPayload(Object payload) {
            loaderHandler = (TrackLoaderFactory) payload;
        }
    }
}
