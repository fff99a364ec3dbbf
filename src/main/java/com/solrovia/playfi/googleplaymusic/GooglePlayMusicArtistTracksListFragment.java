/*
 * Shows the tracks of the artist passed in the fragment arguments and lets the user play them,
 * open the now-playing screen, or act on a track through a popup menu. LoadTracksTask fetches the
 * tracks off the main thread into the shared tracks field, and showTrackList builds a TrackAdapter
 * over that list. Row taps and the shuffle item run PlayTracksTask, whose result either opens the
 * now-playing screen or goes through ErrorMessageHandler to a toast. The progress dialog is opened
 * directly by tasks but closed only by messages to DialogDismissHandler. While the fragment is
 * resumed, NowPlayingIconThread posts a refresh every five seconds so rows recheck the playing
 * indicator, skipping redraws while a popup menu is open.
 */
package com.solrovia.playfi.googleplaymusic;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.PopupMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayAlbum;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayArtist;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayErrorType;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayMusicException;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayMusicManager;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayTrack;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes.MusicService;
import com.solrovia.playfi.sdk.player.PlayerTypes.PlayerError;
import com.solrovia.playfi.widget.PlaybackIndicatorHolder;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import org.apache.commons.lang3.StringUtils;

public class GooglePlayMusicArtistTracksListFragment extends ListFragment {

    //Logging constants
    private final String logTag = "com.solrovia.playfi";
    private final String logPrefix = "GooglePlayMusicArtistsTrackListFragment - ";

    private ApplicationSingleton appManager;
    private TrackAdapter trackAdapter;
    /**
     * Holds the most recent AddToPlaylistHelper so cancelTasks and onDestroy can call cancelAll on
     * it; each addToPlaylist call replaces it.
     */
    protected AddToPlaylistHelper menuActionController;

    //Managers
    private GooglePlayMusicManager googlePlayMusicManager;
    private PlayerManager playerManager;
    private PlayFiController sdkController;

    //Displayed Content
    private GooglePlayArtist artist;
    /**
     * Written by LoadTracksTask on its background thread and read on the main thread by clicks,
     * PlayTracksTask and showTrackList; null until the first load completes.
     */
    private List<GooglePlayTrack> tracks;
    /**
     * Filled once in initialize from the manager's full album list and read only by
     * findAlbumForTrack; later track reloads do not refresh it.
     */
    private List<GooglePlayAlbum> albums;

    //Tasks
    private LoadTracksTask loadTracksTask;
    private PlayTracksTask playTask;
    private RefreshLibraryTask refreshTask;

    //Handlers/Threads
    private NowPlayingIconThread iconUpdateThread;
    private AdapterRefreshHandler refreshHandler;
    /**
     * dialogHandler and errorHandler are created in the constructor, so they exist before any task
     * can post to them; a Handler built with no arguments uses the looper of the thread that
     * constructs it.
     */
    private DialogDismissHandler dialogHandler;
    private ErrorMessageHandler errorHandler;

    //UI elements
    private LinearLayout progressContainer;
    private TextView emptyText;
    private ProgressDialog progressDialog;
    /**
     * Non-null only while a track popup menu is open: set in showTrackMenu, cleared by its dismiss
     * listener and by cancelTasks; TrackAdapter.isMenuShowing reads it to hold back periodic
     * refreshes.
     */
    private PopupMenu popupMenu;

    //True if Fragment is active (started)
    private boolean isActive;

    public GooglePlayMusicArtistTracksListFragment() {
        dialogHandler = new GooglePlayMusicArtistTracksListFragment.DialogDismissHandler(this);
        errorHandler = new GooglePlayMusicArtistTracksListFragment.ErrorMessageHandler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.logDebug(logTag, logPrefix + "onCreateView()");
        // Each manager is fetched only if still null, so a view recreated for the same fragment
        // instance keeps its references; onActivityCreated repeats the same checks.
        if (sdkController == null) {
            sdkController = PlayFiController.getInstance();
        }
        if (playerManager == null) {
            playerManager = PlayerManager.getInstance();
        }
        if (googlePlayMusicManager == null) {
            googlePlayMusicManager = GooglePlayMusicManager.getInstance();
        }
        appManager = ApplicationSingleton.getInstance();

        View root = inflater.inflate(R.layout.generic_fragment_list_with_progressbar_and_empty_text,
                container, false);

        // refreshHandler must be assigned before the icon thread starts, because run immediately
        // calls refreshHandler.obtainMessage; the handler is recreated on every view creation,
        // while a thread that is still running is kept.
        refreshHandler = new AdapterRefreshHandler(this);
        if (iconUpdateThread == null) {
            iconUpdateThread = new NowPlayingIconThread();
            iconUpdateThread.start();
        }

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        AppLog.logDebug(logTag, logPrefix + "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);

        getListView().setFastScrollEnabled(false);

        if (sdkController == null) {
            sdkController = PlayFiController.getInstance();
        }
        if (playerManager == null) {
            playerManager = PlayerManager.getInstance();
        }
        if (googlePlayMusicManager == null) {
            googlePlayMusicManager = GooglePlayMusicManager.getInstance();
        }
        appManager = ApplicationSingleton.getInstance();

        // isActive is set true only here; onPause and onStop clear it, and onResume reloads tracks
        // only while it is false.
        isActive = true;

        // initialize must run before the artist check because it is what reads artist from the
        // arguments; without an artist the host activity is finished instead of loading.
        initialize();
        if (artist != null) {
            loadTracksTask = new LoadTracksTask();
            loadTracksTask.execute();
        } else {
            getActivity().finish();
        }
    }

    /**
     * Initializes UI elements and data
     */
    private void initialize() {
        // Views are looked up through getView, so initialize is valid only after onCreateView has
        // returned the inflated layout.
        progressContainer = (LinearLayout) getView().findViewById(R.id.progressContainer);
        emptyText = (TextView) getView().findViewById(android.R.id.empty);
        popupMenu = null;

        albums = googlePlayMusicManager.getAllAlbums();
        if (getArguments() != null) {
            // Without arguments, artist keeps its current value, which is null on a fresh fragment
            // and leads onActivityCreated to finish the activity.
            artist = (GooglePlayArtist) getArguments().getSerializable("artistobject");
        }
    }

    /**
     * Starts playback of selected track
     *
     * @param l            List View
     * @param v            Clicked View
     * @param position     Position of clicked item
     * @param id           Id of clicked item
     */
    @Override
    public void onListItemClick(final ListView l, View v, int position, long id) {
        // position is used directly as an index into tracks. The test below opens the now-playing
        // screen instead of restarting playback only if the active zone is active or prepared, its
        // media type is GOOGLE_PLAY_MEDIA, and the current track's ID equals this track's ID
        // ignoring case, e.g. "Ab12" and "ab12" count as the same track.
        final GooglePlayTrack track = tracks.get(position);

        // NOW PLAYING
        // If the selected list item is the current streaming track if playback is active or prepared
        if (((playerManager.isActive(appManager.getActiveZone())) || (playerManager.isPrepared(appManager.getActiveZone()))) &&
                (playerManager.getMediaType(appManager.getActiveZone()) == MusicService.GOOGLE_PLAY_MEDIA) &&
                (googlePlayMusicManager.getCurrentTrack() != null) && (googlePlayMusicManager.getCurrentTrack().getTrackID() != null) &&
                (googlePlayMusicManager.getCurrentTrack().getTrackID().equalsIgnoreCase(track.getTrackID()))) {
            openNowPlaying();
        } else {
            //otherwise play track
            playTask = new PlayTracksTask();
            // The tapped track goes in as the single vararg, so playTracks takes the play(track,
            // tracks, zone) branch rather than the whole-list branch.
            playTask.execute(track);
        }
    }

    /**
     * Initializes the list view of tracks
     */
    private void showTrackList() {
        // A new adapter is built on each non-empty load and handed the current tracks list object,
        // which TrackAdapter then reads for counts and rows.
        trackAdapter = new TrackAdapter(getActivity(), tracks);
        setListAdapter(trackAdapter);
    }

    /**
     * Shows loading progress bar
     */
    private void showLoading() {
        // progressContainer and the list are shown in turn, never together; LoadTracksTask calls
        // showLoading before fetching and showList after.
        progressContainer.setVisibility(View.VISIBLE);
        getListView().setVisibility(View.GONE);
    }

    /**
     * Shows List
     */
    private void showList() {
        progressContainer.setVisibility(View.GONE);
        getListView().setVisibility(View.VISIBLE);
    }

    /**
     * Open Now Playing Activity
     */
    private void openNowPlaying() {
        // The progress dialog is closed through a queued message rather than directly, so the
        // dismissal runs after the current callback returns; request code 0 is also used by
        // openAlbum.
        dialogHandler.sendEmptyMessage(0);
        startActivityForResult(new Intent(getActivity(), GooglePlayMusicNowPlayingActivity.class), 0);
    }

    /**
     * Displays Progress Dialog
     */
    private void showProgressDialog() {
        // The dialog is created lazily and the field is nulled on dismissal, so each show after a
        // dismissal builds a fresh ProgressDialog on the current activity.
        if (progressDialog == null) {
            createProgressDialog();
        }
        progressDialog.show();
    }

    /**
     * Prepare Progress Dialog
     */
    private void createProgressDialog() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.Please_Wait));
        // Not cancelable, and the key listener below also consumes BACK and SEARCH by returning
        // true, so the dialog stays up until dismissProgressDialog closes it.
        progressDialog.setCancelable(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_SEARCH)) {
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Sends message to dismiss progress dialog
     */
    private void postDismissDialog() {
        // Callers from tasks and the playlist helper all go through dialogHandler, so the
        // dismissal runs later on that handler's looper; the message carries no data.
        dialogHandler.sendEmptyMessage(0);
    }

    /**
     * Dismisses Progress Dialog
     * @param m Unused message
     */
    private void dismissProgressDialog(Message m) {
        // Does nothing when there is no dialog or it is not showing, so repeated dismiss messages,
        // such as from both openNowPlaying and cancelTasks, have no further effect.
        if ((progressDialog != null) && (progressDialog.isShowing())) {
            try {
                // hide, cancel and dismiss are called in turn; an IllegalArgumentException, which
                // Android raises when the dialog's window is no longer attached, is swallowed so
                // the field is still cleared below.
                progressDialog.hide();
                progressDialog.cancel();
                progressDialog.dismiss();
            } catch (IllegalArgumentException iae) {
                //Eat exception
            }
            progressDialog = null;
        }
    }

    /**
     * Show an error for playback result
     * @param m Message containing PlayerError object
     */
    private void showPlaybackError(Message m) {
        // m.obj must hold the PlayerError set by handleResult, since switching on a null enum
        // throws. For example, SAMPLE_RATE_NOT_SUPPORTED selects File_Format_Error_Sample_Rate,
        // while any value not listed falls to Server_Temporarily_Unavailable.
        PlayerError error = (PlayerError) m.obj;
        int errorResource;
        switch (error) {
            // A too-small file and a too-short duration share one message.
            case FILE_SIZE_TOO_SMALL:
            case AUDIO_DURATION_TOO_SHORT:
                errorResource = R.string.File_Format_Error_Too_Short;
                break;
            case SAMPLE_RATE_NOT_SUPPORTED:
                errorResource = R.string.File_Format_Error_Sample_Rate;
                break;
            case BIT_DEPTH_NOT_SUPPORTED:
                errorResource = R.string.File_Format_Error_Bit_Depth;
                break;
            case NUMBER_OF_CHANNELS_NOT_SUPPORTED:
                errorResource = R.string.File_Format_Error_Channels;
                break;
            case UNKNOWN_FILE_FORMAT:
                errorResource = R.string.File_Format_Error_Unknown;
                break;
            case UNSUPPORTED_FILE_FORMAT:
                errorResource = R.string.File_Format_Error_Unsupported;
                break;
            case INVALID_METADATA:
                errorResource = R.string.No_Device_Id_Message;
                break;
            default:
                errorResource = R.string.Server_Temporarily_Unavailable;
                break;
        }
        // The dismissal is only queued here; the toast is shown at once and the spinner closes
        // when dialogHandler processes the message.
        dialogHandler.sendEmptyMessage(0);
        Toast.makeText(getActivity(), errorResource, Toast.LENGTH_LONG).show();
    }

    /**
     * Presents an popup menu for the selected track
     * @param v Clicked View
     * @param track Track for menu
     */
    private void showTrackMenu(View v, final GooglePlayTrack track) {
        // The menu is anchored to the clicked menu button and bound to the track captured when
        // that row was last drawn.
        PopupMenu menu = new PopupMenu(getActivity(), v);
        MenuInflater inflater = menu.getMenuInflater();
        inflater.inflate(R.menu.google_play_music_artist_track_menu, menu.getMenu());

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only goToAlbum with a non-null track reports the click as handled; the other
                // items run their action and still return false.
                boolean handled = false;

                switch (item.getItemId()) {
                    case R.id.addToPlaylist:
                        addToPlaylist(track);
                        break;
                    case R.id.goToAlbum:
                        if (track != null) {
                            GooglePlayAlbum album = findAlbumForTrack(track);
                            if (album != null) {
                                openAlbum(album);
                            } else {
                                Toast.makeText(getActivity(), getString(R.string.Album_Not_Found), Toast.LENGTH_SHORT).show();
                            }
                            handled = true;
                        }
                        break;
                    case R.id.addToQueue:
                        // Enqueueing goes straight to the manager, with no progress dialog and no
                        // result check.
                        googlePlayMusicManager.enqueue(track);
                        break;
                    case R.id.shuffle:
                        // Executing with no tracks makes playTracks take its whole-list branch,
                        // passing the full tracks list and true to the manager.
                        playTask = new PlayTracksTask();
                        playTask.execute();
                        break;
                }
                return handled;
            }
        });

        menu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                // Clearing the field here is what lets the periodic adapter refreshes resume after
                // the menu closes.
                popupMenu = null;
            }
        });

        // Only the newest menu is tracked; it is stored before show, so a refresh arriving
        // meanwhile is already held back.
        popupMenu = menu;
        popupMenu.show();
    }

    /**
     * Find the appropriate album for the selected track
     * @param track Selected track
     * @return GooglePlayAlbum object or null
     */
    private GooglePlayAlbum findAlbumForTrack(GooglePlayTrack track) {
        // Linear scan that returns the first album whose title equals the track's album name
        // exactly, case included, so titles "Live" and "live" do not match. Null albums, null
        // titles and a null track are skipped, and the result is null when the list is null, empty
        // or has no match.
        if ((albums != null) && (albums.size() > 0)) {
            for (GooglePlayAlbum album : albums) {
                if ((album != null) && (track != null) && (track.getAlbumNameForCurrentTrack() != null) && 
                        (album.getAlbumTitle() != null) &&
                        (track.getAlbumNameForCurrentTrack().equals(album.getAlbumTitle()))) {
                    return album;
                }
            }
        }
        return null;
    }

    /**
     * Open Album fragment for the selected album
     * @param album Album object
     */
    private void openAlbum(GooglePlayAlbum album) {
        Intent intent = new Intent(getActivity(), GooglePlayMusicAlbumFragmentActivity.class);
        Bundle b = new Bundle();
        // The album travels as a serializable extra under the key "albumobject".
        b.putSerializable("albumobject", album);
        intent.putExtras(b);
        startActivityForResult(intent, 0);
    }

    /**
     * Initiates process to add selected track / album to playlist
     * @param item Album or Track to add to playlist(s)
     */
    private void addToPlaylist(Object item) {
        // The playlist work is inside AddToPlaylistHelper; this method only creates it and wires
        // its ProgressListener, where showProgress opens the dialog directly and hideProgress
        // queues a dismissal through dialogHandler.
        menuActionController = new AddToPlaylistHelper(getActivity(), item, new AddToPlaylistHelper.ProgressListener() {

            @Override
            public void showProgress() {
                showProgressDialog();
            }

            @Override
            public void hideProgress() {
                postDismissDialog();
            }

        }, null);
    }

    /**
     * Refresh Adapter unless a popup menu is showing
     * @param message Unused message
     */
    private void refreshAdapter(Message message) {
        // Reached every five seconds through refreshHandler; skipping notifyDataSetChanged while a
        // popup is open keeps the visible rows from being rebound under the menu.
        if (trackAdapter != null) {
            if (!trackAdapter.isMenuShowing()) {
                trackAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows Connection Failure Dialog
     */
    public void showConnectionError() {
        // Confirming with the positive button casts the host activity to
        // GooglePlayMusicArtistTracksFragmentActivity to call returnToMainMenu, so this dialog
        // assumes that host and the cast fails under any other.
        ConfirmDialog dialog = new ConfirmDialog();

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        ((GooglePlayMusicArtistTracksFragmentActivity) getActivity()).returnToMainMenu();
                        break;
                }
            }
        };

        dialog.show(getActivity(), getString(R.string.Network_Connection_Failure), getString(R.string.Please_Try_Again_Later), getString(R.string.OK), null, listener, false);
    }

    /**
     * Start reloading of library
     */
    public void refreshLibrary() {
        // Public entry point for a library reload; each call starts a new RefreshLibraryTask, and
        // only the latest one is kept for cancelTasks.
        refreshTask = new RefreshLibraryTask();
        refreshTask.execute();
    }

    /**
     * Cancels all tasks
     */
    private void cancelTasks() {
        // cancel(true) also interrupts a task whose doInBackground is running, and a cancelled
        // task gets onCancelled instead of onPostExecute; the final queued dismissal closes any
        // dialog those tasks opened.
        if (playTask != null) {
            playTask.cancel(true);
        }
        if (loadTracksTask != null) {
            loadTracksTask.cancel(true);
        }
        if (menuActionController != null) {
            menuActionController.cancelAll();
        }
        if (refreshTask != null) {
            refreshTask.cancel(true);
        }
        if (popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }
        postDismissDialog();
    }

    /**
     * Override onPause() to stop the now playing icon update thread
     */
    @Override
    public void onPause() {
        super.onPause();
        // The icon thread is stopped in onPause, onStop and onDestroy; whichever runs first stops
        // it and nulls the field, so the later ones skip it.
        if (iconUpdateThread != null) {
            AppLog.logWarning(logTag, logPrefix + "onPause() - terminating mIconUpdateThread");
            iconUpdateThread.stopThread();
            iconUpdateThread = null;
        }
        isActive = false;
    }

    /**
     * Override onStop() to stop the now playing icon update thread
     */
    @Override
    public void onStop() {
        super.onStop();

        if (iconUpdateThread != null) {
            AppLog.logWarning(logTag, logPrefix + "onStop() - terminating mIconUpdateThread");
            iconUpdateThread.stopThread();
            iconUpdateThread = null;
        }
        isActive = false;
    }

    /**
     * Override onResume() to (re)start the now playing icon update thread
     */
    @Override
    public void onResume() {
        super.onResume();
        // Restarts the thread that onPause stopped and redraws rows at once, so the now-playing
        // indicator is current without waiting for the next five-second tick.
        if (iconUpdateThread == null) {
            iconUpdateThread = new NowPlayingIconThread();
            iconUpdateThread.start();
        }
        if (trackAdapter != null) {
            trackAdapter.notifyDataSetChanged();
        }
        // Reloads only when ConnectionStateManager reports a connection, isActive is false and an
        // artist is set. On the first resume after onActivityCreated isActive is still true, so no
        // second load starts; once onPause or onStop has cleared it, each connected resume reloads
        // the list.
        if (ConnectionStateManager.getInstance().isConnected() && !isActive && (artist != null)) {
            loadTracksTask = new LoadTracksTask();
            loadTracksTask.execute();
        }
    }

    /**
     * Override onDestroy() to stop the now playing icon update thread
     */
    @Override
    public void onDestroy() {
        // Stops the thread if onPause and onStop did not, then cancels the playlist helper and
        // every task before the superclass call.
        if (iconUpdateThread != null) {
            AppLog.logWarning(logTag, logPrefix + "onDestroy() - terminating mIconUpdateThread");
            iconUpdateThread.stopThread();
            iconUpdateThread = null;
        }

        if (menuActionController != null){
            menuActionController.cancelAll();
        }
        cancelTasks();
        super.onDestroy();
    }

    /**
     * Thread to update Now Playing icon
     */
    private class NowPlayingIconThread extends Thread {

        /**
         * Flag read by the loop and written by stopThread from another thread; volatile makes the
         * write visible. The loop exits only at its next check, after the current sleep, so at
         * most one more refresh message can follow stopThread.
         */
        volatile int running = 1;

        @Override
        public void run() {
            AppLog.logDebug(logTag, logPrefix + "NowPlayingIconUpdateThread - RUN()");
            while (running == 1) {
                // Each pass posts an empty message to refreshHandler, which calls refreshAdapter
                // on that handler's thread; the 5000 ms sleep sets the five-second refresh period.
                Message m = refreshHandler.obtainMessage();
                refreshHandler.sendMessage(m);
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    // An interrupt is only logged and the loop goes on, so stopThread, not
                    // interrupt, is what ends the thread.
                    AppLog.logError("com.playfi", "Activity - Thread Interrupted" + e);
                }
            }
        }

        public void stopThread() {
            AppLog.logDebug(logTag, logPrefix + "NowPlayingIconUpdateThread - terminate()");
            running = 0;
        }
    }

    /**
     * Task to Refresh Library
     */
    private class RefreshLibraryTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set in doInBackground only when isReady throws and null on success; AsyncTask makes it
         * visible to onPostExecute, which checks it for CONNECTION_TIMEOUT.
         */
        GooglePlayErrorType errorEnum;

        @Override
        protected void onPreExecute() {
            showProgressDialog();
            super.onPreExecute();
            // Marks ConnectionStateManager as connecting before the background check starts.
            ConnectionStateManager.getInstance().setConnecting(true);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // A thrown GooglePlayMusicException leaves refreshed false, so a failed check never
            // reloads the tracks.
            Boolean refreshed = false;
            try {
                refreshed = googlePlayMusicManager.isReady();
            } catch (GooglePlayMusicException e) {
                e.printStackTrace();
                errorEnum = e.getErrorEnum();
            }
            return refreshed;
        }

        @Override
        protected void onPostExecute(Boolean refreshed) {
            postDismissDialog();
            super.onPostExecute(refreshed);
            //Handle No Connection
            if (errorEnum == GooglePlayErrorType.CONNECTION_TIMEOUT) {
                // Branches are tried in order: a timeout shows the connection dialog; otherwise,
                // when hasNextTrack is false, the activity returns result code 673 and closes;
                // only then does a successful refresh with an artist reload the tracks. For
                // example, a non-timeout error with hasNextTrack true does nothing beyond closing
                // the dialog.
                showConnectionError();
            //Otherwise return a reload result to the calling activity and close it
            } else if (!googlePlayMusicManager.hasNextTrack()) {
                getActivity().setResult(673);
                getActivity().finish();
            } else if (refreshed && (artist != null)) {
                loadTracksTask = new LoadTracksTask();
                loadTracksTask.execute();
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled refresh still closes the dialog opened in onPreExecute.
            postDismissDialog();
            super.onCancelled();
        }
    }

    /**
     * Task to load Tracks
     */
    private class LoadTracksTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            showLoading();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs off the main thread and replaces tracks with whatever the manager returns,
            // possibly null; AsyncTask makes this write visible to onPostExecute on the main
            // thread.
            tracks = googlePlayMusicManager.getArtistTracks(artist);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            showList();
            // A null or empty result sets the No_Matching_Tracks empty text and builds no new
            // adapter.
            if (tracks != null && tracks.size() != 0){
                showTrackList();
                // The scroll listener is attached on each non-empty load; a fling sets the
                // adapter's scrolling flag, and any other state clears it, which also triggers a
                // redraw.
                getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        if (view.getId() == android.R.id.list) {
                            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                                if (trackAdapter != null) {
                                    trackAdapter.setScrolling(true);
                                }
                            } else {
                                if (trackAdapter != null) {
                                    trackAdapter.setScrolling(false);
                                }
                            }
                        }
                    }
                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
                });
            } else {
                emptyText.setText(R.string.No_Matching_Tracks);
            }
        }
    }

    /**
     * Task to play tracks
     */
    private class PlayTracksTask extends AsyncTask<GooglePlayTrack, Void, PlayerError> {

        /**
         * Holds any exception caught in playTracks; handleResult checks it before looking at the
         * returned PlayerError.
         */
        Exception error;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected PlayerError doInBackground(GooglePlayTrack... tracksArray) {
            return playTracks(tracksArray);
        }

        @Override
        protected void onPostExecute(PlayerError result) {
            handleResult(result);
        }

        /**
         * With no tracks passed, the manager plays the whole tracks list with true as its second
         * argument; otherwise it plays the first passed track within tracks. Any exception is
         * caught and stored, leaving the result null, and the zone is the one active when the
         * background call runs.
         */
        protected PlayerError playTracks(GooglePlayTrack... tracksArray) {
            PlayerError result = null;
            try {
                if ((tracksArray == null) || (tracksArray.length == 0)) {
                    result = googlePlayMusicManager.playTracks(tracks, true, appManager.getActiveZone());
                } else {
                    result = googlePlayMusicManager.play(tracksArray[0], tracks, appManager.getActiveZone());
                }
            } catch (Exception e) {
                e.printStackTrace();
                error = e;
            }
            return result;
        }

        /**
         * Three outcomes: an exception shows its message in a short toast and dismisses the
         * dialog; NO_ERROR opens the now-playing screen, which itself dismisses the dialog; any
         * other PlayerError is posted to errorHandler, whose showPlaybackError dismisses the
         * dialog and shows the mapped text, e.g. BIT_DEPTH_NOT_SUPPORTED ends in
         * File_Format_Error_Bit_Depth.
         */
        protected void handleResult(PlayerError result) {
            super.onPostExecute(result);
            if (error != null) {
                // Concatenating with "" turns a null exception message into the text null rather
                // than failing.
                Toast.makeText(getActivity(), "" + error.getMessage(), Toast.LENGTH_SHORT).show();
                postDismissDialog();
            } else if (result == PlayerError.NO_ERROR) {
                openNowPlaying();
            } else {
                Message m = errorHandler.obtainMessage();
                m.obj = result;
                errorHandler.sendMessage(m);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Cancellation skips handleResult, so the dialog shown in onPreExecute is closed here.
            postDismissDialog();
        }
    }

    /******************************************************************************************************
     * Adapter Class
     *****************************************************************************************************/
     class TrackAdapter extends ArrayAdapter {
        /**
         * As an inner class the adapter reads the fragment's popupMenu, googlePlayMusicManager and
         * showTrackMenu, and its constructor also reassigns the fragment's playerManager.
         */
        private Context context;
        private LayoutInflater inflater;
        /**
         * The same list object is passed to ArrayAdapter's constructor; getCount, getTrack and
         * getView read this field rather than ArrayAdapter's internal storage.
         */
        private List<GooglePlayTrack> tracks;
        private boolean isScrolling;

        /**
         * Returns the track at position from this adapter's list via getTrack.
         */
        @Override
        public Object getItem(int position) {
            return getTrack(position);
        }

        TrackAdapter(Context context, List<GooglePlayTrack> tracks) {
            super(context, R.layout.generic_list_item_text_subtext_playicon_menu, tracks);
            this.context = context;
            this.tracks = tracks;
            this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.isScrolling = false;
            playerManager = PlayerManager.getInstance();
        }

        public void setScrolling(boolean isScrolling) {
            this.isScrolling = isScrolling;
            // Leaving a fling redraws the rows at once; entering one only changes the flag.
            if (!this.isScrolling) {
                this.notifyDataSetChanged();
            }
        }

        public boolean isMenuShowing() {
            // True while the fragment has a popup menu open; refreshAdapter uses it to skip
            // redraws.
            return popupMenu != null;
        }

        @Override
        public int getCount() {
            return tracks.size();
        }

        public GooglePlayTrack getTrack(int position) {
            return tracks.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its ID, so IDs are not stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled through a ViewHolder kept in the view's tag, so findViewById runs
            // only when a row is first inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.generic_list_item_text_subtext_playicon_menu, parent, false);

                holder.title = (TextView) convertView.findViewById(R.id.text1);
                holder.subtitle = (TextView) convertView.findViewById(R.id.text2);
                holder.nowPlayingIndicator = new PlaybackIndicatorHolder(convertView);
                holder.menuButton = (ImageView) convertView.findViewById(R.id.context_menu);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final GooglePlayTrack track = tracks.get(position);

            //Set track name
            holder.title.setText(track.getTrackName());
            //Set artist name
            if (!StringUtils.isEmpty(track.getArtistNameForCurrentTrack())) {
                holder.subtitle.setText(track.getArtistNameForCurrentTrack());
            } else {
                // The subtitle is cleared explicitly because a recycled row would otherwise keep
                // the previous track's artist; StringUtils.isEmpty treats both null and "" as
                // empty.
                holder.subtitle.setText("");
            }
            //Show Now Playing icon
            if (googlePlayMusicManager.getCurrentTrack() != null && (googlePlayMusicManager.getCurrentTrack().getTrackID() != null) &&
                    (googlePlayMusicManager.getCurrentTrack().getTrackID().equalsIgnoreCase(track.getTrackID())) &&
                    (PlayerManager.getInstance().getMediaType(ApplicationSingleton.getInstance().getActiveZone()) == MusicService.GOOGLE_PLAY_MEDIA) &&
                    ((PlayerManager.getInstance().isActive(ApplicationSingleton.getInstance().getActiveZone()) ||
                            (PlayerManager.getInstance().isPrepared(ApplicationSingleton.getInstance().getActiveZone()))))) {
                // Same now-playing test as onListItemClick: the indicator shows and animates only
                // on the row whose ID matches the current track, ignoring case, while the active
                // zone is active or prepared with GOOGLE_PLAY_MEDIA; every other row has it hidden
                // and stopped.
                holder.nowPlayingIndicator.setVisibility(View.VISIBLE);
                holder.nowPlayingIndicator.start();
            } else {
                holder.nowPlayingIndicator.setVisibility(View.GONE);
                holder.nowPlayingIndicator.stop();
            }

            // The listener is replaced on every bind, so a recycled row's menu button opens the
            // menu for the track it now shows, not the one it was created for.
            holder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTrackMenu(v, track);
                }
            });

            return convertView;
        }

        /**
         * ViewHolder Class
         */
        protected class ViewHolder {
            public TextView title;
            public TextView subtitle;
            PlaybackIndicatorHolder nowPlayingIndicator;
            public ImageView menuButton;
        }
    }

    /**
     * Handler to refresh adapter on messages from the icon update thread
     */
    static class AdapterRefreshHandler extends Handler {
        /**
         * Static handler that holds the fragment only weakly, so a queued message does not keep
         * the fragment reachable; once the fragment has been collected, messages are dropped.
         */
        private final WeakReference<GooglePlayMusicArtistTracksListFragment> fragmentRef;

        private AdapterRefreshHandler(GooglePlayMusicArtistTracksListFragment fragment) {
            super();
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message m) {
            final GooglePlayMusicArtistTracksListFragment fragment = fragmentRef.get();
            if(fragment != null) {
                fragment.refreshAdapter(m);
            }
        }
    }

    /**
     * Handler to show playback errors
     */
    static class ErrorMessageHandler extends Handler {
        private final WeakReference<GooglePlayMusicArtistTracksListFragment> fragmentRef;

        ErrorMessageHandler(GooglePlayMusicArtistTracksListFragment fragment) {
            super();
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message m) {
            final GooglePlayMusicArtistTracksListFragment fragment = fragmentRef.get();
            if(fragment != null) {
                // The PlayerError in m.obj is read by showPlaybackError, not here.
                fragment.showPlaybackError(m);
            }
        }
    }

    /**
     * Handler to Dismiss Progress Dialog
     */
    static class DialogDismissHandler extends Handler {
        private final WeakReference<GooglePlayMusicArtistTracksListFragment> fragmentRef;

        DialogDismissHandler(GooglePlayMusicArtistTracksListFragment fragment) {
            super();
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message m) {
            final GooglePlayMusicArtistTracksListFragment fragment = fragmentRef.get();
            if(fragment != null) {
                // The message content is ignored; any message to this handler closes the progress
                // dialog.
                fragment.dismissProgressDialog(m);
            }
        }
    }
}
