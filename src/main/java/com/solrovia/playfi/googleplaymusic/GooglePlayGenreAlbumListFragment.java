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

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.googleplaymusic.AlbumArtListener;
import com.solrovia.playfi.sdk.googleplaymusic.AlbumArtLoader;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayAlbum;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayArtist;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayArtwork;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayErrorType;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayGenre;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayMusicException;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayMusicManager;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayTrack;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * This Fragment displays a list of albums for a particular genre.
 */
public class GooglePlayGenreAlbumListFragment extends ListFragment {

    private final String logTag = "com.solrovia.playfi";
    private final String logPrefix = "GooglePlayMusicGenreAlbumListFragment - ";

    private PlayFiController playbackController;
    private PlayerManager playerManager;
    private GooglePlayMusicManager googlePlayManager;
    private GooglePlayGenre genre;
    private List<GooglePlayArtist> artists;
    private List<GooglePlayAlbum> albums;

    // UI Elements
    private AlbumListAdapter albumAdapter;
    private TextView emptyText;
    private LinearLayout progressContainer;
    private PopupMenu popupMenu;
    private ProgressDialog progressDialog;

    // Handlers / Threads
    private AdapterRefreshHandler uiHandler;
    private IconUpdateThread iconUpdateThread;
    private DismissHandler dismissHandler = new DismissHandler(this);

    // AsyncTasks
    private AddToPlaylistHelper addToPlaylistTask;
    private AddToQueueTask addToQueueTask;
    private RefreshLibraryTask refreshTask;
    private LoadAlbumsTask loadAlbumsTask;

    private boolean loadAllowed;

    public GooglePlayGenreAlbumListFragment() {}

    /**
     * Creates and returns the view hierarchy [Hierarchy of Views] associated with the fragment.
     *
     * @param inflater LayoutInflater that can be used to inflate views into the Fragment
     * @param container ViewGroup to which the inflated contents should be attached
     * @param savedInstanceState previous state of fragment saved into a Bundle
     * @return a View representing root of the fragment's layout
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.debug(logTag, logPrefix+"onCreateView()");

        // Managers are resolved only when still null, so a repeated onCreateView keeps the
        // existing instances.
        if(playbackController == null){playbackController = PlayFiController.getInstance();}
        if(playerManager == null){playerManager = PlayerManager.getInstance();}
        if(googlePlayManager == null){googlePlayManager = GooglePlayMusicManager.getInstance();}

        View view = inflater.inflate(R.layout.generic_fragment_list_with_progressbar_and_empty_text, container, false);

        // The handler has to exist before the icon thread starts, because that thread's loop posts
        // to uiHandler on every tick.
        uiHandler = new AdapterRefreshHandler(this);

        // start thread to refresh icons
        if(iconUpdateThread == null){
            iconUpdateThread = new IconUpdateThread();
            iconUpdateThread.start();
        }

        return view;
    }

    /**
     * Called when activity's onCreate() is complete.
     * Binds the views and starts loading the albums of the genre, or finishes the activity if no genre was passed.
     *
     * @param savedInstanceState previous state of fragment saved into a Bundle
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        AppLog.debug(logTag, logPrefix+"onActivityCreated()");
        super.onActivityCreated(savedInstanceState);

        // Fast scroll is turned off for this list.
        getListView().setFastScrollEnabled(false);

        if(playbackController == null){playbackController = PlayFiController.getInstance();}
        if(playerManager == null){playerManager = PlayerManager.getInstance();}
        if(googlePlayManager == null){googlePlayManager = GooglePlayMusicManager.getInstance();}

        // bindViews reads getView(), so it needs the view that onCreateView created.
        bindViews();

        // genre is only filled in by bindViews from the "genreobject" argument, so this check must
        // come after bindViews. Without that argument the host activity is closed and nothing
        // loads.
        if (genre != null) {
            loadAlbumsTask = new LoadAlbumsTask();
            loadAlbumsTask.execute();
        } else {
            getActivity().finish();
        }
    }

    /**
     * Bind views and widgets on the page.
     */
    private void bindViews() {
        emptyText = (TextView) getView().findViewById(android.R.id.empty);
        // Get the ProgressContainer which is the view that displays the 'please wait' progress bar animation
        progressContainer = (LinearLayout) getView().findViewById(R.id.progressContainer);

        popupMenu = null;	// No option menu to begin
        // The artist list is read once when views are bound, and go-to-artist looks artists up in
        // it.
        artists = googlePlayManager.getAllArtists(); // Get the Artists

        if( getArguments() != null ) {
            genre = (GooglePlayGenre)getArguments().getSerializable("genreobject");
        }
    }

    /**
     * This method runs when an album is clicked from the list.
     *
     * @param l the ListView where the clicked item is located
     * @param v the View that was clicked
     * @param position the position of the View that was clicked
     * @param id the id of the item that was clicked
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // position indexes the same albums list the adapter was built from, so both must refer to
        // the same load.
        GooglePlayAlbum album = albums.get(position);
        if (album != null) {
            Intent intent = new Intent(getActivity(), GooglePlayMusicAlbumFragmentActivity.class);
            Bundle b = new Bundle();
            b.putSerializable("albumobject", album);
            intent.putExtras(b);
            startActivityForResult(intent,0);
        }
    }

    /**
     * Updates the ListView with the albums for the genre.
     */
    private void showAlbums(){
        albumAdapter = new AlbumListAdapter(getActivity(), albums);
        setListAdapter(albumAdapter);
    }

    /**
     * Shows the progress bar for loading and hides the album list.
     */
    private void showLoading(){
        // The list is hidden while the loading bar is visible, so rows cannot be tapped mid-load.
        progressContainer.setVisibility(View.VISIBLE);
        getListView().setVisibility(View.GONE);
    }

    /**
     * Shows the album list and hides the progress bar for loading.
     */
    private void showList(){
        progressContainer.setVisibility(View.GONE);
        getListView().setVisibility(View.VISIBLE);
    }

    /**
     * This is a helper method to open the PopupMenu for an album.
     * @param view the ImageView that was clicked
     * @param album the GooglePlayAlbum for which the menu would be displayed for
     */
    private void showAlbumMenu(View view, final GooglePlayAlbum album){
        PopupMenu menu = new PopupMenu(getActivity(), view);

        MenuInflater inflater = menu.getMenuInflater();
        inflater.inflate(R.menu.google_play_music_album_list_menu, menu.getMenu());

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.addToPlaylist:
                        addAlbumToPlaylist(album);
                        break;
                    case R.id.goToArtist:
                        GooglePlayArtist artist = findArtistForAlbum(album);
                        if(artist != null){
                            openArtist(artist);
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.Artist_Not_Found), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.addToQueue:
                        addToQueueTask = new AddToQueueTask();
                        addToQueueTask.execute(album);
                        break;
                }
                // The listener returns false for every item, including ones it handled.
                return false;
            }
        });

        // Upon menu dismiss, reset the reference we hold to it
        menu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            public void onDismiss(PopupMenu menu) {
                // Clearing popupMenu here is what lets hasOpenMenu return false, so periodic
                // refreshes start again.
                popupMenu = null;
            }
        });

        popupMenu = menu;
        popupMenu.show();
    }

    /**
     * Finds the artist whose name matches the artist name of the given album.
     * @param album the album to find an artist for
     * @return the artist if found; null otherwise
     */
    private GooglePlayArtist findArtistForAlbum(GooglePlayAlbum album) {
        // The match is exact and case-sensitive on artist name, and the first match wins. A null
        // name on either side never matches.
        if(artists != null && artists.size() > 0){
            for(int i=0;i<artists.size();i++){
                GooglePlayArtist artist = artists.get(i);
                if(artist != null && album != null){
                    AppLog.debug(logTag, logPrefix+"======= album.getArtistName() =======:"+album.getArtistName());
                    AppLog.debug(logTag, logPrefix+"======= artist.getArtistName() ======:"+artist.getArtistName());
                    // Test for null to ensure that we have some variable to compare..
                    if(    (album.getArtistName() != null && artist.getArtistName() != null)
                            && album.getArtistName().equals(artist.getArtistName())){
                        AppLog.debug(logTag, logPrefix+"======= Got Artist for selected Album ======:");
                        return artist;
                    }
                }
            }
        }

        return null;
    }

    /**
     * This method is called when we select the option to open the Artist from the Popup Menu.
     * @param artist the artist to open
     */
    private void openArtist(GooglePlayArtist artist) {
        Intent intent = new Intent(getActivity(), GooglePlayMusicArtistFragmentActivity.class);
        Bundle b = new Bundle();
        b.putSerializable("artistobject", artist);
        intent.putExtras(b);
        startActivityForResult(intent,0);
    }

    /**
     * Shows the progress dialog, creating it first if needed.
     */
    private void showProgressDialog() {
        if(progressDialog == null){
            createProgressDialog();
        }
        progressDialog.show();
    }

    /**
     * This method contains the logic to configure/build the ProgressDialog.
     */
    private void createProgressDialog(){
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.Please_Wait));
        // Not cancelable, and the key listener below swallows back and search, so the dialog
        // closes only through postDismiss.
        progressDialog.setCancelable(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consume back and search key presses while the dialog is shown.
                if( keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH ) {
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Sends a message to the DismissHandler to dismiss the progress dialog.
     */
    private void postDismiss() {
        // Dismissal goes through the handler queue, so it runs on the handler's thread after any
        // messages that were already posted.
        dismissHandler.sendEmptyMessage(0);
    }

    /**
     * This handler is called when the refresh has completed (a message has been posted to it).
     * The message is intentionally not used, a message must be sent for the handler to know to dismiss the current dialog.
     * @param message the message that the DismissHandler has received.
     */
    private void dismissProgressDialog(Message message) {
        // The dialog is only torn down while it is showing. progressDialog is cleared in finally,
        // even when dismissal throws, so the next showProgressDialog builds a fresh one.
        if(progressDialog != null){
            if (progressDialog.isShowing()) {
                try {
                    progressDialog.hide();
                    progressDialog.cancel();
                    progressDialog.dismiss();
                } catch (final IllegalArgumentException e) {
                    // ignored
                } finally {
                    progressDialog = null;
                }
            }

        }
    }

    /**
     * Handles add an album to a selected playlist.
     *
     * @param album the album to add to a playlist
     */
    protected void addAlbumToPlaylist(GooglePlayAlbum album) {
        // The progress callbacks swap between the loading bar and the list while the playlist work
        // runs.
        addToPlaylistTask = new AddToPlaylistHelper(getActivity(), album, new AddToPlaylistHelper.ProgressListener() {
            @Override
            public void showProgress() {
                showLoading();
            }

            @Override
            public void hideProgress() {
                showList();
            }
        }, null);
    }

    /**
     * This is the Handler method that is called when the IconUpdateThread sends a message to the UIHandler.
     * This causes the AlbumListAdapter to refresh the list of album, updating the icons.
     *
     * @param message the message that the AdapterRefreshHandler has received.
     */
    private void refreshAdapter(Message message) {
        // The refresh is skipped while a popup menu is open. That tick is dropped, and a later
        // tick refreshes the list after the menu is dismissed.
        if(albumAdapter != null && !albumAdapter.hasOpenMenu()){
            albumAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Method used to show if the network has timed out
     */
    public void showNetworkError() {
        ConfirmDialog confirmDialog = new ConfirmDialog();
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        ((GooglePlayMusicGenreAlbumFragmentActivity) getActivity()).returnToMainMenu();
                        break;
                }
            }
        };

        confirmDialog.show(getActivity(), getString(R.string.Network_Connection_Failure), getString(R.string.Please_Try_Again_Later), getString(R.string.OK), null, clickListener, false);
    }

    /**
     * Stops any running AsyncTasks
     */
    private void cancelTasks() {
        if(addToPlaylistTask != null){
            // The playlist helper is stopped through its own cancelAll. The AsyncTasks below are
            // cancelled with interruption allowed.
            addToPlaylistTask.cancelAll();
        }

        if(addToQueueTask != null){
            addToQueueTask.cancel(true);
        }

        if(refreshTask != null){
            refreshTask.cancel(true);
        }

        if(loadAlbumsTask != null){
            loadAlbumsTask.cancel(true);
        }
    }

    /**
     * This method runs the refresh task for this list.
     */
    public void startRefresh(){
        refreshTask = new RefreshLibraryTask();
        refreshTask.execute();
    }

    /**
     * Processing to perform when this Fragment has been stopped.
     */
    @Override
    public void onStop() {
        AppLog.debug(logTag, logPrefix+"onStop()");

        super.onStop();

        loadAllowed = false;

        if(iconUpdateThread != null){
            AppLog.info(logTag, "onStop() - terminating mIconUpdateThread");
            iconUpdateThread.stopUpdates();
            iconUpdateThread = null;
        }
    }

    /**
     * Called when the Fragment has been resumed and is about to be visible/interactive to the user.
     */
    @Override
    public void onResume(){
        super.onResume();

        if(albumAdapter != null) {
            albumAdapter.notifyDataSetChanged();
        }

        // The thread was stopped in onPause, so a new one is needed for each resume.
        if(iconUpdateThread == null){
            iconUpdateThread = new IconUpdateThread();
            iconUpdateThread.start();
        }

        // A reload on resume needs three things: the shared refresh flag must be set, loading must
        // not be allowed, and a genre must be known. Otherwise the list already shown is kept.
        if (ConnectionStateManager.getInstance().isRefreshRequired()
                && !loadAllowed
                && genre != null) {

            loadAlbumsTask = new LoadAlbumsTask();
            loadAlbumsTask.execute();
        }
    }

    /**
     * The Fragment has been paused and is no longer interactive by the user.
     * (Another Activity/Fragment is still visible and on top).
     */
    @Override
    public void onPause(){
        if(iconUpdateThread != null){
            AppLog.info(logTag, "onPause() - terminating mIconUpdateThread");
            iconUpdateThread.stopUpdates();
            iconUpdateThread = null;
        }

        loadAllowed = false;

        super.onPause();
    }

    /**
     * Stops the icon update thread, dismisses an open menu and cancels running tasks
     * before the Fragment is destroyed.
     */
    @Override
    public void onDestroy(){
        if(iconUpdateThread != null){
            AppLog.info(logTag, "onDestroy() - terminating mIconUpdateThread");
            iconUpdateThread.stopUpdates();
            iconUpdateThread = null;
        }

        // An open popup is dismissed before teardown so it does not outlive the fragment.
        if(popupMenu != null){
            popupMenu.dismiss();
            popupMenu = null;
        }

        cancelTasks();

        super.onDestroy();
    }

    class AlbumListAdapter extends ArrayAdapter {

        protected class AlbumViewHolder {
            public ImageView artView;
            public TextView titleView;
            public TextView subtitleView;
            public ImageView menuButton;
        }

        private Context context;
        private List<GooglePlayAlbum> albumList;
        private LayoutInflater inflater;
        private boolean scrolling;
        private AlbumArtLoader artLoader;

        AlbumListAdapter(Context context, List<GooglePlayAlbum> albumList) {
            super(context, R.layout.generic_list_item_art_text_subtext_menu, albumList);

            this.context = context;
            this.albumList = albumList;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.scrolling = false;

            // This assigns the fragment's playerManager field, not a field of the adapter.
            playerManager = PlayerManager.getInstance();

            artLoader = new AlbumArtLoader(getActivity().getApplicationContext());
        }

        public void setScrolling(boolean scrolling) {
            this.scrolling = scrolling;
            // When a fling ends, the rows are rebound so those drawn with a placeholder during the
            // fling now request their art.
            if ( !this.scrolling ) {
                this.notifyDataSetChanged();
            }
        }

        public boolean hasOpenMenu() {
            return popupMenu != null;
        }

        @Override
        public int getCount() {
            // The count comes from the list passed in, and the same list backs getAlbum and
            // getView.
            return albumList.size();
        }

        @Override
        public Object getItem(int position) {
            return getAlbum(position);
        }

        public GooglePlayAlbum getAlbum(int position) {
            return albumList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are just positions, so they change whenever the list changes.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            AlbumViewHolder holder;
            if (view == null) {
                holder = new AlbumViewHolder();

                view = inflater.inflate(R.layout.generic_list_item_art_text_subtext_menu, parent, false);
                holder.artView = (ImageView) view.findViewById(R.id.album_art);
                holder.titleView = (TextView)view.findViewById(R.id.text1);
                holder.subtitleView = (TextView)view.findViewById(R.id.text2);
                // Only the title line is used, so the subtitle stays hidden for every row.
                holder.subtitleView.setVisibility(View.GONE);
                holder.menuButton = (ImageView) view.findViewById(R.id.context_menu);

                view.setTag(holder);
            } else {
                // A recycled row carries its holder as its tag, set when the row was first
                // inflated.
                holder = (AlbumViewHolder) view.getTag();
            }

            final GooglePlayAlbum album = albumList.get(position);

            holder.titleView.setText(album.getAlbumTitle());

            Drawable art = artLoader.getAlbumArt(album);
            if (art == null) {
                holder.artView.setImageResource(R.drawable.google_music_album_small);

                // The placeholder is always set first, so a recycled row never shows the previous
                // album's art. Art is requested only when no fling is in progress.
                if (!scrolling) {
                    artLoader.loadAlbumArt(album, new AlbumArtListener() {
                        @Override
                        public void onArtworkLoaded(GooglePlayArtwork artwork) {
                            // Once the artwork arrives, the rows are rebound, and getAlbumArt then
                            // returns the loaded drawable for this album.
                            notifyDataSetChanged();
                        }
                    });
                }
            } else {
                holder.artView.setImageDrawable(art);
            }

            // The listener is set on every bind because rows are recycled, so each button always
            // opens the menu for the album currently at this position.
            holder.menuButton.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    showAlbumMenu(v, album);
                }

            });

            return view;
        }
    }

    /**
     * This handler deals with dismissing the progress dialog once the refresh completes.
     */
    static class DismissHandler extends Handler {
        /**
         * The weak reference keeps a queued message from holding the fragment in memory. Messages
         * that arrive after the fragment is collected are dropped.
         */
        private final WeakReference<GooglePlayGenreAlbumListFragment> fragment;

        DismissHandler(GooglePlayGenreAlbumListFragment frag) {
            this.fragment = new WeakReference<GooglePlayGenreAlbumListFragment>(frag);
        }
        @Override
        public void handleMessage(Message msg) {
            GooglePlayGenreAlbumListFragment f = fragment.get();
            if(f != null ){
                f.dismissProgressDialog(msg);
            }
        }
    }

    /**
     * This handler is used to refresh the Adapter's list of albums.
     * It is called by the IconUpdateThread at an interval to update the album artwork (as it is downloaded).
     */
    static class AdapterRefreshHandler extends Handler {
        /**
         * The weak reference lets the fragment be collected even while the icon thread keeps
         * posting.
         */
        private final WeakReference<GooglePlayGenreAlbumListFragment> fragment;
        private AdapterRefreshHandler(GooglePlayGenreAlbumListFragment frag){
            this.fragment = new WeakReference<GooglePlayGenreAlbumListFragment>(frag);
        }

        @Override
        public void handleMessage(Message msg){
            GooglePlayGenreAlbumListFragment f = fragment.get();
            if(f != null){
                f.refreshAdapter(msg);
            }
        }
    }

    /**
     * This thread runs on a fixed interval and is used to force the
     * list adapter to refresh and update its album icons with updated Bitmaps
     */
    private class IconUpdateThread extends Thread {
        volatile int running = 1;

        public IconUpdateThread() {}

        public void run() {
            AppLog.debug(logTag, logPrefix+"NowPlayingIconUpdateThread - RUN()");

            while( running == 1 ) {
                Message msg = uiHandler.obtainMessage();
                uiHandler.sendMessage(msg);

                try {
                    // Sleeps 5000 ms between ticks, so after stopUpdates the thread can stay alive
                    // for up to one more interval before it sees running is 0 and exits. An
                    // interrupt is only logged and the loop keeps going.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    AppLog.error("com.playfi","Activity - Thread Interrupted" + e);
                }
            }
        }

        public void stopUpdates() {
            AppLog.debug(logTag, logPrefix+"NowPlayingIconUpdateThread - terminate()");
            running = 0;
        }
    }

    private class LoadAlbumsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            showLoading();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The shared albums field is written on the worker thread and read in onPostExecute
            // after this returns.
            albums = googlePlayManager.getGenreAlbums(genre);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            showList();
            // With a null or empty result, no adapter is set and only the empty text is shown in
            // the list area.
            if( albums == null || albums.size() == 0 ) {
                albumAdapter = null;
                setListAdapter(null);
                emptyText.setText(R.string.No_Matching_Albums);
            } else {
                showAlbums();

                //Handle Scrolling Event for List
                getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem,
                                         int visibleItemCount, int totalItemCount) {
                    }

                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        // Only scroll events from the fragment's own list are acted on.
                        if(view.getId() == android.R.id.list){
                            // Only a fling counts as scrolling. Touch scrolling and idle both
                            // clear the flag and trigger a rebind.
                            if (scrollState== AbsListView.OnScrollListener.SCROLL_STATE_FLING ) {
                                if(albumAdapter != null) {
                                    albumAdapter.setScrolling(true);
                                }
                            } else {
                                if(albumAdapter != null) {
                                    albumAdapter.setScrolling(false);
                                }
                            }
                        }
                    }

                });
            }
        }
    }


    /**
     * Background Task for Queuing Google Play Music Album
     */
    private class AddToQueueTask extends AsyncTask<GooglePlayAlbum, Void, Void> {

        @Override
        protected void onPreExecute() {
            showLoading();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(GooglePlayAlbum... albums) {
            return queueAlbumTracks(albums);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            finishQueue(aVoid);
        }

        @Override
        protected void onCancelled() {
            // onPostExecute does not run after a cancel, so the list is restored here instead.
            showList();
            super.onCancelled();
        }

        protected Void queueAlbumTracks(GooglePlayAlbum... albums) {
            // Exactly one album is expected. Any other count, or an album with no tracks, leaves
            // the queue unchanged.
            if( albums != null && 1 == albums.length ) {
                List<GooglePlayTrack> trackList = googlePlayManager.getAlbumTracks(albums[0]);
                if( trackList != null && !trackList.isEmpty() ) {
                    googlePlayManager.setQueue(trackList);
                }
            }
            return null;
        }

        protected void finishQueue(Void aVoid) {
            showList();
            super.onPostExecute(aVoid);
        }
    }

    /**
     * AsyncTask that checks whether Google Play Music is ready and then reloads the albums of the genre.
     */
    private class RefreshLibraryTask extends AsyncTask<Void, Void, Boolean> {

        GooglePlayErrorType lastError;

        @Override
        protected void onPreExecute() {
            showProgressDialog();
            super.onPreExecute();

            // The flag is raised before the readiness check runs, so the next onResume with
            // loading not allowed and a known genre starts a new album load.
            ConnectionStateManager.getInstance().setRefreshRequired(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return refreshInBackground(params);
        }

        @Override
        protected void onPostExecute(Boolean connected) {
            onRefreshFinished(connected);
        }

        @Override
        protected void onCancelled() {
            // A cancelled refresh still dismisses the dialog, so the screen is not left blocked
            // behind it.
            postDismiss();
            super.onCancelled();
        }

        protected Boolean refreshInBackground(Void... params) {
            Boolean connected;
            try {
                Boolean isReady = googlePlayManager.isReady();
                connected = isReady;
            } catch (GooglePlayMusicException e) {
                e.printStackTrace();
                connected = false;
                lastError = e.getErrorEnum();
            }

            return connected;
        }

        protected void onRefreshFinished(Boolean connected) {
            postDismiss();
            // This is called from the helper rather than from onPostExecute directly, so the
            // superclass step still runs once.
            super.onPostExecute(connected);

            // A connection timeout takes priority and shows the network dialog. lastError is set
            // only when isReady throws, so it stays null after a normal return.
            if (lastError == GooglePlayErrorType.CONNECTION_TIMEOUT) {
                showNetworkError();
            } else {
                // With no next track, the host activity is closed with result code 673. Otherwise
                // albums are reloaded only if the service reported ready and a genre is known.
                if( !googlePlayManager.hasNextTrack() ) {
                    getActivity().setResult(673);
                    getActivity().finish();
                } else {
                    if (connected && genre != null) {
                        // This replaces the stored task reference, so cancelTasks only reaches the
                        // most recently started load.
                        loadAlbumsTask = new LoadAlbumsTask();
                        loadAlbumsTask.execute();
                    }
                }
            }
        }
    }
}
