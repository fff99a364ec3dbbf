/*
 * Shows the artist list taken from the hosting GooglePlayMyLibraryFragmentActivity, with artwork
 * per row, and opens an artist screen when a row is tapped. Each row's menu button opens a popup
 * whose add-to-queue item runs AddToQueueTask in the background, with a progress view shown in
 * place of the list meanwhile. A background IconUpdateThread posts a message every five seconds to
 * MessageHandler, which on the UI thread calls refreshAdapter to redraw the rows. That thread is
 * started on view creation and resume and stopped on pause, stop and destroy, so at most one is
 * kept referenced at a time.
 */
package com.solrovia.playfi.googleplaymusic;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.PopupMenu;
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

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.googleplaymusic.AlbumArtListener;
import com.solrovia.playfi.sdk.googleplaymusic.AlbumArtLoader;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayArtist;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayArtwork;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayMusicManager;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayTrack;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class GooglePlayMusicArtistsListFragment extends ListFragment {
    private final String LOG_TAG = "com.solrovia.playfi";
    private final String TAG = "GooglePlayMusicArtistsListFragment - ";
    private PlayFiController playerController;
    public GooglePlayMusicManager googlePlayService;
    private PlayerManager playerManager;
    /**
     * The activity's own list object, not a copy, so positions in it match list positions in the
     * adapter and in onListItemClick.
     */
    private List<GooglePlayArtist> artists;
    private LinearLayout progressContainer;
    private TextView emptyText;
    private ArtistsAdapter artistAdapter;
    /**
     * Null whenever no refresh thread should be running; the start and stop code in the lifecycle
     * methods tests this field to avoid starting a second thread.
     */
    private IconUpdateThread iconUpdateThread;
    protected AddToQueueTask addToQueueTask;
    private MessageHandler messageHandler;
    /**
     * Set only while a row menu is open; the dismiss listener clears it, and isPopupShowing and
     * onDestroy read it.
     */
    private PopupMenu popupMenu;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.debug(LOG_TAG, TAG + "onCreateView()");
        // Retrieve the controller
        if (this.playerController == null) this.playerController = PlayFiController.getInstance();

        // Retrieve reference to the player manager for this application
        if (this.playerManager == null) this.playerManager = PlayerManager.getInstance();

        // Retrieve a reference to the Google Play Service
        if (googlePlayService == null) googlePlayService = GooglePlayMusicManager.getInstance();

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.generic_fragment_list_with_progressbar_and_empty_text, container, false);

        // Instantiate the message handler
        this.messageHandler      = new MessageHandler(this);

        // instantiate the icon update thread
        if (this.iconUpdateThread == null) {
            // The thread reads messageHandler on its first loop at once, so the handler must be
            // assigned before start is called.
            this.iconUpdateThread = new IconUpdateThread();
            this.iconUpdateThread.start();
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        AppLog.debug(LOG_TAG, TAG + "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);

        // Must come after super.onActivityCreated, since getListView needs the view made in
        // onCreateView.
        getListView().setFastScrollEnabled(false);

        // Retrieve the controller
        if (this.playerController == null) this.playerController = PlayFiController.getInstance();

        // Retrieve reference to the player manager for this application
        if (this.playerManager == null) this.playerManager = PlayerManager.getInstance();

        setUpList();
    }

    /**
     * Needs getView to be non-null, so it is only called once the view exists, from
     * onActivityCreated.
     */
    private void setUpList() {
        this.emptyText = (TextView) getView().findViewById(android.R.id.empty);
        this.progressContainer = (LinearLayout) getView().findViewById(R.id.progressContainer);

        // A fresh list has no open menu, so refreshes are not held back by one from before.
        this.popupMenu = null;
        try {
            // Any exception, such as a host activity of another type, is swallowed and leaves
            // artists unchanged, so it can stay null and fall into the empty branch below.
            this.artists = ((GooglePlayMyLibraryFragmentActivity) getActivity()).artists;
        } catch (Exception e) {
        }
        // With a null or empty list no adapter is set, so the list stays empty and only the empty
        // text is shown.
        if (this.artists != null && this.artists.size() != 0) {
            createAdapter();
            getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Flinging pauses artwork loading in getView; any other scroll state turns it
                    // back on, and setScrolling(false) rebinds rows so art skipped during the
                    // fling gets requested.
                    if (view.getId() == android.R.id.list) {
                        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                            if (artistAdapter != null) artistAdapter.setScrolling(true);
                        } else {
                            if (artistAdapter != null) artistAdapter.setScrolling(false);
                        }
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });
        } else {
            emptyText.setText(R.string.No_Matching_Artists);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Position indexes the same list the adapter shows, so the tapped row and the artist sent
        // on always match.
        final GooglePlayArtist artist = this.artists.get(position);
        if (artist != null) {

            Intent intent = new Intent(getActivity(), GooglePlayMusicArtistFragmentActivity.class);
            Bundle bundle = new Bundle();
            // The artist goes in as a Serializable under the key the artist activity reads; 0 is
            // the request code.
            bundle.putSerializable("artistobject", artist);
            intent.putExtras(bundle);
            startActivityForResult(intent, 0);
        }
    }

    private void createAdapter() {
        this.artistAdapter = new ArtistsAdapter(getActivity(), this.artists);
        this.setListAdapter(artistAdapter);
    }

    /**
     * Progress and list swap visibility, so only one of them is on screen at a time.
     */
    private void showProgress() {
        this.progressContainer.setVisibility(View.VISIBLE);
        getListView().setVisibility(View.GONE);
    }

    private void hideProgress() {
        this.progressContainer.setVisibility(View.GONE);
        getListView().setVisibility(View.VISIBLE);
    }

    private void showPopupMenu(View anchor, final GooglePlayArtist artist) {
        PopupMenu popup = new PopupMenu(getActivity(), anchor);

        MenuInflater inflater = popup.getMenuInflater();
        // The menu resource is shared with the genre screen; only its addToQueue item is handled
        // here.
        inflater.inflate(R.menu.google_play_music_genre_and_artist_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean success = true;
                // Returning false for any other item lets the menu system treat it as unhandled.
                switch (item.getItemId()) {
                    case R.id.addToQueue:
                        addToQueueTask = new AddToQueueTask();
                        addToQueueTask.execute(artist);
                        break;
                    default:
                        success = false;
                        break;
                }
                return success;
            }
        });
        // Clearing the field on dismiss lets the periodic refresh run again.
        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                popupMenu = null;
            }
        });
        // Kept so refreshAdapter can hold off while it is open and onDestroy can dismiss it.
        this.popupMenu = popup;
        this.popupMenu.show();
    }

    // This method is used to refresh the fragments adapter through
    // the NowPlayingIcon update thread
    private void refreshAdapter(Message message) {
        // Skipped while a row menu is open so the rows under it are not rebound; the next tick
        // five seconds later tries again.
        if (this.artistAdapter != null && !this.artistAdapter.isPopupShowing()) {
            artistAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Periodically posts a message that refreshes the list
     */
    private class IconUpdateThread extends Thread {
        private final String TAG = "GooglePlayMusicArtistsListFragment - NowPlayingIconUpdateThread - ";

        // This controls if the thread is running
        volatile int keepRunning = 1;

        /**
         * Loops while keepRunning is 1; it is volatile so the write from terminate on the UI
         * thread is seen here.
         */
        public void run() {
            AppLog.debug(LOG_TAG, TAG + "RUN()");

            // Run Continuously
            while (keepRunning == 1) {

                // Obtain message to handle on the UI_Thread
                Message msg = messageHandler.obtainMessage();

                // Send message
                messageHandler.sendMessage(msg);

                // Put the thread to sleep
                try {
                    // Sets the five-second refresh period. An interrupt is only logged and the
                    // loop goes on, so only terminate ends the thread.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    AppLog.error("com.playfi", "Activity - Thread Interrupted" + e);
                }
            }
        }

        /* Methods for setting the state of this thread */
        public void terminate() {
            AppLog.debug(LOG_TAG, TAG + "terminate()");
            // The loop checks the flag only after its sleep, so the thread may send one more
            // message and end up to five seconds later.
            keepRunning = 0;
        }
    }

    /**
     * Methods for handling interaction with the UI_Thread
     */
    static class MessageHandler extends Handler {
        /**
         * Held weakly so queued messages do not keep a finished fragment alive; handleMessage does
         * nothing once it is gone.
         */
        private final WeakReference<GooglePlayMusicArtistsListFragment> fragmentRef;

        /**
         * Built with Handler's default constructor on the thread calling onCreateView, so
         * handleMessage runs on that thread, the UI thread.
         */
        private MessageHandler(GooglePlayMusicArtistsListFragment fragment) {
            this.fragmentRef = new WeakReference<GooglePlayMusicArtistsListFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            GooglePlayMusicArtistsListFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.refreshAdapter(msg);
            }
        }
    }

    @Override
    public void onStop() {
        AppLog.debug(LOG_TAG, TAG+"onStop()");
        super.onStop();

        // Also done in onPause; the null check and reset make a repeat call here do nothing.
        if (this.iconUpdateThread != null) {
            AppLog.info(LOG_TAG, "onStop() - terminating mIconUpdateThread");
            iconUpdateThread.terminate();
            this.iconUpdateThread = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebinds rows so artwork or state that changed while paused is shown.
        if (this.artistAdapter != null) this.artistAdapter.notifyDataSetChanged();

        // Restarts refreshing after onPause or onStop cleared the field.
        if (this.iconUpdateThread == null) {
            this.iconUpdateThread = new IconUpdateThread();
            this.iconUpdateThread.start();
        }
    }

    @Override
    public void onPause() {
        if (this.iconUpdateThread != null) {
            AppLog.info(LOG_TAG, "onPause() - terminating mIconUpdateThread");
            iconUpdateThread.terminate();
            this.iconUpdateThread = null;
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (this.iconUpdateThread != null) {
            AppLog.info(LOG_TAG, "onDestroy() - terminating mIconUpdateThread");
            iconUpdateThread.terminate();
            this.iconUpdateThread = null;
        }

        // Dismissing here keeps an open menu from outliving the fragment.
        if (this.popupMenu != null) {
            this.popupMenu.dismiss();
            this.popupMenu = null;
        }

        if (this.addToQueueTask != null) {
            // true allows the worker thread to be interrupted, and onCancelled then runs in place
            // of onPostExecute.
            this.addToQueueTask.cancel(true);
        }

        super.onDestroy();
    }

    /**
     * Holds the same list as the fragment, so getCount and getView track its size and order
     * directly.
     */
    class ArtistsAdapter extends ArrayAdapter {

        private LayoutInflater inflater;
        private List<GooglePlayArtist> artists;
        private Context context;
        private com.solrovia.playfi.sdk.googleplaymusic.AlbumArtLoader albumArtLoader;
        /**
         * True during a fling; getView then shows only artwork the loader can return at once and
         * starts no loads.
         */
        private boolean scrolling;

        ArtistsAdapter(Context context, List<GooglePlayArtist> artists) {
            super(context, R.layout.generic_list_item_art_text_subtext_menu, artists);
            this.context = context;
            this.artists = artists;
            this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.scrolling = false;

            // Retrieve reference to the player manager for this application
            playerManager = PlayerManager.getInstance();

            // Built on the application context, so the loader does not hold on to the activity.
            this.albumArtLoader = new AlbumArtLoader(getActivity().getApplicationContext());
        }

        public void setScrolling(boolean scrolling) {
            this.scrolling = scrolling;
            // Rebinding when the fling ends redraws the rows that got placeholders during it.
            if (!this.scrolling) this.notifyDataSetChanged();
        }

        /**
         * Reads the outer fragment's popupMenu field, which the dismiss listener clears.
         */
        public boolean isPopupShowing() {
            return popupMenu != null;
        }

        @Override
        public int getCount() {
            return this.artists.size();
        }

        @Override
        public Object getItem(int position) {
            return getArtist(position);
        }

        public GooglePlayArtist getArtist(int position) {
            return artists.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id, since the list order is the only key the adapter
            // has.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A ViewHolder keeps references to children views to avoid unnecessary calls
            // to findViewById() on each row.
            ViewHolder holder;

            // When convertView is not null, we can reuse it directly,
            // there is no need to reinflate it. We only inflate a new
            // View when the convertView supplied by ListView is null.
            if (convertView == null) {
                // Runs only for a new row; recycled rows carry their holder as the view tag.
                holder = new ViewHolder();

                convertView = this.inflater.inflate(R.layout.generic_list_item_art_text_subtext_menu, parent, false);

                holder.albumArt = (ImageView) convertView.findViewById(R.id.album_art);
                holder.title = (TextView) convertView.findViewById(R.id.text1);
                holder.subtitle = (TextView) convertView.findViewById(R.id.text2);
                // The second text line is hidden, so each row shows only the artist name.
                holder.subtitle.setVisibility(View.GONE);
                holder.contextMenu = (ImageView) convertView.findViewById(R.id.context_menu);

                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextView
                // and the ImageView.
                holder = (ViewHolder) convertView.getTag();
            }

            // Bind the data efficiently with the holder.
            final GooglePlayArtist artist = this.artists.get(position);

            holder.title.setText(artist.getArtistName());
            // A null result means the loader has no drawable for this artist yet.
            Drawable d = this.albumArtLoader.getAlbumArt(artist);
            // The placeholder is set first so a recycled row never keeps the previous artist's
            // art.
            if (d == null) {
                holder.albumArt.setImageResource(R.drawable.google_music_album_small);
                if (!scrolling) {
                    // When the load finishes, notifyDataSetChanged rebinds the visible rows, and
                    // getView asks getAlbumArt again for this artist.
                    albumArtLoader.loadAlbumArt(artist, new AlbumArtListener() {
                        @Override
                        public void onArtworkLoaded(GooglePlayArtwork artwork) {
                            notifyDataSetChanged();
                        }
                    });
                }
            } else {
                holder.albumArt.setImageDrawable(d);
            }

            // Set again on every bind because recycled rows otherwise keep the listener, and so
            // the artist, of the row they last showed.
            holder.contextMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopupMenu(v, artist);
                }
            });

            return convertView;
        }

        protected class ViewHolder {
            public ImageView albumArt;
            public TextView title;
            public TextView subtitle;
            public ImageView contextMenu;
        }
    }

    /**
     * Takes one artist, gets its tracks and passes them to setQueue off the UI thread, with the
     * progress view up while it runs.
     */
    private class AddToQueueTask extends AsyncTask<GooglePlayArtist,Void,Void> {
        protected void onPreExecute() {
            showProgress();
            super.onPreExecute();
        }

        protected Void doInBackground(GooglePlayArtist... artist) {

            // Runs only with exactly one artist; anything else does no work and still ends in
            // onPostExecute.
            if (artist != null && 1 == artist.length) {
                List<GooglePlayTrack> tracks = googlePlayService.getArtistTracks(artist[0]);
                // A null or empty track list leaves the queue as it was.
                if (tracks != null && !tracks.isEmpty()) {
                    googlePlayService.setQueue(tracks);
                }
            }

            return null;
        }

        protected void onPostExecute(Void result) {
            onTaskComplete(result);
        }

        protected void onTaskComplete(Void result) {
            // The fragment's view may be gone by the time the task ends, so the progress view is
            // only hidden when it still exists.
            if (getView() != null) hideProgress();
            super.onPostExecute(result);
        }

        protected void onCancelled() {

            // Reached after onDestroy cancels the task; the same view check applies here.
            if (getView() != null) hideProgress();

            super.onCancelled();
        }
    }
}
