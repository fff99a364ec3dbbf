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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.googleplaymusic.AlbumArtListener;
import com.solrovia.playfi.sdk.googleplaymusic.AlbumArtLoader;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayArtwork;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayErrorType;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayMusicException;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayMusicManager;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayPlaylist;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayTrack;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Fragment used to display a list of Google Play Music playlists.
 */
public class GooglePlayPlaylistListFragment extends ListFragment {

    /**
     * GooglePlayManager instance used to access Google Play Music services
     */
    private GooglePlayMusicManager playlistService;

    /**
     * Instance of the ListView adapter.
     */
    private PlaylistAdapter adapter;

    /**
     * LinearLayout containing the progress indicator displayed while data is loading.
     */
    private LinearLayout progressContainer;

    /**
     * TextView displayed when no data is present.
     */
    private TextView emptyText;

    /**
     * PlayerManager instance for access to the app's active PlayerManager.
     */
    private PlayerManager playerManager;

    /**
     * PlayFiController instance used to access PlayFi controller methods
     */
    private PlayFiController playerController;

    /**
     * List of GooglePlayPlaylists loaded from the GooglePlayMusicManager
     */
    private List<GooglePlayPlaylist> playlists;

    /**
     * Helper used when the add to playlist context menu option is selected
     */
    public AddToPlaylistHelper playlistTracksLoader;

    /**
     * A progress dialog that is displayed when the screen should be blocked from all user interaction.
     */
    private ProgressDialog progressDialog;

    /**
     * Instance of an AsyncTask used to add playlist tracks to the queue
     */
    private AddToQueueTask addToQueueTask;

    /**
     * Instance of the AsyncTask used to refresh the user's Google Play Music playlists
     */
    private RefreshPlaylistsTask refreshTask;

    /**
     * AsyncTask used to load the list of playlists
     */
    private LoadPlaylistsTask loadPlaylistsTask;

    /**
     * AsyncTask used to delete a playlist
     */
    private DeletePlaylistTask deletePlaylistTask;

    /**
     * GooglePlayMusicManager instance used to load playlists and queue their tracks
     */
    private GooglePlayMusicManager musicService;

    /**
     * Instance of the PopupMenu used to display playlist options.
     */
    private PopupMenu popupMenu;

    /**
     * Handles class's <code>Message</code> objects.
     */
    private WeakHandler handler = new WeakHandler(this);

    /**
     * Both service fields come from the same GooglePlayMusicManager.getInstance() call. The null
     * checks let a re-created view keep the instances the fragment already holds.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.log("com.solrovia.playfi", "GooglePlayPlaylistListFragment - onCreateView()");

        // Prepare access to the playfiManager
        if (playerController == null) {
            this.playerController = PlayFiController.getInstance();
        }

        // Prep the player manager instance
        if (playerManager == null) {
            playerManager = PlayerManager.getInstance();
        }

        // Prep access to the playlist service
        if (playlistService == null) {
            playlistService = GooglePlayMusicManager.getInstance();
        }

        // Prep access to the music service
        if (musicService == null) {
            musicService = GooglePlayMusicManager.getInstance();
        }

        // The inflated layout must contain progressContainer and android.R.id.empty. It is
        // inflated with attachToRoot set to false because the fragment manager attaches it.
        super.onCreateView(inflater, container, savedInstanceState);

        // The view passed in is the container the fragment should generate the UI elements in
        return inflater.inflate(R.layout.generic_fragment_list_with_progressbar_and_empty_text, container, false);
    }

    /**
     * Views are bound here because getView() is non-null only after onCreateView() has returned.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Prepare access to the playfiManager
        if (playerController == null) {
            this.playerController = PlayFiController.getInstance();
        }

        // Prep the player manager instance
        if (playerManager == null) {
            playerManager = PlayerManager.getInstance();
        }

        // Bind views
        bindViews();

        // Retrieve the user's playlists
        loadPlaylistsTask = new LoadPlaylistsTask();
        // The progress container must already be bound, because the task's onPreExecute() runs
        // synchronously inside execute() and touches it.
        loadPlaylistsTask.execute();
    }

    /**
     * Binds the views held by the fragment
     */
    private void bindViews() {
        // Any earlier menu belonged to the previous view, so the reference is dropped when views
        // are re-bound.
        popupMenu = null;
        progressContainer = (LinearLayout) getView().findViewById(R.id.progressContainer);
        emptyText = (TextView) getView().findViewById(android.R.id.empty);
    }

    /**
     * Updates the list adapter for the ListView based on the playlists.
     */
    private void updateListAdapter() {
        // The adapter is created once. Later calls only swap its list. setOnScrollListener
        // replaces the previous listener, so repeated calls do not stack listeners.
        if (adapter == null) {
            adapter = new PlaylistAdapter(getActivity(), playlists);
            setListAdapter(adapter);
        } else {
            adapter.setPlaylists(playlists);
        }

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (view.getId() == android.R.id.list) {
                    // Art downloads pause only while flinging. Any other state, idle or touch
                    // scroll, resumes them, and the notifyDataSetChanged() in
                    // setScrollPaused(false) re-binds visible rows so their art requests are made.
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                        if (adapter != null) {
                            adapter.setScrollPaused(true);
                        }
                    } else {
                        if (adapter != null) {
                            adapter.setScrollPaused(false);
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
     * Set a list of GooglePlayPlaylist objects for this fragment. Updates to UI elements are performed if needed.
     *
     * @param playlists List of GooglePlayPlaylists objects.
     */
    private void setPlaylists(List<GooglePlayPlaylist> playlists) {
        //Load the playlists into the ListView as long as they aren't null or empty. If they are, show the "no
        // results found" text.
        if (playlists == null || playlists.isEmpty()) {
            emptyText.setText(R.string.No_Results_Found);
        } else {
            this.playlists = playlists;

            updateListAdapter();
        }
    }

    /**
     * Handles when the user selects a playlist.
     *
     * @param l        The ListView.
     * @param v        The selected View.
     * @param position The position in the ListView.
     * @param id       The id of the entry in the list.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // position indexes the fragment's list, which is the list the adapter shows once
        // updateListAdapter() has run.
        GooglePlayPlaylist selectedPlaylist = playlists.get(position);

        if (selectedPlaylist != null) {
            Intent intent = new Intent(getActivity(), GooglePlayPlaylistTracksListFragmentActivity.class);
            // GooglePlayPlaylist travels as an extra under this key, so the reading activity must
            // use the same key.
            intent.putExtra("GoogleplayPlaylistObj", selectedPlaylist);
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Start a task to refresh the user's playlists from the Google Play Music API.
     */
    public void refreshPlaylists() {
        // Each call replaces refreshTask, so only the latest refresh can be cancelled by
        // cancelTasks().
        refreshTask = new RefreshPlaylistsTask();
        refreshTask.execute();
    }

    /**
     * Show the context menu for a playlist.
     *
     * @param anchor   the view to which the menu should be anchored.
     * @param playlist the playlist for which the menu should be shown.
     */
    private void showPlaylistMenu(View anchor, final GooglePlayPlaylist playlist) {
        // The popup is kept in a field so cancelTasks() can dismiss it. The dismiss listener
        // clears the field when the user closes the menu.
        PopupMenu popup = new PopupMenu(getActivity(), anchor);
        popup.getMenuInflater().inflate(R.menu.google_play_music_playlist_list_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.addToQueue:
                        addToQueueTask = new AddToQueueTask();
                        addToQueueTask.execute(playlist);
                        return true;

                    case R.id.addToPlaylist:
                        addToPlaylist(playlist);
                        return true;

                    case R.id.removeFromPlaylist:
                        confirmDeletePlaylist(playlist);
                        return true;
                    default:
                        return false;
                }
            }
        });
        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {

            @Override
            public void onDismiss(PopupMenu menu) {
                GooglePlayPlaylistListFragment.this.popupMenu = null;
            }
        });
        this.popupMenu = popup;
        popupMenu.show();
    }

    /**
     * Shows the progress dialog box.
     */
    private void showProgressDialog() {
        // The dialog is created lazily because hideProgressDialog() nulls the field once the
        // dialog has been shown and hidden.
        if (progressDialog == null) {
            createProgressDialog();
        }
        progressDialog.show();
    }

    /**
     * Creates a new progress dialog that renders the screen unresponsive when being displayed.
     */
    private void createProgressDialog() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.Please_Wait));
        // A non-cancelable dialog, together with a key listener that consumes the listed keys,
        // means the dialog closes only through postHideProgress().
        progressDialog.setCancelable(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == android.view.KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Posts a message to close the progress dialog box.
     */
    private void postHideProgress() {
        // Hiding goes through the handler so it runs on the main thread's queue after the current
        // callback returns. The message code 0 is ignored by the handler.
        handler.sendEmptyMessage(0);
    }

    /**
     * Hides the progress dialog box after closing the next time the UI Thread is free.
     * Note: do not call this method directly.  Instead, use postHideProgress().
     */
    private void hideProgressDialog(Message msg) {
        // The dialog is cleared only if it was showing. After that, the next showProgressDialog()
        // builds a fresh dialog against the current activity. An IllegalArgumentException from
        // closing is ignored, and the field is still set to null.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                try {
                    progressDialog.hide();
                    progressDialog.cancel();
                    progressDialog.dismiss();
                } catch (IllegalArgumentException iae) {
                    //Ignore
                }
                progressDialog = null;
            }
        }
    }

    /**
     * Show a dialog box when the connection times out while performing some task.
     */
    public void showNetworkError() {
        ConfirmDialog confirmDialog = new ConfirmDialog();
        DialogInterface.OnClickListener onOkListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The cast requires the host to be GooglePlayPlaylistListFragmentActivity.
                        // Any other host throws ClassCastException when OK is pressed.
                        GooglePlayPlaylistListFragmentActivity parentActivity = (GooglePlayPlaylistListFragmentActivity) getActivity();
                        parentActivity.returnToMainMenu();
                        break;
                    default:
                        //Do nothing.
                        break;
                }
            }
        };

        //Show network error alert
        confirmDialog.show(getActivity(), getString(R.string.Network_Connection_Failure),
                getString(R.string.Please_Try_Again_Later), getString(R.string.OK), null, onOkListener, false);
    }

    /**
     * Cancels any AsyncTasks currently running.
     */
    private void cancelTasks() {
        // cancel(true) may interrupt the worker thread. Each cancelled task's onPostExecute() is
        // skipped, so UI updates from it do not happen after destroy.
        if (loadPlaylistsTask != null) {
            loadPlaylistsTask.cancel(true);
        }

        if (playlistTracksLoader != null) {
            playlistTracksLoader.cancelAll();
        }

        if (playlistTracksLoader != null) {
            playlistTracksLoader.cancelAll();
        }

        if (addToQueueTask != null) {
            addToQueueTask.cancel(true);
        }

        // Not interrupted: a delete the user confirmed still completes, only its UI update is skipped.
        if (deletePlaylistTask != null) {
            deletePlaylistTask.cancel(false);
        }

        if (refreshTask != null) {
            refreshTask.cancel(true);
        }

        // The popup is dismissed and cleared so it does not outlive the fragment.
        if (popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }
    }

    /**
     * Starts adding the tracks from the given GooglePlayPlaylist to another playlist.
     *
     * @param playlist the GooglePlayPlaylist containing the tracks to be added.
     */
    private void addToPlaylist(GooglePlayPlaylist playlist) {
        // When the helper reports loaded playlists, they go through setPlaylists(), so a null or
        // empty result leaves the current list shown.
        playlistTracksLoader = new AddToPlaylistHelper(getActivity(), playlist, new AddToPlaylistHelper
                .ProgressListener() {

            @Override
            public void showProgress() {
                showProgressDialog();
            }

            @Override
            public void hideProgress() {
                postHideProgress();
            }
        }, new AddToPlaylistHelper.PlaylistsLoadedListener() {

            @Override
            public void onPlaylistsLoaded(List<GooglePlayPlaylist> newPlaylists) {
                setPlaylists(newPlaylists);
            }
        });
    }

    /**
     * Prompts the user to confirm deletion of a stored playlist.
     *
     * @param target the target playlist object to be deleted.
     */
    private void confirmDeletePlaylist(final Object target) {
        // Only playlists can be deleted
        if (target instanceof GooglePlayPlaylist) {
            ConfirmDialog confirmDialog = new ConfirmDialog();
            DialogInterface.OnClickListener onOkListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // If the user selects okay, delete the playlist.
                            deletePlaylistTask = new DeletePlaylistTask();
                            deletePlaylistTask.execute(target);
                            break;
                        default:
                            //Do nothing.
                            break;
                    }
                }
            };

            //Show confirmation dialog.
            confirmDialog.show(getActivity(), getString(R.string.Google_Play_Music_Delete_Playlist),
                    getString(R.string.Select_OK_To_Remove_This_Playlist), getString(R.string.OK), getString(R.string.Cancel),
                    onOkListener, true);
        }
    }

    /**
     * Called when the fragment is being pause.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Called when the fragment is being stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Called when the fragment is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();

        // On the first resume after onActivityCreated(), the new load task is still pending or
        // running, so no second load starts. Later resumes reload only when the previous load has
        // finished, so two loads never run at once from here.
        if (loadPlaylistsTask != null && loadPlaylistsTask.getStatus() == AsyncTask.Status.FINISHED) {
            // Reload the playlists once an earlier load has finished.
            loadPlaylistsTask = new LoadPlaylistsTask();
            loadPlaylistsTask.execute();
        }
    }

    /**
     * Called when the fragment is being destroyed.
     */
    @Override
    public void onDestroy() {
        //Cancel all asynchronous tasks.
        cancelTasks();

        super.onDestroy();
    }

    /**
     * List adapter for the <code>GooglePlayPlaylistListFragment</code>.
     */
    class PlaylistAdapter extends ArrayAdapter {
        private Context context;
        private LayoutInflater inflater;
        private List<GooglePlayPlaylist> playlists;
        private boolean scrollPaused;
        private AlbumArtLoader artLoader;

        /**
         * The list is handed to ArrayAdapter, but the overridden getCount(), getItem() and
         * getView() read this.playlists. That makes setPlaylists() the way to change the contents.
         * The constructor also assigns the fragment's playerManager field.
         */
        PlaylistAdapter(Context context, List<GooglePlayPlaylist> playlists) {
            super(context, R.layout.generic_list_item_art_text_subtext_menu, playlists);

            // Get the LayoutInflater for inflating the views
            this.context = context;
            this.playlists = playlists;
            this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.scrollPaused = false;

            //Get the player manager instance.
            playerManager = PlayerManager.getInstance();

            // Create the album art loader
            this.artLoader = new AlbumArtLoader(getActivity().getApplicationContext());
        }

        /**
         * Indicates whether the list is flinging and thus album art downloads should be paused.
         *
         * @param scrollPaused Scroll is paused
         */
        public void setScrollPaused(boolean scrollPaused) {
            this.scrollPaused = scrollPaused;
            if (!this.scrollPaused) {
                this.notifyDataSetChanged();
            }
        }

        /**
         * Sets the list of playlists
         *
         * @param playlists List of GooglePlayPlaylist objects
         */
        public void setPlaylists(List<GooglePlayPlaylist> playlists) {
            this.playlists = playlists;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // playlists must be non-null. The shown callers only pass non-empty lists through
            // updateListAdapter().
            return playlists.size();
        }

        @Override
        public Object getItem(int position) {
            return getPlaylist(position);
        }

        public GooglePlayPlaylist getPlaylist(int position) {
            return playlists.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item id is the row position, not an identity of the playlist, so ids shift when
            // the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                // Get a new holder and inflate a new view
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.generic_list_item_art_text_subtext_menu, parent, false);
                holder.albumArt = (ImageView) convertView.findViewById(R.id.album_art);
                holder.title = (TextView) convertView.findViewById(R.id.text1);
                holder.subtitle = (TextView) convertView.findViewById(R.id.text2);
                // The subtitle is hidden once when the view is inflated, and rows never show it.
                holder.subtitle.setVisibility(View.GONE);
                holder.contextMenu = (ImageView) convertView.findViewById(R.id.context_menu);
                convertView.setTag(holder);
            } else {
                // Reuse existing view and holder
                holder = (ViewHolder) convertView.getTag();
            }

            final GooglePlayPlaylist playlist = playlists.get(position);

            //Set the information in the ViewHolder
            holder.title.setText(playlist.getPlaylistName());

            // Load the artwork
            Drawable albumArt = artLoader.getAlbumArt(playlist);
            // The placeholder is set first so a recycled row never shows the art of the playlist
            // it displayed before. While paused, no request is made. The row is requested again
            // when scrolling resumes and the data set is re-bound.
            if (null == albumArt) {
                // Artwork hasn't been downloaded. Put in a default Google Play album art and then get the artwork from the network
                // if not in scroll pause
                holder.albumArt.setImageResource(R.drawable.google_music_album_small);

                if (!scrollPaused) {
                    artLoader.loadAlbumArt(playlist, new AlbumArtListener() {

                        @Override
                        public void onArtworkLoaded(GooglePlayArtwork artwork) {
                            // Re-binding the visible rows makes getView() call getAlbumArt() again
                            // for each of them.
                            PlaylistAdapter.this.notifyDataSetChanged();
                        }
                    });
                }
            } else {
                holder.albumArt.setImageDrawable(albumArt);
            }

            //Setup the click listener for this playlist's context menu.
            holder.contextMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPlaylistMenu(v, playlist);
                }
            });

            return convertView;
        }

        /**
         * Class used to hold the views for a row in the list adapter
         */
        protected class ViewHolder {
            public ImageView albumArt;
            public TextView title;
            public TextView subtitle;
            public ImageView contextMenu;
        }
    }

    /**
     * AsyncTask subclass used to delete a playlist asynchronously.
     */
    private class DeletePlaylistTask extends AsyncTask<Object, Object, Boolean> {

        List<GooglePlayPlaylist> playlists;
        GooglePlayErrorType errorType;
        Object target;

        @Override
        protected void onPreExecute() {
            //Show the progress indicator.
            showProgressDialog();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            return deletePlaylist(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onDeleteFinished(result);
        }

        /**
         * Does the work to delete a playlist. Occurs asynchronously.
         *
         * @param params - those passed from doInBackground
         * @return False if the service reported that the playlist was not deleted or threw an error, true otherwise.
         */
        protected Boolean deletePlaylist(Object... params) {
            boolean success = true;

            if (params != null && 1 == params.length && params[0] instanceof GooglePlayPlaylist) {
                try {
                    //Get the playlist to delete
                    GooglePlayPlaylist playlist = (GooglePlayPlaylist) params[0];

                    //Store a reference to the playlist to delete.
                    target = playlist;

                    //Delete this playlist.
                    success = playlistService.removePlaylist(playlist);

                    // The list is refetched on this background thread only when the service
                    // reports the deletion succeeded.
                    if (success) {
                        // Refresh the playlists
                        this.playlists = playlistService.getAllPlaylists();
                    }
                } catch (GooglePlayMusicException e) {
                    e.printStackTrace();
                    errorType = e.getErrorEnum();
                    success = false;
                }
            }

            return success;
        }

        /**
         * Updates the UI once the deletion has finished. Occurs after doInBackground.
         *
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        protected void onDeleteFinished(Boolean result) {
            // On a connection timeout, the shown list is left unchanged and only the network error
            // dialog appears.
            postHideProgress();

            //If the connection timed out, show an alert saying that.
            if (errorType == GooglePlayErrorType.CONNECTION_TIMEOUT) {
                showNetworkError();
            } else {
                //If the playlist was successfully deleted, update the current list with the one pulled in from
                // the servers.
                if (result) {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.Removed), Toast.LENGTH_SHORT).show();

                    //Update the current view.
                    if (target instanceof GooglePlayPlaylist) {
                        // A non-empty refetched list replaces the fragment's list. If the refetch
                        // is null or empty, the target is removed from the current list object
                        // instead, which is the same object the adapter holds.
                        if (playlists != null && !playlists.isEmpty()) {
                            GooglePlayPlaylistListFragment.this.playlists = this.playlists;
                            updateListAdapter();
                        } else {
                            //If no playlists were returned, just remove this playlist from the original list object.
                            GooglePlayPlaylistListFragment.this.playlists.remove((GooglePlayPlaylist) target);
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }

                            //Show no results found.
                            if (GooglePlayPlaylistListFragment.this.playlists.isEmpty()) {
                                emptyText.setText(R.string.No_Results_Found);
                            }
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.Unable_To_Remove), Toast.LENGTH_SHORT).show();
                }

                // AsyncTask's own onPostExecute() does nothing, so calling it only on the
                // non-timeout path changes no behaviour.
                super.onPostExecute(result);
            }
        }

        @Override
        protected void onCancelled() {
            // After cancel, onPostExecute() does not run, so the blocking dialog has to be hidden
            // here or it would stay up.
            postHideProgress();
            super.onCancelled();
        }
    }

    /**
     * AsyncTask used to load the user's Google Music playlists
     */
    private class LoadPlaylistsTask extends AsyncTask<Void, Void, Void> {
        List<GooglePlayPlaylist> playlists;

        @Override
        protected Void doInBackground(Void... params) {
            return loadPlaylists(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onPlaylistsLoaded(result);
        }

        @Override
        protected void onPreExecute() {
            //Show the progress container.
            progressContainer.setVisibility(View.VISIBLE);
        }

        /**
         * Does the work to load Google Music playlists
         *
         * @param params the parameters passed from doInBackground
         * @return null
         */
        protected Void loadPlaylists(Void... params) {
            //Get an initial list of Google Play playlists.
            playlists = musicService.getAllPlaylists();

            return null;
        }

        /**
         * UI Tasks to be performed after the playlists have loaded.
         *
         * @param result Result returned from loadPlaylists()
         */
        protected void onPlaylistsLoaded(Void result) {
            //Hide the progress container views.
            progressContainer.setVisibility(View.GONE);

            //After the playlists have been loaded, display them.
            setPlaylists(playlists);
        }
    }

    /**
     * The AsyncTask used to add tracks from a GooglePlayPlaylist object to the queue.
     */
    private class AddToQueueTask extends AsyncTask<GooglePlayPlaylist, Void, Void> {

        @Override
        protected void onPreExecute() {
            //Display the "Please Wait..." dialog
            showProgressDialog();

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(GooglePlayPlaylist... params) {
            return loadAndQueueTracks(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onQueueFinished(result);
        }

        /**
         * Occurs asynchronously
         *
         * @param params the parameters passed from doInBackground
         * @return null
         */
        protected Void loadAndQueueTracks(GooglePlayPlaylist... params) {
            // Only a single playlist is handled. A null or empty track list queues nothing.
            if (params != null && 1 == params.length) {
                //Get the playlist from the given parameter.
                GooglePlayPlaylist playlist = params[0];

                //Acquire the playlist's tracks.
                List<GooglePlayTrack> tracks = musicService.getPlaylistTracks(playlist);

                //If the playlist has tracks, add them to the queue.
                if (tracks != null && !tracks.isEmpty()) {
                    musicService.setQueue(tracks);
                }
            }

            return null;
        }

        /**
         * Occurs when loadAndQueueTracks() is complete.
         *
         * @param result result returned from loadAndQueueTracks()
         */
        protected void onQueueFinished(Void result) {
            //Close the "Please Wait..." dialog
            postHideProgress();

            super.onPostExecute(result);
        }
    }

    /**
     * AsyncTask used to refresh the user's playlists
     */
    private class RefreshPlaylistsTask extends AsyncTask<Void, Void, Boolean> {
        GooglePlayErrorType errorType;

        @Override
        protected void onPreExecute() {
            //Show the progress display.
            showProgressDialog();

            super.onPreExecute();

            ConnectionStateManager.getInstance().setRefreshing(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return syncPlaylists(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onSyncFinished(result);
        }

        protected Boolean syncPlaylists(Void... params) {

            // Starts as false, so an exception from isReady() yields false and no reload
            // happens.
            boolean refresh = false;
            try {
                //Refresh the user's playlists.
                refresh = musicService.isReady();
            } catch (GooglePlayMusicException e) {
                e.printStackTrace();
                errorType = e.getErrorEnum();
            }

            return refresh;
        }

        /**
         * UI tasks following the synchronization of user playlist data.
         *
         * @param result - the returned value from syncPlaylists
         */
        protected void onSyncFinished(Boolean result) {
            //Hide the progress display.
            postHideProgress();

            super.onPostExecute(result);

            //If the connection timed out, show an alert saying that.
            if (errorType == GooglePlayErrorType.CONNECTION_TIMEOUT) {
                showNetworkError();
            } else if (!musicService.isLoggedIn()) {
                //Report the failure to the calling activity and close.
                getActivity().setResult(673);
                getActivity().finish();
            } else {
                //If the refresh succeeded, reload the playlists.
                if (result && loadPlaylistsTask != null && loadPlaylistsTask.getStatus() == AsyncTask.Status.FINISHED) {
                    loadPlaylistsTask = new LoadPlaylistsTask();
                    loadPlaylistsTask.execute();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // As with deletion, the dialog has to be hidden here because onPostExecute() is
            // skipped after cancellation.
            postHideProgress();

            super.onCancelled();
        }
    }

    /**
     * A weak reference handler class. This class does not persist the Handler past the Activity's life cycle, preventing
     * leaks. This class uses a WeakReference object and a private static class to manage the reference.
     */
    static class WeakHandler extends Handler {

        /**
         * A static nested class holds no implicit reference to the fragment. Only the weak
         * reference ties it to the fragment, so a pending hide message cannot keep a destroyed
         * fragment alive.
         */
        private final WeakReference<GooglePlayPlaylistListFragment> owner;

        WeakHandler(GooglePlayPlaylistListFragment playlistListFragment) {
            owner = new WeakReference<>(playlistListFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            //Get the fragment from the weak reference
            GooglePlayPlaylistListFragment playlistListFragment = owner.get();

            // If the fragment has already been collected, the message is dropped and nothing is
            // hidden.
            if (playlistListFragment != null) {
                //Handle the message.
                playlistListFragment.hideProgressDialog(msg);
            }
        }

    }
}
