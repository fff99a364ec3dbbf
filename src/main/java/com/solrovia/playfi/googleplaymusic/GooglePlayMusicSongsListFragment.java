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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.googleplaymusic.AlbumArtListener;
import com.solrovia.playfi.sdk.googleplaymusic.AlbumArtLoader;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayAlbum;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayArtist;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayArtwork;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayMusicManager;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayTrack;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.widget.PlaybackIndicatorHolder;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.List;
import org.apache.commons.lang3.StringUtils;

public class GooglePlayMusicSongsListFragment extends ListFragment {

    private PlayFiController controller;
    private PlayerManager playerManager;
    private GooglePlayMusicManager googlePlayManager;
    private ApplicationSingleton deviceManager;                 // Instance of the Device Manager
    private List<GooglePlayTrack> tracks;                   // Tracks to list
    private List<GooglePlayArtist> artists;                 // Artists to list
    private List<GooglePlayAlbum> albums;                   // Albums to list
    private TextView emptyView;                                 // Empty List Message
    private ProgressDialog progressDialog;                      // Dialog displayed while playback of a track is being started
    private IconUpdateThread iconUpdateThread;                  // Thread used to control periodic refreshing of list view (icon animation updates)
    private PlayTrackTask playTrackTask;                        // AsyncTask used to play a track from the list
    private AddToPlaylistHelper trackLoader;
    private TrackAdapter adapter;                               // Adapter used to load list view from the tracks list
    private PopupMenu popupMenu;                                // Context menu popup

    private final String logTag = "com.solrovia.playfi";          // Log Tag
    private final String logPrefix = "GooglePlayMusicSongsListFragment - "; // Log Prefix - Used to denote the current fragment
    private RefreshHandler refreshHandler;
    private DialogHandler dialogHandler = new DialogHandler(this); // Used to update UI from progress dialogs
    private ErrorHandler errorHandler = new ErrorHandler(this); // Used to update UI from error result of playback

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.info(logTag, logPrefix + "onCreateView()");

        if (controller == null) {
            controller = PlayFiController.getInstance();
        }
        if (playerManager == null) {
            playerManager = PlayerManager.getInstance();
        }
        if (googlePlayManager == null) {
            googlePlayManager = GooglePlayMusicManager.getInstance();
        }
        deviceManager = ApplicationSingleton.getInstance();

        View v = inflater.inflate(R.layout.generic_fragment_list_with_progressbar_and_empty_text, container, false);

        // The handler must exist before the icon thread starts below, because the thread's run
        // loop posts to it straight away. It is created here on the main thread, so its messages
        // are handled there.
        refreshHandler = new RefreshHandler(this);

        if (iconUpdateThread == null) {
            iconUpdateThread = new IconUpdateThread();
            iconUpdateThread.start();
        }
        return v;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        AppLog.info(logTag, logPrefix + "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);

        getListView().setFastScrollEnabled(false);

        if (controller == null) {
            controller = PlayFiController.getInstance();
        }
        if (playerManager == null) {
            playerManager = PlayerManager.getInstance();
        }
        if (googlePlayManager == null) {
            googlePlayManager = GooglePlayMusicManager.getInstance();
        }
        deviceManager = ApplicationSingleton.getInstance();

        loadSongs();
    }

    /**
     * Retrieve the track results from the search activity and bind them to the list, or show the
     * empty message if there are none.
     */
    private void loadSongs(){
        emptyView = (TextView) getView().findViewById(android.R.id.empty);
        popupMenu = null;
        // The artist and album lists are loaded once per loadSongs call. They are used only by the
        // popup menu's "go to" lookups.
        artists = googlePlayManager.getAllArtists(); // load artists for the selected track (context menu)
        albums = googlePlayManager.getAllAlbums(); // load albums for the selected track (context menu)

        try {
            // If the cast or getActivity fails, the exception is ignored and tracks keeps its
            // previous value. On first load that value is null, which shows the empty message.
            tracks = ((GooglePlayMusicSearchFragmentActivity) getActivity()).trackResults;
        } catch (Exception e) {

        }
        // With no tracks, only the empty message is set. No adapter or scroll listener is
        // installed.
        if(tracks == null || tracks.size() == 0){
            emptyView.setText(R.string.No_Songs_Found);
            return;
        }
        setupListAdapter();

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                ((GooglePlayMusicSearchFragmentActivity) getActivity()).clearFocusOnSearch();
                if(view.getId() == android.R.id.list){
                    // A fling suspends album art loading. Any other scroll state turns loading
                    // back on, and the adapter is refreshed so the visible rows request their art.
                    if(scrollState == SCROLL_STATE_FLING){
                        if (adapter != null) {
                            adapter.setScrolling(true);
                        }
                    } else {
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

    /**
     * When an item on the list view is selected and it is already the current track of an active or
     * prepared player, the now playing activity is brought up. Otherwise playback of the selected
     * track starts.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        GooglePlayTrack track = tracks.get(position);
        // Opens Now Playing only when all of these hold: the active zone's player is active or
        // prepared, it is playing Google Play media, and the current track ID equals this track's
        // ID ignoring case. In every other case the track is played, even if it is already playing
        // under another service. The row play indicator in getView uses the same test, so keep the
        // two in step.
        if (((playerManager.isActive(deviceManager.getActiveZone()))
                || (playerManager.isPrepared(deviceManager.getActiveZone()))) && (playerManager.getMediaType(deviceManager.getActiveZone()) == PlayerTypes.MusicService.GOOGLE_PLAY_MEDIA)
                && (googlePlayManager.getCurrentTrack() != null)
                && (googlePlayManager.getCurrentTrack().getTrackID() != null)
                && (googlePlayManager.getCurrentTrack().getTrackID().equalsIgnoreCase(track.getTrackID()))) {
            openNowPlaying();
        }
        else {
            playTrackTask = new PlayTrackTask();
            playTrackTask.execute(track);
        }
    }

    /**
     * Starts adding a GooglePlayTrack to a playlist.
     *
     * @param track track to add to a playlist
     */
    private void loadTrack(GooglePlayTrack track) {
        // Kept in a field so onDestroy can cancel its pending work.
        trackLoader = new AddToPlaylistHelper(getActivity(),
                track,
                new AddToPlaylistHelper.ProgressListener() {
                    @Override
                    public void showProgress() {
                        GooglePlayMusicSongsListFragment.this.showProgress();
                    }
                    @Override
                    public void hideProgress() {
                        // Goes through dialogHandler so the dismissal runs on the main thread.
                        GooglePlayMusicSongsListFragment.this.requestDismissProgress();
                    }
                },
                null
        );
    }

    /**
     * Bind the Track list to the list view.
     */
    private void setupListAdapter() {
        adapter = new TrackAdapter(getActivity(), tracks);
        setListAdapter(adapter);
    }

    /**
     * Starts the now playing activity.
     */
    private void openNowPlaying() {
        // The dismissal is queued on the main thread's message queue, so it runs after
        // startActivityForResult returns.
        dialogHandler.sendEmptyMessage(0);
        startActivityForResult(new Intent(getActivity(), GooglePlayMusicNowPlayingActivity.class), 0);
    }

    /**
     * Display the progress dialog
     */
    private void showProgress() {

        // The dialog is created lazily. Because dismissProgressDialog nulls the field, each show
        // after a dismissal builds a new dialog for the current activity.
        if (progressDialog == null) {
            createProgressDialog();

        }
        progressDialog.show();
    }

    /**
     * Create the progress dialog
     */
    private void createProgressDialog() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.Please_Wait));
        // Not cancelable, so only a dismiss request through dialogHandler removes it.
        progressDialog.setCancelable(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(
                    DialogInterface dialogInterface,
                    int keyCode,
                    KeyEvent keyEvent) {
                return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH;
            }
        });
    }

    /**
     * Posts a message to the handler to dismiss the current "Please Wait" progress dialog
     */
    private void requestDismissProgress() {
        dialogHandler.sendEmptyMessage(0);
    }

    /**
     * Used to hide the progress dialog.
     *
     * @param msg message
     */
    private void dismissProgressDialog(Message msg) {
        // Only a showing dialog is torn down and dropped. A created but hidden dialog stays in the
        // field and is reused by showProgress. Dismissing can throw IllegalArgumentException if
        // the dialog's window is no longer attached. That exception is ignored, and the reference
        // is still cleared.
        if ((progressDialog != null) && (progressDialog.isShowing())) {
            try {
                progressDialog.hide();
                progressDialog.cancel();
                progressDialog.dismiss();
            } catch (IllegalArgumentException iae) {
            }
            progressDialog = null;
        }
    }

    /**
     * This method displays an error toast based on the error type passed in.
     *
     * @param message message
     */
    private void showPlaybackError(Message message) {
        // Display message depending on error returned by the play request
        PlayerTypes.PlayerError err = (PlayerTypes.PlayerError) message.obj;
        int resId;
        // FILE_SIZE_TOO_SMALL and AUDIO_DURATION_TOO_SHORT share one message. Any error not listed
        // falls back to the server-unavailable message.
        switch (err) {
            case FILE_SIZE_TOO_SMALL:
            case AUDIO_DURATION_TOO_SHORT:
                resId = R.string.File_Format_Error_Too_Short;
                break;
            case SAMPLE_RATE_NOT_SUPPORTED:
                resId = R.string.File_Format_Error_Sample_Rate;
                break;
            case BIT_DEPTH_NOT_SUPPORTED:
                resId = R.string.File_Format_Error_Bit_Depth;
                break;
            case NUMBER_OF_CHANNELS_NOT_SUPPORTED:
                resId = R.string.File_Format_Error_Channels;
                break;
            case UNKNOWN_FILE_FORMAT:
                resId = R.string.File_Format_Error_Unknown;
                break;
            case UNSUPPORTED_FILE_FORMAT:
                resId = R.string.File_Format_Error_Unsupported;
                break;
            case INVALID_METADATA:
                resId = R.string.No_Device_Id_Message;
                break;
            default:
                resId = R.string.Server_Temporarily_Unavailable;
                break;
        }

        // The progress dialog is dismissed before the toast is shown.
        dialogHandler.sendEmptyMessage(0);
        Toast.makeText(getActivity(), resId, Toast.LENGTH_LONG).show();
    }

    /**
     * This method refreshes the list view. Used by thread UI updates
     *
     * @param msg message
     */
    private void refreshList(Message msg) {
        // Periodic refreshes are skipped while a track popup menu is open, so the rows are not
        // rebound under it. Refreshing resumes once the dismiss listener clears popupMenu.
        if ((adapter != null) && (!adapter.isMenuShowing())) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * This method shows the context menu for a track.
     *
     * @param anchor anchor view used to position the popup
     * @param track  user selected track
     */
    private void showTrackMenu(View anchor, final GooglePlayTrack track) {
        PopupMenu popup = new PopupMenu(getActivity(), anchor);

        popup.getMenuInflater().inflate(R.menu.google_play_music_track_menu, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()){
                    case R.id.addToPlaylist:
                        loadTrack(track);
                        break;
                    case R.id.goToArtist:
                        GooglePlayArtist artistObj = findArtistForTrack(track);
                        if(artistObj != null) {
                            openArtist(artistObj);
                        } else {
                            Toast.makeText(getActivity(), "" + getString(R.string.Artist_Not_Found), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.goToAlbum:
                        GooglePlayAlbum albumObj = findAlbumForTrack(track);
                        if(albumObj != null) {
                            openAlbum(albumObj);
                        } else {
                            Toast.makeText(getActivity(), "" + getString(R.string.Album_Not_Found),Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.addToQueue:
                        googlePlayManager.enqueue(track);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                // Clearing the field here is what makes isMenuShowing false again and lets the
                // periodic refresh run.
                popupMenu = null;
            }
        });

        // Kept in a field so refreshList can see that a menu is open and onDestroy can dismiss it.
        popupMenu = popup;
        popupMenu.show();
    }

    /**
     * To find the Artist that is the parent of the track, online call is not made here, instead
     * We maintain all artists in class List<GooglePlayArtist> artists; and on selection of track
     * Traverse in the artist list and check if artists has selectd track, so that we get the
     * artist object of the selected track.
     */
    private GooglePlayArtist findArtistForTrack(GooglePlayTrack track) {
        // Linear search that returns the first artist whose name equals the track's artist name
        // exactly, with case counted. It returns null when the list is null or empty or nothing
        // matches, and the caller then shows a "not found" toast.
        if((artists != null) && (artists.size() > 0)) {
            for(int i = 0; i < artists.size(); i++) {
                GooglePlayArtist artistObj = artists.get(i);
                if((artistObj != null) && (track != null)) {
                    AppLog.info(logTag, logPrefix + "======= getArtistNameForCurrentTrack() =======:" + track.getArtistNameForCurrentTrack());
                    AppLog.info(logTag, logPrefix + "======= artist.getArtistName() ===============:" + artistObj.getArtistName());

                    if((track.getArtistNameForCurrentTrack() != null) && (artistObj.getArtistName() != null)) {
                        if(track.getArtistNameForCurrentTrack().equals(artistObj.getArtistName()))
                        {
                            AppLog.info(logTag, logPrefix + "======= Got Artist for selected Track ======:");
                            return artistObj;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * To find the Album that is the parent of the Song, online call is not made here, instead
     * We maintain all albums in class List<GooglePlayAlbum> albums; and on selection of song
     * We traverse in albums list and check if albums has selected song, so that we get the
     * album object of the selected song.
     */
    private GooglePlayAlbum findAlbumForTrack(GooglePlayTrack track) {
        // Matches on album title alone, with case counted. When several albums share a title, the
        // first in the list is returned. Returns null when there is no list or no match.
        if((albums != null) && (albums.size() > 0)) {
            for(int i = 0; i < albums.size(); i++) {
                GooglePlayAlbum albumObj = albums.get(i);
                if((albumObj != null) && (track != null)) {
                    AppLog.info(logTag, logPrefix + "======= getAlbumNameForCurrentTrack() =======:" + track.getAlbumNameForCurrentTrack());
                    AppLog.info(logTag, logPrefix + "======= album.getAlbumTitle() ==============:" + albumObj.getAlbumTitle());

                    if((track.getAlbumNameForCurrentTrack() != null) && (albumObj.getAlbumTitle() != null)) {
                        if(track.getAlbumNameForCurrentTrack().equals(albumObj.getAlbumTitle()))
                        {
                            AppLog.info(logTag, logPrefix + "======= Got Album for selected Track ======:");
                            return albumObj;
                        }
                    }
                }
            }
        }
        return null;
    }
    /**
     * Start GooglePlayMusicArtistFragmentActivity  for user selected artist.
     * @param artistObj
     */
    private void openArtist(GooglePlayArtist artistObj ) {
        Intent openArtist  = new Intent(getActivity(), GooglePlayMusicArtistFragmentActivity.class);
        Bundle b = new Bundle();
        b.putSerializable("artistobject", artistObj);
        openArtist.putExtras(b);
        startActivityForResult(openArtist, 0);
    }

    /**
     * Start GooglePlayMusicAlbumFragmentActivity  for user selected album.
     * @param albumObj
     */
    private void openAlbum(GooglePlayAlbum albumObj ) {
        Intent openAlbum  = new Intent(getActivity(), GooglePlayMusicAlbumFragmentActivity.class);
        Bundle b = new Bundle();
        b.putSerializable("albumobject", albumObj);
        openAlbum.putExtras(b);
        startActivityForResult(openAlbum,0);
    }


    @Override
    public void onStop() {
        AppLog.info(logTag, logPrefix + "onStop()");
        super.onStop();
        if (iconUpdateThread != null) {
            AppLog.warn(logTag, "onStop() - terminating mIconUpdateThread");
            iconUpdateThread.stopThread();
            iconUpdateThread = null;
        }
    }

    /**
     * Rebinding on resume updates the play indicators for any playback change made while the
     * fragment was paused. The icon thread is started again here after onPause stopped it.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // Start the thread used to periodically update the Now Playing list icon animations
        //
        if (iconUpdateThread == null) {
            iconUpdateThread = new IconUpdateThread();
            iconUpdateThread.start();
        }
    }

    /**
     * This method is used to terminate any running thread used to update the list when the
     * fragment is no longer visible.
     */
    @Override
    public void onPause() {
        // The thread is stopped on pause, stop and destroy. Nulling the field makes later calls
        // no-ops and lets onResume start a fresh thread.
        if (iconUpdateThread != null) {
            AppLog.warn(logTag, "onPause() - terminating mIconUpdateThread");
            iconUpdateThread.stopThread();
            iconUpdateThread = null;
        }
        super.onPause();
    }

    @Override
    public void onDestroy(){
        if (iconUpdateThread != null) {
            AppLog.warn(logTag, "onDestroy() - terminating mIconUpdateThread");
            iconUpdateThread.stopThread();
            iconUpdateThread = null;
        }

        // Pending playlist work is cancelled and an open popup is closed, so neither outlives the
        // fragment.
        if (trackLoader != null) {
            trackLoader.cancelAll();
        }

        if (playTrackTask != null) {
            playTrackTask.cancel(false);
            playTrackTask = null;
        }

        if (popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }

        super.onDestroy();
    }

    /**
     * This class is used to load a list view from an array of GooglePlayTrack objects.
     */
    class TrackAdapter extends ArrayAdapter {

        private Context context;
        private List<GooglePlayTrack> tracks;
        private LayoutInflater inflater;
        private boolean isScrolling;
        private AlbumArtLoader albumArtLoader;

        @Override
        public Object getItem(int position) {
            return getTrack(position);
        }

        @SuppressWarnings("unchecked")
        TrackAdapter(Context context, List<GooglePlayTrack> tracks) {
            // The same list is passed to the base class, but getCount, getItem and getView all
            // read this adapter's own tracks field.
            super(context, R.layout.generic_list_item_art_text_subtext_playicon_menu, tracks);

            this.context = context;
            this.tracks = tracks;

            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            isScrolling = false;
            playerManager = PlayerManager.getInstance();
            // The loader is given the application context, not the activity.
            albumArtLoader = new AlbumArtLoader(getActivity().getApplicationContext());

        }

        /**
         * This is used to set the isScrolling status of the adapter so that album art loading
         * is skipped when rapidly scrolling. If scrolling is set to false, update the
         * adapter.
         *
         * @param status boolean
         */
        public void setScrolling(boolean status) {
            this.isScrolling = status;
            if (!isScrolling) {
                notifyDataSetChanged();
            }
        }

        /**
         * This is used to get the display status of the context menu associated with this adapter.
         *
         * @return menu status (true is active)
         */
        public boolean isMenuShowing() {
            return (popupMenu != null);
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
         * The playback indicator is shown when the row's track is the current Google Play Music
         * track and the player of the active zone is active or prepared.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View row;
            if (convertView == null) {
                holder = new ViewHolder();
                row = inflater.inflate(R.layout.generic_list_item_art_text_subtext_playicon_menu, parent, false);
                holder.albumArt = (ImageView) row.findViewById(R.id.album_art);
                holder.title = (TextView) row.findViewById(R.id.text1);
                holder.subtitle = (TextView) row.findViewById(R.id.text2);
                holder.playIcon = new PlaybackIndicatorHolder(row);
                holder.contextMenu = (ImageView) row.findViewById(R.id.context_menu);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                row = convertView;
            }

            final GooglePlayTrack track = tracks.get(position);

            holder.title.setText(track.getTrackName());

            if (!StringUtils.isEmpty(track.getArtistNameForCurrentTrack())) {

                holder.subtitle.setText(track.getArtistNameForCurrentTrack());
            } else {
                holder.subtitle.setText("");
            }

            // Cached art is used when the loader has it. Otherwise the placeholder is shown, and a
            // load is requested only while the list is not flinging. When the load finishes, the
            // list is rebound so that this row picks up the cached art.
            Drawable art = albumArtLoader.getAlbumArt(track);
            if (art == null) {
                holder.albumArt.setImageResource(R.drawable.google_music_album_small);
                if (!isScrolling) {
                    albumArtLoader.loadAlbumArt(track, new AlbumArtListener() {
                        @Override
                        public void onArtworkLoaded(GooglePlayArtwork artwork) {
                            notifyDataSetChanged();
                        }
                    });
                }
            } else {
                holder.albumArt.setImageDrawable(art);
            }

            // Same test as onListItemClick: matching track ID (ignoring case), Google Play media
            // in the active zone, and a player that is active or prepared. If the row fails the
            // test, the indicator is hidden and stopped, so a recycled row does not keep
            // animating.
            if ((googlePlayManager.getCurrentTrack() != null)
                    && (googlePlayManager.getCurrentTrack().getTrackID() != null)
                    && (googlePlayManager.getCurrentTrack().getTrackID().equalsIgnoreCase(track.getTrackID()))
                    && (PlayerManager.getInstance().getMediaType(ApplicationSingleton.getInstance().getActiveZone()) == PlayerTypes.MusicService.GOOGLE_PLAY_MEDIA)
                    && ((PlayerManager.getInstance().isActive(ApplicationSingleton.getInstance().getActiveZone())) || (PlayerManager.getInstance().isPrepared(ApplicationSingleton.getInstance().getActiveZone())))) {
                holder.playIcon.setVisibility(View.VISIBLE);
                holder.playIcon.start();
            } else {
                holder.playIcon.setVisibility(View.GONE);
                holder.playIcon.stop();
            }

            // The listener is replaced on every bind so that it refers to this position's track
            // and not to the one the recycled row showed before.
            holder.contextMenu.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    showTrackMenu(view, track);
                }
            });
            return row;
        }

        protected class ViewHolder {
            public ImageView albumArt;
            public TextView title;
            public TextView subtitle;
            PlaybackIndicatorHolder playIcon;
            public ImageView contextMenu;
        }

    }

    /**
     * This class is used to play a track from the list.
     */
    private class PlayTrackTask extends AsyncTask {

        Exception e;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so the dialog is up before playback
            // starts.
            showProgress();
        }

        protected PlayerTypes.PlayerError playTrack(GooglePlayTrack... tracks) {
            PlayerTypes.PlayerError playerError = null;
            try {
                // Runs on the background thread. The whole list is passed along with the chosen
                // track. Any exception is kept in e and reported later on the main thread instead
                // of being thrown.
                playerError = googlePlayManager.play(tracks[0], GooglePlayMusicSongsListFragment.this.tracks, deviceManager.getActiveZone());
            }
            catch (Exception e1) {
                e1.printStackTrace();
                e = e1;
            }
            return playerError;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return playTrack((GooglePlayTrack[]) objects);
        }

        @Override
        protected void onPostExecute(Object obj) {
            handleResult((PlayerTypes.PlayerError) obj);
        }

        /**
         * Every path ends with the progress dialog dismissed. For an exception it is dismissed
         * here, for NO_ERROR inside openNowPlaying, and for any other result inside
         * showPlaybackError.
         */
        protected void handleResult(PlayerTypes.PlayerError err) {
            super.onPostExecute(err);

            if (e != null) {
                Toast.makeText(getActivity(), "" + e.getMessage(), Toast.LENGTH_SHORT).show();
                requestDismissProgress();
            } else if (err == PlayerTypes.PlayerError.NO_ERROR) {
                openNowPlaying();
            } else {
                Message msg = errorHandler.obtainMessage();
                msg.obj = err;
                errorHandler.sendMessage(msg);
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task never reaches onPostExecute, so the dialog has to be dismissed
            // here.
            super.onCancelled();
            requestDismissProgress();
        }
    }

    /**
     * This class is used to create a refresh handler used to update the list when it is displayed.
     */
    static class RefreshHandler extends Handler {

        /**
         * A weak reference, so a pending message does not keep the fragment alive. Messages that
         * arrive after the fragment is gone are dropped.
         */
        private final WeakReference<GooglePlayMusicSongsListFragment> fragmentRef;

        private RefreshHandler(GooglePlayMusicSongsListFragment transitionActivity) {
            this.fragmentRef = new WeakReference<GooglePlayMusicSongsListFragment>(transitionActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            GooglePlayMusicSongsListFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.refreshList(msg);
            }
        }
    }

    /**
     * Error Handler used to process playback error results
     */
    static class ErrorHandler extends Handler {

        /**
         * Weak reference as in RefreshHandler. The message obj must be a PlayerTypes.PlayerError.
         */
        private final WeakReference<GooglePlayMusicSongsListFragment> fragmentRef;

        ErrorHandler(GooglePlayMusicSongsListFragment fragment) {
            this.fragmentRef = new WeakReference<GooglePlayMusicSongsListFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            GooglePlayMusicSongsListFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.showPlaybackError(msg);
            }
        }
    }

    /**
     * This class is used to create a handler used to dismiss progress dialogs
     */
    static class DialogHandler extends Handler {

        /**
         * Weak reference as in RefreshHandler. Every message, whatever its what value, dismisses
         * the progress dialog.
         */
        private final WeakReference<GooglePlayMusicSongsListFragment> fragmentRef;

        DialogHandler(GooglePlayMusicSongsListFragment transitionActivity) {
            this.fragmentRef = new WeakReference<GooglePlayMusicSongsListFragment>(transitionActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            GooglePlayMusicSongsListFragment activity = fragmentRef.get();
            if (activity != null) {
                activity.dismissProgressDialog(msg);
            }
        }
    }

    /**
     * This class is used to refresh the list view (used to update icon animations for
     * the currently playing track when it is displayed).
     */
    private class IconUpdateThread extends Thread {

        /**
         * Loop flag: 1 keeps the loop going and 0 ends it at the next check. stopThread only
         * clears it, so a stopped thread may still post one last refresh.
         */
        volatile int running = 1;

        @Override
        public void run() {
            AppLog.info(logTag, logPrefix + "NowPlayingIconUpdateThread - RUN()");
            // Posts a refresh to the main thread and then sleeps for 5000 ms. The play indicators
            // are therefore re-evaluated about every 5 seconds while the thread runs. An interrupt
            // only cuts the sleep short and the loop goes on.
            while (running == 1) {
                Message msg = refreshHandler.obtainMessage();
                refreshHandler.sendMessage(msg);
                try {
                    Thread.sleep(5000);
                }
                catch (InterruptedException e) {
                    AppLog.error("com.playfi", "Activity - Thread Interrupted" + e);
                }
            }
        }

        public void stopThread() {
            AppLog.info(logTag, logPrefix + "NowPlayingIconUpdateThread - terminate()");
            running = 0;
        }

    }
}
