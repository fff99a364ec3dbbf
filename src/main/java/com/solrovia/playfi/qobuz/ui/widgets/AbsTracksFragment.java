/*
 * Shows a Qobuz track list that grows in chunks and turns a tap or a menu choice into playback in
 * the active zone. Chunks arrive either through readItemCount or through the TaskCallback
 * onResult, and both merge them into the tracks field via mergeTrackDataSet. AsyncLoaderTask is
 * static, so it reaches the fragment only through the LoaderParams built in onCreate. That object
 * names this fragment as the TrackLoader and carries the clicked position and shuffle flag.
 * startTrack does one of three things: it shows now playing for the current track, loads the rest
 * of an incomplete list before playing, or starts a PlayTracksTask, of which only one runs at a
 * time.
 */
package com.solrovia.playfi.qobuz.ui.widgets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.qobuz.ui.refresh.PlaybackCallback;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.qobuz.Image;
import com.solrovia.playfi.sdk.qobuz.QobuzApi;
import com.solrovia.playfi.sdk.qobuz.QobuzCallback;
import com.solrovia.playfi.sdk.qobuz.QobuzErrorCode;
import com.solrovia.playfi.sdk.qobuz.QobuzException;
import com.solrovia.playfi.sdk.qobuz.Track;
import com.solrovia.playfi.sdk.qobuz.TrackDataSet;
import com.solrovia.playfi.widget.AsyncTaskExecutorService;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ExecutableTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;
import com.solrovia.playfi.qobuz.playback.PlayTracksTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Base class for fragments that list tracks. It handles incremental loading of the track list, starting playback
 * when a track is selected and the play all / shuffle menu actions.
 */
public abstract class AbsTracksFragment extends TrackAlbumArtistPlaylistMenuFragment implements PlaybackCallback, TrackLoader,
        QobuzCallback, AsyncTaskExecutorService.TaskCallback {
    /**
     * These singletons are set in onAttach. playerController is the ApplicationSingleton that
     * gives the active zone, playerStatus is the PlayerManager asked about that zone's state, and
     * playbackState is the QobuzApi holding the current track and the shuffle setting.
     */
    protected ApplicationSingleton playerController;
    /**
     * Holds the merged tracks from every chunk received; it is null until the first chunk arrives
     * or saved state is restored.
     */
    protected TrackDataSet tracks;
    protected QobuzApi playbackState;
    /**
     * Non-null while a play request is in flight; onPlayResult sets it back to null.
     */
    private PlayTracksTask playTrackTask;
    protected PlayerManager playerStatus;
    /**
     * Created in onCreate and handed to AsyncLoaderTask through getTaskConfig; startTrack writes
     * the clicked position and shuffle flag into it before a full load.
     */
    private LoaderParams loadParams;
    /**
     * Chooses the row layout in buildItems and whether the subtitle shows the artist alone.
     */
    public static enum TrackItemType {
        TYPE_NORMAL,
        TYPE_ALBUM,
        TYPE_NOW_PLAYING,
        TYPE_PLAYLIST,
        TYPE_PLAYLIST_CONTENTS
    }

    /**
     * SEARCH makes playback use only the tapped track, and QUEUE sets the PlayTracksTask queue
     * flag. Only OTHERS lets startTrack load the remaining tracks first.
     */
    public static enum TrackListSource {
        SEARCH,
        QUEUE,
        OTHERS
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        loadParams = new LoaderParams();
        // AsyncLoaderTask calls fetchTracks on the loader stored here, so the subclass decides
        // what is fetched.
        loadParams.setTrackLoader(this);
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Qobuz;
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        TextView text = (TextView) view;
        text.setText(getEmptyMessageId());
        return view;
    }

    protected int getEmptyMessageId() {
        return R.string.No_Content_Message;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return -1;
    }

    @Override
    protected int getPagerAdapter() {
        return 50;
    }

    @Override
    protected Object refreshTabs() {
        return tracks;
    }

    @Override
    public void onAttach(Context activity) {
        AppLog.debug(logTag, "onAttach this [" + this + "]");
        super.onAttach(activity);

        playerStatus = PlayerManager.getInstance();
        playerController = ApplicationSingleton.getInstance();
        playbackState = QobuzApi.getInstance();
    }

    @Override
    protected void handleResultIntent(Intent i) {
        // An error enum in the intent is shown by its name, except for timeouts, which stay
        // silent; an intent without one shows a generic message.
        if (i != null && i.hasExtra("com.solrovia.playfi.qobuz.extra.error_code_enum") && i
                .getSerializableExtra("com.solrovia.playfi.qobuz.extra.error_code_enum") != null) {
            QobuzErrorCode error = (QobuzErrorCode) i.getSerializableExtra(
                    "com.solrovia.playfi.qobuz.extra.error_code_enum");
            if (error != QobuzErrorCode.LIBCURLE_OPERATION_TIMEDOUT) {
                Toast toast = Toast.makeText(getThemedContext(), error.name(), Toast.LENGTH_SHORT);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(getThemedContext(), "Load failure...", Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    @Override
    protected int readItemCount(Intent intent) {
        // The ResultSet extra must be present, because its items are read after the merge. Returns
        // only the new chunk's size, not the size of the merged list.
        TrackDataSet trackDataSet = (TrackDataSet) intent.getSerializableExtra("ResultSet");
        mergeTrackDataSet(trackDataSet);
        Track[] tracksArray = trackDataSet.getItems();
        return tracksArray != null ? tracksArray.length : 0;
    }

    private void mergeTrackDataSet(TrackDataSet trackDataSet) {
        // Builds a new set rather than changing the held one. Total and offset come from the
        // newest chunk, while itemsCount counts the merged items. Example: 50 held plus 50 new
        // with a total of 120 gives 100 items and an itemsCount of 100, with the offset of the new
        // chunk.
        if (tracks != null) {
            TrackDataSet t = new TrackDataSet();
            t.setTotal(trackDataSet.getTotal());
            t.setOffset(trackDataSet.getOffset());
            Track[] newTracks = (Track[]) ArrayUtils.addAll(tracks.getItems(), trackDataSet.getItems
                    ());
            t.setItems(newTracks);
            t.setItemsCount(newTracks.length);
            tracks = t;
        } else {
            tracks = trackDataSet;
        }
    }

    @Override
    protected void saveResultSet(Bundle outState, String key) {
        outState.putSerializable(key, tracks);
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String consistentResultSetName) {
        tracks = (TrackDataSet) savedInstanceState.getSerializable(consistentResultSetName);
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id,
                                  ListItemData listItemData) {
        if (listItemData != null && listItemData.getPayload() != null) {
            // The isPlaybackActive result is what startTrack receives as isShuffle.
            startTrackFromItem(position, listItemData, playbackState.isPlaybackActive());
        }
    }

    protected void startTrackFromItem(int position, ListItemData listItemData, boolean isShuffle) {
        startTrack(position, (Track) listItemData.getPayload(), isShuffle);
    }

    protected void startTrack(int clickedTrackPosition, Track clickedTrack, boolean isShuffle) {
        // Tapping the track that is already playing or paused only updates shuffle and opens now
        // playing; it does not restart the track.
        boolean selectingAlreadyPlayingTrack = isTrackPlaying(clickedTrack);
        AppLog.debug(logTag, "startTrack - selectingAlreadyPlayingTrack: " + selectingAlreadyPlayingTrack + ", mPlayTrackTask: " + playTrackTask);
        if (selectingAlreadyPlayingTrack) {
            playbackState.setShuffle(isShuffle);
            showNowPlaying();
        } else if (tracks.getItemsCount() < tracks.getTotal() && getTrackListSource() == AbsTracksFragment.TrackListSource.OTHERS) {
            if (!isTaskRunning()) {
                loadParams.setTrackPosition(clickedTrackPosition);
                loadParams.setShuffled(isShuffle);
                Intent intent = new Intent();
                // The loading screen action is broadcast before the fetch starts.
                intent.setAction("com.solrovia.playfi.qobuz.now_playing_loading_fragment");
                getBroadcastManager().sendBroadcast(intent);
                // Requests tracks.getTotal() items starting at the inherited offset. Example: with
                // 50 of 120 loaded and an offset of 50, this asks for 120 items from position 50.
                executeTask(offset, tracks.getTotal());
            }
        } else {
            startPlayTrackTask(clickedTrackPosition, isShuffle);
        }
    }

    protected boolean isTrackPlaying(Track track) {
        // True only if the active zone is playing or paused, its source is a Qobuz track and
        // QobuzApi's current track has the same id; a null track never counts as playing.
        return track != null && (playerStatus.isPlaying(playerController.getActiveZone()) || playerStatus
                .isPaused(playerController.getActiveZone())) && playerStatus.getSourceType(
                playerController.getActiveZone()) == PlayerTypes.MusicService.QOBUZ_TRACK
                && playbackState.getCurrentTrack() != null && playbackState.getCurrentTrack().getTrackId() == track.getTrackId();
    }

    private void startPlayTrackTask(int clickedTrackPosition, boolean isShuffle) {
        // Only one play task at a time. Further requests are dropped until onPlayResult
        // clears the field.
        if (playTrackTask == null) {
            Track[] trackArray;
            int adjustedTrackPosition;

            // A search result plays alone, as a one-item array started at index 0. Other sources
            // play the whole held list from the tapped index.
            if (getTrackListSource() == TrackListSource.SEARCH) {
                trackArray = new Track[1];
                trackArray[0] = tracks.getItems()[clickedTrackPosition];
                adjustedTrackPosition = 0;
            } else {
                trackArray = tracks.getItems();
                adjustedTrackPosition = clickedTrackPosition;
            }

            // The tracks are copied into a new ArrayList, and the last argument marks them as
            // coming from the queue. The fragment is the callback whose onPlayResult clears
            // playTrackTask.
            playTrackTask = new PlayTracksTask(new ArrayList<Track>(Arrays.asList(trackArray)),
                    getBroadcastManager(), this, isShuffle, getTrackListSource() == TrackListSource.QUEUE);
            playTrackTask.execute(new Integer[]{adjustedTrackPosition});
        }
    }

    private void showNowPlaying() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.qobuz.now_playing_fragment");
        intent.putExtra("cancellable", false);
        getBroadcastManager().sendBroadcast(intent);
    }

    @Override
    public void onPlayResult(boolean success) {
        // Clears the guard whether or not playback started, so the next tap can start a new task.
        playTrackTask = null;
    }

    @Override
    public void onResume() {
        AppLog.debug(logTag, "onResume this [" + this + "]");
        super.onResume();
    }

    @Override
    public void onPause() {
        AppLog.debug(logTag, "onPause this [" + this + "]");
        super.onPause();
    }

    @Override
    public void onComplete() {
        // Cancels the running loader task when this callback fires.
        cancelTask();
    }

    @Override
    protected Class<? extends ExecutableTask> getTaskClass() {
        // Returns the class rather than an instance. AsyncLoaderTask is static and has only the
        // default constructor, so all its inputs arrive through its setters.
        return AsyncLoaderTask.class;
    }

    @Override
    protected Object getTaskParams() {
        // AsyncLoaderTask.setExtra keeps only a QobuzApi, so this value must stay one.
        return  QobuzApi.getInstance();
    }

    @Override
    protected Object getTaskConfig() {
        // AsyncLoaderTask.setPayload casts this to LoaderParams, which supplies the loader, its
        // argument, the track position and the shuffle flag.
        return loadParams;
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
    public boolean shouldContinue(String successAction, Intent intent) {
        AppLog.info(getLogTag(), "onIncrementalLoadFailure");

        return true;
    }

    @Override
    public int onResult(String successAction, Object results, Intent intent, boolean noMoreResults) {
        AppLog.info(getLogTag(), "onIncrementalLoadSuccess");

        int readItemCount = 0;
        // Only a TrackDataSet with an items array is used; anything else returns 0 and starts no
        // playback.
        if (results != null && results instanceof TrackDataSet && ((TrackDataSet) results).getItems() != null) {
            TrackDataSet trackDataSet = (TrackDataSet) results;

            mergeTrackDataSet(trackDataSet);

            // startTrack stored the position and shuffle flag in loadParams, and
            // AsyncLoaderTask.onResult copied them into the intent; the defaults 0 and false apply
            // if they are missing.
            int position = intent.getIntExtra("com.solrovia.playfi.qobuz.extra.track_position", 0);
            boolean isShuffle = intent.getBooleanExtra("com.solrovia.playfi.qobuz.extra.is_shuffled", false);

            startPlayTrackTask(position, isShuffle);

            // Advances the inherited offset by the chunk's itemsCount and sets noMoreData to true
            // regardless of the total.
            offset += trackDataSet.getItemsCount();
            noMoreData = true;

            readItemCount = trackDataSet.getItemsCount();
        }

        return readItemCount;
    }

    @Override
    public void onFinished(String successAction) {
        AppLog.info(getLogTag(), "onIncrementalLoadCanceled");
    }

    @Override
    protected List<ListItemData> buildItems(Object object) {
        ArrayList<ListItemData> listDataSet = new ArrayList<>();
        if (object != null) {
            // A non-null object must be a TrackDataSet. A null object gives an empty list, and
            // null entries in the array are skipped.
            TrackDataSet trackDataSet = (TrackDataSet) object;
            Track[] trackArray = trackDataSet.getItems();
            int size = trackArray != null ? trackArray.length : 0;
            for (int i = 0; i < size; i++) {
                if (trackArray[i] != null) {
                    Track t = trackArray[i];
                    String title = t.getTitle();
                    boolean displayable = t.isDisplayable();
                    String artist = t.getArtistName();
                    String album = t.getAlbumName();
                    String albumArt = t.getAlbumArtURI(Image.ImageSize.SMALL);

                    String subtitle;
                    ListItemData ac = null;
                    // Only TYPE_NORMAL sets the art caption; each other type uses its own
                    // ListItemType layout.
                    switch (getItemViewType()) {
                        case TYPE_NORMAL:
                            ac = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU);
                            ac.setCaption(albumArt);

                            break;
                        case TYPE_ALBUM:
                        case TYPE_NOW_PLAYING:
                        case TYPE_PLAYLIST:
                            ac = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU);
                            break;
                        case TYPE_PLAYLIST_CONTENTS:
                            ac = new ListItemData(ListItemType.LIST_ITEM_DRAG_TEXT_SUBTEXT_PLAYICON);
                            break;
                    }

                    // Album and playlist lists show the artist alone; the other types combine
                    // artist and album through joinArtistAlbum.
                    if (getItemViewType() == TrackItemType.TYPE_ALBUM || getItemViewType() == TrackItemType.TYPE_PLAYLIST) {
                        subtitle = artist;
                    } else {
                        subtitle = joinArtistAlbum(artist,album);
                    }

                    if (ac != null) {
                        ac.setLabel(subtitle);
                        ac.setTitle(title);
                        // A track that is not displayable is marked expanded and clickable, and a
                        // displayable one is neither.
                        ac.setExpanded(!displayable);
                        ac.setClickable(!displayable);
                        ac.setColumns(getItemDisplayMode());

                        ac.setPayload(t);
                        listDataSet.add(ac);
                    }
                }
            }
        }

        return listDataSet;
    }

    private String joinArtistAlbum(String artist, String album) {
        String subtitle;
        // Null and empty strings are treated alike. Example: artist "A" and album "B" give "A /
        // B", a null artist with album "B" gives "B", and both missing give an empty string.
        if (artist != null && !artist.contentEquals("")) {
            if (album != null && !album.contentEquals("")) {
                // use both artist and album
                subtitle = artist + " / " + album;
            } else {
                // use artist only
                subtitle = artist;
            }
        } else if (album != null && !album.contentEquals("")) {
            // use album only
            subtitle = album;
        } else {
            // use no subtitle
            subtitle = "";
        }

        return subtitle;
    }

    /**
     * Subclasses override this to change the value that buildItems passes to setColumns.
     */
    protected int getItemDisplayMode() {
        return -1;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        int menuRes = getOptionsMenuRes();
        if (menuRes >= 0) {
            inflater.inflate(menuRes, menu);
        }
    }

    protected void handleMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.shuffle:
                // Shuffle picks a random row among the items currently shown and starts it with
                // shuffle on; if that row's payload is not a Track, nothing happens.
                if (tracks != null && tracks.getItems() != null && getItemCount() > 0) {
                    int position = new Random(System.nanoTime()).nextInt(getItemCount());
                    if (getItem(position).getPayload() instanceof Track) {
                        startTrackFromItem(position, getItem(position), true);
                    }
                }
                break;
            case R.id.playAll:
                if (tracks != null && tracks.getItems() != null) {
                    // Play all starts the first row that holds a Track, passing isPlaybackActive
                    // as the shuffle flag just as a tap does.
                    for (int position = 0; position < getItemCount(); position++) {
                        if (getItem(position).getPayload() instanceof Track) {
                            startTrackFromItem(position, getItem(position), playbackState.isPlaybackActive());
                            break;
                        }
                    }
                }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem itm) {
        // Every item is reported as handled, even when tracks is null and nothing is done.
        if (tracks != null) {
            handleMenuItem(itm);
        }
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem playAll = menu.findItem(R.id.playAll);
        MenuItem shuffle = menu.findItem(R.id.shuffle);
        MenuItem addToQueue = menu.findItem(R.id.addToPlayQueue);
        MenuItem playNext = menu.findItem(R.id.playNext);

        // The four playback items show only when at least one track is held; items missing from
        // the menu are skipped.
        boolean show = tracks != null && tracks.getItems() != null && tracks.getItems().length != 0;
        if (playAll != null) playAll.setVisible(show);
        if (shuffle != null) shuffle.setVisible(show);
        if (addToQueue != null) addToQueue.setVisible(show);
        if (playNext != null) playNext.setVisible(show);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean onItemLongClick(ListItemData item, int position) {
        // Returns true only for the row of the track that is playing or paused in the active zone;
        // the row's payload must be a Track.
        return ((playerStatus.isPaused(playerController.getActiveZone()) || playerStatus.isPlaying(
                playerController.getActiveZone())) && playerStatus.getSourceType(
                playerController.getActiveZone()) == PlayerTypes.MusicService.QOBUZ_TRACK
                && playbackState.getCurrentTrack() != null && ((Track) item.getPayload()).getTrackID() ==
                playbackState.getCurrentTrack().getTrackID()) ? true : false;
    }

    protected int getOptionsMenuRes() {
        return -1;
    }

    protected TrackItemType getItemViewType() {
        return TrackItemType.TYPE_NORMAL;
    }

    protected TrackListSource getTrackListSource() {
        return TrackListSource.OTHERS;
    }

    /**
     * Static, so it holds no reference to a fragment. It relies on the setters having supplied the
     * session, offset, count, broadcast manager, both actions and the LoaderParams before it runs.
     */
    public static class AsyncLoaderTask extends DefaultPriorityAsyncTask implements ExecutableTask {

        private TrackDataSet result;
        private QobuzApi qobuzSession;
        private LocalBroadcastManager broadcastManager;
        private int offset;
        private int limit;
        private String successAction;
        private String errorAction;
        private LoaderParams loaderParams;

        /**
         * A QobuzException becomes its error enum and leaves result unchanged.
         */
        protected QobuzErrorCode loadTracks(Void... params) {
            QobuzErrorCode error = QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS;
            try {
                result = loaderParams.getTrackLoader().fetchTracks(qobuzSession, offset, limit,
                        loaderParams.getLoadArgument());
            } catch (QobuzException e) {
                error = e.getErrorEnum();
            }
            return error;
        }

        protected void onResult(QobuzErrorCode error) {
            if (error == QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS) {
                Intent i = new Intent();
                i.setAction(successAction);
                i.putExtra("ResultSet", result);
                // The position and shuffle flag from loaderParams are echoed so the receiver can
                // start playback at the clicked track.
                i.putExtra("com.solrovia.playfi.qobuz.extra.track_position", loaderParams.getTrackPosition());
                i.putExtra("com.solrovia.playfi.qobuz.extra.is_shuffled", loaderParams.isShuffled());

                Track[] tracks = result.getItems();
                int size = tracks != null ? tracks.length : 0;
                // Example: offset 50 with 70 items and a total of 120 gives 50 + 70 = 120, so
                // NoMoreData is true; an empty chunk also ends loading.
                boolean noMoreData = size == 0 || (result.getOffset() + size == result.getTotal());
                i.putExtra("NoMoreData", noMoreData);

                broadcastManager.sendBroadcast(i);
            } else {
                Intent i = new Intent();
                // Failures go out under the action given to setFinishedAction, with the error enum
                // under the same key that handleResultIntent reads.
                i.setAction(errorAction);
                i.putExtra("com.solrovia.playfi.qobuz.extra.error_code_enum", error);
                broadcastManager.sendBroadcast(i);
            }
        }

        @Override
        public void setExtra(Object session) {
            if (session instanceof QobuzApi) {
                qobuzSession = (QobuzApi) session;
            }
        }

        @Override
        public void setStartIndex(int start) {
            offset = start;
        }

        @Override
        public void setItemCount(int count) {
            limit = count;
        }

        @Override
        public void setBroadcastManager(LocalBroadcastManager broadcastManager) {
            // A null manager is ignored, and any earlier manager is kept.
            if (broadcastManager != null) {
                this.broadcastManager = broadcastManager;
            }
        }

        @Override
        public void setSuccessAction(String broadcastAction) {
            successAction = broadcastAction;
        }

        @Override
        public void setFinishedAction(String broadcastAction) {
            errorAction = broadcastAction;
        }

        @Override
        public void setPayload(Object loaderConfig) {
            // The cast throws if the payload is not a LoaderParams.
            loaderParams = (LoaderParams) loaderConfig;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadTracks((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object qobuzErrorCode) {
            onResult((QobuzErrorCode) qobuzErrorCode);
        }
    }
}
