/*
 * Shows one Google Play Music album: a header with art, title, artist and track count, and below
 * it the album's tracks. Tapping a track starts playback, and popup menus add to a playlist,
 * queue, shuffle or open the artist. The album arrives serialized in the fragment arguments;
 * onActivityCreated builds the header and starts LoadTracksTask, whose result fills the tracks
 * list that the adapter, PlayTrackTask and click handling all read. AsyncTasks do the slow work,
 * with their UI-thread callbacks showing and hiding one shared spinner dialog, and errors and
 * dismissals travel through weakly-held Handlers. A worker thread posts a refresh every five
 * seconds so each row's now-playing indicator follows playback.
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.widget.PlaybackIndicatorHolder;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.List;
import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("unchecked")
public class GooglePlayMusicAlbumListFragment extends ListFragment {

    /**
     * Tag and prefix passed to every AppLog call in this class, so its messages can be filtered
     * together.
     */
    private final String logTag = "com.solrovia.playfi";
    private final String logPrefix = "GooglePlayMusicAlbumListFragment - ";

    private ApplicationSingleton playbackSession;

    private IconUpdateThread iconUpdateThread;
    private IconUpdateHandler iconHandler;

    /**
     * True between onActivityCreated and the next onPause or onStop; onResume reloads the tracks
     * only when this is false, so a first resume right after creation does not load twice.
     */
    private boolean isActive;

    private ImageView albumArt;
    private GooglePlayMusicManager googleMusicManager;
    private AlbumArtLoader artworkLoader;
    private ProgressDialog progressDialog;
    /**
     * Each task reference is kept so cancelTasks can cancel whichever is still running when the
     * fragment goes away.
     */
    private LoadTracksTask loadTracksTask;
    private PlayTrackTask playTrackTask;
    /**
     * Created per "add to playlist" request; kept so its pending work can be cancelled with
     * cancelAll.
     */
    protected AddToPlaylistHelper actionHelper;
    private TrackAdapter trackAdapter;
    private TextView trackCountText, titleText, artistText, emptyText;
    /**
     * Non-null exactly while a popup menu is showing; the adapter reads it to skip periodic
     * refreshes that would redraw rows under an open menu.
     */
    private PopupMenu popupMenu;
    private PlayFiController controller;
    private InitializeTask initializeTask;
    private AddAlbumToQueueTask addToQueueTask;
    /**
     * Set from the fragment arguments in setupAlbumHeader; a null album makes onActivityCreated
     * finish the host activity instead of loading.
     */
    private GooglePlayAlbum album;
    private List<GooglePlayArtist> artists;
    private ImageView contextMenuButton;
    /**
     * Written by LoadTracksTask on a background thread and read on the UI thread only after
     * onPostExecute, which AsyncTask orders after doInBackground.
     */
    private List<GooglePlayTrack> tracks;
    private PlayerManager playerManager;
    /**
     * Any message sent here, whatever its what value, closes the progress dialog; it is the single
     * route for dismissal.
     */
    private DialogHandler dialogHandler = new DialogHandler(this);
    /**
     * Receives a PlayerTypes.PlayerError in msg.obj and turns it into a toast.
     */
    private ErrorHandler errorHandler = new ErrorHandler(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        AppLog.debug(logTag, logPrefix + "onCreateView()");

        // Singletons are fetched lazily here and again in onActivityCreated, so either callback
        // can run first without leaving them null.
        if (null == controller) {
            controller = PlayFiController.getInstance();
        }

        if (null == playerManager) {
            playerManager = PlayerManager.getInstance();
        }

        if (null == googleMusicManager) {
            googleMusicManager = GooglePlayMusicManager.getInstance();
        }

        playbackSession = ApplicationSingleton.getInstance();

        View v = inflater.inflate(R.layout.generic_fragment_list_with_container_progressbar_and_empty_text, container, false);

        // A new handler is bound to this fragment instance on each view creation; the icon thread
        // posts through whichever handler is current.
        iconHandler = new IconUpdateHandler(this);

        // Only one icon thread runs at a time; onPause and onStop null the field, letting onResume
        // start a fresh one.
        if (null == iconUpdateThread) {
            iconUpdateThread = new IconUpdateThread();
            iconUpdateThread.start();
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        AppLog.debug(logTag, logPrefix + "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);

        // Fast scroll is disabled for the track list; the list is replaced by the header-plus-list
        // container layout.
        getListView().setFastScrollEnabled(false);

        if (null == controller) {
            controller = PlayFiController.getInstance();
        }

        if (null == playerManager) {
            playerManager = PlayerManager.getInstance();
        }

        if (null == googleMusicManager) {
            googleMusicManager = GooglePlayMusicManager.getInstance();
        }

        // The loader needs a context, so it is built here, once the activity exists, and before
        // setupAlbumHeader uses it.
        artworkLoader = new AlbumArtLoader(getActivity().getApplicationContext());

        playbackSession = ApplicationSingleton.getInstance();

        isActive = true;

        // Must run before the null check below because it is what reads the album out of the
        // arguments.
        setupAlbumHeader();

        if (null != album) {
            loadTracksTask = new LoadTracksTask();
            loadTracksTask.execute();
        } else {
            getActivity().finish();
        }
    }

    /**
     * Builds the album header row above the list and fills its texts from the album argument; the
     * track count is filled later by LoadTracksTask. Placeholder art is set first and replaced
     * when the loader calls back.
     */
    private void setupAlbumHeader() {
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        // With attachToRoot true, inflate returns the container rather than the row, so the
        // findViewById lookups below search the whole container.
        View header = layoutInflater.inflate(R.layout.generic_list_item_art_text_subtext_subtext_playicon_menu,
                (ViewGroup) getView().findViewById(R.id.fragmentContainerLayout), true);
        albumArt = (ImageView) header.findViewById(R.id.album_art);
        contextMenuButton = (ImageView) header.findViewById(R.id.context_menu);
        titleText = (TextView) header.findViewById(R.id.text1);
        artistText = (TextView) header.findViewById(R.id.text2);
        trackCountText = (TextView) header.findViewById(R.id.text3);

        // Hide the playback indicator
        PlaybackIndicatorHolder albumPlaybackIndicator = new PlaybackIndicatorHolder(header);
        albumPlaybackIndicator.setVisibility(View.GONE);

        // Load placeholder artwork into the album artwork image view
        albumArt.setImageResource(R.drawable.google_music_album_small);

        // android.R.id.empty is the ListFragment's empty view; LoadTracksTask writes the "no
        // tracks" message into it.
        emptyText = (TextView) getView().findViewById(android.R.id.empty);

        popupMenu = null;

        // The full artist list is cached here so the "go to artist" menu can match by name without
        // another fetch.
        artists = googleMusicManager.getAllArtists();

        if (null != getArguments()) {
            // The caller must put a Serializable GooglePlayAlbum under the key "albumobject".
            album = (GooglePlayAlbum) getArguments().getSerializable("albumobject");

            String albumTitle = album.getAlbumTitle();

            String artistName = album.getArtistName();

            // Prefixing with an empty string makes a null title show as the text "null" rather
            // than throwing.
            titleText.setText(""+albumTitle);

            if (!StringUtils.isBlank(artistName)) {
                artistText.setText(""+artistName);
            } else {
                artistText.setText("");
            }
        }

        // The listener may fire after the placeholder was set, swapping in the downloaded artwork
        // through the loader's drawable conversion.
        artworkLoader.loadAlbumArt(album, new AlbumArtListener() {

            @Override
            public void onArtworkLoaded(GooglePlayArtwork artwork) {
                albumArt.setImageDrawable(artworkLoader.toDrawable(artwork));

            }
        });


        // The header's menu button opens the album variant of the popup menu, acting on the whole
        // album.
        contextMenuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showContextMenu(v, album);
            }
        });
    }

    /**
     * A tap on the track that is already loaded in the active zone opens the now-playing screen;
     * any other track starts playback through PlayTrackTask.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        final GooglePlayTrack track = tracks.get(position);

        // All conditions must hold: the active zone's player is active or prepared, its media type
        // matches, and the manager's current track ID equals this row's ID ignoring case, so "abc"
        // and "ABC" count as the same track.
        final boolean currentlyPlaying = (playerManager.isActive(playbackSession.getActiveZone()) || playerManager.isPrepared(playbackSession.getActiveZone()))
                && playerManager.getMediaType(playbackSession.getActiveZone()) == PlayerTypes.MusicService.DEEZER_TRACK
                && googleMusicManager.getCurrentTrack() != null
                && googleMusicManager.getCurrentTrack().getTrackID() != null
                && googleMusicManager.getCurrentTrack().getTrackID().equalsIgnoreCase(track.getTrackID());

        if (currentlyPlaying) {
            openNowPlaying();
        } else {
            playTrackTask = new PlayTrackTask();
            playTrackTask.execute(track);
        }
    }

    /**
     * The adapter is built over the same list object the fragment holds in tracks, so positions
     * from onListItemClick index both identically.
     */
    private void setupTrackList() {
        trackAdapter = new TrackAdapter(getActivity(), tracks);
        setListAdapter(trackAdapter);
    }

    private void hideTrackList() {
        getListView().setVisibility(View.GONE);
    }

    private void showTrackList() {
        getListView().setVisibility(View.VISIBLE);
    }

    /**
     * Used after playback starts successfully; request code 0 is also used by openArtist.
     */
    private void openNowPlaying() {
        // Dismiss the progress indicator before opening the now playing screen.
        dialogHandler.sendEmptyMessage(0);
        startActivityForResult(new Intent(getActivity(), GooglePlayMusicNowPlayingActivity.class), 0);
    }

    /**
     * The dialog is created on demand because dismissProgressDialog nulls it after closing, so
     * each show after a dismissal builds a new one.
     */
    private void showProgress() {
        if (progressDialog == null) {
            createProgressDialog();
        }

        progressDialog.show();
    }

    private void createProgressDialog() {
        progressDialog = new ProgressDialog(getActivity());

        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.Please_Wait));
        // Not cancelable, and the key listener below swallows Back and Search, so only a dismissal
        // through dialogHandler closes it.
        progressDialog.setCancelable(false);

        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                // Back and search are consumed while the dialog is shown.
                return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH;
            }
        });
    }

    /**
     * Routed through the handler rather than dismissing directly so it can be called from task
     * callbacks and lifecycle methods alike.
     */
    private void hideProgress() {
        // Send a message to our handler to close the dialog if one is currently open
        dialogHandler.sendEmptyMessage(0);
    }

    /**
     * Does nothing if no dialog exists or it is not showing; otherwise closes it and drops the
     * reference so the next showProgress builds a new one.
     */
    private void dismissProgressDialog(Message data) {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.hide();
                progressDialog.cancel();
                progressDialog.dismiss();
            } catch (IllegalArgumentException ignored) {
            }
            progressDialog = null;
        }
    }

    /**
     * Maps the PlayerError carried in msg.obj to a string resource, closes the spinner, then shows
     * the text as a long toast.
     */
    private void showPlaybackError(Message msg) {

        int message;
        PlayerTypes.PlayerError playerError = (PlayerTypes.PlayerError) msg.obj;

        switch (playerError) {
            case INVALID_METADATA:
                message = R.string.No_Device_Id_Message;
                break;
            case UNSUPPORTED_FILE_FORMAT:
                message = R.string.File_Format_Error_Unsupported;
                break;
            case UNKNOWN_FILE_FORMAT:
                message = R.string.File_Format_Error_Unknown;
                break;
            case NUMBER_OF_CHANNELS_NOT_SUPPORTED:
                message = R.string.File_Format_Error_Channels;
                break;
            case BIT_DEPTH_NOT_SUPPORTED:
                message = R.string.File_Format_Error_Bit_Depth;
                break;
            case SAMPLE_RATE_NOT_SUPPORTED:
                message = R.string.File_Format_Error_Sample_Rate;
                break;
            // Both size and duration failures share one "too short" message; any value not listed
            // falls to the generic server message.
            case FILE_SIZE_TOO_SMALL:
            case AUDIO_DURATION_TOO_SHORT:
                message = R.string.File_Format_Error_Too_Short;
                break;
            default:
                message = R.string.Server_Temporarily_Unavailable;
                break;
        }

        // The spinner shown by PlayTrackTask is closed before the toast so the message is not
        // hidden behind it.
        dialogHandler.sendEmptyMessage(0);

        android.widget.Toast.makeText(getActivity(), message, android.widget.Toast.LENGTH_LONG).show();
    }

    /**
     * Builds a popup for either the album (header button) or a single track (row button); the item
     * decides which menu resource is inflated and what each entry acts on.
     */
    private void showContextMenu(View v, final Object item) {
        PopupMenu menu = new PopupMenu(getActivity(), v);

        if (item instanceof GooglePlayAlbum) {
            menu.getMenuInflater().inflate(R.menu.google_play_music_album_menu, menu.getMenu());
        } else {
            menu.getMenuInflater().inflate(R.menu.google_play_music_album_track_menu, menu.getMenu());
        }

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item2) {
                // The handler returns true only after a "go to artist" lookup; every other branch
                // falls through to return false.
                switch (item2.getItemId()) {
                    case R.id.addToPlaylist:
                        // Adding to a playlist is handed to AddToPlaylistHelper, which drives this
                        // fragment's spinner through callbacks.
                        showTrackActions(item);
                        break;
                    case R.id.goToArtist:
                        // The artist is found by exact name match against the cached artist list;
                        // a miss shows a short "artist not found" toast.
                        if (null != item && item instanceof GooglePlayAlbum) {
                            GooglePlayArtist artist = findArtistForAlbum((GooglePlayAlbum) item);
                            if (null != artist) {
                                openArtist(artist);
                            } else {
                                String notFound = getString(R.string.Artist_Not_Found);
                                android.widget.Toast.makeText(getActivity(), "" + notFound, android.widget.Toast.LENGTH_SHORT).show();
                            }
                            return true;
                        } else if (null != item && item instanceof GooglePlayTrack) {
                            GooglePlayArtist artist = findArtistForTrack((GooglePlayTrack) item);
                            if (null != artist) {
                                openArtist(artist);
                            } else {
                                String notFound = getString(R.string.Artist_Not_Found);
                                android.widget.Toast.makeText(getActivity(), "" + notFound, android.widget.Toast.LENGTH_SHORT).show();
                            }
                            return true;
                        }
                        break;
                    case R.id.addToQueue:
                        // An album is queued on a background task because its tracks must be
                        // fetched first; a single track is enqueued directly.
                        if (item instanceof GooglePlayAlbum) {
                            addToQueueTask = new AddAlbumToQueueTask();
                            addToQueueTask.execute((GooglePlayAlbum) item);
                        } else {
                            googleMusicManager.enqueue((GooglePlayTrack) item);
                        }
                        break;
                    case R.id.shuffle:
                        // Executed with no track, which makes PlayTrackTask play the loaded tracks
                        // shuffled.
                        playTrackTask = new PlayTrackTask();
                        playTrackTask.execute();
                        break;
                }
                return false;
            }
        });

        // Clearing popupMenu on dismissal lets the periodic refresh resume redrawing rows.
        menu.setOnDismissListener(new PopupMenu.OnDismissListener() {

            @Override
            public void onDismiss(PopupMenu menu) {
                popupMenu = null;
            }
        });

        popupMenu = menu;
        popupMenu.show();
    }

    /**
     * Linear scan returning the first artist whose name equals the album's artist name exactly and
     * case-sensitively; null entries and null names are skipped. For album artist "Adele" and
     * artists ["adele", "Adele"], the second is returned. Returns null when nothing matches or the
     * list is null or empty.
     */
    private GooglePlayArtist findArtistForAlbum(GooglePlayAlbum album) {
        if (null != artists) {
            if (artists.size() > 0) {
                for (int i = 0; i < artists.size(); i++) {
                    GooglePlayArtist artist = artists.get(i);
                    if (null == artist || null == album) {
                        continue;
                    } else {
                        AppLog.debug(logTag, logPrefix + "======= album.getArtistName() =======:" + album.getArtistName());
                        AppLog.debug(logTag, logPrefix + "======= artist.getArtistName() ======:" + artist.getArtistName());
                        if (album.getArtistName() == null || artist.getArtistName() == null) {
                            continue;
                        } else if (album.getArtistName().equals(artist.getArtistName())) {
                            AppLog.debug(logTag, logPrefix + "======= Got Artist for selected Album ======:");
                            return artist;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same scan as findArtistForAlbum, but compares against the track's artist name; the first
     * exact match wins and null means no match.
     */
    private GooglePlayArtist findArtistForTrack(GooglePlayTrack track) {
        if (null != artists) {
            if (artists.size() > 0) {
                for (int i = 0; i < artists.size(); i++) {
                    GooglePlayArtist artist = artists.get(i);
                    if (null == artist || null == track) {
                        continue;
                    } else {
                        AppLog.debug(logTag, logPrefix + "======= getArtistNameForCurrentTrack() =======:" + track.getArtistNameForCurrentTrack());
                        AppLog.debug(logTag, logPrefix + "======= artist.getArtistName() ===============:" + artist.getArtistName());
                        if (track.getArtistNameForCurrentTrack() == null || artist.getArtistName() == null) {
                            continue;
                        } else if (track.getArtistNameForCurrentTrack().equals(artist.getArtistName())) {
                            AppLog.debug(logTag, logPrefix + "======= Got Artist for selected Track ======:");
                            return artist;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * The target activity reads the artist back from the "artistobject" extra.
     */
    private void openArtist(GooglePlayArtist artist) {
        Intent i = new Intent(getActivity(), GooglePlayMusicArtistFragmentActivity.class);
        Bundle extras = new Bundle();
        extras.putSerializable("artistobject", artist);
        i.putExtras(extras);
        startActivityForResult(i, 0);
    }

    /**
     * The helper is stored in actionHelper so cancelTasks and onDestroy can stop its work; its
     * ProgressListener forwards to this fragment's own spinner methods.
     */
    private void showTrackActions(Object item) {

        actionHelper = new AddToPlaylistHelper(getActivity(), item, new AddToPlaylistHelper.ProgressListener() {

            @Override
            public void showProgress() {
                GooglePlayMusicAlbumListFragment.this.showProgress();
            }

            @Override
            public void hideProgress() {
                GooglePlayMusicAlbumListFragment.this.hideProgress();
            }
        }, null);
    }

    /**
     * Runs on each icon-thread tick; the redraw is skipped while a popup menu is open or before
     * the adapter exists.
     */
    private void refreshAdapter(Message data) {
        if (trackAdapter != null && !trackAdapter.hasOpenMenu()) {
            trackAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows a one-button dialog; pressing OK returns to the main menu through the host activity,
     * which therefore must be a GooglePlayMusicAlbumFragmentActivity or the cast fails.
     */
    public void showNetworkError () {

        ConfirmDialog dialog = new ConfirmDialog();

        android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                switch (whichButton) {

                    case android.content.DialogInterface.BUTTON_POSITIVE:
                        ((GooglePlayMusicAlbumFragmentActivity) getActivity()).returnToMainMenu();
                        break;
                    default:
                        break;
                }
            }
        };

        dialog.show(
                getActivity(),
                getString(R.string.Network_Connection_Failure),
                getString(R.string.Please_Try_Again_Later),
                getString(R.string.OK),
                null,
                listener, false);
    }

    /**
     * Public entry point that starts InitializeTask, which checks the music manager is ready and
     * then loads the tracks.
     */
    public void startInitialization() {
        initializeTask = new InitializeTask();
        initializeTask.execute();
    }

    /**
     * Cancels every running task with interruption allowed, cancels helper work, closes any popup
     * and finally requests the spinner be dismissed; a null reference is skipped.
     */
    private void cancelTasks() {
        if (playTrackTask != null) {
            playTrackTask.cancel(true);
        }
        if (loadTracksTask != null) {
            loadTracksTask.cancel(true);
        }
        if (actionHelper != null) {
            actionHelper.cancelAll();
        }
        if (addToQueueTask != null) {
            addToQueueTask.cancel(true);
        }
        if (initializeTask != null) {
            initializeTask.cancel(true);
        }
        if (popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }
        hideProgress();
    }

    /**
     * Stopping the icon thread here means no refreshes are posted while the fragment is not
     * visible; clearing isActive makes the next onResume reload the tracks.
     */
    @Override
    public void onPause() {

        super.onPause();
        if (iconUpdateThread != null) {
            AppLog.info(logTag, "onPause() - terminating mIconUpdateThread");
            iconUpdateThread.stopThread();
            iconUpdateThread = null;
        }
        isActive = false;
    }

    /**
     * Repeats the onPause cleanup so the thread is stopped even if onStop is reached without a
     * matching pause having done it.
     */
    @Override
    public void onStop() {

        super.onStop();
        if (iconUpdateThread != null) {
            AppLog.info(logTag, "onStop() - terminating mIconUpdateThread");
            iconUpdateThread.stopThread();
            iconUpdateThread = null;
        }
        isActive = false;
    }

    /**
     * Restarts the icon thread stopped in onPause or onStop and redraws rows in case playback
     * changed while away.
     */
    @Override
    public void onResume() {

        super.onResume();
        if (iconUpdateThread == null) {
            iconUpdateThread = new IconUpdateThread();
            iconUpdateThread.start();
        }

        if (null != trackAdapter) {
            trackAdapter.notifyDataSetChanged();
        }

        // Tracks are reloaded only when connected, after a pause or stop (isActive false), and
        // when an album is known.
        if (ConnectionStateManager.getInstance().isConnected() && !isActive && album != null) {
            loadTracksTask = new LoadTracksTask();
            loadTracksTask.execute();
        }
    }

    /**
     * The icon thread is stopped and all work cancelled before super.onDestroy so no callback
     * reaches a destroyed fragment.
     */
    @Override
    public void onDestroy() {

        if (iconUpdateThread != null) {
            AppLog.info(logTag, "onDestroy() - terminating mIconUpdateThread");
            iconUpdateThread.stopThread();
            iconUpdateThread = null;
        }
        if (actionHelper != null) {
            actionHelper.cancelAll();
        }
        if (addToQueueTask != null) {
            addToQueueTask.cancel(true);
        }
        cancelTasks();
        super.onDestroy();
    }

    /**
     * List adapter over the album tracks; each row shows name, artist, a now-playing indicator and
     * a menu button, with item IDs equal to positions.
     */
    class TrackAdapter extends ArrayAdapter {

        private LayoutInflater inflater;
        private List<GooglePlayTrack> tracks;
        private Context context;
        private boolean scrolling;

        TrackAdapter(Context context, List<GooglePlayTrack> tracks) {
            super(context, R.layout.generic_list_item_text_subtext_playicon_menu, tracks);
            this.context = context;
            this.tracks = tracks;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            scrolling = false;

            // Refreshes the outer fragment's playerManager field as a side effect of building the
            // adapter.
            playerManager = PlayerManager.getInstance();
        }

        /**
         * Set during a fling and cleared when scrolling settles; clearing triggers one full redraw
         * of the visible rows.
         */
        public void setScrolling(boolean scrolling) {
            this.scrolling = scrolling;

            if (!scrolling) {
                notifyDataSetChanged();
            }
        }

        /**
         * Returns the track itself so list callbacks get a GooglePlayTrack, not a raw ArrayAdapter
         * entry.
         */
        @Override
        public Object getItem(int position) {
            return getTrack(position);
        }

        /**
         * Reads the outer fragment's popupMenu, so it reports any open popup, header or row.
         */
        public boolean hasOpenMenu () {
            return popupMenu != null;
        }

        @Override
        public int getCount() {
            return tracks.size();
        }

        public GooglePlayTrack getTrack(int index) {
            return tracks.get(index);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Caches the row's child views in the row's tag so recycled rows skip findViewById.
         */
        protected class ViewHolder {
            public TextView titleText;
            public TextView artistText;
            PlaybackIndicatorHolder playIcon;
            public ImageView menuButton;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;

            // A null convertView means a new row must be inflated; otherwise the recycled row's
            // holder is reused and only its contents change.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.generic_list_item_text_subtext_playicon_menu, parent, false);
                holder.titleText = (TextView) convertView.findViewById(R.id.text1);
                holder.artistText = (TextView) convertView.findViewById(R.id.text2);
                holder.playIcon = new PlaybackIndicatorHolder(convertView);

                holder.menuButton = (ImageView) convertView.findViewById(R.id.context_menu);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final GooglePlayTrack track = tracks.get(position);

            holder.titleText.setText(track.getTrackName());
            // A null or empty artist name leaves the subtitle blank instead of holding a recycled
            // row's old text.
            if (!StringUtils.isEmpty(track.getArtistNameForCurrentTrack())) {
                holder.artistText.setText(track.getArtistNameForCurrentTrack());
            } else {
                holder.artistText.setText("");
            }
            // The indicator is shown and animated only when this row's track ID matches the
            // manager's current track ignoring case, the active zone's media type is Google Play,
            // and that zone's player is active or prepared; otherwise it is hidden and stopped.
            if (googleMusicManager.getCurrentTrack() != null
                    && googleMusicManager.getCurrentTrack().getTrackID() != null
                    && googleMusicManager.getCurrentTrack().getTrackID().equalsIgnoreCase(track.getTrackID())
                    && PlayerManager.getInstance().getMediaType(ApplicationSingleton.getInstance().getActiveZone()) == PlayerTypes.MusicService.GOOGLE_PLAY_MEDIA
                    && (PlayerManager.getInstance().isActive(ApplicationSingleton.getInstance().getActiveZone()) || PlayerManager.getInstance().isPrepared(ApplicationSingleton.getInstance().getActiveZone()))) {
                holder.playIcon.setVisibility(View.VISIBLE);
                holder.playIcon.start();
            } else {
                holder.playIcon.setVisibility(View.GONE);
                holder.playIcon.stop();
            }

            // The listener is rebound on every call because a recycled row may now show a
            // different track.
            holder.menuButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showContextMenu(v, track);
                }
            });

            return convertView;
        }
    }

    /**
     * Static and holding only a weak reference, so queued refresh messages do not keep a destroyed
     * fragment alive; messages arriving after it is collected are dropped.
     */
    static class IconUpdateHandler extends Handler {

        private final WeakReference<GooglePlayMusicAlbumListFragment> activityRef;

        private IconUpdateHandler(GooglePlayMusicAlbumListFragment activity) {

            activityRef = new WeakReference<GooglePlayMusicAlbumListFragment>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            GooglePlayMusicAlbumListFragment fragment = activityRef.get();
            if (fragment != null) {
                fragment.refreshAdapter(msg);
            }
        }
    }

    /**
     * Same weak-reference pattern; forwards playback errors to showPlaybackError on the UI thread.
     */
    static class ErrorHandler extends Handler {

        private final WeakReference<GooglePlayMusicAlbumListFragment> activityRef;

        ErrorHandler(GooglePlayMusicAlbumListFragment activity) {

            activityRef = new WeakReference<GooglePlayMusicAlbumListFragment>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            GooglePlayMusicAlbumListFragment fragment = activityRef.get();
            if (fragment != null) {
                fragment.showPlaybackError(msg);
            }
        }
    }

    /**
     * Same weak-reference pattern; every message, whatever its contents, dismisses the progress
     * dialog.
     */
    static class DialogHandler extends Handler {

        private final WeakReference<GooglePlayMusicAlbumListFragment> activityRef;

        DialogHandler(GooglePlayMusicAlbumListFragment activity) {

            activityRef = new WeakReference<GooglePlayMusicAlbumListFragment>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            GooglePlayMusicAlbumListFragment fragment = activityRef.get();
            if (fragment != null) {
                fragment.dismissProgressDialog(msg);
            }
        }
    }

    /**
     * Posts one refresh message to iconHandler, then sleeps 5000 ms, repeating while running is 1;
     * stopThread takes effect only when the loop next checks the flag, so the thread can live up
     * to five more seconds.
     */
    private class IconUpdateThread extends Thread {

        /**
         * Volatile because the UI thread writes it in stopThread while this thread reads it in the
         * loop.
         */
        volatile int running = 1;

        @Override
        public void run() {
            AppLog.debug(logTag, logPrefix + "NowPlayingIconUpdateThread - RUN()");

            while (running == 1) {
                Message playPauseMSG = iconHandler.obtainMessage();
                iconHandler.sendMessage(playPauseMSG);

                try {
                    // An interrupt only cuts the sleep short and is logged; the loop continues
                    // while running is still 1.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    AppLog.error("com.playfi", "Activity - Thread Interrupted" + e);
                }
            }
        }

        public void stopThread() {
            AppLog.debug(logTag, logPrefix + "NowPlayingIconUpdateThread - terminate()");
            running = 0;
        }
    }

    /**
     * Hides the list while the album's tracks are fetched in the background, then shows it again
     * and either fills it or shows the empty message.
     */
    private class LoadTracksTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {

            hideTrackList();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Load the tracks
            tracks = googleMusicManager.getAlbumTracks(album);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);

            showTrackList();

            // A null or empty result shows "no matching tracks" and leaves the header count and
            // adapter untouched.
            if (null == tracks || tracks.size() == 0) {
                emptyText.setText(R.string.No_Matching_Tracks);
            } else {
                trackCountText.setText(""+tracks.size());
                setupTrackList();
                // The scroll listener tells the adapter when a fling starts and stops, so a redraw
                // happens once the list settles.
                getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem,
                                         int visibleItemCount, int totalItemCount) { /* Do nothing */ }

                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        // Check that this is the list view that changed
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
                });
            }
        }
    }

    /**
     * Starts playback off the UI thread under a spinner; the result is a PlayerError, or null with
     * error set when the call throws.
     */
    private class PlayTrackTask extends AsyncTask<GooglePlayTrack, Void, PlayerTypes.PlayerError> {

        /**
         * Holds any exception from the background call so onPlayResult can report it on the UI
         * thread.
         */
        Exception error;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }

        @Override
        protected PlayerTypes.PlayerError doInBackground(GooglePlayTrack... params) {
            return playTrack(params);
        }

        @Override
        protected void onPostExecute(PlayerTypes.PlayerError result) {
            onPlayResult(result);
        }

        protected PlayerTypes.PlayerError playTrack(GooglePlayTrack... params) {
            try {
                // Without a track, the whole album is played shuffled
                if (null != params && params.length != 0) {
                    // With a track, playback starts at that track within the loaded album tracks
                    // in the active zone.
                    return googleMusicManager.play(params[0], tracks, playbackSession.getActiveZone());
                } else {
                    return googleMusicManager.playTracks(tracks, true, playbackSession.getActiveZone());
                }
            } catch (Exception e) {
                e.printStackTrace();
                error = e;
            }

            return null;
        }

        /**
         * Three outcomes: an exception shows its message and closes the spinner; NO_ERROR opens
         * now playing, which also closes it; any other error goes through errorHandler, whose
         * toast path closes it.
         */
        protected void onPlayResult(PlayerTypes.PlayerError result) {

            super.onPostExecute(result);

            if (null != error) {
                android.widget.Toast.makeText(getActivity(), "" + error.getMessage(), android.widget.Toast.LENGTH_SHORT).show();
                hideProgress();
            } else {
                if (result == PlayerTypes.PlayerError.NO_ERROR) {
                    openNowPlaying();
                } else {
                    Message msg = errorHandler.obtainMessage();
                    msg.obj = result;
                    errorHandler.sendMessage(msg);
                }
            }
        }

        /**
         * A cancelled play still closes the spinner shown in onPreExecute.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            hideProgress();
        }
    }

    /**
     * Replaces the play queue with all tracks of one album, hiding the list while the tracks are
     * fetched.
     */
    private class AddAlbumToQueueTask extends AsyncTask<GooglePlayAlbum, Void, Void> {

        @Override
        protected void onPreExecute() {
            hideTrackList();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(GooglePlayAlbum... params) {
            return addAlbumTracks(params);
        }

        @Override
        protected void onPostExecute(Void result) {

            onAlbumQueued(result);
        }

        protected Void addAlbumTracks(GooglePlayAlbum... params) {

            // Work happens only for exactly one album argument; other calls return without
            // touching the queue.
            if (null != params && 1 == params.length) {
                GooglePlayAlbum album = params[0];
                // Uses local variables, so the fragment's own tracks list is not replaced.
                List<GooglePlayTrack> tracks = googleMusicManager.getAlbumTracks(album);
                googleMusicManager.setQueue(tracks);
            }
            return null;
        }

        /**
         * Shows the list again; the same happens in onCancelled so a cancelled queueing does not
         * leave it hidden.
         */
        protected void onAlbumQueued(Void result) {

            showTrackList();
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            showTrackList();
        }
    }

    /**
     * Checks that the music manager is ready under a spinner, then either shows a network error,
     * finishes the activity, or loads the tracks.
     */
    private class InitializeTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set only when isReady throws, so it stays null on success or a plain false.
         */
        GooglePlayErrorType errorType;

        @Override
        protected void onPreExecute() {

            showProgress();

            super.onPreExecute();

            // Marks the connection state as initializing before the background check starts.
            ConnectionStateManager.getInstance().setInitializing(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            boolean ret = false;
            try {
                // A thrown GooglePlayMusicException leaves ret false and records its error type
                // for onPostExecute.
                ret = googleMusicManager.isReady();
            } catch (GooglePlayMusicException exception) {
                exception.printStackTrace();

                errorType = exception.getErrorEnum();
            }

            return ret;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            hideProgress();
            super.onPostExecute(result);

            // A connection timeout takes priority over everything else; otherwise no next track
            // finishes the activity with result code 673, and only a ready manager with a known
            // album loads the tracks.
            if (errorType == GooglePlayErrorType.CONNECTION_TIMEOUT) {
                showNetworkError();
            } else if (!googleMusicManager.hasNextTrack()) {
                getActivity().setResult(673);
                getActivity().finish();
            } else {
                if (result && album != null) {
                    loadTracksTask = new LoadTracksTask();
                    loadTracksTask.execute();
                }
            }
        }

        /**
         * Cancellation closes the spinner opened in onPreExecute.
         */
        @Override
        protected void onCancelled() {
            hideProgress();
            super.onCancelled();
        }
    }
}
