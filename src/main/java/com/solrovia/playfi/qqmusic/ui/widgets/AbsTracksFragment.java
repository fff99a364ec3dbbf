/*
 * Base for paged QQ Music track lists, where each subclass supplies only loadTracks for its own
 * page source. The inherited task machinery runs AsyncLoaderTask in the background. That task
 * calls loadTracks through a TrackRequestFragment and broadcasts the page with a NoMoreData flag.
 * readItemCount merges each page into resultSet, and buildItems turns its songs into rows whose
 * payload is a TrackItem. Tapping a row starts a NowPlayingLoadTask over the merged set. After
 * playback starts without error, further pages are requested, and pages reported to onResult are
 * queued into the library manager. The popup menu checks and changes favorites through
 * FavoritesManager, and it asks for sign-in or removal confirmation by broadcasting alert-dialog
 * intents.
 */
package com.solrovia.playfi.qqmusic.ui.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.qqmusic.tasks.NowPlayingLoadTask;
import com.solrovia.playfi.qqmusic.ui.QQMusicAlertDialogFragment;
import com.solrovia.playfi.qqmusic.ui.QQMusicUiManager;
import com.solrovia.playfi.qqmusic.ui.dialog.AlertDialogListener;
import com.solrovia.playfi.qqmusic.ui.favorites.FavoritesManager;
import com.solrovia.playfi.qqmusic.ui.playback.PlaybackResultListener;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.sdk.playback.Item2;
import com.solrovia.playfi.sdk.playback.LibraryManager;
import com.solrovia.playfi.sdk.playback.OperationResult;
import com.solrovia.playfi.sdk.playback.QQMusicException;
import com.solrovia.playfi.sdk.playback.Song;
import com.solrovia.playfi.sdk.playback.UpdateListener;
import com.solrovia.playfi.widget.AsyncTaskExecutorService;
import com.solrovia.playfi.widget.BoundAsyncTaskFragment;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ExecutableTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.apache.commons.lang3.ArrayUtils;

/**
 * AbsTracksFragment handles the retrieval and management of a list of tracks.
 */
public abstract class AbsTracksFragment extends BoundAsyncTaskFragment implements AlertDialogListener, PlaybackResultListener,
        UpdateListener,AsyncTaskExecutorService.TaskCallback {
    /**
     * Page size shared by every subclass. It is passed to executeTask and also used by
     * AsyncLoaderTask to decide whether a page was full.
     */
    protected static int pageSize = 20;
    /**
     * All pages loaded so far, merged in arrival order. It is also the set handed to
     * NowPlayingLoadTask, so a row's list position indexes into it.
     */
    protected Item2 resultSet;
    protected ApplicationSingleton playerSession;
    protected PlayerManager playbackManager;
    protected LibraryManager qqMusicManager;

    /**
     * Non-null while a play request is pending. startPlayTrackTask refuses a second request until
     * onPlaybackResult clears this field.
     */
    private NowPlayingLoadTask playTrackTask;
    private FavoritesManager favoritesManager;
    /**
     * Makes sure the header row is added at most once between two onPrepareAdapter calls, even
     * when buildItems runs once per page.
     */
    protected boolean headerShown;

    /** One page of this screen's songs, fetched by its loader task. */
    public abstract Item2 loadTracks(LibraryManager manager, int offset, int limit) throws QQMusicException;

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_QQMusic;
    }

    @Override
    public void onPlaybackResult(PlayerTypes.PlayerError error) {
        // Clearing the field first means the next tap can start a new play request whether or not
        // this one succeeded.
        playTrackTask = null;
        if (error == PlayerTypes.PlayerError.NO_ERROR) {
            // After a successful start, the next page is requested only while the base class still
            // expects more data. The fragment also registers for library updates, and onChanged
            // cancels the running load.
            if (!noMoreData) {
                executeTask(offset, pageSize);
                qqMusicManager.registerCallback(this);
            }
        }
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        // The layout's root is cast to TextView, so generic_emptyview_text must remain a single
        // TextView.
        View emptyView = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        ((TextView) emptyView).setText(getEmptyMessageResId());

        return emptyView;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return R.string.QQMusic_No_More_Data;
    }

    @Override
    protected int getPagerAdapter() {
        // Despite the name, this hands the base class the page size, so 20 items are requested per
        // load.
        return pageSize;
    }

    @Override
    protected Object refreshTabs() {
        // Gives the base class the merged set as this screen's data.
        return resultSet;
    }

    @Override
    public void onAttach(Context activity) {
        AppLog.logDebug(logTag, "onAttach this [" + this + "]");
        super.onAttach(activity);

        this.playbackManager = PlayerManager.getInstance();
        this.playerSession = ApplicationSingleton.getInstance();
        this.qqMusicManager = LibraryManager.getInstance();
        // All four managers are fetched here, so they are unset before the fragment is attached.
        this.favoritesManager = QQMusicUiManager.getInstance().getFavoritesManager(activity);
    }

    @Override
    protected Drawable getCurrentItem() {
        return getResources().getDrawable(R.drawable.generic_noskin_ic_arrow_back);
    }

    @Override
    protected void handleResultIntent(Intent intent) {
        // An UNAVAILABLE error code gets its own message. Anything else, including an intent with
        // no extras, falls back to the generic load-failure toast.
        if(intent.getExtras() != null && OperationResult.QQMUSIC_UNAVAILABLE.equals(intent.getSerializableExtra("error_code"))) {
            Toast.makeText(getThemedContext(), getResources().getString(R.string.QQMusic_Unavailable_Message), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getThemedContext(), getResources().getString(R.string.QQMusic_Load_Failure), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected int readItemCount(Intent intent) {
        // Reads the page broadcast by AsyncLoaderTask.publishResult under the "ResultSet" key. A
        // QQMUSIC_UNAVAILABLE result may arrive here with no set and only an error_code.
        Item2 result = (Item2)intent.getSerializableExtra("ResultSet");
        int songCount = 0;

        if(result != null) {
            if(resultSet!=null){
                // A fresh Item2 is built rather than modifying the held one. It takes the total
                // count from both sets, the limit from the newest page, and the songs of both sets
                // appended in order.
                Item2 mergedResultSet = new Item2();
                mergedResultSet.setTotalCount(resultSet.getTotalCount()+result.getTotalCount());
                mergedResultSet.setLimit(result.getLimit());
                mergedResultSet.setSongs((Song[]) ArrayUtils.addAll(resultSet.getSongs(), result.getSongs()));
                resultSet = mergedResultSet;
            }else{
                resultSet = result;
            }
            // Returns 1 when the page carried a song array and 0 otherwise, not the number of
            // songs in it.
            songCount = result.getSongs() != null ? 1 : 0;
        } else {
            // With no result set, only an UNAVAILABLE error code produces a toast here. Any other
            // case just returns 0.
            if (intent.getExtras().containsKey("error_code")) {
                if (OperationResult.QQMUSIC_UNAVAILABLE.equals(intent.getSerializableExtra("error_code"))) {
                    Toast.makeText(getThemedContext(), getResources().getString(R.string.QQMusic_Unavailable_Message), Toast.LENGTH_SHORT).show();
                }
            }
        }

        return songCount;
    }

    @Override
    protected void saveResultSet(Bundle outState, String bundleKey) {
        outState.putSerializable(bundleKey, resultSet);
    }

    @Override
    protected void restoreResultSet(Bundle savedState, String bundleKey) {
        // The restored set replaces whatever was held, so pages merged later append to the saved
        // ones.
        this.resultSet = (Item2)savedState.getSerializable(bundleKey);
    }

    @Override
    protected void onPrepareAdapter() {
        super.onPrepareAdapter();

        // Resetting the flag lets the next buildItems pass add the header again to the newly
        // prepared adapter.
        headerShown = false;
    }

    @Override
    protected List<ListItemData> buildItems(Object data) {
        List<ListItemData> listItems = new ArrayList<ListItemData>();
        Song[] songs = null;
        int songCount = 0;

        if (data != null) {
            songs = ((Item2)data).getSongs();
            songCount = songs != null ? songs.length : 0;

            // The header is added only with the first non-empty batch of songs, and only when a
            // subclass opts in through shouldShowHeader.
            if (!headerShown && (songCount > 0)) {
                if (shouldShowHeader()) {
                    ListItemData listItemHeader = new ListItemData(ListItemType.LIST_ITEM_HEADER);
                    listItemHeader.setTitle(getResources().getString(getHeaderTitleResId()).toUpperCase(Locale.getDefault()));
                    listItemHeader.setEnabled(false);

                    listItems.add(listItemHeader);
                    headerShown = true;
                }
            }

            for (int i=0; i<songCount; i++) {
                String trackname = songs[i].getName();
                String trackid = songs[i].getId();
                // Missing artist, album, genre and composer become empty strings, so the label
                // checks below and TrackItem never see null for them.
                String artistname = songs[i].getArtist() != null ? songs[i].getArtist() : "";
                String albumname = songs[i].getAlbum() != null ? songs[i].getAlbum() : "";
                String genre = songs[i].getGenre() != null ? songs[i].getGenre() : "";
                String composer = songs[i].getComposer() != null ? songs[i].getComposer() : "";

                ListItemData listItem = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU);
                listItem.setTitle(trackname);
                // Both present gives "artist-album", for example "Adele-25". Otherwise whichever
                // one exists is used, and with neither the row has no label.
                if(!TextUtils.isEmpty(artistname) && !TextUtils.isEmpty(albumname)) {
                    listItem.setLabel(artistname + "-" + albumname);
                } else if(!TextUtils.isEmpty(artistname)) {
                    listItem.setLabel(artistname);
                } else if (!TextUtils.isEmpty(albumname)) {
                    listItem.setLabel(albumname);
                }
                // Each track row uses the track popup menu, which is where onPopupMenuShown looks
                // for the addToFavorites item.
                listItem.setColumns(R.menu.qqmusic_track_list_item_menu);
                // The payload carries the track id and media URL that selection, long-click and
                // the favorites actions later read back.
                TrackItem trackItem = new TrackItem(trackname, trackid, artistname, albumname, genre, composer, songs[i].getUrl());
                listItem.setPayload(trackItem);
                listItems.add(listItem);
            }
        }

        return listItems;
    }

    @Override
    protected void onPopupMenuShown(PopupMenu popupMenu, ListItemData listItem, int position) {
        // The favorites item is disabled while FavoritesManager looks up the track, so it cannot
        // be tapped before its state is known.
        MenuItem mIsFavorite = popupMenu.getMenu().findItem(R.id.addToFavorites);
        if(listItem.getPayload() instanceof TrackItem) {
            TrackItem trackItem = (TrackItem) listItem.getPayload();
            if (mIsFavorite != null) {
                mIsFavorite.setEnabled(false);
                // The lookup is keyed by track id, and onPopupMenuDismissed cancels it by the same
                // id if the menu closes first.
                favoritesManager.checkFavorite(trackItem.getTrackId(), mIsFavorite);
            }
        }
    }

    @Override
    protected boolean onPopupMenuItemClick(PopupMenu popupMenu, MenuItem item, ListItemData menuListItem, int position) {
        boolean handled = false;

        // Only the favorites action on a track row is handled here, and it is reported as handled
        // whether the user is signed in or not.
        if (menuListItem.getPayload() instanceof TrackItem && item.getItemId() == R.id.addToFavorites) {
            TrackItem menuSelectedTrackItem = (TrackItem) menuListItem.getPayload();
            if (qqMusicManager.isConnected()) {
                // The menu item's current title decides the action. If it matches the Add to
                // Favorites text, ignoring case, the track is added directly. Any other title is
                // treated as a removal and asks for confirmation first.
                if (item.getTitle().toString().equalsIgnoreCase(getResources().getString(R.string.Add_To_Favorites))) {
                    favoritesManager.updateFavorite(menuSelectedTrackItem.getTrackId(), menuSelectedTrackItem.getTrackName(), item.getTitle().toString());
                } else {
                    showRemoveFavoriteDialog(menuSelectedTrackItem.getTrackName(), menuSelectedTrackItem.getTrackId(), item.getTitle().toString());
                }
            } else {
                // When not connected, the track and menu title are passed on with the sign-in
                // request instead of changing favorites.
                showSignInDialog(menuSelectedTrackItem.getTrackName(), menuSelectedTrackItem.getTrackId(), item.getTitle().toString());
            }
            handled = true;
        }

        return handled;
    }

    @Override
    protected void onPopupMenuDismissed(PopupMenu popupMenu, ListItemData listItem, int position) {
        if(listItem.getPayload() instanceof TrackItem) {
            TrackItem trackItem = (TrackItem) listItem.getPayload();
            // Stops a favorite lookup that was still running when the menu closed.
            favoritesManager.cancelLookup(trackItem.getTrackId());
        }
    }

    /*
     *  Subclass to override if header needs to be added to the list
     *
     *  @return boolean whether header should be shown or not
     */
    protected boolean shouldShowHeader() {
        // Subclasses return true to put a header row above the first songs.
        return false;
    }

    /*
     *  Return resource ID for header title
     *
     *  @return int
     */
    protected int getHeaderTitleResId() {
        return R.string.Tidal_Tracks;
    }

    /*
     *  Return resource ID for empty message
     *
     *  @return int
     */
    protected int getEmptyMessageResId() {
        return R.string.Tidal_No_Tracks_Found;
    }

    @Override
    protected boolean onItemLongClick(ListItemData listItemData, int currentSelectMode) {
        // Returns true only when the active zone is prepared or active, is playing QQ Music media,
        // and its current song id matches this row's track id, ignoring case. The row payload is
        // cast to TrackItem without a check.
        return (PlayerManager.getInstance().isPrepared(ApplicationSingleton.getInstance().getActiveZone()) || PlayerManager.getInstance().isActive(ApplicationSingleton.getInstance().getActiveZone())) &&
            (PlayerManager.getInstance().getMediaType(ApplicationSingleton.getInstance().getActiveZone()) == PlayerTypes.MusicService.QQMUSIC_MEDIA &&
             LibraryManager.getInstance().getCurrentSong() != null &&
             ((TrackItem)listItemData.getPayload()).trackId.equalsIgnoreCase(LibraryManager.getInstance().getCurrentSong().getId()));
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData listItemData) {
        // Rows without a media URL are ignored on tap.
        if (listItemData != null && listItemData.getPayload() != null && ((TrackItem)listItemData.getPayload()).getMediaUrl() != null) {
            playTrack(position, listItemData);
        }
    }

    protected void playTrack(int position, ListItemData listItemData) {
        boolean selectingAlreadyPlayingTrack = false;

        PlayerManager playerManager = PlayerManager.getInstance();
        TrackItem selectedTrack = (TrackItem) listItemData.getPayload();

        // The selected track counts as already playing only when the active zone is active or
        // prepared on QQ Music media and its current song id matches, ignoring case.
        if ((playerManager.isActive(playerSession.getActiveZone()) || playerManager.isPrepared(playerSession.getActiveZone())) && playerManager.getMediaType(
                playerSession.getActiveZone()) == PlayerTypes.MusicService.QQMUSIC_MEDIA) {
            if (qqMusicManager.getCurrentSong() != null && qqMusicManager.getCurrentSong().getId().equalsIgnoreCase(selectedTrack.trackId)) {
                selectingAlreadyPlayingTrack = true;
            }
        }

        AppLog.logDebug(logTag, "startTrack - selectingAlreadyPlayingTrack: " + selectingAlreadyPlayingTrack + ", mPlayTrackTask: " + playTrackTask);
        // Tapping the playing track only asks for the now-playing screen. Any other track starts a
        // new play request at that position in the merged set.
        if (!selectingAlreadyPlayingTrack) {
            startPlayTrackTask(resultSet, position);
        } else {
            sendNowPlayingBroadcast();
        }
    }


    /**
     * Returns whether a task was started. It returns false while an earlier request is still
     * pending.
     */
    private boolean startPlayTrackTask(Item2 songs, int position) {
        boolean started = false;
        if (playTrackTask == null) {
            playTrackTask = new NowPlayingLoadTask(songs, this, getBroadcastManager());
            playTrackTask.execute(new Integer[]{position});
            started = true;
        }
        return started;
    }

    /**
     * An action-only local broadcast, with no extras.
     */
    private void sendNowPlayingBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.qqmusic.now_playing_fragment");
        getBroadcastManager().sendBroadcast(intent);
    }

    @Override
    public void onResume() {
        AppLog.logDebug(logTag, "onResume this [" + this + "]");
        super.onResume();
    }

    @Override
    public void onPause() {
        AppLog.logDebug(logTag, "onPause this [" + this + "]");
        super.onPause();
    }

    /**
     * The alert dialog is requested by local broadcast. The track name, id and menu title travel
     * as extras so the dialog's sign-in action knows which track it concerns.
     */
    private void showSignInDialog(String trackName, String trackId, String contextMenuTitle) {
        Intent alertDialogBrdcstIntent = new Intent();
        alertDialogBrdcstIntent.putExtra("alert_dialog_title", getResources().getString(R.string.Sign_In));
        alertDialogBrdcstIntent.putExtra("alert_dialog_message", getResources().getString(R.string.QQMusic_You_Must_Sign_In));
        alertDialogBrdcstIntent.putExtra("alert_dialog_positive_button_text", getResources().getString(R.string.Sign_In));
        alertDialogBrdcstIntent.putExtra("alert_dialog_negative_button_text", getResources().getString(R.string.Cancel));
        alertDialogBrdcstIntent.putExtra("alert_dialog_taskenum", QQMusicAlertDialogFragment.AlertDialogAction.SIGNIN);
        alertDialogBrdcstIntent.putExtra("com.solrovia.playfi.qqmusic.extra.track_name", trackName);
        alertDialogBrdcstIntent.putExtra("com.solrovia.playfi.qqmusic.extra.track_id", trackId);
        alertDialogBrdcstIntent.putExtra("com.solrovia.playfi.qqmusic.extra.context_menu_title", contextMenuTitle);
        alertDialogBrdcstIntent.setAction("com.solrovia.playfi.qqmusic.alert_dialog_fragment");
        getBroadcastManager().sendBroadcast(alertDialogBrdcstIntent);
    }

    /**
     * Carries the same extras as the sign-in request but uses the REMOVE_FROM_FAVORITE action, so
     * confirming the dialog removes this track.
     */
    private void showRemoveFavoriteDialog(String trackName, String trackId, String contextMenuTitle) {
        Intent alertDialogBrdcstIntent = new Intent();
        alertDialogBrdcstIntent.putExtra("alert_dialog_title", getResources().getString(R.string.QQMusic_Remove_Favorite));
        // The track name fills the format placeholder in the confirmation message.
        alertDialogBrdcstIntent.putExtra("alert_dialog_message", String.format(getString(R.string.QQMusic_Are_You_Sure_Remove_From_Favorites), trackName));
        alertDialogBrdcstIntent.putExtra("alert_dialog_positive_button_text", getResources().getString(R.string.OK));
        alertDialogBrdcstIntent.putExtra("alert_dialog_negative_button_text", getResources().getString(R.string.Cancel));
        alertDialogBrdcstIntent.putExtra("alert_dialog_taskenum", QQMusicAlertDialogFragment.AlertDialogAction.REMOVE_FROM_FAVORITE);
        alertDialogBrdcstIntent.putExtra("com.solrovia.playfi.qqmusic.extra.track_name", trackName);
        alertDialogBrdcstIntent.putExtra("com.solrovia.playfi.qqmusic.extra.track_id", trackId);
        alertDialogBrdcstIntent.putExtra("com.solrovia.playfi.qqmusic.extra.context_menu_title", contextMenuTitle);
        alertDialogBrdcstIntent.setAction("com.solrovia.playfi.qqmusic.alert_dialog_fragment");
        getBroadcastManager().sendBroadcast(alertDialogBrdcstIntent);
    }

    /**
     * Describe the information we need to store in ListItemData's payload field.
     */
    public class TrackItem {
        /**
         * All fields are final and set once from one Song in buildItems.
         */
        private final String trackName;
        private final String trackId;
        private final String artistName;
        private final String albumName;
        private final String genre;
        private final String composer;
        private final String mediaUrl;

        public TrackItem(String trackName, String trackId, String artistName, String albumName, String genre, String composer, String mediaUrl) {
            this.trackName = trackName;
            this.trackId = trackId;
            this.artistName = artistName;
            this.albumName = albumName;
            this.genre = genre;
            this.composer = composer;
            this.mediaUrl = mediaUrl;
        }

        public String getTrackId()
        {
            return trackId;
        }

        public String getTrackName()
        {
            return trackName;
        }

        public String getMediaUrl()
        {
            return mediaUrl;
        }


    }
    /**
     * Subclasses return true when their source has no offset or limit. AsyncLoaderTask then marks
     * a page that has no limit as the last one.
     */
    protected boolean isNoOffsetAndLimit() {
        return false;
    }

    @Override
    protected Class<? extends ExecutableTask> getTaskClass() {
        // A throwaway instance is created only to obtain its class.
        return new AsyncLoaderTask().getClass();
    }

    @Override
    protected Object getTaskParams() {
        return LibraryManager.getInstance();
    }

    @Override
    protected Object getTaskConfig() {
        // This request fragment is the task payload. It links the loader back to this fragment,
        // which supplies loadTracks through getFetcher, and it carries the no-offset flag.
        TrackRequestFragment trackRequestFragment = new TrackRequestFragment();
        trackRequestFragment.setTarget(this);
        Bundle args = new Bundle();
        // AsyncLoaderTask.setPayload reads this key, defaulting to false.
        args.putBoolean("IsNoOffsetAndLimit",isNoOffsetAndLimit());
        trackRequestFragment.setArguments(args);
        return trackRequestFragment;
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
        AppLog.logInfo(this.getLogTag(), "onIncrementalLoadFailure");
        // Always false, so a failed load is not retried.
        return false;
    }

    @Override
    public int onResult(String successAction, Object results, Intent intent, boolean noMoreResults) {
        AppLog.logInfo(this.getLogTag(), "onIncrementalLoadSuccess");
        boolean success = false;

        // Each loaded page that has songs is appended to the library manager's queue. A page
        // without a song array is reported as 0.
        if(results!=null && results instanceof Item2){
            Item2 result = (Item2) results;
            if(result.getSongs()!=null){
                LibraryManager.getInstance().queueSongs(result.getSongs());
                success = true;
            }

        }

        return success?1:0;
    }

    @Override
    public void onFinished(String successAction) {
        AppLog.logInfo(this.getLogTag(), "onIncrementalLoadCanceled");
    }

    @Override
    public void onChanged() {
        // Any change reported by the library manager cancels the running load task.
        cancelTask();
    }


    /**
     * Background loader whose setters must all run before execution. fetchResults reads the
     * offset, limit, manager and request fragment from these fields instead of from its
     * parameters. publishResult then broadcasts on the success or error action it was given.
     */
    public static class AsyncLoaderTask extends DefaultPriorityAsyncTask implements ExecutableTask {
        private Item2 resultSet;
        private LocalBroadcastManager broadcastManager;
        private int offset;
        private int limit;
        private LibraryManager qqMusicManager;
        private String resultAction;
        private String errorAction;
        private TrackRequestFragment fragment;
        /**
         * Read from the request fragment's arguments in setPayload. It stays false when the
         * payload is null or carries no arguments.
         */
        private boolean noOffsetAndLimit;

        @Override
        protected void onPostExecute(Object o) {
            publishResult((OperationResult)o);
        }


        @Override
        protected Object doInBackground(Object[] params) {
            // The task parameters are not used for the fetch.
            return fetchResults((Void[]) params);
        }

        protected OperationResult fetchResults(Void... voids) {
            OperationResult result = OperationResult.SUCCESS;
            try {
                // Runs on the background thread and stores the page in resultSet for publishResult
                // to send.
                resultSet = fragment.getFetcher().loadTracks(qqMusicManager,offset,limit);
            } catch (QQMusicException e) {
                // A QQMusicException becomes its OperationResult, which publishResult uses to pick
                // the broadcast. resultSet keeps its previous value.
                result = e.getResult();
            }

            return result;
        }

        protected void publishResult(OperationResult result) {
            // Fetch successful
            if(result == OperationResult.SUCCESS) {
                Intent intent = new Intent();
                intent.setAction(resultAction);
                intent.putExtra("ResultSet", resultSet);
                // A set with a limit has more data while it is a full page; otherwise the total count decides
                boolean nomoreData = resultSet == null || resultSet.getSongs() == null ||
                        (resultSet.getLimit() != null ?
                                (pageSize != Integer.valueOf(resultSet.getLimit())) :
                                (this.noOffsetAndLimit ||
                                        (resultSet.getTotalCount() != null && offset*pageSize >= Integer.valueOf(resultSet.getTotalCount()))
                                        )
                        );
                // Worked example: limit "20" matches pageSize 20, so more data follows. Limit "7"
                // means this was the last page. Without a limit, offset 3 gives 3*20 = 60, so a
                // total of 55 ends the list and 100 does not. A missing total count with the flag
                // off leaves more data.
                intent.putExtra("NoMoreData", nomoreData);
                broadcastManager.sendBroadcast(intent);
            } else if(result == OperationResult.QQMUSIC_UNAVAILABLE) {
                //send an intent with null resultSet but with error_code
                Intent intent = new Intent();
                // Unavailability is sent on the success action, not the error action, with
                // NoMoreData set. readItemCount then sees the error_code and shows the unavailable
                // toast when no set is attached.
                intent.setAction(resultAction);
                intent.putExtra("NoMoreData", true);
                intent.putExtra("ResultSet", resultSet);
                intent.putExtra("error_code", result);
                broadcastManager.sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                // Other failures go to the error action with only the code. handleResultIntent
                // maps such a code to the generic failure toast.
                intent.setAction(this.errorAction);
                intent.putExtra("error_code", result);
                this.broadcastManager.sendBroadcast(intent);
            }
        }

        @Override
        public void setExtra(Object extra) {
            // Only a LibraryManager is accepted. Any other extra leaves the manager unchanged.
            if (extra instanceof LibraryManager) {
                this.qqMusicManager = (LibraryManager) extra;
            }
        }

        @Override
        public void setStartIndex(int startIndex) {
            this.offset = startIndex;
        }

        @Override
        public void setItemCount(int itemCount) {
            this.limit = itemCount;
        }

        @Override
        public void setBroadcastManager(LocalBroadcastManager broadcastManager) {
            // A null manager is ignored, keeping any earlier one.
            if (broadcastManager != null) {
                this.broadcastManager = broadcastManager;
            }
        }

        @Override
        public void setSuccessAction(String successAction) {
            this.resultAction = successAction;
        }

        @Override
        public void setFinishedAction(String finishedAction) {
            this.errorAction = finishedAction;
        }

        @Override
        public void setPayload(Object payload) {
            this.fragment = (TrackRequestFragment)payload;
            // The payload is cast before the check, so any non-null payload must be a
            // TrackRequestFragment.
            if(this.fragment!=null && this.fragment.getArguments() instanceof Bundle){
                Bundle args = this.fragment.getArguments();
                noOffsetAndLimit = args.getBoolean("IsNoOffsetAndLimit",false);
            }
        }
    }
}
