/*
 * Shows a paged list of albums that a subclass supplies through fetchAlbums. AlbumFetchTask runs
 * fetchAlbums and broadcasts either the album set with a NoMoreData flag or an error code.
 * readItemCount appends each page onto albumData, and buildItems turns albumData into rows,
 * optionally headed by a shuffle row. Albums lacking an artist name queue FetchArtistTask jobs in
 * fetchTasks, which run one at a time: each artist_fetch_success broadcast fills in a name,
 * rebuilds the rows and starts the task at pendingTaskIndex. Taps and selections become broadcasts
 * that open an album, start shuffle playback or show a context menu.
 */
package com.solrovia.playfi.juke.ui.playlist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.juke.task.FetchArtistTask;
import com.solrovia.playfi.juke.task.PlayTracksTask;
import com.solrovia.playfi.juke.ui.AddToPlaylistDialogFragment;
import com.solrovia.playfi.juke.ui.JukeContextMenuDialogFragment;
import com.solrovia.playfi.juke.ui.callbacks.CompleteCallback;
import com.solrovia.playfi.sdk.juke.Album;
import com.solrovia.playfi.sdk.juke.AlbumDataSet;
import com.solrovia.playfi.sdk.juke.JukeErrorCode;
import com.solrovia.playfi.sdk.juke.JukeException;
import com.solrovia.playfi.sdk.juke.JukeLinks;
import com.solrovia.playfi.sdk.juke.JukeService;
import com.solrovia.playfi.widget.BaseSelectableListFragment;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Subclasses supply fetchAlbums and may override shouldShowShuffle, getSubtextResId and
 * getEmptyTextResId to change the rows and the empty text; the fragment itself is handed to
 * PlayTracksTask as its completion callback.
 */
public abstract class AlbumListFragment extends BaseSelectableListFragment implements CompleteCallback {

    /**
     * Manager instance
     */
    protected JukeService imageResolver;

    /**
     * DataSet of albums
     */
    protected AlbumDataSet albumData;

    /**
     * Receives artist_fetch_success broadcasts; it is registered in onCreate and unregistered in
     * onDestroy, so it listens only between those two calls.
     */
    private BroadcastReceiver fetchReceiver;

    // Variable to store the shuffle task.
    protected PlayTracksTask shuffleTask;

    // Variable to store the position of the current pending Fetch tasks
    private int pendingTaskIndex;

    // Array which holds Fetch tasks
    private ArrayList<PriorityAsyncTask> fetchTasks = new ArrayList<>();

    /**
     * Variable used to determine if a list item is a "shuffle" item.
     */
    protected boolean hasShuffleItem;

    /**
     * Performs initialization of the AlbumListFragment.
     * @param savedInstanceState The saved instance state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only artist_fetch_success is handled, and a broadcast with no extras is ignored before
        // its action is even checked.
        fetchReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle results = intent.getExtras();
                if(results != null){

                    switch (intent.getAction()) {

                    case "com.solrovia.playfi.juke.artist_fetch_success":
                        onArtistFetchSuccess(intent.getExtras());
                        break;
                    }
                }
            }
        };

        // Create the intent filter for this class.
        IntentFilter filter = new IntentFilter();
        // The filter must list the same action string the receiver's switch checks, or artist
        // results would never reach onArtistFetchSuccess.
        filter.addAction("com.solrovia.playfi.juke.artist_fetch_success");

        // Register the broadcast receiver and intent filter.
        getBroadcastManager().registerReceiver(fetchReceiver, filter);
    }

    /**
     * Unregister broadcast receiver
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from the same broadcast manager used in onCreate; leaving it registered
        // would keep delivering artist results to a destroyed fragment.
        getBroadcastManager().unregisterReceiver(fetchReceiver);
    }

    /** {@inheritDoc} */
    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Juke;
    }

    /** {@inheritDoc} */
    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        //Generic empty layout
        View emptyView = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        ((TextView) emptyView).setText(getEmptyTextResId());
        return emptyView;
    }

    /**
     * @return {@link android.content.res.Resources} string Id for displaying empty text in generic emptyviews.
     */
    protected int getEmptyTextResId() {
        // Subclasses override this to change the empty-view text; createEmptyView reads it each
        // time it inflates the view.
        return R.string.No_Favorite_Data_Available;
    }

    /** {@inheritDoc} */
    @Override
    protected int getNoMoreDataMessageId() {
        return -1;
    }

    /** {@inheritDoc} */
    @Override
    protected int getPagerAdapter() {
        return 0;
    }

    /** {@inheritDoc} */
    @Override
    protected Object refreshTabs() {
        // Returns the whole accumulated set, including every page that readItemCount has appended.
        return albumData;
    }

    /**
     * Called when the fragment is attached to its activity.
     * Instantiates the juke manager.
     * @param activity The provided activity context.
     */
    @Override
    public void onAttach(Context activity) {
        AppLog.debug(logTag, "onAttach this [" + this + "]");
        super.onAttach(activity);
        // The shared JukeService is fetched on attach, which precedes onCreate; onItemSelected
        // later reads its image cache.
        imageResolver = JukeService.getInstance();
    }

    /** {@inheritDoc} */
    @Override
    protected void handleResultIntent(Intent result) {
        //Check for error code extra from result intent and show toast
        if (result != null && result.hasExtra("error_code_enum") && result.getSerializableExtra("error_code_enum") != null) {
            // A present code is shown by its enum name; a missing or null error_code_enum extra
            // falls through to the generic Load_Failure toast below.
            JukeErrorCode errorCode =(JukeErrorCode)result.getSerializableExtra("error_code_enum");

            // COULD_NOT_RESOLVE_HOST produces no toast at all, so a failed host lookup shows
            // nothing here.
            if (errorCode != JukeErrorCode.COULD_NOT_RESOLVE_HOST) {
                Toast.makeText(getThemedContext(), errorCode.name(), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getThemedContext(), getString(R.string.Load_Failure), Toast.LENGTH_SHORT).show();
        }
    }

    /** {@inheritDoc} */
    @Override
    protected int readItemCount(Intent intent) {
        int length = 0;

        //Grab album data set from result intent
        AlbumDataSet iAlbumDataSet = (AlbumDataSet) intent.getSerializableExtra("ResultSet");

        // A broadcast without a ResultSet, as sent after JUKEBOX_REQ_ERROR_NOT_FIND, leaves
        // albumData untouched and returns 0.
        if (iAlbumDataSet != null) {
            // Appends the new page after the albums already held, so 20 held plus 20 received
            // gives 40. Only the newest page's links are kept.
            if (albumData != null) {
                AlbumDataSet alteredDataSet = new AlbumDataSet();
                alteredDataSet.setAlbums((Album[]) ArrayUtils.addAll(albumData.getAlbums(), iAlbumDataSet.getAlbums()));
                alteredDataSet.setLinks(iAlbumDataSet.getLinks());
                albumData = alteredDataSet;
            } else {
                albumData = iAlbumDataSet;
            }

            // Returns the size of the received page only, not the new total: 20 in the example
            // above, or 0 when the page's album array is null.
            length = iAlbumDataSet.getAlbums() != null ? iAlbumDataSet.getAlbums().length : 0;
        }
        return length;
    }

    /**
     * Artist fetch task success handler.
     */
    private void onArtistFetchSuccess(Bundle extras) {
        // Names are only filled in when albums are held and the broadcast carries an album set;
        // otherwise the rows are still rebuilt and the next queued fetch still starts.
        if (albumData != null && (extras != null && extras.getSerializable("com.solrovia.playfi.juke.extra.album_data_set") != null)) {
            AlbumDataSet iAlbumDataSet = (AlbumDataSet) extras.getSerializable("com.solrovia.playfi.juke.extra.album_data_set");

            // Only the first album of the fetched set is compared by name; the first current album
            // with no artist and that name takes the fetched set's name as its artist, and the
            // loop stops.
            Album[] mAlbums = albumData.getAlbums();
            for (Album mCurrAlbum : mAlbums) {
                //Check to see if the fetched albums and current albums have the same name
                if (mCurrAlbum.getArtistName() == null && mCurrAlbum.getName() != null && (iAlbumDataSet.getAlbums() != null && (iAlbumDataSet.getAlbums()[0].getName() != null && mCurrAlbum.getName().contentEquals(iAlbumDataSet.getAlbums()[0].getName())))) {
                    // Only the first album of the fetched set is compared by name. The first
                    // current album with that name and no artist takes the fetched set's name as
                    // its artist.
                    mCurrAlbum.setArtistName(iAlbumDataSet.getName());

                    //Notify other fragments that the album's artist has been obtained
                    Intent mGridArtistFetched = new Intent();
                    mGridArtistFetched.setAction("com.solrovia.playfi.juke.artist_fetched");
                    mGridArtistFetched.putExtra("com.solrovia.playfi.juke.extra.artist_name", iAlbumDataSet.getName());
                    mGridArtistFetched.putExtra("com.solrovia.playfi.juke.extra.album_name", mCurrAlbum.getName());
                    getBroadcastManager().sendBroadcast(mGridArtistFetched);
                    break;
                }
            }
            // Writes back the same array; the match above changed an Album object in place.
            albumData.setAlbums(mAlbums);
        }

        // Rebuilding is skipped when the view is gone, but the next fetch below still starts, so
        // the chain keeps running.
        if(getView() != null){
            setItems(buildItems(albumData));
        }

        //Check if there was an active task and on success of the task start execution on the next one.
        if (!fetchTasks.isEmpty() && pendingTaskIndex < fetchTasks.size()) {
            // pendingTaskIndex points at the next task not yet run. With three queued tasks,
            // buildItems ran index 0 and left the index at 1; this success runs index 1 and moves
            // it to 2, and once index 2 has run the size check fails and the chain stops.
            FetchArtistTask iTask = (FetchArtistTask) fetchTasks.get(pendingTaskIndex);
            pendingTaskIndex++;
            iTask.execute();
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void saveResultSet(Bundle savedInstanceState, String key) {
        // Saves the whole accumulated album set under the given key so restoreResultSet can put it
        // back.
        savedInstanceState.putSerializable(key, albumData);
    }

    /** {@inheritDoc} */
    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {
        // Replaces albumData outright with the saved set, which may be null.
        albumData = (AlbumDataSet) savedInstanceState.getSerializable(key);
    }

    /**
     * @return Whether to show an item which allows the user to shuffle the albums.
     */
    protected boolean shouldShowShuffle() {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    protected List<ListItemData> buildItems(Object data) {
        List<ListItemData> adapterData = new ArrayList<>();
        int mAlbumCount;

        if (data != null) {

            Album mAlbumDataArray[] = ((AlbumDataSet) data).getAlbums();
            mAlbumCount = mAlbumDataArray != null ? mAlbumDataArray.length : 0;

            // A null or empty album array yields an empty list, with no shuffle row even when
            // shuffle is enabled.
            if (mAlbumCount > 0) {
                if (shouldShowShuffle()) {
                    // Tells onItemSelected that position 0 is now the shuffle row.
                    hasShuffleItem = true;

                    ListItemData mAlbumShuffle = new ListItemData(ListItemType.LIST_ITEM_TEXT_ICON);
                    // The title uses the plural Albums string for the album count; with 12 albums,
                    // 12 both picks the plural form and fills the format argument. setPosition
                    // carries the shuffle icon drawable.
                    mAlbumShuffle.setTitle(getResources().getQuantityString(R.plurals.Albums, mAlbumCount, mAlbumCount));
                    mAlbumShuffle.setPosition(R.drawable.juke_list_item_shuffle);
                    adapterData.add(mAlbumShuffle);
                }

                for (int mCurrAlbumIndex = 0; mCurrAlbumIndex < mAlbumCount; mCurrAlbumIndex++) {
                    Album mCurrAlbum = mAlbumDataArray[mCurrAlbumIndex];

                    String mArtist = mCurrAlbum.getArtistName();
                    String mAlbumID = mCurrAlbum.getAlbumId();
                    String mAlbumName = mCurrAlbum.getName();
                    // The caption holds the 128x128 image link, which onItemSelected later uses as
                    // a fallback when no 256x256 image is cached.
                    String mArt = JukeLinks.findHref(mCurrAlbum.getLinks(), mCurrAlbum.getLinkTemplates(), "catalog:image-128x128");
                    AppLog.debug(logTag, " Album id = " + mAlbumID + " \t AlbumImageURl = " + mArt);

                    ListItemData mAlbum = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_CONTEXT_MENU);
                    mAlbum.setTitle(mAlbumName);
                    // The subtext starts as the subclass's string, or null for -1, and is replaced
                    // by the artist name below whenever one is known.
                    mAlbum.setLabel(getSubtextResId() == -1 ? null : getString(getSubtextResId()));
                    mAlbum.setCaption(mArt);
                    mAlbum.setPayload(mCurrAlbum);

                    //Start an artist fetch task if we don't have an artists name
                    if (mArtist == null) {
                        // Each album without an artist gets its own task. Only the first task
                        // added to an empty queue starts here; the rest wait for
                        // onArtistFetchSuccess to start them in order.
                        FetchArtistTask mArtistTask = new FetchArtistTask(getBroadcastManager(), mCurrAlbum);
                        fetchTasks.add(mArtistTask);
                        if (fetchTasks.size() == 1) {
                            // Reads the task back by pendingTaskIndex rather than using the new
                            // task directly. Both initially and after cancelPendingFetches the
                            // index is 0, so they are the same task.
                            mArtistTask = (FetchArtistTask) fetchTasks.get(pendingTaskIndex);
                            pendingTaskIndex++;
                            mArtistTask.execute();
                        }
                    } else {
                        mAlbum.setLabel(mArtist);
                    }

                    adapterData.add(mAlbum);
                }
            }
        }

        return adapterData;
    }

    /**
     * @return A string resource Id for what to display in the subtext of the ListItem.
     * Returns -1 for no subtext.
     */
    protected int getSubtextResId() {
        return -1;
    }

    /** {@inheritDoc} */
    @Override
    protected void onItemViewClick(View view, ListItemData item, int position) {

        // Only album rows react to a click on the item's own view; the shuffle row's payload is
        // never set to an Album.
        if (item.getPayload() instanceof Album) {
            Album mAlbum = (Album) item.getPayload();

            // Create an Intent to launch the context menu.
            Intent mLaunchDialogIntent = new Intent("com.solrovia.playfi.juke.launch_context_menu_dialog_intent_action");
            mLaunchDialogIntent.putExtra("com.solrovia.playfi.juke.extra.context_menu_title", mAlbum.getName());
            mLaunchDialogIntent.putExtra("com.solrovia.playfi.juke.extra.context_menu_type", JukeContextMenuDialogFragment.ContextMenuType.ALBUM);
            // The favorite flag is false when the album has a user:favorite-tracks-by-album link
            // and true when it lacks one, matching the flag onItemSelected sends.
            if (JukeLinks.findHref(mAlbum.getLinks(), mAlbum.getLinkTemplates(), "user:favorite-tracks-by-album") != null) {
                mLaunchDialogIntent.putExtra("com.solrovia.playfi.juke.extra.album_track_favorite", false);
            } else{
                boolean isFavorite = true;
                mLaunchDialogIntent.putExtra("com.solrovia.playfi.juke.extra.album_track_favorite", isFavorite);
            }
            mLaunchDialogIntent.putExtra("com.solrovia.playfi.juke.extra.item_info", mAlbum);
            // The context menu is opened by whatever listens for this action, not by this fragment
            // directly.
            getBroadcastManager().sendBroadcast(mLaunchDialogIntent);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onDataReceived(Object data) {
        // Rows are rebuilt here only when shuffle is enabled, so the shuffle row's album count
        // follows the appended total.
        if (shouldShowShuffle()) {
            if (data != null) {
                setItems(buildItems(albumData));
            }
        }
    }

    @Override
    public void onComplete() {
        // Clearing shuffleTask lets the next tap on the shuffle row start a new PlayTracksTask.
        shuffleTask = null;
    }

    /** {@inheritDoc} */
    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData item) {

        // Position 0 is the shuffle row only after buildItems has added one; otherwise position 0
        // is an ordinary album row handled below.
        if (hasShuffleItem && position == 0) {
            // Start a new PlayTracksTask if there isn't one already in progress.
            if (shuffleTask == null) {
                // Shuffles every album held so far. A tap while a shuffle is running does nothing
                // until onComplete clears the field.
                shuffleTask = new PlayTracksTask(albumData.getAlbums(), getBroadcastManager(), this, false);
                shuffleTask.execute();
            }
        } else if (item.getPayload() instanceof Album) {
            Album mAlbum = (Album) item.getPayload();
            Intent mLaunchAlbumContentIntent = new Intent();

            // Populating the intent with the album info
            String fav_url = JukeLinks.findHref(mAlbum.getLinks(), mAlbum.getLinkTemplates(), "user:favorite-tracks-by-album");
            // With a favorite-tracks link, the album opens that track list and is flagged not
            // favorite; without one, the catalog album link is used and the flag is true.
            if (fav_url != null) {
                mLaunchAlbumContentIntent.putExtra("com.solrovia.playfi.juke.extra.album_catalog_url", fav_url);
                mLaunchAlbumContentIntent.putExtra("com.solrovia.playfi.juke.extra.album_track_favorite", false);
            } else {
                mLaunchAlbumContentIntent.putExtra("com.solrovia.playfi.juke.extra.album_catalog_url", JukeLinks.findHref(mAlbum.getLinks(), mAlbum.getLinkTemplates(), "catalog:album"));
                boolean isFavorite = true;
                mLaunchAlbumContentIntent.putExtra("com.solrovia.playfi.juke.extra.album_track_favorite", isFavorite);
            }
            // Asks the image cache for a 256x256 copy of the album image and, when nothing is
            // cached, falls back to the 128x128 link kept in the row's caption.
            String art = imageResolver.getDataFromCache(""+256, ""+256, JukeLinks.findHref(mAlbum.getLinks(), mAlbum.getLinkTemplates(), "catalog:image"));
            art = art == null ? item.getCaption() : art;
            mLaunchAlbumContentIntent.putExtra("com.solrovia.playfi.juke.extra.catalog_artist_url", JukeLinks.findHref(mAlbum.getLinks(), mAlbum.getLinkTemplates(), "catalog:artist"));
            mLaunchAlbumContentIntent.putExtra("com.solrovia.playfi.juke.extra.album_image_url", art);
            mLaunchAlbumContentIntent.putExtra("com.solrovia.playfi.juke.extra.user_favorite_album", JukeLinks.findHref(mAlbum.getLinks(), mAlbum.getLinkTemplates(), "user:favorite-album"));
            mLaunchAlbumContentIntent.putExtra("com.solrovia.playfi.juke.extra.album_name", mAlbum.getName());
            mLaunchAlbumContentIntent.putExtra("com.solrovia.playfi.juke.extra.artist_name", mAlbum.getArtistName());
            mLaunchAlbumContentIntent.setAction("com.solrovia.playfi.juke.album_contents_fragment");
            // Navigation to the album's contents is requested by a broadcast with the
            // album_contents_fragment action.
            getBroadcastManager().sendBroadcast(mLaunchAlbumContentIntent);
        }
    }

    /**
     * Cancels every queued or running artist fetch and resets pendingTaskIndex to 0, so the next
     * buildItems starts a fresh chain with its first album lacking an artist.
     */
    public void cancelPendingFetches() {
        if (fetchTasks != null) {
            for (PriorityAsyncTask iTask : fetchTasks) {
                iTask.cancel(true);
            }
            fetchTasks.clear();
        }
        pendingTaskIndex = 0;
    }

    /**
     * Dismisses the context menu and "Add To Playlist" dialogs when the sign out dialog is about to be shown
     */
    protected void dismissDialogs() {
        // Visits every fragment in the activity's support fragment manager and dismisses only the
        // visible context-menu and add-to-playlist dialogs; hidden ones are left alone.
        List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();

        for (Fragment fragment : fragments) {
            if (fragment instanceof JukeContextMenuDialogFragment) {
                JukeContextMenuDialogFragment contextMenuDialogFragment = (JukeContextMenuDialogFragment) fragment;
                if (contextMenuDialogFragment.isVisible()) {
                    contextMenuDialogFragment.dismiss();
                }
            } else if (fragment instanceof AddToPlaylistDialogFragment) {
                AddToPlaylistDialogFragment addToPlaylistDialogFragment = (AddToPlaylistDialogFragment) fragment;
                if (addToPlaylistDialogFragment.isVisible()) {
                    addToPlaylistDialogFragment.dismiss();
                }

            }
        }
    }

    @Override
    protected PriorityAsyncTask createTask(int offset, int limit) {
        // offset and limit are ignored, since fetchAlbums takes no paging arguments.
        return new AlbumFetchTask();
    }

    /**
     * Implement this method for retrieving the albums to be displayed.
     * @return AlbumDataSet containing the albums to be displayed.
     * @throws JukeException
     */
    protected abstract AlbumDataSet fetchAlbums() throws JukeException;

    /**
     * Task to fetch albums in the background.
     */
    private class AlbumFetchTask extends DefaultPriorityAsyncTask {

        /**
         * Set by loadAlbums and read by broadcastResult; it stays null when fetchAlbums throws.
         */
        private AlbumDataSet result;

        @Override
        protected void onPostExecute(Object response) {
            broadcastResult((JukeErrorCode) response);
        }

        @Override
        protected Object doInBackground(Object[] parameter) {
            // Returns a JukeErrorCode, not the data; the albums travel through the result field.
            return loadAlbums((Void[]) parameter);
        }

        protected JukeErrorCode loadAlbums(Void... voids) {
            // Starts as SUCCESS and is replaced by the exception's code only if fetchAlbums throws
            // a JukeException.
            JukeErrorCode iError = JukeErrorCode.SUCCESS;

            try {
                result = fetchAlbums();
            } catch (JukeException e) {
                iError = e.getErrorEnum();
            }

            return iError;
        }

        /**
         * Handles broadcasting results from the album fetch task.
         * @param errorCode
         */
        protected void broadcastResult(JukeErrorCode errorCode) {
            //On successful fetch, broadcast intent with album data set
            if (errorCode == JukeErrorCode.SUCCESS) {
                Intent alb = new Intent();
                alb.setAction(getMoreDataAction());
                alb.putExtra("ResultSet", result);
                // NoMoreData is true when the page is null or has no next link; a page whose links
                // include next gives false.
                boolean value = (result == null || JukeLinks.findHref(result.getLinks(), result.getLinkTemplates(), "next") == null);
                alb.putExtra("NoMoreData", value);
                getBroadcastManager().sendBroadcast(alb);
            } else if (errorCode == JukeErrorCode.JUKEBOX_REQ_ERROR_NOT_FIND) {
                // JUKEBOX_REQ_ERROR_NOT_FIND is treated as the end of the data rather than an
                // error. result is still null because fetchAlbums threw, so the broadcast carries
                // no albums, forces NoMoreData to true and raises no toast.
                Intent alb = new Intent();
                alb.setAction(getMoreDataAction());
                alb.putExtra("ResultSet", result);
                boolean value = true;
                alb.putExtra("NoMoreData", value);
                getBroadcastManager().sendBroadcast(alb);
            } else {
                // Every other code goes out under the action from shouldShowActionBar, carrying
                // error_code_enum, the extra that handleResultIntent looks for.
                Intent mIntentFail = new Intent();
                mIntentFail.setAction(shouldShowActionBar());
                mIntentFail.putExtra("error_code_enum", errorCode);
                getBroadcastManager().sendBroadcast(mIntentFail);
            }
        }
    }
}
