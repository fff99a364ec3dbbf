/*
 * Shows the Google Play Music play queue as a drag-sortable list in which a row can be tapped to
 * play, dragged to reorder, swiped or removed from a popup menu, or used to open its artist, album
 * or add-to-playlist flow. The queue lives in the GooglePlayMusicManager singleton: each change
 * (move, remove, resume) goes to the service first, then getQueue is reread into the tracks field,
 * which updateAdapter hands to the list adapter. Network work runs in three AsyncTasks that show a
 * progress dialog or a progress container, and dismissal and playback errors are posted through
 * Handlers that hold the fragment weakly. A background thread posts a message every five seconds
 * so rows redraw their playing indicator; it starts in onCreateView and onResume and stops in
 * onPause, onStop and onDestroy.
 */
package com.solrovia.playfi.googleplaymusic;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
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

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.googleplaymusic.AlbumArtListener;
import com.solrovia.playfi.sdk.googleplaymusic.AlbumArtLoader;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayAlbum;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayArtist;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayArtwork;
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
import java.util.List;
import org.apache.commons.lang3.StringUtils;

/**
 * Fragment that is used to display the Google Play Music Now Playing Queue.
 */
public class GooglePlayMusicNowPlayingQueueListFragment extends ListFragment {

    // Log Tags
    private static String LOG_TAG = "com.solrovia.playfi.googleplaymusic";
    /**
     * Prepended to every debug line so this fragment's messages can be told apart under the shared
     * package tag.
     */
    private static String LOG_PREFIX = " GooglePlayMusicNowPlayingQueueListFragment - ";
    /**
     * Process-wide singletons, fetched lazily in both onCreateView and onActivityCreated so
     * whichever lifecycle callback runs first finds them set.
     */
    private GooglePlayMusicManager musicService;
    private ApplicationSingleton deviceSession;
    private PlayFiController playerController;
    private PlayerManager playerManager;

    /**
     * Bound in setupViews; it gets the "no matching tracks" text when the queue is null or empty.
     */
    private TextView emptyText;

    /**
     * Shown in place of the list while a RemoveTrackTask runs, and hidden again when it finishes
     * or is cancelled.
     */
    private LinearLayout progressContainer;

    /**
     * Created once by updateAdapter and reused after that; later queue changes only swap its track
     * list.
     */
    private NowPlayingQueueAdapter adapter;
    /**
     * Non-null only while a track popup menu is on screen. The adapter reads it to skip icon
     * refreshes, and cancelTasks dismisses it.
     */
    private PopupMenu popupMenu;

    // Queue vars
    private List<GooglePlayTrack> tracks;

    // Add Playlist
    private AddToPlaylistHelper addToPlaylistDialog;
    /**
     * Null until first shown and set back to null by dismissProgressDialog, so the next
     * showProgressDialog builds a fresh dialog.
     */
    private ProgressDialog progressDialog;
    // Artist and album lookup vars
    private List<GooglePlayArtist> artists;
    /**
     * Snapshots taken in setupViews; the artist and album menu actions search them by name instead
     * of querying the service again.
     */
    private List<GooglePlayAlbum> albums;

    // Handlers and threads
    private IconUpdateHandler iconHandler;
    /**
     * Null whenever no updater is running; the lifecycle methods test this before starting a new
     * one, so at most one is started per fragment.
     */
    private IconUpdateThread iconUpdateThread;
    /**
     * Set true only in onActivityCreated and cleared in onPause and onStop. onResume uses a false
     * value to decide whether the views must be set up again.
     */
    private boolean isActive;

    /**
     * Kept so cancelTasks can cancel whichever task was started most recently of each kind.
     */
    private LoadQueueTask loadTask;
    private PlayTrackTask playTask;
    protected RemoveTrackTask removeTask;

    /**
     * Method called by the FragmentManager when it is time to create the Fragment's View.
     * 
     * @param inflater
     *            - LayoutInflater: instance of the FragmentActivity's LayoutInflater
     * @param container
     *            - ViewGroup: the Fragment's parent
     * @param savedInstanceState
     *            - Bundle: Activity's previous saved instance state
     * 
     * @return View to display
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is only inflated here. Lists, adapter and listeners are wired in setupViews,
        // which needs getView() and so runs later from onActivityCreated.
        AppLog.debug(LOG_TAG, LOG_PREFIX + "onCreateView()");
        if (playerController == null) {
            playerController = PlayFiController.getInstance();
        }
        if (playerManager == null) {
            playerManager = PlayerManager.getInstance();
        }

        if (musicService == null) {
            musicService = GooglePlayMusicManager.getInstance();
        }

        deviceSession = ApplicationSingleton.getInstance();

        View v = inflater.inflate(R.layout.generic_fragment_activity_drag_sort_with_progressbar_and_empty_text,
                container, false);

        // A new handler is made on each view creation so icon refreshes reach this fragment
        // instance; the updater thread reads this field on each pass.
        iconHandler = new IconUpdateHandler(this);

        // Skipped when an updater from an earlier view is still running, which avoids two threads
        // posting refreshes.
        if (iconUpdateThread == null) {
            iconUpdateThread = new IconUpdateThread();
            iconUpdateThread.start();
        }

        return v;
    }

    /**
     * Method called by the FragmentManager once it is time for the Activity to be included in the Window.
     * 
     * @param savedInstanceState
     *            - Bundle: Activity's previous saved instance state
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        AppLog.debug(LOG_TAG, LOG_PREFIX + "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);

        // Fast scroll is turned off before setupViews attaches the adapter.
        getListView().setFastScrollEnabled(false);
        if (playerController == null) {
            playerController = PlayFiController.getInstance();
        }
        if (playerManager == null) {
            playerManager = PlayerManager.getInstance();
        }

        if (musicService == null) {
            musicService = GooglePlayMusicManager.getInstance();
        }

        deviceSession = ApplicationSingleton.getInstance();
        // Must be true before onResume runs, or onResume would call setupViews a second time when
        // a queue request is pending.
        isActive = true;

        setupViews();

    }

    /**
     * Called to do initial setup of views
     */
    private void setupViews() {
        // Uses getView(), so this must not run before onCreateView has returned a view.
        emptyText = (TextView) getView().findViewById(android.R.id.empty);
        progressContainer = (LinearLayout) getView().findViewById(R.id.progressContainer);

        // The layout's list must be a DragSortListView; the cast fails for any other list type.
        DragSortListView listView = (DragSortListView) getView().findViewById(android.R.id.list);
        listView.setDropListener(dropListener);
        listView.setRemoveListener(removeListener);

        // The controller both draws the floating row and handles touches. Drags start only from
        // the row's drag_handle view, and both reordering (dropListener) and swipe removal
        // (removeListener) are enabled.
        DragSortController controller = new DragSortController(listView);
        controller.setBackgroundColor(getResources().getColor(
                R.color.googleplaymusic_list_item_selected_background_color));
        controller.setDragHandleId(R.id.drag_handle);
        controller.setSortEnabled(true);
        controller.setRemoveEnabled(true);

        listView.setFloatViewManager(controller);
        listView.setOnTouchListener(controller);
        listView.setDragEnabled(true);
        // Any earlier menu reference is dropped so a rebuilt list starts out with refreshes
        // allowed.
        popupMenu = null;

        // Cached for findArtistForTrack and findAlbumForTrack. A later library change is not seen
        // until setupViews runs again.
        artists = musicService.getAllArtists();
        albums = musicService.getAllAlbums();

        // A failure is swallowed, so tracks keeps whatever it held before: null on the first run,
        // or the previous queue after a rerun.
        try {
            // Load queue
            tracks = musicService.getQueue();
        } catch (Exception ex) {
            // Queue stays unloaded; the empty text is shown below
        }

        // With no tracks no adapter is attached, so the list shows its empty view with this text.
        if (tracks == null || tracks.size() == 0) {
            emptyText.setText(R.string.No_Matching_Tracks);
        }
        else {
            updateAdapter();
            // Flinging sets the adapter's scrolling flag, which stops getView from starting cloud
            // art downloads. Any other state clears it and redraws, so rows that settled during
            // the fling load their art then.
            this.getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                    if (view.getId() == android.R.id.list) {
                        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                            if (adapter != null) {
                                adapter.setScrolling(true);
                            }

                        }
                        else {
                            if (adapter != null) {
                                adapter.setScrolling(false);
                            }
                        }

                    }

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });
        }

    }

    /**
     * Callback method to be invoked when an item in this ListView has been clicked.
     * 
     * @param l
     *            - ListView where the click has happened
     * @param v
     *            - View that was clicked within the ListView
     * @param position
     *            - int: Position of the View in the list
     * @param id
     *            - long: row ID of the item that was clicked
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // The position indexes the fragment's tracks list, which updateAdapter keeps in step with
        // the adapter's list.
        GooglePlayTrack item = tracks.get(position);

        /*
         * check if selected track is the already playing track
         */
        boolean sameMedia = false;
        // A tap counts as the same media only when the active zone is playing or prepared, the
        // media type is Google Play, and the service's current track ID equals this row's ID
        // ignoring case.
        if ((playerManager.isActive(deviceSession.getActiveZone())
                || playerManager.isPrepared(deviceSession.getActiveZone()))) {
            if (playerManager.getMediaType(deviceSession.getActiveZone()) == MusicService.GOOGLE_PLAY_MEDIA) {

                if (musicService.getCurrentTrack() != null && musicService.getCurrentTrack().getTrackID() != null
                        && musicService.getCurrentTrack().getTrackID().equalsIgnoreCase(item.getTrackID())) {
                    sameMedia = true;
                }
            }

        }
        // Tapping the track that is already playing just opens the now-playing screen and does not
        // restart playback.
        if (sameMedia) {
            startNowPlayingActivity();
        }
        else {
            // Play Selected Track
            playTask = new PlayTrackTask();
            playTask.execute(item);
        }

    }

    /**
     * Main method to create and update a local adapter with the current data
     */
    private void updateAdapter() {
        // Create new adapter
        if (adapter == null) {
            // The first call both builds the adapter and attaches it. Later calls keep the same
            // adapter so the list's scroll position is not reset.
            adapter = new NowPlayingQueueAdapter(getActivity(), tracks);
            // Set Adapter for UI Thread
            setListAdapter(adapter);
        }
        else {
            adapter.setTracks(tracks);
        }

    }

    /**
     * Main method to show a ProgressContainer UI
     */
    private void showProgressContainer() {
        // The list is hidden while the container shows, so no drag or swipe can start while a
        // removal is pending.
        progressContainer.setVisibility(View.VISIBLE);
        getListView().setVisibility(View.GONE);
    }

    /**
     * Main method to hide a ProgressContainer UI
     */
    private void hideProgressContainer() {
        progressContainer.setVisibility(View.GONE);
        getListView().setVisibility(View.VISIBLE);
    }

    /**
     * Main method to start then NowPlayingActivity
     */
    private void startNowPlayingActivity() {
        // Posts a dismissal of any progress dialog that PlayTrackTask showed. It goes through the
        // handler, so it runs after this call returns.
        dialogHandler.sendEmptyMessage(0);

        // Request code 0, the same as the artist and album screens; no result handling is shown
        // here.
        startActivityForResult(new Intent(getActivity(), GooglePlayMusicNowPlayingActivity.class), 0);

    }

    /**
     * Main method to handle creating and displaying a progress dialog.
     */
    private void showProgressDialog() {
        // Reuses a dialog that was created but not yet dismissed; otherwise builds a new one.
        if (progressDialog == null) {
            createProgressDialog();
        }
        progressDialog.show();
    }

    /**
     * Helper method to create a progress dialog
     */
    private void createProgressDialog() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.Please_Wait));
        // Cancelable(false) alone does not stop every key, so the key listener below also swallows
        // BACK and SEARCH.
        progressDialog.setCancelable(false); // Prevent being able to press back
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true; // pretend we consumed the key event
                }
                return false;
            }
        });

    }

    /**
     * Called to request a dismiss of the progress dialog
     */
    private void requestDismissProgress() {
        // Dismissal is posted to dialogHandler, not done directly, so callers such as
        // AddToPlaylistHelper's hideProgress callback get it run on the handler's looper.
        dialogHandler.sendEmptyMessage(0);
    }

    /**
     * Helper method to dismiss a progress dialog
     */
    private void dismissProgressDialog(Message msg) {
        // Nothing happens when the dialog was never created or is already hidden; in that case the
        // field is left as it is.
        if ((progressDialog != null) && progressDialog.isShowing()) {
            // Dismiss the progress dialog
            try {
                // An IllegalArgumentException from these window operations is ignored, and the
                // field is cleared either way.
                progressDialog.hide();
                progressDialog.cancel();
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
            }

            progressDialog = null;
        }
    }

    /**
     * Runs on errorHandler's looper. msg.obj must carry the PlayerError from PlayTrackTask.
     */
    private void showPlaybackError(Message msg) {

        PlayerError error = (PlayerError) msg.obj;
        int resource;
        // Maps the player error to a user message. Both "too short" errors share one string, and
        // any value without a case, including ones added later, falls to the generic server
        // message.
        switch (error) {
            case FILE_SIZE_TOO_SMALL:
            case AUDIO_DURATION_TOO_SHORT:
                resource = R.string.File_Format_Error_Too_Short;
                break;
            case SAMPLE_RATE_NOT_SUPPORTED:
                resource = R.string.File_Format_Error_Sample_Rate;
                break;
            case BIT_DEPTH_NOT_SUPPORTED:
                resource = R.string.File_Format_Error_Bit_Depth;
                break;
            case NUMBER_OF_CHANNELS_NOT_SUPPORTED:
                resource = R.string.File_Format_Error_Channels;
                break;
            case UNKNOWN_FILE_FORMAT:
                resource = R.string.File_Format_Error_Unknown;
                break;
            case UNSUPPORTED_FILE_FORMAT:
                resource = R.string.File_Format_Error_Unsupported;
                break;
            case INVALID_METADATA:
                resource = R.string.No_Device_Id_Message;
                break;
            default:
                resource = R.string.Server_Temporarily_Unavailable;
                break;
        }
        // The progress dialog from PlayTrackTask is still showing on this path, so it is dismissed
        // before the toast.
        dialogHandler.sendEmptyMessage(0);
        Toast.makeText(getActivity(), resource, Toast.LENGTH_LONG).show();
    }

    /**
     * Main method to request refresh of the play/pause icons if adapter when changing status and not in popup menu
     */
    private void refreshIcons(Message msg) {
        // Redraws are skipped while a popup menu is open, so the row the menu is anchored to is
        // not rebound under it. The next five-second tick after dismissal catches up.
        if (adapter != null && !adapter.isMenuOpen()) {
            adapter.notifyDataSetChanged();

        }

    }

    // Add Playlist
    /**
     * Method to get artist based on the track selected
     * 
     * @param track
     *            - GooglePlayTrack whose artist is looked up
     */
    private GooglePlayArtist findArtistForTrack(GooglePlayTrack track) {
        // Linear scan that returns the first artist whose name equals the track's artist name
        // exactly (case-sensitive). It returns null when the cached list is null or empty, the
        // track is null, or nothing matches.
        if (artists != null && artists.size() > 0) {
            for (int x = 0; x < artists.size(); x++) {
                GooglePlayArtist artist = artists.get(x);
                if (artist != null && track != null) {
                    // These debug lines run for every artist compared, so one lookup over a large
                    // library logs two lines per artist.
                    AppLog.debug(LOG_TAG, LOG_PREFIX + "======= getArtistNameForCurrentTrack() =======:"
                            + track.getArtistNameForCurrentTrack());
                    AppLog.debug(LOG_TAG, LOG_PREFIX + "======= artist.getArtistName() ===============:"
                            + artist.getArtistName());
                    if (track.getArtistNameForCurrentTrack() != null && artist.getArtistName() != null) {
                        if (track.getArtistNameForCurrentTrack().equals(artist.getArtistName())) {
                            AppLog.debug(LOG_TAG, LOG_PREFIX + "======= Got Artist for selected Track ======:");
                            return artist;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Method to get album based on the track selected
     * 
     * @param track
     *            - GooglePlayTrack whose album is looked up
     */
    private GooglePlayAlbum findAlbumForTrack(GooglePlayTrack track) {
        // Same search as findArtistForTrack, but by album title. When two albums share a title,
        // the first in list order wins.
        if (albums != null && albums.size() > 0) {
            for (int x = 0; x < albums.size(); x++) {
                GooglePlayAlbum album = albums.get(x);
                if (album != null && track != null) {
                    AppLog.debug(LOG_TAG, LOG_PREFIX + "======= getAlbumNameForCurrentTrack() =======:"
                            + track.getAlbumNameForCurrentTrack());
                    AppLog.debug(LOG_TAG, LOG_PREFIX + "======= album.getAlbumTitle() ==============:"
                            + album.getAlbumTitle());
                    if (track.getAlbumNameForCurrentTrack() != null && album.getAlbumTitle() != null) {
                        if (track.getAlbumNameForCurrentTrack().equals(album.getAlbumTitle())) {
                            AppLog.debug(LOG_TAG, LOG_PREFIX + "======= Got Album for selected Track ======:");
                            return album;
                        }

                    }
                }
            }
        }

        return null;
    }

    /**
     * This method is used to open a specific GooglePlayArtist
     * 
     * @param artistObject
     *            - GooglePlayArtist to open
     */
    private void openArtist(GooglePlayArtist artistObject) {
        // Pass the artist object in a Bundle to the Fragment Activity
        Intent showArtist = new Intent(getActivity(), GooglePlayMusicArtistFragmentActivity.class);
        Bundle bundle = new Bundle();
        // The receiving activity reads the artist back from the Bundle under the "artistobject"
        // key, so the key must match there.
        bundle.putSerializable("artistobject", artistObject);
        showArtist.putExtras(bundle);
        startActivityForResult(showArtist, 0);
    }

    /**
     * This method is used to open a specific GooglePlayAlbum
     * 
     * @param albumObject
     *            - GooglePlayAlbum to open
     */
    private void openAlbum(GooglePlayAlbum albumObject) {
        // Pass the album object in a Bundle to the Fragment Activity
        Intent showAlbum = new Intent(getActivity(), GooglePlayMusicAlbumFragmentActivity.class);
        Bundle bundle = new Bundle();
        // The key "albumobject" must match what GooglePlayMusicAlbumFragmentActivity reads.
        bundle.putSerializable("albumobject", albumObject);
        showAlbum.putExtras(bundle);
        startActivityForResult(showAlbum, 0);
    }

    /**
     * Shows a network connection failure dialog
     */
    public void showNetworkError() {
        // The dialog has only an OK button. Pressing it casts the host activity, so this fragment
        // must be hosted by GooglePlayMusicNowPlayingQueueFragmentActivity or the cast throws.
        ConfirmDialog errorDialog = new ConfirmDialog();
        android.content.DialogInterface.OnClickListener dialogClickListener = new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        ((GooglePlayMusicNowPlayingQueueFragmentActivity) getActivity()).returnToMainMenu();
                        break;
                }
            }

        };

        errorDialog.show(getActivity(), getString(R.string.Network_Connection_Failure),
                getString(R.string.Please_Try_Again_Later), getString(R.string.OK), null, dialogClickListener, false);

    }

    /**
     * track and position are captured when the row was bound. removeFromQueue passes that position
     * to the service, so it is only valid while the queue has not been reordered since.
     */
    private void showTrackMenu(View anchor, final GooglePlayTrack track, final int position) {

        PopupMenu menu = new PopupMenu(getActivity(), anchor);

        MenuInflater inflater = menu.getMenuInflater();
        inflater.inflate(R.menu.google_play_music_queue_menu, menu.getMenu());

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // The listener reports true for the four known items and false for any other item
                // ID.
                boolean result = true;

                switch (item.getItemId()) {
                    case R.id.addToPlaylist:
                        showAddToPlaylist(track);
                        break;
                    case R.id.goToArtist:
                        if (track != null) {
                            GooglePlayArtist artist = findArtistForTrack(track);
                            if (artist != null) {
                                openArtist(artist);
                            }
                            else {
                                Toast.makeText(getActivity(), "" + getString(R.string.Artist_Not_Found),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                    case R.id.goToAlbum:
                        if (track != null) {
                            GooglePlayAlbum album = findAlbumForTrack(track);
                            if (album != null) {
                                openAlbum(album);
                            }
                            else {
                                Toast.makeText(getActivity(), "" + getString(R.string.Album_Not_Found),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                    case R.id.removeFromQueue:
                        // The same task is used for swipe removal; removeTask then points only at
                        // the most recent one for cancelTasks.
                        removeTask = new RemoveTrackTask();
                        removeTask.execute(position);
                        break;

                    default:
                        result = false;
                }

                return result;
            }
        });

        // Clearing the field on dismiss is what lets refreshIcons redraw rows again.
        menu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                popupMenu = null;

            }
        });

        // Show
        popupMenu = menu;
        popupMenu.show();

    }

    private void showAddToPlaylist(GooglePlayTrack track) {

        // The helper is kept in a field so cancelTasks can call cancelAll on it. Its progress
        // callbacks reuse this fragment's dialog, and hiding goes through the handler.
        addToPlaylistDialog = new AddToPlaylistHelper(getActivity(), track, new AddToPlaylistHelper.ProgressListener() {

            @Override
            public void showProgress() {
                showProgressDialog();
            }

            @Override
            public void hideProgress() {
                requestDismissProgress();

            }
        }, null);
    }

    /**
     * Cancels each task kind that has been started and dismisses any open menu. The tasks are
     * cancelled with interruption allowed, and their onCancelled handlers restore the UI.
     */
    private void cancelTasks() {
        if (playTask != null) {
            playTask.cancel(true);
        }

        if (removeTask != null) {
            removeTask.cancel(true);
        }
        if (addToPlaylistDialog != null) {
            addToPlaylistDialog.cancelAll();

        }

        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }

    }

    /**
     * Public entry point that starts a queue fetch. On success the fetch rebuilds the views
     * through setupViews; it can instead show a network error or finish the activity.
     */
    public void loadQueue() {

        loadTask = new LoadQueueTask();
        loadTask.execute();
    }

    /**
     * Method called by the FragmentManager when the Fragment is no longer visible.
     */
    @Override
    public void onStop() {
        AppLog.debug(LOG_TAG, LOG_PREFIX + "onStop()");
        super.onStop();

        // Cleared here and in onPause, so onResume can tell the views were set up before a pause.
        isActive = false;

        if (iconUpdateThread != null) {
            AppLog.info(LOG_TAG, "onStop() - terminating mIconUpdateThread");
            // This only clears the loop flag, so the thread may post one more refresh before it
            // wakes from its sleep and exits.
            iconUpdateThread.stopThread();
            iconUpdateThread = null;
        }

    }

    /**
     * Called when the Fragment becomes visible and starts interacting with the user.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Rereads the queue on return in case it changed elsewhere (for example on the now-playing
        // screen). This only happens once an adapter exists.
        if (adapter != null) {
            tracks = musicService.getQueue();
            updateAdapter();
        }
        // Start Icon Updater
        if (iconUpdateThread == null) {
            iconUpdateThread = new IconUpdateThread();
            iconUpdateThread.start();
        }

        // After a pause isActive is false, so when a queue request was made the whole view setup,
        // including the queue reload, runs again on each resume.
        if (ConnectionStateManager.getInstance().isQueueRequested() && !isActive) {
            setupViews();

        }

    }

    /**
     * Method called by the FragmentManager when an Activity is no longer in the foreground.
     */
    @Override
    public void onPause() {

        // The thread is stopped before super.onPause, so no refresh is posted against a paused
        // fragment once it has exited.
        if (iconUpdateThread != null) {
            AppLog.info(LOG_TAG, "onPause() - terminating mIconUpdateThread");
            iconUpdateThread.stopThread();
            iconUpdateThread = null;
        }
        isActive = false;
        super.onPause();
    }

    /**
     * Called when the fragment is being destroyed.
     */
    @Override
    public void onDestroy() {
        // Tasks are cancelled first, so their onCancelled callbacks run while the fragment's views
        // and handlers are still in place.
        cancelTasks();

        if (iconUpdateThread != null) {
            AppLog.info(LOG_TAG, "onDestroy() - terminating mIconUpdateThread");
            iconUpdateThread.stopThread();
            iconUpdateThread = null;
        }

        super.onDestroy();
    }

    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {

        @Override
        public void drop(int from, int to) {
            // Runs on the UI thread when a drag ends; from and to are list positions. The service
            // applies the move, then the list is reread from it and not patched locally.
            musicService.moveTrack(from, to);

            tracks = musicService.getQueue();
            updateAdapter();
        }
    };

    private DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener() {

        @Override
        public void remove(int which) {
            // Starts one background removal per swiped row, with the row's index.
            removeTask = new RemoveTrackTask();
            removeTask.execute(which);

        }
    };

    /**
     * Starts playback of one track with the whole current queue as context. It shows the progress
     * dialog first, then on the UI thread opens now-playing, shows a toast or posts the
     * PlayerError to errorHandler.
     */
    private class PlayTrackTask extends AsyncTask<GooglePlayTrack, Integer, PlayerError> {

        /**
         * Holds an exception thrown by play, kept apart from the returned PlayerError.
         * onPostExecute checks it first because the returned value is null in that case.
         */
        Exception error;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected PlayerError doInBackground(GooglePlayTrack... params) {
            PlayerError error = null;

            try {
                // Runs off the UI thread. The service gets the tracks list by reference, so it
                // sees the queue as it is at this moment.
                error = musicService.play(params[0], tracks, deviceSession.getActiveZone());

            } catch (Exception e) {
                e.printStackTrace();
                this.error = e;
            }

            return error;
        }

        @Override
        protected void onPostExecute(PlayerError error) {
            super.onPostExecute(error);

            if (this.error != null) {
                Toast.makeText(getActivity(), "" + this.error.getMessage(), Toast.LENGTH_SHORT).show();
                requestDismissProgress();
            }
            else if (error == PlayerError.NO_ERROR) {
                startNowPlayingActivity();

            }
            else {
                // obtainMessage reuses a pooled Message; the error travels in obj because
                // showPlaybackError reads it from there.
                Message msg = errorHandler.obtainMessage();
                msg.obj = error;
                errorHandler.sendMessage(msg);
            }

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Without this a cancelled play would leave the non-cancelable progress dialog on
            // screen.
            requestDismissProgress();
        }

    }

    /**
     * Removes the queue entry at one position. The list is hidden behind the progress container
     * while removeAt runs off the UI thread, then the queue is reread.
     */
    private class RemoveTrackTask extends AsyncTask<Integer, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressContainer();
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            return removeTrack(params);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            onTrackRemoved(success);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            hideProgressContainer();

        }

        /**
         * Only the first position passed is used; execute is always called here with a single
         * index.
         */
        protected Boolean removeTrack(Integer... positions) {
            // Hit services on background thread
            return musicService.removeAt(positions[0]);
        }

        protected void onTrackRemoved(Boolean success) {
            super.onPostExecute(success);

            // The list comes back even when removal failed; in that case tracks and the adapter
            // are left as they were.
            hideProgressContainer();

            if (success) {
                // Response
                tracks = musicService.getQueue();

                // When the last track is removed, the host activity is closed instead of showing
                // an empty list.
                if (tracks == null || tracks.isEmpty()) {
                    getActivity().finish();
                }
                else {

                    // Populate empty text new state of adapter
                    updateAdapter();

                }
            }
        }
    }

    /**
     * Checks on a background thread whether the service has a next track, then rebuilds the views,
     * shows a network error or closes the activity.
     */
    private class LoadQueueTask extends AsyncTask<Void, Integer, Boolean> {

        /**
         * Set only when hasNextTrack throws GooglePlayMusicException. onQueueLoaded compares it
         * with CONNECTION_TIMEOUT.
         */
        GooglePlayErrorType errorType;

        @Override
        protected void onPreExecute() {
            showProgressDialog();
            super.onPreExecute();
            // Records that a queue was requested, so later resumes that find isActive false call
            // setupViews again.
            ConnectionStateManager.getInstance().setQueueRequested(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            return fetchQueue(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onQueueLoaded(result);

        }

        protected Boolean fetchQueue(Void... params) {
            Boolean isQueueReady = false;
            try {
                // A GooglePlayMusicException is turned into a false result with its error type
                // saved; any other exception is not caught here.
                isQueueReady = musicService.hasNextTrack();
            } catch (GooglePlayMusicException e) {
                e.printStackTrace();
                errorType = e.getErrorEnum();
                isQueueReady = false;
            }

            return isQueueReady;
        }

        protected void onQueueLoaded(Boolean result) {
            // The dialog is dismissed before branching, so each of the three outcomes starts with
            // it gone.
            requestDismissProgress();
            super.onPostExecute(result);

            // A timeout takes priority. Any other error type is not checked directly; it only
            // leads to the hasNextTrack check below.
            if (errorType == GooglePlayErrorType.CONNECTION_TIMEOUT) {
                // SHOW UNABLE TO CONNECT
                showNetworkError();
            }
            else if (!musicService.hasNextTrack()) {

                // hasNextTrack is called again here on the UI thread. When it reports none, the
                // activity closes with result code 673 for its caller.
                getActivity().setResult(673);
                getActivity().finish();
            }
            else {
                // When the first check failed but the second one passes, nothing is done and the
                // list keeps its current state.
                if (result) {
                    // SHOW QUEUE
                    setupViews();
                }
            }

        }

        @Override
        protected void onCancelled() {
            requestDismissProgress();
            super.onCancelled();

        }

    }

    /**
     * List adapter that binds each queued track to a row with art, title, artist, a playing
     * indicator and a menu button. It reads its own queueTracks list, not ArrayAdapter's internal
     * one.
     */
    class NowPlayingQueueAdapter extends ArrayAdapter {

        /**
         * Returns the track from queueTracks, so callers get the list set by setTracks and not the
         * one passed to the constructor.
         */
        @Override
        public Object getItem(int position) {
            return getTrack(position);
        }

        private List<GooglePlayTrack> queueTracks;
        private Context context;
        private LayoutInflater inflater;
        /**
         * True while the list is flinging; getView then skips starting cloud art downloads.
         */
        private boolean scrolling;
        private AlbumArtLoader artLoader;

        NowPlayingQueueAdapter(Context mContext, List<GooglePlayTrack> nowPlayingQueue) {
            // Pass context and data to the custom adapter
            super(mContext, R.layout.generic_list_item_dragsort_art_text_subtext_playicon_menu, nowPlayingQueue);
            this.context = mContext;
            this.queueTracks = nowPlayingQueue;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.scrolling = false;
            // This assigns the fragment's playerManager field, not a field of the adapter.
            playerManager = PlayerManager.getInstance();

            // The loader is built with the application context, so it does not hold on to the
            // activity.
            artLoader = new AlbumArtLoader(getActivity().getApplicationContext());
        }

        /**
         * Swaps the backing list by reference and redraws. getCount and getTrack read this field,
         * so the new list takes effect on the next layout.
         */
        protected void setTracks(List<GooglePlayTrack> tracksArg) {
            queueTracks = tracksArg;
            notifyDataSetChanged();
        }

        public void setScrolling(boolean scrolling) {
            this.scrolling = scrolling;
            // Redraw happens only when the flag is cleared, so rows drawn during a fling get a
            // second bind that can start art loading.
            if (!this.scrolling) {
                notifyDataSetChanged();
            }
        }

        /**
         * Reads the fragment's popupMenu field, which is set while a track menu is showing.
         */
        public boolean isMenuOpen() {
            return popupMenu != null;
        }

        @Override
        public int getCount() {
            // Read from queueTracks, which setTracks replaces; a null list here would throw.
            return queueTracks.size();
        }

        public GooglePlayTrack getTrack(int position) {
            return queueTracks.get(position);
        }

        /**
         * IDs are positions, so they change whenever a track is moved or removed.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;

            // A new row is inflated only when none is recycled; the ViewHolder stored in the tag
            // saves repeated findViewById calls on recycled rows.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.generic_list_item_dragsort_art_text_subtext_playicon_menu,
                        parent, false);

                // View
                holder.albumArt = (ImageView) convertView.findViewById(R.id.album_art);
                holder.titleText = (TextView) convertView.findViewById(R.id.text1);
                holder.subtitleText = (TextView) convertView.findViewById(R.id.text2);
                holder.playIcon = new PlaybackIndicatorHolder(convertView);
                holder.contextMenuButton = (ImageView) convertView.findViewById(R.id.context_menu);

                // Tag
                convertView.setTag(holder);

            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Every field is set again below because a recycled row still shows the previous
            // track's values.
            final GooglePlayTrack track = this.queueTracks.get(position);

            // Title
            holder.titleText.setText(track.getTrackName());

            // Subtitle (description)
            if (!StringUtils.isEmpty(track.getArtistNameForCurrentTrack())) {
                holder.subtitleText.setText(track.getArtistNameForCurrentTrack());
            }
            else {
                holder.subtitleText.setText("");
            }

            // Art
            Drawable localArt = artLoader.getAlbumArt(track);
            // Art the loader already holds is used directly. Otherwise a placeholder is shown and,
            // when not flinging, a load is started whose callback redraws the list so this row is
            // bound again and asks the loader once more.
            if (localArt != null) {
                holder.albumArt.setImageDrawable(localArt);
            }
            else {
                holder.albumArt.setImageResource(R.drawable.google_music_album_small);

                // While flinging, no download starts for rows that fly past; the redraw after the
                // fling triggers it.
                if (!scrolling) {

                    // Load cloud art
                    artLoader.loadAlbumArt(track, new AlbumArtListener() {

                        @Override
                        public void onArtworkLoaded(GooglePlayArtwork track) {
                            notifyDataSetChanged();

                        }
                    });
                }

            }

            /*
             * check if current track is currently playing and select correct state of the play icon
             */
            if (musicService.getCurrentTrack() != null && musicService.getCurrentTrack().getTrackID() != null
                    && musicService.getCurrentTrack().getTrackID().equalsIgnoreCase(track.getTrackID())
                    && PlayerManager.getInstance().getMediaType(ApplicationSingleton.getInstance().getActiveZone()) == MusicService.GOOGLE_PLAY_MEDIA
                    && (PlayerManager.getInstance().isActive(ApplicationSingleton.getInstance().getActiveZone()) || PlayerManager
                            .getInstance().isPrepared(ApplicationSingleton.getInstance().getActiveZone()))) {
                // The indicator animates only on the row whose track ID matches the service's
                // current track (ignoring case), and only while the active zone is playing or
                // prepared Google Play media.
                holder.playIcon.setVisibility(View.VISIBLE);
                holder.playIcon.start();

            }
            else {
                // Stopped as well as hidden, so a recycled row that was animating stops when it
                // shows another track.
                holder.playIcon.setVisibility(View.GONE);
                holder.playIcon.stop();

            }

            // Menu
            holder.contextMenuButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showTrackMenu(v, track, position);

                }
            });

            return convertView;
        }

        /**
         * Per-row view cache stored in the row's tag.
         */
        protected class ViewHolder {
            public ImageView albumArt;
            public TextView titleText;
            public TextView subtitleText;
            PlaybackIndicatorHolder playIcon;
            public ImageView contextMenuButton;

        }

    }

    /**
     * Posts one message to iconHandler about every five seconds until stopThread is called. An
     * interrupt only ends the current sleep, so interruption alone does not end the loop.
     */
    private class IconUpdateThread extends Thread {

        /**
         * Volatile so the UI thread's write in stopThread is seen by this loop. 1 means keep
         * running and any other value ends the loop.
         */
        volatile int running = 1;

        /**
         * Override base method which is invoked when thread is started. Loop is terminated when the running flag is
         * cleared.
         */
        @Override
        public void run() {
            AppLog.debug(LOG_TAG, LOG_PREFIX + "NowPlayingIconUpdateThread - RUN()");

            while (running == 1) {
                // Reads iconHandler on each pass, so a handler replaced in onCreateView is picked
                // up without restarting the thread.
                Message msg = iconHandler.obtainMessage();
                iconHandler.sendMessage(msg);

                // Sleep for 5 seconds
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    // The loop carries on after logging; only the running flag stops it.
                    AppLog.error("com.playfi", "Activity - Thread Interrupted" + e);
                }
            }
        }

        /**
         * Method to clear the running flag, ending the loop.
         */
        public void stopThread() {
            AppLog.debug(LOG_TAG, LOG_PREFIX + "NowPlayingIconUpdateThread - terminate()");

            // The loop sees this after its current sleep, so the thread can take up to five
            // seconds to end.
            running = 0;
        }
    }

    /**
     * Custom Handler class holding a WeakReference to the fragment
     */
    static class IconUpdateHandler extends Handler {

        // Weak reference to the fragment
        private final WeakReference<GooglePlayMusicNowPlayingQueueListFragment> outerRef;

        /**
         * Constructor for the handler that uses a WeakReference in order to avoid leaking the fragment once it is
         * destroyed
         */
        private IconUpdateHandler(GooglePlayMusicNowPlayingQueueListFragment fragment) {
            // The weak reference lets the fragment be collected; messages that arrive after that
            // are dropped.
            outerRef = new WeakReference<GooglePlayMusicNowPlayingQueueListFragment>(fragment);
        }

        /**
         * Method to handle incoming asynchronous messages
         * 
         * @param msg
         *            - Message object containing details about the message that was passed in
         */
        @Override
        public void handleMessage(Message msg) {

            // A cleared reference means the fragment is gone, and the message is ignored.
            GooglePlayMusicNowPlayingQueueListFragment fragment = outerRef.get();
            if (fragment != null) {
                fragment.refreshIcons(msg);
            }
        }

    }

    /**
     * Runs dismissProgressDialog on the looper of the thread that constructed the fragment, using
     * the same weak-reference scheme as IconUpdateHandler.
     */
    static class ProgressHandler extends Handler {
        private final WeakReference<GooglePlayMusicNowPlayingQueueListFragment> outerRef;

        ProgressHandler(GooglePlayMusicNowPlayingQueueListFragment fragment) {
            outerRef = new WeakReference<GooglePlayMusicNowPlayingQueueListFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            GooglePlayMusicNowPlayingQueueListFragment fragment = outerRef.get();
            if (fragment != null) {
                // msg is passed through but not read; any message sent to this handler dismisses
                // the dialog.
                fragment.dismissProgressDialog(msg);
            }
        }

    }

    /**
     * Turns PlayTrackTask's posted PlayerError into a toast through showPlaybackError, on the
     * looper of the thread that constructed the fragment.
     */
    static class ErrorHandler extends Handler {
        private final WeakReference<GooglePlayMusicNowPlayingQueueListFragment> outerRef;

        ErrorHandler(GooglePlayMusicNowPlayingQueueListFragment fragment) {
            outerRef = new WeakReference<GooglePlayMusicNowPlayingQueueListFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            GooglePlayMusicNowPlayingQueueListFragment fragment = outerRef.get();
            if (fragment != null) {
                fragment.showPlaybackError(msg);
            }
        }

    }

    /**
     * Field initializers run when the fragment is constructed, so both handlers bind to the
     * constructing thread's looper and exist before any lifecycle callback can post to them.
     */
    private ProgressHandler dialogHandler = new ProgressHandler(this);
    private ErrorHandler errorHandler = new ErrorHandler(this);
}
