/*
 * Shows the songs held by the hosting library activity as a list under a header row, and starts
 * playback of one song or the whole list in the active zone through the music manager singleton. A
 * tap on the header or on a song runs a PlayTrackTask, which shows a progress dialog, makes the
 * play call off the main thread, then opens the now-playing screen or posts the error to
 * ErrorHandler for a toast. A PollingThread built on RefreshHandler redraws the adapter, so each
 * row's playback indicator follows the player's state, and it is stopped and restarted with the
 * lifecycle. Three static handlers hold the fragment weakly and route queued work back to it. Each
 * row's popup menu adds the song to a playlist or the queue, or opens its artist or album, found
 * by exact name match in the activity's lists.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.PollingThread;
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

public class GooglePlayMusicSongsListFragment2 extends ListFragment {

    /**
     * Tag passed to every AppLog call here; logPrefix is prepended to each message and also handed
     * to PollingThread.
     */
    private final String logTag = "com.solrovia.playfi";
    private final String logPrefix = "GooglePlayMusicSongsListFragment - ";

    /**
     * Same list object the activity holds and the adapter wraps; list positions are shifted by one
     * against it because of the header row.
     */
    private List<GooglePlayTrack> tracks;
    /**
     * artists and albums are read only by the popup menu's name lookups.
     */
    private List<GooglePlayArtist> artists;
    private List<GooglePlayAlbum> albums;

    /**
     * Rebuilt in onCreateView; onResume hands the current instance to each new polling thread.
     */
    private RefreshHandler refreshHandler;
    /**
     * Null means no polling is running; every place that stops the thread also nulls the field so
     * onResume or onCreateView can start a new one.
     */
    private PollingThread iconUpdateThread;

    private PlayFiController playerController;
    private PlayerManager playerManager;
    private GooglePlayMusicManager musicManager;

    private TextView emptyView;

    /**
     * Kept so onDestroy can cancel whatever work the helper started.
     */
    protected AddToPlaylistHelper trackActions;


    private TrackAdapter trackAdapter;
    /**
     * Non-null exactly while a row menu is shown; isMenuOpen reads it to pause redraws, and
     * onDestroy dismisses it.
     */
    private PopupMenu popupMenu;
    /**
     * Every message sent to progressHandler dismisses the progress dialog, whatever its content.
     */
    private ProgressHandler progressHandler = new ProgressHandler(this);
    private ErrorHandler errorHandler = new ErrorHandler(this);
    /**
     * Only the most recently started task is kept; onDestroy cancels that one.
     */
    private PlayTrackTask playTask;

    /**
     * Built lazily and set back to null after each dismissal, so the next show creates a fresh
     * dialog.
     */
    private ProgressDialog progressDialog;
    private ApplicationSingleton appState;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.debug(logTag, logPrefix + "onCreateView()");

        if(playerController == null) {
            playerController = PlayFiController.getInstance();
        }

        if(playerManager == null) {
            playerManager = PlayerManager.getInstance();
        }

        appState = ApplicationSingleton.getInstance();
        musicManager = GooglePlayMusicManager.getInstance();

        View fragmentView = inflater.inflate(R.layout.generic_fragment_list_with_progressbar_and_empty_text, container, false);

        refreshHandler = new RefreshHandler(this);

        if(iconUpdateThread == null) {
            iconUpdateThread = new PollingThread(refreshHandler, 500, logPrefix);
            iconUpdateThread.start();
        }
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        AppLog.debug(logTag, logPrefix + "onActivityCreated()");
        // setUpListView calls getView(), so list setup waits until the view exists.
        super.onActivityCreated(savedInstanceState);

        getListView().setFastScrollEnabled(false);

        if(playerController == null) {
            playerController = PlayFiController.getInstance();
        }

        if(playerManager == null) {
            playerManager = PlayerManager.getInstance();
        }

        setUpListView(savedInstanceState);
    }

    @SuppressWarnings("unchecked")
    private void setUpListView(Bundle savedInstanceState) {
        // popupMenu is cleared so isMenuOpen starts out false for the new list.
        emptyView = (TextView) getView().findViewById(android.R.id.empty);
        popupMenu = null;

        // Any exception from the casts leaves the lists unchanged (null on a first call), which
        // then leads to the empty-text branch below.
        try {
            tracks = ((GooglePlayMyLibraryFragmentActivity) getActivity()).songs;
            artists = ((GooglePlayMyLibraryFragmentActivity) getActivity()).artists;
            albums = ((GooglePlayMyLibraryFragmentActivity) getActivity()).albums;
        } catch (Exception e) {

        }

        // The header and adapter are only set up when there is at least one song; an empty or
        // missing list shows the no-results text instead.
        if(tracks != null && tracks.size() != 0)
        {
            LayoutInflater layoutInflater = getLayoutInflater(savedInstanceState);
            final View customView = layoutInflater.inflate(R.layout.googleplaymusic_shuffle_header_row, (ViewGroup) getActivity().findViewById(R.id.shuffle_rel_layout), false);

            // The header is added before createAdapter sets the adapter; on older Android versions
            // addHeaderView throws once an adapter is set.
            getListView().addHeaderView(customView);

            createAdapter();
            // While the list is flung the adapter skips album-art loading; any other state clears
            // the flag, and setScrolling(false) redraws so rows bound during the fling request
            // their art.
            getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (view.getId() == android.R.id.list) {

                        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                            if(trackAdapter != null) {
                                trackAdapter.setScrolling(true);
                            }
                        } else {
                            if(trackAdapter != null) {
                                trackAdapter.setScrolling(false);
                            }
                        }

                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });

        }
        else
        {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(R.string.No_Results_Found);
        }

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
		if(position == 0)
		{
			playTask = new PlayTrackTask();
			playTask.execute();
		}
        else {
            final GooglePlayTrack track = tracks.get(position - 1);

			// True only when the active zone is playing or buffering, its service is
			// GOOGLE_PLAY_MEDIA and the current track's ID matches this song's ignoring case; a
			// tap on the song already playing opens the now-playing screen rather than restarting
			// it.
			final boolean isPlaying = (playerManager.isPlaying(
					appState.getActiveZone())
					|| playerManager
							.isBuffering(appState.getActiveZone()))
					&& (playerManager.getMusicService(appState.getActiveZone()) == PlayerTypes.MusicService.GOOGLE_PLAY_MEDIA)
					&& (musicManager.getCurrentTrack() != null)
					&& (musicManager.getCurrentTrack().getTrackID() != null)
					&& musicManager.getCurrentTrack().getTrackID()
							.equalsIgnoreCase(track.getTrackID());

            if(!isPlaying)
            {
                playTask = new PlayTrackTask();
                playTask.execute(track);
            }
            else
            {
                showNowPlaying();
            }
        }
    }

    private void createAdapter() {
        // The adapter wraps the same list object as the fragment, so indexes in both refer to the
        // same songs.
        trackAdapter = new TrackAdapter(getActivity(), tracks);
        setListAdapter(trackAdapter);
    }

    private void showTrackMenu(View view, final GooglePlayTrack track) {
        // A new menu is built on each tap and stored in popupMenu, pausing refreshes until the
        // dismiss listener clears it.
        PopupMenu popup = new PopupMenu(getActivity(), view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.google_play_music_track_menu, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.addToPlaylist:
                        // Playlist handling goes to AddToPlaylistHelper; its progress callbacks
                        // drive this fragment's dialog.
                        showTrackActions(track);
                        break;
                    case R.id.goToArtist:
                        GooglePlayArtist artistForTrack = findArtistForTrack(track);
                        if(artistForTrack != null)
                        {
                            openArtist(artistForTrack);
                        }
                        else
                        {
                            Toast.makeText(getActivity(), "" + getString(R.string.Artist_Not_Found), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.goToAlbum:
                        GooglePlayAlbum albumForTrack = findAlbumForTrack(track);
                        if(albumForTrack != null)
                        {
                            openAlbum(albumForTrack);
                        }
                        else
                        {
                            Toast.makeText(getActivity(), "" + getString(R.string.Album_Not_Found), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.addToQueue:
                        // Queuing calls the manager directly on the main thread, with no progress
                        // dialog.
                        musicManager.enqueue(track);
                        break;
                    default:
                        break;
                }
                // Returns false for every item.
                return false;
            }
        });

        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                popupMenu = null;
            }
        });
        popupMenu = popup;
        popupMenu.show();
    }

    /**
     * Linear scan returning the first artist whose name equals the song's artist name exactly
     * (case-sensitive); null entries are skipped, and null comes back for empty lists, a null song
     * or no match.
     */
    private GooglePlayArtist findArtistForTrack(GooglePlayTrack track) {
        if(artists != null && artists.size() > 0) {
            for (int i = 0; i < artists.size(); i++) {
                GooglePlayArtist googlePlayArtist = artists.get(i);
                if(googlePlayArtist != null && track != null)
                {
                    AppLog.debug(logTag, logPrefix + "======= getArtistNameForCurrentTrack() =======:" + track.getArtistNameForCurrentTrack());
                    AppLog.debug(logTag, logPrefix + "======= artist.getArtistName() ===============:" + googlePlayArtist.getArtistName());
                    if(track.getArtistNameForCurrentTrack() != null && googlePlayArtist.getArtistName() != null && track.getArtistNameForCurrentTrack().equals(googlePlayArtist.getArtistName()))
                    {
                        AppLog.debug(logTag, logPrefix + "======= Got Artist for selected Track ======:");
                        return googlePlayArtist;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same search as findArtistForTrack, comparing the song's album name with each album's title.
     */
    private GooglePlayAlbum findAlbumForTrack(GooglePlayTrack track) {
        if(albums != null && albums.size() > 0) {
            for (int i = 0; i < albums.size(); i++) {
                GooglePlayAlbum googlePlayAlbum = albums.get(i);
                if(googlePlayAlbum != null && track != null)
                {
                    AppLog.debug(logTag, logPrefix + "======= getAlbumNameForCurrentTrack() =======:" + track.getAlbumNameForCurrentTrack());
                    AppLog.debug(logTag, logPrefix + "======= album.getAlbumTitle() ==============:" + googlePlayAlbum.getAlbumTitle());
                    if(track.getAlbumNameForCurrentTrack() != null && googlePlayAlbum.getAlbumTitle() != null && track.getAlbumNameForCurrentTrack().equals(googlePlayAlbum.getAlbumTitle()))
                    {
                        AppLog.debug(logTag, logPrefix + "======= Got Album for selected Track ======:");
                        return googlePlayAlbum;
                    }
                }
            }
        }
        return null;
    }

    private void openArtist(GooglePlayArtist artist)
    {
        // The artist goes to the detail screen serialized under the key "artistobject".
        Intent artistIntent = new Intent(getActivity(), GooglePlayMusicArtistFragmentActivity.class);
        Bundle artistbundle = new Bundle();
        artistbundle.putSerializable("artistobject", artist);
        artistIntent.putExtras(artistbundle);
        startActivityForResult(artistIntent, 0);
    }

    private void openAlbum(GooglePlayAlbum album)
    {
        // The album goes to the detail screen serialized under the key "albumobject".
        Intent albumIntent = new Intent(getActivity(), GooglePlayMusicAlbumFragmentActivity.class);
        Bundle albumbundle = new Bundle();
        albumbundle.putSerializable("albumobject", album);
        albumIntent.putExtras(albumbundle);
        startActivityForResult(albumIntent, 0);
    }

    private void showTrackActions(final GooglePlayTrack track) {
        // The helper is kept in trackActions so onDestroy can cancel it; its hideProgress goes
        // through resetPlayState, so the dialog closes through the handler.
        trackActions = new AddToPlaylistHelper(getActivity(), track, new AddToPlaylistHelper.ProgressListener() {
            @Override
            public void showProgress() {
                showProgressDialog();
            }

            @Override
            public void hideProgress() {
                resetPlayState();
            }
        }, null);
    }

    private void showNowPlaying() {
        // The dismissal is only queued here, so it runs after this method returns, while the
        // now-playing activity is being started.
        progressHandler.sendEmptyMessage(0);
        Intent nowPlayingIntent = new Intent(getActivity(), GooglePlayMusicNowPlayingActivity.class);
        startActivityForResult(nowPlayingIntent, 0);
    }

    private void showProgressDialog() {
        // Reuses the dialog if one exists; otherwise a new one is built first.
        if (progressDialog == null) {
            createProgressDialog();
        }
        progressDialog.show();
    }

    private void createProgressDialog() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.Please_Wait));
        // Not cancelable, and the key listener returns true for BACK and SEARCH, consuming them,
        // so neither key closes the dialog while a play request runs.
        progressDialog.setCancelable(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH;
            }
        });
    }

    private void resetPlayState() {
        // Queues the dismissal on ProgressHandler, so it runs later on that handler's thread
        // rather than inside the caller.
        progressHandler.sendEmptyMessage(0);
    }

    /**
     * The message is not read. hide, cancel and dismiss run in turn, and an
     * IllegalArgumentException from a window that is no longer attached is ignored; the field is
     * nulled either way.
     */
    private void dismissProgressDialog(Message message) {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.hide();
                progressDialog.cancel();
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
            }
            progressDialog = null;
        }
    }

    private void showErrorMessage(Message message) {
        // message.obj must hold a PlayerError; ErrorHandler is only fed by onLoadResult, which
        // sets it.
        PlayerTypes.PlayerError error = (PlayerTypes.PlayerError) message.obj;
        int resource;
        switch (error) {
            case BIT_DEPTH_NOT_SUPPORTED:
                resource = R.string.File_Format_Error_Bit_Depth;
                break;
            case SAMPLE_RATE_NOT_SUPPORTED:
                resource = R.string.File_Format_Error_Sample_Rate;
                break;
            case NUMBER_OF_CHANNELS_NOT_SUPPORTED:
                resource = R.string.File_Format_Error_Channels;
                break;
            case AUDIO_DURATION_TOO_SHORT:
            // A too-short duration and a too-small file share one message.
            case FILE_SIZE_TOO_SMALL:
                resource = R.string.File_Format_Error_Too_Short;
                break;
            case INVALID_METADATA:
                resource = R.string.No_Device_Id_Message;
                break;
            case UNKNOWN_FILE_FORMAT:
                resource = R.string.File_Format_Error_Unknown;
                break;
            case UNSUPPORTED_FILE_FORMAT:
                resource = R.string.File_Format_Error_Unsupported;
                break;
            // Any value not listed, NO_ERROR included, falls back to the server-unavailable text.
            default:
                resource = R.string.Server_Temporarily_Unavailable;
                break;
        }

        // The progress dialog is dismissed before the error toast is shown.
        progressHandler.sendEmptyMessage(0);
        Toast.makeText(getActivity(), resource, Toast.LENGTH_LONG).show();
    }

    private void refreshAdapter(Message msg) {
        // Runs for each refresh message; while a row menu is open the rows are not rebuilt, so the
        // row it is anchored to stays as it is.
        if (trackAdapter != null && !trackAdapter.isMenuOpen()) {
            trackAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStop() {
        // Polling stops here as well as in onPause, and the field is nulled so onResume can start
        // it again.
        AppLog.debug(logTag, logPrefix + "onStop()");
        super.onStop();

        if(iconUpdateThread != null)
        {
            AppLog.info(logTag, "onStop() - terminating mIconUpdateThread");
            iconUpdateThread.stopPolling();
            iconUpdateThread = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws once on return, so the indicators catch up with any changes made while polling
        // was stopped.
        if(trackAdapter != null) {
            trackAdapter.notifyDataSetChanged();
        }

        // Starts a new polling thread with the current refreshHandler, because onPause and onStop
        // leave the field null.
        if(iconUpdateThread == null)
        {
            iconUpdateThread = new PollingThread(refreshHandler, 500, logPrefix);
            iconUpdateThread.start();
        }

    }

    @Override
    public void onPause() {
        // Polling stops before super.onPause, so no refresh is queued for a paused fragment.
        if(iconUpdateThread != null)
        {
            AppLog.info(logTag, "onPause() - terminating mIconUpdateThread");
            iconUpdateThread.stopPolling();
            iconUpdateThread = null;
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if(iconUpdateThread != null)
        {
            AppLog.info(logTag, "onDestroy() - terminating mIconUpdateThread");
            iconUpdateThread.stopPolling();
            iconUpdateThread = null;
        }

        if(trackActions != null)
        {
            trackActions.cancelAll();
        }

        if(playTask != null)
        {
            playTask.cancel(true);
        }

        if(popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }

        super.onDestroy();
    }

    /**
     * Inner adapter that reads the fragment's popupMenu and musicManager; its positions exclude
     * the header, which the ListView accounts for itself.
     */
    class TrackAdapter extends ArrayAdapter {

        private Context context;
        private List<GooglePlayTrack> tracks;
        private LayoutInflater inflater;
        private AlbumArtLoader albumArtLoader;
        /**
         * While true, getView shows the placeholder image without starting art loads.
         */
        private boolean scrolling;

        TrackAdapter(Context context, List<GooglePlayTrack> tracks){
            super(context, R.layout.generic_list_item_art_text_subtext_playicon_menu, tracks);
            this.context = context;
            this.tracks = tracks;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            scrolling = false;
            // The constructor also sets the fragment's playerManager field.
            playerManager = PlayerManager.getInstance();
            albumArtLoader = new AlbumArtLoader(getActivity().getApplicationContext());
        }

        public void setScrolling(boolean enabled) {
            scrolling = enabled;

            // Turning scrolling off redraws, so rows bound with the placeholder get another chance
            // to load their art.
            if (!scrolling) {
                notifyDataSetChanged();
            }
        }

        public boolean isMenuOpen() {
            return popupMenu != null;
        }

        @Override
        public Object getItem(int position) {
            // Returns the song itself, so callers get a GooglePlayTrack rather than a row view.
            return getTrack(position);
        }

        @Override
        public int getCount() {
            return tracks.size();
        }

        public GooglePlayTrack getTrack(int i) {
            return tracks.get(i);
        }

        @Override
        public long getItemId(int position) {
            // The row index doubles as the item ID, so IDs follow list order and are not stable
            // across list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated and its views cached in a ViewHolder tag; a recycled row
            // reuses its holder, so every field below is set again on each bind.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.generic_list_item_art_text_subtext_playicon_menu, parent, false);
                holder.albumArt = (ImageView) convertView.findViewById(R.id.album_art);
                holder.title = (TextView)convertView.findViewById(R.id.text1);
                holder.subtitle = (TextView)convertView.findViewById(R.id.text2);
                holder.playIcon = new PlaybackIndicatorHolder(convertView);
                holder.contextMenuButton = (ImageView) convertView.findViewById(R.id.context_menu);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final GooglePlayTrack track = tracks.get(position);
            holder.title.setText(track.getTrackName());

            // A null or empty artist name writes an empty string, so a recycled row drops the
            // previous song's artist.
            if(!StringUtils.isEmpty(track.getArtistNameForCurrentTrack())) {
                holder.subtitle.setText(track.getArtistNameForCurrentTrack());
            } else {
                holder.subtitle.setText("");
            }

            // With no drawable yet the placeholder is shown, and outside a fling a load starts;
            // its listener calls notifyDataSetChanged, so getView runs again and asks getAlbumArt
            // once more.
            Drawable cachedIcon = albumArtLoader.getAlbumArt(track);
            if (cachedIcon == null) {
                holder.albumArt.setImageResource(R.drawable.google_music_album_small);

                if (!scrolling) {
                    albumArtLoader.loadAlbumArt(track, new AlbumArtListener() {
                        @Override
                        public void onArtworkLoaded(GooglePlayArtwork artwork) {
                            notifyDataSetChanged();
                        }
                    });
                }
            } else {
                holder.albumArt.setImageDrawable(cachedIcon);
            }

            // Same test as in onListItemClick, but it fetches the singletons on each bind instead
            // of using the fragment's fields.
            boolean isPlaying = (musicManager.getCurrentTrack() != null)
                    && (musicManager.getCurrentTrack().getTrackID() != null)
                    && (musicManager.getCurrentTrack().getTrackID().equalsIgnoreCase(track.getTrackID()))
                    && (PlayerManager.getInstance().getMusicService(ApplicationSingleton.getInstance().getActiveZone()) == PlayerTypes.MusicService.GOOGLE_PLAY_MEDIA)
                    && (PlayerManager.getInstance().isPlaying(ApplicationSingleton.getInstance().getActiveZone())
                    || PlayerManager.getInstance().isBuffering(ApplicationSingleton.getInstance().getActiveZone()));

            // The indicator is set shown and started, or hidden and stopped, on every bind, so a
            // recycled row never keeps another song's indicator.
            if ( isPlaying ) {
                holder.playIcon.setVisibility(View.VISIBLE);
                holder.playIcon.start();
            } else {
                holder.playIcon.setVisibility(View.GONE);
                holder.playIcon.stop();
            }

            // A new listener is set on each bind with this row's song, replacing the one a
            // recycled row had for its previous song.
            holder.contextMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTrackMenu(v, track);
                }
            });

            return convertView;
        }

        /**
         * Caches the row's views so a recycled row skips the findViewById lookups.
         */
        protected class ViewHolder {
            public ImageView albumArt;
            public TextView title;
            public TextView subtitle;
            PlaybackIndicatorHolder playIcon;
            public ImageView contextMenuButton;
        }
    }

    /**
     * Holds the fragment through a WeakReference so queued messages do not keep it alive; messages
     * that arrive after it is collected are dropped.
     */
    static class RefreshHandler extends Handler {
        private final WeakReference<GooglePlayMusicSongsListFragment2> owner;

        private RefreshHandler(GooglePlayMusicSongsListFragment2 owner) {
            this.owner = new WeakReference<GooglePlayMusicSongsListFragment2>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            GooglePlayMusicSongsListFragment2 parent = owner.get();
            if (parent != null) {
                parent.refreshAdapter(msg);
            }
        }
    }

    /**
     * Turns each message into an error toast; the message's obj must be a PlayerError.
     */
    static class ErrorHandler extends Handler {
        private final WeakReference<GooglePlayMusicSongsListFragment2> owner;

        ErrorHandler(GooglePlayMusicSongsListFragment2 owner) {
            this.owner = new WeakReference<GooglePlayMusicSongsListFragment2>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            GooglePlayMusicSongsListFragment2 parent = owner.get();
            if (parent != null) {
                parent.showErrorMessage(msg);
            }
        }
    }

    /**
     * Every message it handles dismisses the progress dialog; the message is passed on but not
     * read.
     */
    static class ProgressHandler extends Handler {
        private final WeakReference<GooglePlayMusicSongsListFragment2> owner;

        ProgressHandler(GooglePlayMusicSongsListFragment2 owner) {
            this.owner = new WeakReference<GooglePlayMusicSongsListFragment2>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            GooglePlayMusicSongsListFragment2 parent = owner.get();
            if (parent != null) {
                parent.dismissProgressDialog(msg);
            }
        }
    }

    /**
     * Given no song it plays the whole list; given one it plays that song with the full list
     * passed along. onPreExecute shows the dialog, and the result is handled on the main thread.
     */
    private class PlayTrackTask extends AsyncTask<GooglePlayTrack, Void, PlayerTypes.PlayerError> {
        /**
         * Set when the play call throws; onLoadResult checks it before looking at the returned
         * error.
         */
        Exception loadError;

        @Override
        protected PlayerTypes.PlayerError doInBackground(GooglePlayTrack... params) {
            return loadTracks(params);
        }

        @Override
        protected void onPostExecute(PlayerTypes.PlayerError result) {
            onLoadResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        protected PlayerTypes.PlayerError loadTracks(GooglePlayTrack... tracks) {
            try {
                // An empty array is the header's case; only tracks[0] is used when songs are
                // given.
                if(tracks == null || tracks.length == 0)
                {
                    // The whole list is sent with the flag true, in the active zone.
                    return musicManager.playTracks(GooglePlayMusicSongsListFragment2.this.tracks, true,
                            appState.getActiveZone());
                }
                 else
                {
                    return musicManager.play(tracks[0]
                            , GooglePlayMusicSongsListFragment2.this.tracks, appState.getActiveZone());
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                loadError = ex;
            }
            // Reached only after an exception; onLoadResult relies on loadError rather than this
            // null.
            return null;
        }

        /**
         * Three outcomes: a thrown exception shows its message and queues dismissal, NO_ERROR
         * opens now-playing (which also dismisses), and any other result goes to ErrorHandler,
         * which dismisses and toasts.
         */
        protected void onLoadResult(PlayerTypes.PlayerError error) {
            super.onPostExecute(error);

            if (loadError != null) {
                Toast.makeText(GooglePlayMusicSongsListFragment2.this.getActivity(), "" + loadError.getMessage(), Toast.LENGTH_SHORT).show();
                resetPlayState();
            } else {
                if (error == PlayerTypes.PlayerError.NO_ERROR) {
                    showNowPlaying();
                } else {
                    Message errorMessage = errorHandler.obtainMessage();
                    errorMessage.obj = error;
                    errorHandler.sendMessage(errorMessage);
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            resetPlayState();
        }
    }
}
