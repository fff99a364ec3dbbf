/*
 * Shows a paged list of Rhapsody tracks, lets the user play them or act on them from a popup menu,
 * and tracks which row is playing. Pages are fetched by AsyncLoaderTask and come back as local
 * broadcasts. readItemCount appends each page to resultSet, and buildItems turns the tracks into
 * list rows whose payload is a TrackItem. Selecting a row maps the list position back to a track
 * index, skipping header rows. It then either starts the whole result set through
 * TrackPlaybackManager or, if that track is already playing, broadcasts a request for the
 * now-playing screen. Player events and RhapsodyService state changes refresh the list while the
 * fragment listens.
 */
package com.solrovia.playfi.rhapsody.ui.mymusic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.rhapsody.tasks.QueueTracksTask;
import com.solrovia.playfi.rhapsody.tasks.PostDetailListener;
import com.solrovia.playfi.rhapsody.ui.ArtUrlHelper;
import com.solrovia.playfi.rhapsody.ui.RhapsodyActionManager;
import com.solrovia.playfi.rhapsody.ui.RhapsodyManager;
import com.solrovia.playfi.rhapsody.ui.TrackPlaybackManager;
import com.solrovia.playfi.rhapsody.ui.listener.OnItemActionListener;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.EventListener;
import com.solrovia.playfi.sdk.player.PlaybackConstants;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyErrorCode;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyException;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyService;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyStateListener;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyTrack;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyTrackResultSet;
import com.solrovia.playfi.widget.AsyncTaskExecutorService;
import com.solrovia.playfi.widget.BoundAsyncTaskFragment;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ExecutableTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Subclasses tune the list through small hooks: the list type, shuffle and top-tracks headers,
 * album or playlist context, playlist id and name, source, and menu resource. The base class
 * returns defaults for each of these, so a plain track list gets no headers and the normal layout.
 */
public class TracksFragment extends BoundAsyncTaskFragment implements PostDetailListener,
            EventListener,
            RhapsodyStateListener, AsyncTaskExecutorService.TaskCallback {


    /**************************************************************************
     * Enumerations
     *************************************************************************/

    public enum TrackListType {
        /**
         * NORMAL and PLAYLIST rows show art and a subtitle; ALBUM rows use the count-and-text
         * layout with no art or subtitle.
         */
        TYPE_NORMAL,
        TYPE_ALBUM,
        TYPE_PLAYLIST,
    }

    /**************************************************************************
     * AsyncTask
     *************************************************************************/

    public static class AsyncLoaderTask extends DefaultPriorityAsyncTask implements ExecutableTask {

        /**************************************************************************
         * Fields
         *************************************************************************/

        private RhapsodyService rhapsodyManager;
        /**
         * Start index and page size of the request. setStartIndex and setItemCount must fill them
         * in before the task runs.
         */
        private int offset;
        private int limit;
        /**
         * Broadcast targets for the outcome. A success posts the result set under successAction,
         * and any RhapsodyException posts its error code under failAction.
         */
        private LocalBroadcastManager broadcastManager;
        private String successAction;
        private String failAction;

        /**
         * The last fetched page. It is only written on success, so on failure it keeps whatever it
         * held before.
         */
        private RhapsodyTrackResultSet result;

        /**************************************************************************
         * Protected Methods
         *************************************************************************/

        @Override
        protected Object doInBackground(Object[] params) {
            // Delegates to fetchTracks. The error code it returns is what onPostExecute receives
            // and casts back.
            return fetchTracks((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Turns the error code from the background step into exactly one broadcast, either
            // success or failure.
            sendResultBroadcast((RhapsodyErrorCode) result);
        }

        /**************************************************************************
         * Helper Methods
         *************************************************************************/

        protected RhapsodyErrorCode fetchTracks(Void... params) {
            // Starts as SUCCESS and changes only if getTracks throws, so a call that returns
            // normally is always reported as success.
            RhapsodyErrorCode errorCode = RhapsodyErrorCode.SUCCESS;
            try {
                result = rhapsodyManager.getTracks(offset, limit);
            } catch (RhapsodyException exception) {
                errorCode = exception.getErrorEnum();
            }
            return errorCode;
        }

        protected void sendResultBroadcast(RhapsodyErrorCode errorCode) {
            // Only the SUCCESS branch reads result; on any other code, result may be null or
            // stale.
            if (errorCode == RhapsodyErrorCode.SUCCESS) {
                Intent intent = new Intent();
                intent.setAction(successAction);
                intent.putExtra("ResultSet", result);
                RhapsodyTrack[] tracks = result.getTracks();
                int trackCount = 0;
                if (tracks != null) {
                    trackCount = tracks.length;
                }
                // A full page of 20 tracks means more may follow. For example, 20 tracks gives
                // NoMoreData=false, while 7 tracks or a null array (count 0) gives true.
                intent.putExtra("NoMoreData", 20 != trackCount);
                broadcastManager.sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                intent.setAction(failAction);
                // The fragment's handleResultIntent reads this same "error_code" key to pick the
                // error toast.
                intent.putExtra("error_code", errorCode);
                broadcastManager.sendBroadcast(intent);
            }
        }

        /**************************************************************************
         * Implementation of ExecutableTask
         *************************************************************************/

        @Override
        public void setStartIndex(int startIndex) {
            offset = startIndex;
        }

        @Override
        public void setItemCount(int itemCount) {
            limit = itemCount;
        }

        @Override
        public void setBroadcastManager(LocalBroadcastManager manager) {
            // A null manager is ignored, which keeps any manager set earlier instead of clearing
            // it.
            if (manager != null) {
                broadcastManager = manager;
            }
        }

        @Override
        public void setSuccessAction(String action) {
            successAction = action;
        }

        @Override
        public void setFinishedAction(String action) {
            // The finished action is stored as the failure action; it is only broadcast when the
            // fetch did not succeed.
            failAction = action;
        }

        @Override
        public void setExtra(Object extra) {
            // Only a RhapsodyService is accepted as the extra. Anything else leaves
            // rhapsodyManager unchanged, and if it was never set, fetchTracks has no service to
            // call.
            if (extra instanceof RhapsodyService) {
                rhapsodyManager = (RhapsodyService) extra;
            }
        }

        @Override
        public void setPayload(Object payload) {

        }
    }

    /**************************************************************************
     * Fields
     *************************************************************************/

    protected RhapsodyService rhapsodyManager;
    /**
     * The player manager and the application singleton are used together: the active zone from
     * playerController selects which zone's player state and listener registration apply.
     */
    protected PlayerManager playerManager;
    protected ApplicationSingleton playerController;
    /**
     * Every page loaded so far, in list order. Playback, menu lookups and the saved state all read
     * from it.
     */
    protected RhapsodyTrackResultSet resultSet;
    /**
     * When false, onResume and onPause skip registering with the player manager, so onEvent never
     * fires.
     */
    protected boolean listenToPlayer = true;
    /**
     * Adapter row of the currently playing track, or -1 when unknown. It is reset on resume and on
     * play-start events, and it is recomputed lazily by onItemLongClick.
     */
    protected int playingIndex;

    private RhapsodyActionManager menuActions;
    /**
     * Keeps the top-tracks header to a single row across incremental builds; onPrepareAdapter
     * clears it before a full rebuild.
     */
    private boolean topHeaderAdded;

    private TrackPlaybackManager trackPlayer;
    /**
     * Cleared by loadMore and by onTaskFinished; the shown code only reads it for logging.
     */
    private QueueTracksTask playTrackTask;

    /**************************************************************************
     * Base Overrides.
     *************************************************************************/

    @Override
    protected String getLogTag() {
        return "RhapsodyTracksFragment";
    }

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        // The shuffle row is added as a list header view, so it occupies row 0. That is why
        // onItemSelected and startPlayback treat row 0 specially when shouldShowShuffleHeader is
        // true.
        View view = super.createContentView(context, container, savedInstanceState);
        if (shouldShowShuffleHeader()) {
            View header = View.inflate(context, R.layout.generic_list_item_shuffle, null);
            ApplicationSingleton.applyDefaultPadding(header);
            getListView().addHeaderView(header);
        }
        return view;
    }

    protected boolean shouldShowShuffleHeader() {
        return false;
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Rhapsody;
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        TextView emptyView = (TextView) inflater.inflate(
                R.layout.generic_emptyview_text, null, false);
        emptyView.setText(R.string.No_Songs_Found);

        return emptyView;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return -1;
    }

    @Override
    protected int getPagerAdapter() {
        // Page size that loadMore passes along with offset to executeTask; it matches the 20 the
        // loader uses for its NoMoreData test.
        return 20;
    }

    @Override
    protected Object refreshTabs() {
        // Hands the accumulated result set to the base class as the data that buildItems later
        // receives.
        return resultSet;
    }

    @Override
    public void onAttach(Context context) {
        AppLog.debug(logTag, "onAttach this [" + this + "]");
        super.onAttach(context);

        // The service, player and menu helpers are singletons fetched on attach, so they are
        // available before any list building or click handling.
        rhapsodyManager = RhapsodyService.getInstance();
        playerManager = PlayerManager.getInstance();
        playerController = ApplicationSingleton.getInstance();
        menuActions = RhapsodyManager.getInstance().getStationMenu(context);
        trackPlayer = RhapsodyManager.getInstance().getPlaybackManager();
    }

    @Override
    protected void handleResultIntent(Intent intent) {
        // The error code comes from the failure broadcast of AsyncLoaderTask.
        RhapsodyManager.showErrorToast(getThemedContext(), (RhapsodyErrorCode) intent
                .getSerializableExtra("error_code"));
    }

    @Override
    protected int readItemCount(Intent intent) {
        // Merges each fetched page into resultSet but returns only the new page's size. For
        // example, with 20 tracks held and 20 more fetched, resultSet holds 40 and the method
        // returns 20.
        RhapsodyTrackResultSet fetchedSet = (RhapsodyTrackResultSet) intent
                .getSerializableExtra("ResultSet");

        if (resultSet != null) {
            RhapsodyTrackResultSet fetchedSetcopy = resultSet;
            // Builds a new result set rather than changing the old one. The merged set takes the
            // latest page's offset, with old tracks first and new ones after.
            resultSet = new RhapsodyTrackResultSet();
            resultSet.setOffset(fetchedSet.getOffset());
            resultSet.setTracks((RhapsodyTrack[]) ArrayUtils.addAll(fetchedSetcopy.getTracks(),
                    fetchedSet.getTracks()));
        } else {
            // The first page becomes the result set as is.
            resultSet = fetchedSet;
        }

        RhapsodyTrack[] tracks = fetchedSet.getTracks();
        int trackCount = 0;
        if (tracks != null) {
            trackCount = tracks.length;
        }
        return trackCount;
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.rhapsody.user_library_track_fail";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.rhapsody.user_library_track_success";
    }

    @Override
    protected void saveResultSet(Bundle outState, String key) {
        // Saving the whole accumulated set lets a recreated fragment keep every loaded page and
        // not just the last one.
        outState.putSerializable(key, resultSet);
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {
        resultSet = (RhapsodyTrackResultSet) savedInstanceState
                .getSerializable(key);
    }

    public void loadMore() {
        // Clears the pending play task and, unless this is an album view or the last page was
        // short, requests the next page at the inherited offset. It registers this fragment as the
        // service listener while the load runs; the TaskCallback methods unregister it again.
        playTrackTask = null;
        if (!isAlbumContext() && !noMoreData) {
            executeTask(offset, getPagerAdapter());
            rhapsodyManager.setListener(this);
        }
    }

    /**************************************************************************
     * Fragment Lifecycle
     *************************************************************************/

    @Override
    public void onResume() {
        AppLog.debug(logTag, "onResume this [" + this + "]");
        super.onResume();

        if (listenToPlayer) {
            // Registration uses the active zone at resume time, and onPause removes the listener
            // with the active zone at pause time.
            playerManager.addListener(this, playerController.getActiveZone());
        }
        // The playing row is unknown after a resume, so it is recomputed on demand.
        playingIndex = -1;
    }

    @Override
    public void onPause() {
        AppLog.debug(logTag, "onPause this [" + this + "]");
        super.onPause();

        if (listenToPlayer) {
            playerManager.removeListener(this, playerController.getActiveZone());
        }
    }

    /**************************************************************************
     * Implementation of EventListener
     *************************************************************************/

    @Override
    public void onEvent(SpeakerEnums.ZoneLayout zoneLayout,
                        PlayerTypes.MusicService musicService, PlaybackConstants.PlaybackEvent playbackEvent) {
        // Only a play start for a Rhapsody track in the active zone matters. It clears the cached
        // playing row and refreshes the adapter so the rows can reflect the new track.
        if (zoneLayout == playerController.getActiveZone()
                && musicService == PlayerTypes.MusicService.RHAPSODY_TRACK
                && (playbackEvent == PlaybackConstants.PlaybackEvent.PLAY_STARTED)) {

            playingIndex = -1;
            refreshAdapter(false);
        }
    }

    @Override
    protected List<ListItemData> buildItems(Object data) {
        ArrayList<ListItemData> dataList = new ArrayList<>();

        // A null data object yields an empty list, which lets the base class show the "No Songs
        // Found" empty view.
        if (data != null) {
            RhapsodyTrack[] tracks = ((RhapsodyTrackResultSet) data).getTracks();
            int count = 0;
            if (tracks != null) {
                count = tracks.length;
            }

            // The header is added only once per adapter build, only when this page has at least
            // one track, and only if the subclass enables it.
            if (!topHeaderAdded) {
                if (count > 0) {
                    if (hasTopTracksHeader()) {
                        ListItemData headLine = new ListItemData(ListItemType.LIST_ITEM_HEADER);
                        headLine.setTitle(getResources().getString(R.string.Top_Tracks).toUpperCase(Locale.getDefault()));
                        headLine.setClickable(false);
                        dataList.add(headLine);
                        topHeaderAdded = true;
                    }
                }
            }
            for (int rowId = 0; rowId < count; rowId++) {
                ListItemData listItem;

                String title = tracks[rowId].getName();
                String subTitle = "";
                String trackId = tracks[rowId].getId();
                // A missing artist or album becomes an empty name, while the ids stay null. Later
                // code can therefore test names with trim() safely, but ids may be null.
                String artistName = tracks[rowId].getArtist() != null ? tracks[rowId].getArtist().getName() : "";
                String albumName = tracks[rowId].getAlbum() != null ? tracks[rowId].getAlbum().getName() : "";
                String artistId = null;
                String albumId = null;

                if (tracks[rowId].getAlbum() != null) {
                    albumId = tracks[rowId].getAlbum().getId();
                }

                if (tracks[rowId].getArtist() != null) {
                    artistId = tracks[rowId].getArtist().getId();
                }

                if (getListType() == TrackListType.TYPE_NORMAL || getListType() == TrackListType.TYPE_PLAYLIST) {
                    listItem = new ListItemData(
                            ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU);

                    // Playlist rows join artist and album in the subtitle. For example, "A" and
                    // "B" give "A / B", a blank artist with "B" gives "B", and two blanks give "".
                    // A non-blank artist with a blank album keeps just the artist.
                    if (getListType() == TrackListType.TYPE_PLAYLIST) {
                        if (artistName.trim().length() > 0) {
                            if (albumName.trim().length() > 0) {
                                artistName = artistName + " / " + albumName;
                            }
                        } else if (albumName.trim().length() > 0) {
                            artistName = albumName;
                        } else {
                            artistName = "";
                        }
                    }

                    subTitle = artistName;

                    listItem.setLabel(subTitle);
                    // The row caption holds the medium-size art URL built from the track id.
                    listItem.setCaption(ArtUrlHelper.getArtUrl(trackId,
                            ArtUrlHelper.ImageType.TYPE_TRACK,
                            ArtUrlHelper.ImageSize.SIZE_MEDIUM));
                } else {
                    listItem = new ListItemData(
                            ListItemType.LIST_ITEM_COUNT_TEXT_PLAYICON_CONTEXT_MENU);
                }

                listItem.setTitle(title);
                listItem.setColumns(getItemMenuResId());
                listItem.setClickable(false);
                // The TrackItem payload is what menu handling, selection and playing-row lookup
                // read back. For playlist rows, its artistName is the combined subtitle.
                listItem.setPayload(new TrackItem(trackId, title, artistName, artistId, albumName, albumId));

                dataList.add(listItem);
            }
        }
        return dataList;
    }

    protected boolean hasTopTracksHeader() {
        return false;
    }

    protected String getSource() {
        return null;
    }

    protected TrackListType getListType() {
        return TrackListType.TYPE_NORMAL;
    }

    protected int getItemMenuResId() {
        return R.menu.rhapsody_track_list_item_menu;
    }

    @Override
    protected void onPrepareAdapter() {
        // Resetting here lets the next full build add the top-tracks header again.
        topHeaderAdded = false;
    }

    @Override
    protected boolean onPopupMenuItemClick(PopupMenu menu, MenuItem comMenuItem,
                                           ListItemData listItem, int position) {
        // Rows without a TrackItem payload, such as the header, are never handled and return
        // false.
        Object payload = listItem.getPayload();
        boolean result = false;
        if (payload instanceof TrackItem) {
            TrackItem track = (TrackItem) payload;
            final String trackId = track.trackId;
            final String artistId = track.artistId;
            final String artistName = track.artistName;
            final String trackName = track.trackName;
            final String albumName = track.albumName;
            final String albumId = track.albumId;
            // Both menu items are looked up before the switch so the favorite and library actions
            // can update their own menu entry. Either may be null if the inflated menu lacks it.
            final MenuItem favorite = menu.getMenu().findItem(R.id.addToFavoriteTracks);
            final MenuItem addToLibrary = menu.getMenu().findItem(R.id.addToLibrary);

            switch (comMenuItem.getItemId()) {
                //Play Track Radio
                case R.id.playTrackRadio: {
                    // Actions that post navigation or dialogs need the broadcast manager. If it is
                    // null, they do nothing and return false so the click is not consumed.
                    final LocalBroadcastManager broadcastManager = getBroadcastManager();
                    if (broadcastManager != null) {
                        trackPlayer.playArtistStation(artistId, artistName, broadcastManager);
                        result = true;
                    }
                    break;
                }
                //Add to Playlist
                case R.id.addToPlaylist: {
                    final LocalBroadcastManager broadcastManager = getBroadcastManager();
                    if (broadcastManager != null) {
                        menuActions.showAddToPlaylistDialog(trackId, trackName, broadcastManager);
                        result = true;
                    }
                    break;
                }
                //Add to Favorite Tracks
                case R.id.addToFavoriteTracks: {
                    menuActions.onFavoriteMenuItem(trackId, trackName, favorite, getAddToLibraryDialog());
                    result = true;
                    break;
                }
                //Add to Library
                case R.id.addToLibrary: {
                    menuActions.onLibraryMenuItem(trackId, trackName, addToLibrary, getAddToLibraryDialog(), albumId, track.artistId);
                    result = true;
                    break;
                }
                //Add to Queue
                case R.id.addToQueue: {
                    // Queues the full RhapsodyTrack from resultSet rather than the row's
                    // TrackItem. This passes null if the id is not found.
                    menuActions.addTrackToQueue(findTrackById(trackId), trackName);
                    result = true;
                    break;
                }
                case R.id.removeFromQueue: {
                    menuActions.enqueueTrack(trackId, trackName, position, getAddToLibraryDialog());
                    result = true;
                    break;
                }
                //Go To Album
                case R.id.moreFromThisAlbum: {
                    final LocalBroadcastManager broadcastManager = getBroadcastManager();
                    if (broadcastManager != null) {
                        menuActions.showAlbumContents(albumId, albumName, artistName, broadcastManager, isAlbumContext());
                        result = true;
                    }
                    break;
                }
                //Go To Artist
                case R.id.moreFromThisArtist: {
                    final LocalBroadcastManager broadcastManager = getBroadcastManager();
                    if (broadcastManager != null) {
                        menuActions.showArtistContents(artistId, artistName, broadcastManager, isAlbumContext());
                        result = true;
                    }
                    break;
                }
                //Remove from Playlist
                case R.id.removeFromPlaylist: {
                    final LocalBroadcastManager broadcastManager = getBroadcastManager();
                    if (broadcastManager != null) {
                        // Tells the playlist dialog whether this removal would empty the list,
                        // counting every adapter row.
                        final boolean lastItem = getItemCount() == 1;
                        menuActions.showPlaylistTaskDialog(getPlaylistId(), getPlaylistName(), trackId, trackName, position, broadcastManager, lastItem);
                        result = true;
                    }
                    break;
                }
            }
        }
        return result;
    }

    protected OnItemActionListener getAddToLibraryDialog() {
        return null;
    }

    private RhapsodyTrack findTrackById(String trackId) {
        // Matches ids case-insensitively and returns the first match. It sets the track's source
        // on the shared object in resultSet. Null inputs or no match give null.
        if (trackId != null && resultSet != null && resultSet.getTracks() != null) {
            for (RhapsodyTrack track : resultSet.getTracks()) {
                if (track.getId().equalsIgnoreCase(trackId)) {
                    track.setSource(getSource());
                    return track;
                }
            }
        }
        return null;
    }

    protected String getPlaylistId() {
        return null;
    }

    protected String getPlaylistName() {
        return null;
    }


    protected boolean isAlbumContext() {
        return false;
    }

    @Override
    protected void onPopupMenuShown(final PopupMenu menu, ListItemData listItem, int position) {
        if (listItem.getPayload() instanceof TrackItem) {
            // In a playlist, "remove from playlist" is shown and "add to playlist" is hidden;
            // elsewhere it is the other way round. Each item is toggled only if the menu contains
            // it.
            final MenuItem removeFromPlaylist = menu.getMenu().findItem(R.id.removeFromPlaylist);
            if (removeFromPlaylist != null) {
                removeFromPlaylist.setVisible(isInPlaylist());
            }
            final MenuItem addToPlaylist = menu.getMenu().findItem(R.id.addToPlaylist);
            if (addToPlaylist != null) {
                addToPlaylist.setVisible(!isInPlaylist());
            }
        }
    }

    protected boolean isInPlaylist() {
        return false;
    }

    @Override
    protected void onPopupMenuDismissed(PopupMenu menu, ListItemData listItem, int position) {
        final Object payloadObject = listItem.getPayload();
        if (payloadObject instanceof TrackItem) {
            // Closing the menu cancels any lookups menuActions started for this track.
            menuActions.cancelLookups(((TrackItem) payloadObject).trackId);
        }
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int rowId, long id, ListItemData item) {
        // Album views play any tapped row without checking its payload. Row 0 under a shuffle
        // header turns repeat on and starts a shuffled play. Any other row plays only if it
        // carries a playable TrackItem.
        if (isAlbumContext()) {
            startPlayback(rowId, false, item);
        } else if (rowId == 0 && shouldShowShuffleHeader()) {
            rhapsodyManager.setRepeat(true);
            startPlayback(rowId, true, item);
        } else {
            Object payload = item.getPayload();
            if (payload instanceof TrackItem && ((TrackItem) payload).playable) {
                startPlayback(rowId, false, item);
            }
        }
    }

    private void startPlayback(int rowId, boolean shuffle, ListItemData item) {
        // Set when the tapped track is already the one playing here; in that case the now-playing
        // screen opens instead of restarting playback.
        boolean self = false;
        if (resultSet != null) {
            PlayerManager playerManager = PlayerManager.getInstance();
            final RhapsodyTrack[] resultTracks = resultSet.getTracks();
            // Every track in the set is stamped with this list's source before it is handed to the
            // player.
            for (RhapsodyTrack resultTrack : resultTracks) {
                resultTrack.setSource(getSource());
            }

            if (shouldShowShuffleHeader() && rowId == 0) {
                // Don't mess with rowId if it is the shuffle button
            } else {
                // Converts the adapter row into a track index by dropping the shuffle row and then
                // one per header item. playingIndex is shifted the same way so the two stay
                // comparable. For example, with both headers, row 3 becomes 2 and then 1.
                rowId = shouldShowShuffleHeader() ? rowId - 1 : rowId;

                for (int i = 0; i < getItemCount(); i++) {
                    if (getItem(i).getType() == ListItemType.LIST_ITEM_HEADER) {
                        rowId -= 1;
                        playingIndex -= 1;
                    }
                }
                TrackItem track = (TrackItem) item.getPayload();
                // The track counts as already playing only if the active zone is active or
                // prepared with Rhapsody media, and the current track id matches
                // case-insensitively. The position must also agree: either the playing index
                // equals the row, or, in an album view, the queue size equals the row.
                if ((playerManager.isActive(playerController.getActiveZone())
                        || playerManager.isPrepared(playerController.getActiveZone()))
                        && playerManager.getMediaType(playerController.getActiveZone()) == PlayerTypes.MusicService.RHAPSODY_TRACK
                        && rhapsodyManager.getCurrentTrack() != null
                        && rhapsodyManager.getCurrentTrack().getId()
                        .equalsIgnoreCase(track.trackId) &&
                        (playingIndex == rowId || isAlbumContext() && rhapsodyManager.getQueueSize() == rowId)) {

                    self = true;
                }
            }

            AppLog.debug(logTag, "startTrack - selectingAlreadyPlayingTrack: " + self
                    + ", mPlayTrackTask: " + playTrackTask);
            if (!self) {
                // Copies into an ArrayList because Arrays.asList is fixed-size; the whole set is
                // passed with the start index, not just the tapped track.
                List<RhapsodyTrack> tracks = new ArrayList<>(Arrays.asList(resultSet.getTracks()));
                playTracks(tracks, rowId, shuffle);
            } else {
                showNowPlaying();
            }
        }
    }

    private void playTracks(List<RhapsodyTrack> tracks, int rowId, boolean shuffle) {
        // Passes this fragment as the callback, so onTaskFinished clears playTrackTask when the
        // play task ends.
        trackPlayer.startTracks(tracks, rowId, getBroadcastManager(), isAlbumContext(), shuffle, this);
    }

    private void showNowPlaying() {
        Intent intent = new Intent();
        // The extras tell the receiver whether the request came from an album view and that the
        // same track was selected again.
        intent.setAction("com.solrovia.playfi.rhapsody.now_playing_fragment");
        intent.putExtra("pop_now_playing_queue_now_playing_fragment",
                isAlbumContext());
        intent.putExtra("com.solrovia.playfi.rhapsody.extra.same_track", true);
        getBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected boolean onItemLongClick(ListItemData item, int rowId) {
        // Checks for a long press on the track that is already playing. All guards require a
        // Rhapsody track playing or prepared in the active zone, with a current track and a play
        // queue.
        if ((PlayerManager.getInstance().isPrepared(ApplicationSingleton.getInstance().getActiveZone()) || PlayerManager
                .getInstance().isActive(ApplicationSingleton.getInstance().getActiveZone()))
                && PlayerManager.getInstance().getMediaType(ApplicationSingleton.getInstance().getActiveZone()) == PlayerTypes.MusicService.RHAPSODY_TRACK
                && RhapsodyService.getInstance().getCurrentTrack() != null && rhapsodyManager.getPlayQueue() != null) {
            TrackItem track = (TrackItem) item.getPayload();
            if (isAlbumContext()) {
                // In an album view, the ids must match exactly (case-sensitive here) and the queue
                // size must equal the row.
                if (track.trackId.equals(RhapsodyService.getInstance().getCurrentTrack().getId())
                        && RhapsodyService.getInstance().getQueueSize() == rowId) {
                    return true;
                }
            } else {
                // Outside playlists, an id match alone is enough. Inside playlists, the same track
                // can appear twice, so the row must also equal the computed playing index.
                if (!isInPlaylist() && track.trackId.equals(RhapsodyService.getInstance().getCurrentTrack().getId())) {
                    return true;
                }
                // A value of 0 or below is treated as unknown and recomputed, so a real playing
                // row of 0 is recomputed on every long press.
                if (playingIndex <= 0) {
                    playingIndex = computePlayingIndex();
                }
                if (track.trackId.equals(RhapsodyService.getInstance().getCurrentTrack().getId())
                        && playingIndex == rowId) {
                    return true;
                }
            }
        }
        return false;
    }

    private int computePlayingIndex() {
        // Compares the play queue with the adapter's track rows position by position, over the
        // shorter of the two lengths. The result is the position equal to getQueueSize, and it is
        // valid only if every compared position matched.
        final RhapsodyTrack[] resultTracks = rhapsodyManager.getPlayQueue().getTracks();
        final List<TrackItem> trackItems = getTrackItems();
        final int numToSearch = trackItems.size() < resultTracks.length ? trackItems.size() : resultTracks.length;
        int numFound = 0;
        int foundId = -1;

        for (int i = 0; i < numToSearch; i++) {
            if (resultTracks.length > i && resultTracks[i] != null && (trackItems.get(i).trackId.equalsIgnoreCase(resultTracks[i].getId()))) {
                numFound++;
                if (i == rhapsodyManager.getQueueSize()) {
                    foundId = i;
                }
            }
        }
        // For example, list [a,b,c], queue [a,b,c,d] and queue size 1 give 1, or 2 with the
        // top-tracks header. A mismatch at any position, or no position equal to the queue size,
        // gives -1.
        if (numFound == numToSearch && foundId != -1) {
            if (hasTopTracksHeader()) {
                foundId++;
            }
        } else {
            foundId = -1;
        }
        return foundId;
    }

    private List<TrackItem> getTrackItems() {
        List<TrackItem> trackItems = new ArrayList<>();
        // Collects TrackItems in adapter order and skips header rows, so index i is the i-th track
        // and not the i-th row.
        if (getItemCount() > 0) {
            for (int i = 0; i < getItemCount(); i++) {
                Object payload = getItem(i).getPayload();
                if (payload instanceof TrackItem) {
                    trackItems.add((TrackItem) payload);
                }
            }
        }
        return trackItems;
    }

    @Override
    protected Class<? extends ExecutableTask> getTaskClass() {
        return AsyncLoaderTask.class;
    }

    @Override
    protected Object getTaskParams() {
        // The service instance passed here is the one type AsyncLoaderTask.setExtra accepts as its
        // data source.
        return RhapsodyService.getInstance();
    }

    @Override
    protected Object getTaskConfig() {
        return null;
    }

    @Override
    protected String getTaskTag() {
        return null;
    }

    @Override
    protected AsyncTaskExecutorService.TaskCallback getTaskListener() {
        return this;
    }

    /**************************************************************************
     * Implementation of TaskCallback
     *************************************************************************/
    @Override
    public boolean shouldContinue(String action, Intent intent) {
        AppLog.info(getLogTag(), "onIncrementalLoadFailure");
        // A failed incremental load stops service state callbacks and returns false.
        rhapsodyManager.setListener((RhapsodyStateListener) null);
        return false;
    }

    @Override
    public int onResult(String action, Object o, Intent intent, boolean completed) {
        AppLog.info(getLogTag(), "onIncrementalLoadSuccess");
        if (completed) {
            // The service listener stays set until the final page arrives, so state changes keep
            // reloading the list during a multi-page load.
            rhapsodyManager.setListener((RhapsodyStateListener) null);
        }

        int tracksCount = 0;
        if (o != null && o instanceof RhapsodyTrackResultSet && ((RhapsodyTrackResultSet) o).getTracks() != null) {
            // Each successful page replaces the service queue with that page's tracks, passing
            // false. The returned count is 0 when the object is not a result set or holds no track
            // array.
            RhapsodyService.getInstance().setQueue(Arrays.asList(((RhapsodyTrackResultSet) o).getTracks()), false);
            tracksCount = ((RhapsodyTrackResultSet) o).getTracks().length;
        }
        return tracksCount;
    }

    /** The play task started from this list has finished: none is pending. */
    @Override
    public void onTaskFinished() {
        playTrackTask = null;
    }

    @Override
    public void onFinished(String aVoid) {
        AppLog.info(getLogTag(), "onIncrementalLoadCanceled");
        // A cancelled load also stops service state callbacks.
        rhapsodyManager.setListener((RhapsodyStateListener) null);
    }

    /**************************************************************************
     * Implementation of RhapsodyStateListener
     *************************************************************************/

    @Override
    public void onStateChanged() {
        // Any service state change while this fragment is registered rebuilds the visible list.
        reloadListView();
    }

    /**************************************************************************
     * Private Classes
     *************************************************************************/

    private static class TrackItem {

        /**
         * Immutable per-row snapshot of the track fields used by menus, selection and playing-row
         * lookup. Names may be empty strings, while artist and album ids may be null.
         */
        private final String trackId;

        private final String trackName;

        private final String artistName;

        private final String artistId;

        private final String albumName;

        private final String albumId;

        private final boolean playable;

        public TrackItem(String trackId, String trackName, String artistName, String artistId, String albumName, String albumId) {
            this.trackId = trackId;
            this.trackName = trackName;
            this.artistName = artistName;
            this.artistId = artistId;
            this.albumName = albumName;
            this.albumId = albumId;
            // Every row built here is playable, so the playable check in onItemSelected only
            // rejects rows without a TrackItem.
            playable = true;
        }
    }

}
