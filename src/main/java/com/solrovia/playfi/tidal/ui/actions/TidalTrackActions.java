/*
 * Checks, adds and removes album favorites for a menu item, queues an album's tracks, and sends
 * two local broadcasts. A lookup task sets the item's title to the add or remove text, and
 * toggleFavorite reads that title to decide whether to add or remove. addToQueue pages through the
 * album's tracks in the background and then passes them to the service queue with a toast. All
 * three task kinds share one map, from which each task removes its own key on completion;
 * cancelAll and cancelLookup also remove entries.
 */
package com.solrovia.playfi.tidal.ui.actions;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.tidal.TidalErrorCode;
import com.solrovia.playfi.sdk.tidal.TidalException;
import com.solrovia.playfi.sdk.tidal.TidalService;
import com.solrovia.playfi.sdk.tidal.Track;
import com.solrovia.playfi.sdk.tidal.TrackResultSet;
import com.solrovia.playfi.tidal.ui.MyMusicListType;
import com.solrovia.playfi.tidal.ui.QueueMode;
import com.solrovia.playfi.tidal.ui.TidalManager;
import com.solrovia.playfi.tidal.ui.listeners.AlbumsListener;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import org.apache.commons.lang3.ArrayUtils;

public class TidalTrackActions {

    /**
     * Keys carry a kind prefix, so a lookup, an update and queue tasks for the same id do not
     * replace one another.
     */
    private final Map<String, BaseFavoriteTask> pendingTasks = new LinkedHashMap<>();

    private final TidalService api = TidalService.getInstance();

    private final WeakReference<Context> contextRef;
    private final String                 addText;
    private final String                 removeText;
    private final String                 addedText;
    private final String                 removedText;
    /**
     * Format pattern for the queue toast, filled with the name given to addToQueue.
     */
    private final String                 queuedText;

    public TidalTrackActions(Context context) {
        contextRef = new WeakReference<>(context);

        Resources res = context.getResources();

        addText = res.getString(R.string.Tidal_Add_To_Favorite);
        removeText = res.getString(R.string.Tidal_Remove_From_Favorite);
        addedText = res.getString(R.string.Tidal_String_Added_To_Favorite);
        removedText = res.getString(R.string.Tidal_String_Removed_From_Favorite);
        queuedText = res.getString(R.string.Tidal_String_Added_To_Queue);
    }

    public void cancelAll() {
        for (BaseFavoriteTask task : pendingTasks.values()) {
            task.cancel(true);
        }
        pendingTasks.clear();
    }

    /**
     * Only the lookup entry for this id is cancelled and removed; update and queue tasks keep
     * running.
     */
    public void cancelLookup(String id) {
        if (pendingTasks.containsKey(lookupKey(id))) {
            BaseFavoriteTask task = pendingTasks.get(lookupKey(id));
            if (task != null) {
                task.cancel(true);
            }
            pendingTasks.remove(lookupKey(id));
        }
    }

    // Menu Item Favorite Stuff
    public void addFavorite(String itemId, MenuItem item) {
        TrackLookupTask task = new TrackLookupTask(item, itemId);
        pendingTasks.put(lookupKey(itemId), task);
        task.execute();
    }

    /**
     * The title is compared ignoring case with addText and removeText, and any other title returns
     * before a task is created. With stopRefresh true the albums list is not marked stale;
     * otherwise it is marked right after the task is queued.
     */
    public void toggleFavorite(String itemId, String name, MenuItem item, AlbumsListener listener, boolean stopRefresh) {
        boolean addingToFavorites = false;
        String title = item.getTitle().toString();
        if (title.equalsIgnoreCase(addText)) {
            addingToFavorites = true;
        }
        else if (title.equalsIgnoreCase(removeText)) {
            // do nothing
        }
        else {
            return;
        }

        TrackFavoriteUpdateTask task = new TrackFavoriteUpdateTask(itemId, addingToFavorites, name, listener);
        pendingTasks.put(updateKey(itemId), task);
        task.execute();

        if (!stopRefresh) {
            TidalManager.getInstance().getSettingsManager().invalidate("MyMusicAlbumsFragment", null);
        }
    }

    /**
     * The key includes the mode, so one id can be queued under different modes at once; repeating
     * the same id and mode replaces the map entry.
     */
    public void addToQueue(String id, String name, QueueMode queueMode) {
        QueueAddTask task = new QueueAddTask(id, name, queueMode);
        pendingTasks.put(queueKey(id, queueMode), task);
        task.execute();
    }

    private class TrackLookupTask extends BaseFavoriteTask {

        private final WeakReference<MenuItem> menuItemRef;
        private final String itemId;
        private boolean favorited;

        public TrackLookupTask(MenuItem item, String id) {
            menuItemRef = new WeakReference<>(item);
            itemId = id;
        }

        @Override
        protected TidalErrorCode doInBackground(Void... params) {
            TidalErrorCode ec = TidalErrorCode.SUCCESS;
            try {
                // There is no blank check here: the id goes straight to Long.valueOf and then to
                // isFavoriteAlbum.
                favorited = api.isFavoriteAlbum(Long.valueOf(itemId));
            }
            catch (TidalException e) {
                ec = e.getErrorEnum();
            }
            return ec;
        }

        @Override
        protected void onPostExecute(TidalErrorCode result) {
            pendingTasks.remove(lookupKey(itemId));

            // Only a SUCCESS result updates the item: favorited true sets the remove text and
            // false sets the add text, so the next toggleFavorite removes or adds accordingly.
            if (result == TidalErrorCode.SUCCESS) {
                MenuItem item = menuItemRef.get();
                if (item != null) {
                    item.setEnabled(true);

                    item.setTitle(favorited ? removeText : addText);
                }
            }
        }
    }

    private class QueueAddTask extends BaseFavoriteTask {

        private final String    artistId;
        private final String    name;
        private final QueueMode queueMode;
        /**
         * Accumulates the fetched pages; it stays null if the first page comes back null, and
         * onPostExecute then queues nothing.
         */
        private TrackResultSet resultSet;

        public QueueAddTask(String artistId, String name, QueueMode queueMode) {
            this.artistId = artistId;
            this.name = name;
            this.queueMode = queueMode;
        }

        @Override
        protected TidalErrorCode doInBackground(Void... params) {
            TidalErrorCode ec = TidalErrorCode.SUCCESS;
            try {
                // Pages of 50 are appended until the collected count equals the service's total,
                // or a page is missing or adds none.
                // For example, a total of 120 fetches at offsets 0, 50 and 100 and stops with 120
                // tracks.
                int offset = 0;
                // Page through the results until all tracks have been collected
                do {
                    TrackResultSet tempResultSet = api.getAlbumTracks(Long.valueOf(artistId), offset, 50);
                    if (tempResultSet == null) {
                        break;
                    }

                    // From the second page on, a fresh set is built from the new page's total and
                    // offset plus the concatenated tracks, so the loop condition compares against
                    // the latest total the service reported.
                    if (resultSet != null) {
                        TrackResultSet trackTempResultSet = new TrackResultSet();
                        trackTempResultSet.setTotalNumberOfItems(tempResultSet.getTotalNumberOfItems());
                        trackTempResultSet.setOffset(tempResultSet.getOffset());

                        Track[] tracks = (Track[]) ArrayUtils.addAll(resultSet.getTracks(), tempResultSet.getTracks());
                        trackTempResultSet.setTracks(tracks);
                        resultSet = trackTempResultSet;
                    }
                    else {
                        resultSet = tempResultSet;
                    }

                    Track[] items = resultSet.getTracks();
                    int collected = (items != null) ? items.length : 0;
                    // Example: an empty first page gives collected 0 equal to offset 0 and stops;
                    // a page at offset 100 that returns nothing stops with 100 tracks.
                    if (collected == offset) {
                        break;
                    }
                    // The next request starts at the number of tracks collected, not at offset
                    // plus 50, so a short page is followed from where it ended.
                    offset = collected;
                } while (offset != resultSet.getTotalNumberOfItems());
            }
            catch (TidalException e) {
                ec = e.getErrorEnum();
            }
            return ec;
        }

        @Override
        protected void onPostExecute(TidalErrorCode result) {
            // Removed before any queueing, so a failed or empty fetch also clears the entry.
            pendingTasks.remove(queueKey(artistId, queueMode));
            if (result == TidalErrorCode.SUCCESS && resultSet != null) {
                Track[] tracks = resultSet.getTracks();
                if (tracks != null) {
                    // NEXT goes to the application's queue target, and every other mode goes
                    // through setQueue.
                    if (queueMode == QueueMode.NEXT) {
                        // The active zone is read when the fetch completes, not when addToQueue
                        // was called.
                        api.queueTracks(new ArrayList<>(Arrays.asList(tracks)), ApplicationSingleton.getInstance().getActiveZone());
                    }
                    else {
                        api.setQueue(new ArrayList<>(Arrays.asList(tracks)), true, false);
                    }

                    // The toast follows either queue call, as long as the context is still
                    // reachable.
                    Context context = contextRef.get();
                    if (context != null) {
                        Toast.makeText(context, String.format(queuedText, name), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    private class TrackFavoriteUpdateTask extends BaseFavoriteTask {

        private final WeakReference<AlbumsListener> listenerRef;
        private final String itemId;
        private final String name;
        private final boolean add;
        /**
         * The boolean from the album add or remove call; a toast is shown only when it is true.
         */
        private boolean succeeded;

        public TrackFavoriteUpdateTask(String id, boolean addingFavorites, String name, AlbumsListener listener) {
            this.listenerRef = new WeakReference<>(listener);
            this.itemId = id;
            this.add = addingFavorites;
            this.name = name;
        }

        @Override
        protected TidalErrorCode doInBackground(Void... params) {
            TidalErrorCode ec = TidalErrorCode.SUCCESS;
            try {
                if (add) {
                    succeeded = api.addAlbumToFavorites(Long.valueOf(itemId));
                }
                else {
                    succeeded = api.removeAlbumFromFavorites(Long.valueOf(itemId));
                }
            }
            catch (TidalException e) {
                ec = e.getErrorEnum();
            }
            return ec;
        }

        @Override
        protected void onPostExecute(TidalErrorCode result) {
            pendingTasks.remove(updateKey(itemId));

            // An error code skips both the toast and the listener. On a removal, onAlbumsLoaded is
            // called for any SUCCESS result, even when the service returned false; additions never
            // call it.
            if (result == TidalErrorCode.SUCCESS) {
                Context context = contextRef.get();
                AlbumsListener albumsListener = listenerRef.get();
                if (add) {
                    if (context != null && succeeded) {
                        Toast.makeText(context, String.format(addedText, name), Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    if (context != null && succeeded) {
                        Toast.makeText(context, String.format(removedText, name), Toast.LENGTH_SHORT).show();
                    }
                    if (albumsListener != null) {
                        albumsListener.onAlbumsLoaded();
                    }
                }
            }
        }
    }

    private abstract class BaseFavoriteTask extends PriorityAsyncTask<Void, Void, TidalErrorCode> {

        @Override
        protected int getPriority() {
            return 4;
        }
    }

    /**
     * The id is parsed to a Long before it is put, so receivers read the artist id as a long
     * extra, while the track id in sendAddToPlaylistBroadcast stays a String. The intent goes only
     * through the given LocalBroadcastManager.
     */
    public void sendArtistBroadcast(String id, String name, String imageUrl, LocalBroadcastManager localBroadcastManager) {
        Intent intent = new Intent();

        intent.putExtra("com.solrovia.playfi.tidal.extra.artist_id", Long.valueOf(id));
        intent.putExtra("com.solrovia.playfi.tidal.extra.artist_name", name);
        intent.putExtra("com.solrovia.playfi.tidal.extra.artist_image_url", imageUrl);

        intent.setAction("com.solrovia.playfi.tidal.artist_contents_fragment");

        localBroadcastManager.sendBroadcast(intent);
    }

    public void sendAddToPlaylistBroadcast(String id, String name, LocalBroadcastManager localBroadcastManager) {
        Intent intent = new Intent();

        intent.putExtra("com.solrovia.playfi.tidal.extra.track_id", id);
        intent.putExtra("com.solrovia.playfi.tidal.extra.track_name", name);
        // The extra holds the int ordinal of MyMusicListType.ALBUM, so receivers compare it with
        // ordinals, and reordering that enum changes the value sent.
        intent.putExtra("com.solrovia.playfi.tidal.extra.is_album", MyMusicListType.ALBUM.ordinal());

        intent.setAction("com.solrovia.playfi.tidal.my_music_add_to_playlist_dialog_fragment");

        localBroadcastManager.sendBroadcast(intent);
    }

    private String updateKey(String id) {
        return "tidalFavoriteUpdate-" + id;
    }

    private String lookupKey(String id) {
        return "tidalFavoriteLookup-" + id;
    }

    /**
     * Joins the prefix, the id and the mode's string form with no separator between the id and the
     * mode.
     */
    private String queueKey(String id, QueueMode queueMode) {
        return "tidalQueueUpdate-" + id + queueMode;
    }
}
