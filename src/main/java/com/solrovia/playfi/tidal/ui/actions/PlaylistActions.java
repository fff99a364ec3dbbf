package com.solrovia.playfi.tidal.ui.actions;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.tidal.SortOrder;
import com.solrovia.playfi.sdk.tidal.TidalErrorCode;
import com.solrovia.playfi.sdk.tidal.TidalException;
import com.solrovia.playfi.sdk.tidal.TidalService;
import com.solrovia.playfi.sdk.tidal.TidalSortKey;
import com.solrovia.playfi.sdk.tidal.Track;
import com.solrovia.playfi.sdk.tidal.TrackResultSet;
import com.solrovia.playfi.tidal.ui.MyMusicListType;
import com.solrovia.playfi.tidal.ui.PlaylistFilter;
import com.solrovia.playfi.tidal.ui.QueueMode;
import com.solrovia.playfi.tidal.ui.TidalManager;
import com.solrovia.playfi.tidal.ui.listeners.ItemListener;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import org.apache.commons.lang3.ArrayUtils;

/**
 * A class of shared actions for selected Playlists.
 */
public class PlaylistActions {

    /**
     * Held weakly so this helper does not keep the context alive; tasks skip their toasts once it
     * has been collected.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Pending tasks keyed by action prefix plus playlist id, kept in insertion order. A put under
     * an existing key replaces the entry without cancelling the earlier task, so cancelAll and
     * cancelFavoriteLookup reach only the newest task per key.
     */
    private final Map<String, PlaylistTaskBase> pendingTasks = new LinkedHashMap<>();
    /**
     * Resolved once at construction. FavoriteLookupTask sets these exact strings as menu titles
     * and toggleFavorite matches against them, so both sides must use the same values.
     */
    private final String addToFavoriteText;
    private final String removeFromFavoriteText;
    /**
     * The added, removed and queued messages are String.format patterns that take the playlist
     * title as their single argument.
     */
    private final String addedToFavoriteMessage;
    private final String removedFromFavoriteMessage;
    private final String addedToQueueMessage;
    private final String playlistNotFoundMessage;

    private final TidalService tidalManager = TidalService.getInstance();

    private abstract class PlaylistTaskBase extends PriorityAsyncTask<Void, Void, TidalErrorCode> {
        @Override
        protected int getPriority() {
            // Every playlist task runs at this priority, the same value MediaTaskBase in
            // TrackActions uses.
            return 4;
        }
    }

    public PlaylistActions(Context context) {
        contextRef = new WeakReference<>(context);

        Resources res = context.getResources();
        addToFavoriteText = res.getString(R.string.Tidal_Add_To_Favorite);
        removeFromFavoriteText = res.getString(R.string.Tidal_Remove_From_Favorite);

        addedToFavoriteMessage = res.getString(R.string.Tidal_String_Added_To_Favorite);
        removedFromFavoriteMessage = res.getString(R.string.Tidal_String_Removed_From_Favorite);
        addedToQueueMessage = res.getString(R.string.Tidal_String_Added_To_Queue);

        playlistNotFoundMessage = res.getString(R.string.Tidal_Cannot_Find_Playlist);
    }

    /**
     * Cancel all Playlist related tasks.
     */
    public void cancelAll() {
        for (PlaylistTaskBase task : pendingTasks.values()) {
            task.cancel(true);
        }
        // Cleared here for the same reason: the tasks remove their entries only in onPostExecute.
        pendingTasks.clear();
    }

    /**
     * Cancel a Playlist Favorite lookup task.
     *
     * @param playlistId the Playlist id.
     */
    public void cancelFavoriteLookup(@NonNull String playlistId) {
        // Only the favorite lookup entry for this id is cancelled; favorite update and queue tasks
        // for the same playlist keep running.
        if (pendingTasks.containsKey(favoriteLookupKey(playlistId))) {
            PlaylistTaskBase task = pendingTasks.get(favoriteLookupKey(playlistId));
            if (task != null) {
                task.cancel(true);
            }
            // The entry is removed here rather than left to the task, whose own removal happens
            // only in onPostExecute.
            pendingTasks.remove(favoriteLookupKey(playlistId));
        }
    }

    /**
     * Show add Playlist to Playlist dialog.
     *
     * @param trackId the Playlist's id.
     * @param trackTitle the Playlist's name.
     * @param broadcastManager the manager to broadcast the notification event.
     */
    public void sendAddTrackToPlaylistDialog(@NonNull String trackId, @NonNull String trackTitle,
                                             @NonNull LocalBroadcastManager broadcastManager) {
        // A local broadcast with only an action and extras reaches only receivers registered in
        // this process for that action.
        Intent intentDialog = new Intent();
        intentDialog.putExtra("com.solrovia.playfi.tidal.extra.track_id", trackId);
        intentDialog.putExtra("com.solrovia.playfi.tidal.extra.track_name", trackTitle);
        // The list type travels as its enum ordinal, so reordering MyMusicListType changes the
        // value sent for this list type.
        intentDialog.putExtra("com.solrovia.playfi.tidal.extra.is_album", MyMusicListType.PLAYLIST.ordinal());
        intentDialog.setAction("com.solrovia.playfi.tidal.my_music_add_to_playlist_dialog_fragment");
        broadcastManager.sendBroadcast(intentDialog);
    }

    /**
     * Lookup a Playlist's favorite status task.
     *
     * @param playlistId the Playlist's id.
     * @param favoritePlaylistItem the favorite Playlist {@link android.view.MenuItem}.
     */
    public void lookupFavorite(@NonNull String playlistId, @NonNull MenuItem favoritePlaylistItem) {
        FavoriteLookupTask task = new FavoriteLookupTask(favoritePlaylistItem, playlistId);
        pendingTasks.put(favoriteLookupKey(playlistId), task);
        task.execute();
    }

    /**
     * Get the Tidal favorite Playlist task id.
     *
     * @param playlistId the Playlist's id.
     * @return the Playlist task key.
     */
    @NonNull
    private String favoriteLookupKey(@NonNull String playlistId) {
        return "tidalFavoriteLookup-" + playlistId;
    }

    /**
     * Perform a Playlist favorite task.
     *
     * @param playlistId the Playlist's id.
     * @param playlistTitle the Playlist's name.
     * @param favoritePlaylistItem the favorite Playlist {@link android.view.MenuItem}.
     * @param callbacks the callback handler to notify for playlist updates.
     * @param isLoved when false, the saved playlists filter is set to favorites.
     */
    public void toggleFavorite(@NonNull String playlistId, @NonNull String playlistTitle,
                               @NonNull MenuItem favoritePlaylistItem,
                               @NonNull ItemListener callbacks, boolean isLoved) {
        // The add or remove direction is read from the menu title, compared case-insensitively
        // with the same two strings FavoriteLookupTask writes. A title matching neither returns
        // before any task starts or the filter changes.
        String menuTitle = favoritePlaylistItem.getTitle().toString();

        final boolean add;
        if (menuTitle.equalsIgnoreCase(addToFavoriteText)) {
            add = true;
        } else if (menuTitle.equalsIgnoreCase(removeFromFavoriteText)) {
            add = false;
        } else {
            return;
        }

        // The first argument is the playlist id. The task stores it as itemName and uses it both
        // for the service call and for its map key.
        FavoriteUpdateTask task = new FavoriteUpdateTask(playlistId, add, playlistTitle, callbacks);
        pendingTasks.put(favoriteUpdateKey(playlistId), task);
        task.execute();

        // The filter is written as soon as the task is started, whatever the task's outcome turns
        // out to be.
        if (!isLoved) {
            TidalManager.getInstance().getSettingsManager()
                .setFilter("MyMusicPlaylistsFragment", PlaylistFilter.FAVORITES.toString());
        }

    }

    /**
     * Get the Tidal favorite task id for a Playlist.
     *
     * @param playlistId the Playlist's id.
     * @return the task id.
     */
    @NonNull
    private String favoriteUpdateKey(@NonNull String playlistId) {
        return "tidalFavoriteUpdate-" + playlistId;
    }

    /**
     * Queue Playlist task.
     *
     * @param playlistId the Playlist's id.
     * @param playlistTitle the Playlist's title.
     * @param queueTracksType the type of Playlist Track queue operation.
     * @param broadcastManager the manager to broadcast the notification event.
     */
    public void queuePlaylistTracks(@NonNull String playlistId, @NonNull String playlistTitle,
                                    @NonNull QueueMode queueTracksType,
                                    @NonNull LocalBroadcastManager broadcastManager) {
        PlaylistQueueTask task =
            new PlaylistQueueTask(playlistId, playlistTitle, queueTracksType, broadcastManager);
        pendingTasks.put(queueUpdateKey(playlistId, queueTracksType), task);
        task.execute();
    }

    /**
     * Get the Tidal queue task id for a Playlist.
     *
     * @param playlistId the Playlist's id.
     * @param queueTracksType the type of queue operation.
     * @return the task id.
     */
    @NonNull
    private String queueUpdateKey(@NonNull String playlistId, @NonNull QueueMode queueTracksType) {
        // The mode's string form is appended with no separator, so the same playlist can have one
        // pending queue task per mode.
        return "tidalQueueUpdate-" + playlistId + queueTracksType;
    }

    /**
     * Notify the listener that a Playlist is chosen.
     *
     * @param playlistId the Playlist's id.
     * @param playlistName the Playlist's name.
     * @param playlistETag the Playlist's e-tag.
     * @param listener the listener to callback with a chosen Playlist.
     */
    public void notifyPlaylistChosen(@NonNull String playlistId, @NonNull String playlistName,
                                     @NonNull String playlistETag,
                                     @NonNull ItemListener listener) {
        listener.onItemChosen(playlistId, playlistName, playlistETag);
    }

    /**
     * Show the Playlist name dialog.
     *
     * @param context the Context.
     * @param playlistUuid the Playlist's id.
     * @param playlistName the Playlist's name.
     * @param playlistETag the Playlist's e-tag.
     */
    public void showCreatePlaylistDialog(@NonNull Context context, @NonNull String playlistUuid,
                                         @NonNull String playlistName,
                                         @NonNull String playlistETag) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);

        Intent intent = new Intent();
        intent.setAction(getPlaylistTaskAction());
        // Task type 0 marks this dialog and 1 the delete dialog; both go out under the single
        // action from getPlaylistTaskAction.
        intent.putExtra("com.solrovia.playfi.tidal.extra.playlist_task_type", 0);
        intent.putExtra("com.solrovia.playfi.tidal.extra.playlist_task_title", context.getResources().getString(R.string.Tidal_PlaylistNameTitle));
        intent.putExtra("com.solrovia.playfi.tidal.extra.playlist_uuid", playlistUuid);
        intent.putExtra("com.solrovia.playfi.tidal.extra.playlist_name", playlistName);
        intent.putExtra("com.solrovia.playfi.tidal.extra.playlist_e_tag", playlistETag);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Delete Playlist dialog.
     *
     * @param context the Context.
     * @param playlistUuid the Playlist's id.
     * @param playlistName the Playlist's name.
     * @param playlistETag the Playlist's e-tag.
     */
    public void showDeletePlaylistDialog(@NonNull Context context, @NonNull String playlistUuid,
                                         @NonNull String playlistName,
                                         @NonNull String playlistETag) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);

        Intent intent = new Intent();
        intent.setAction(getPlaylistTaskAction());
        intent.putExtra("com.solrovia.playfi.tidal.extra.playlist_task_type", 1);
        intent.putExtra("com.solrovia.playfi.tidal.extra.playlist_task_title", R.string.Tidal_DeleteAlertTitle);
        intent.putExtra("com.solrovia.playfi.tidal.extra.playlist_uuid", playlistUuid);
        intent.putExtra("com.solrovia.playfi.tidal.extra.playlist_name", playlistName);
        intent.putExtra("com.solrovia.playfi.tidal.extra.playlist_e_tag", playlistETag);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Shared by the create and delete dialog broadcasts; receivers tell them apart by the task
     * type extra.
     */
    private String getPlaylistTaskAction() {
        return "com.solrovia.playfi.tidal.my_music_playlist_task_dialog_fragment";
    }

    /**
     * Task to determine if a Playlist is in the user's favorite Playlists collection.
     */
    private class FavoriteLookupTask extends PlaylistTaskBase {
        private final String itemId;
        /**
         * Held weakly so a dismissed menu is not kept alive; the title update is skipped once it
         * has been collected.
         */
        private final WeakReference<MenuItem> menuItemRef;

        private boolean isFavorite;

        public FavoriteLookupTask(@NonNull MenuItem menuItem, @NonNull String itemId) {
            menuItemRef = new WeakReference<>(menuItem);
            this.itemId = itemId;
        }

        @NonNull
        @Override
        protected TidalErrorCode doInBackground(@Nullable Void... params) {
            TidalErrorCode result = TidalErrorCode.SUCCESS;

            try {
                // A null, empty or whitespace-only id yields INVALID_PARAMS without calling the
                // service.
                if (itemId != null && itemId.trim().length() > 0) {
                    isFavorite = tidalManager.isFavoritePlaylist(itemId);
                } else {
                    result = TidalErrorCode.PLAYFI_TIDAL_INVALID_PARAMS;
                }
            } catch (TidalException e) {
                result = e.getErrorEnum();
            }

            return result;
        }

        @Override
        protected void onPostExecute(@NonNull TidalErrorCode result) {
            // The entry is dropped before the result is checked, so a failed lookup leaves nothing
            // pending.
            pendingTasks.remove(favoriteLookupKey(itemId));

            // On any failure the menu item keeps its current title and enabled state. This is the
            // only place the class enables it.
            if (result == TidalErrorCode.SUCCESS) {
                MenuItem menuItem = menuItemRef.get();
                if (menuItem != null) {
                    menuItem.setEnabled(true);
                    menuItem.setTitle(isFavorite ? removeFromFavoriteText : addToFavoriteText);
                }
            }
        }
    }

    /**
     * Task to add a Playlist to or remove it from the favorites.
     */
    private class FavoriteUpdateTask extends PlaylistTaskBase {
        private final String itemName;
        private final String itemLabel;
        private final boolean addFlag;
        private final WeakReference<ItemListener> viewRef;

        private boolean favoriteResult;

        public FavoriteUpdateTask(@NonNull String itemName, boolean addFlag, @NonNull String itemLabel,
                                  @NonNull ItemListener callbacks) {
            viewRef = new WeakReference<>(callbacks);
            this.itemName = itemName;
            this.addFlag = addFlag;
            this.itemLabel = itemLabel;
        }

        @NonNull
        @Override
        protected TidalErrorCode doInBackground(@Nullable Void... params) {
            TidalErrorCode result = TidalErrorCode.SUCCESS;

            try {
                if (addFlag) {
                    favoriteResult = tidalManager.addPlaylistToFavorites(itemName);
                } else {
                    favoriteResult = tidalManager.removePlaylistFromFavorites(itemName);
                }
            } catch (TidalException e) {
                result = e.getErrorEnum();
            }

            return result;
        }

        @Override
        protected void onPostExecute(@NonNull TidalErrorCode result) {
            pendingTasks.remove(favoriteUpdateKey(itemName));

            // Toasts need both a live context and a true result from the service. On removal, the
            // listener's onCancel runs whenever the call succeeded, even if the service returned
            // false.
            if (result == TidalErrorCode.SUCCESS) {
                Context context = contextRef.get();
                ItemListener callbacks = viewRef.get();
                if (addFlag) {
                    if (context != null && favoriteResult) {
                        String message = String.format(addedToFavoriteMessage, itemLabel);
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (context != null && favoriteResult) {
                        String message = String.format(removedFromFavoriteMessage, itemLabel);
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }

                    if (callbacks != null) {
                        callbacks.onCancel();
                    }
                }
            }
        }
    }

    /**
     * Task to queue the tracks of a Playlist.
     */
    private class PlaylistQueueTask extends PlaylistTaskBase {
        private final String playlistId;
        private final String playlistName;
        private final QueueMode queueMode;
        private TrackResultSet playlistTracks;
        private final LocalBroadcastManager broadcastManager;

        public PlaylistQueueTask(@NonNull String playlistId, @NonNull String playlistName,
                                 @NonNull QueueMode queueMode,
                                 @NonNull LocalBroadcastManager broadcastManager) {
            this.playlistId = playlistId;
            this.playlistName = playlistName;
            this.queueMode = queueMode;
            this.broadcastManager = broadcastManager;
        }

        @NonNull
        @Override
        protected TidalErrorCode doInBackground(@Nullable Void... params) {
            TidalErrorCode result = TidalErrorCode.SUCCESS;
            // Page size for each getPlaylistTracks request.
            int maxLimit = 50;

            try {
                // The next page starts after the tracks fetched so far
                int offset = 0;
                // Pages through the playlist 50 tracks at a time. The next offset is the length of
                // the accumulated track array, and the loop ends once that length equals the total
                // reported by the latest response, or when a page is null or adds no tracks. With a
                // total of 120 and full pages, requests go
                // out at offsets 0, 50 and 100. An empty playlist whose response has a null array
                // and a total of 0 stops after a single request.
                do {
                    TrackResultSet response =
                        tidalManager.getPlaylistTracks(playlistId, SortOrder.ASC,
                            TidalSortKey.INDEX, offset, maxLimit);
                    if (response != null) {
                        if (playlistTracks != null) {
                            // Append to the full set of tracks
                            TrackResultSet fullSet = new TrackResultSet();
                            // The merged set takes its total and offset from the latest response,
                            // so the loop condition always compares against the most recent total
                            // rather than the first one.
                            fullSet.setTotalNumberOfItems(response.getTotalNumberOfItems());
                            fullSet.setOffset(response.getOffset());
                            fullSet.setTracks((Track[]) ArrayUtils.addAll(playlistTracks.getTracks(), response.getTracks()));
                            playlistTracks = fullSet;
                        } else {
                            playlistTracks = response;
                        }
                    }
                    Track[] trackArray = (playlistTracks == null) ? null : playlistTracks.getTracks();
                    int fetched = (trackArray == null) ? 0 : trackArray.length;
                    if (response == null || fetched == offset) {
                        break;
                    }
                    offset = fetched;
                } while (offset != playlistTracks.getTotalNumberOfItems());
            } catch (TidalException e) {
                // A TidalException on any page ends paging at once. Tracks gathered so far stay in
                // playlistTracks but are never queued, because onPostExecute queues only on
                // SUCCESS.
                result = e.getErrorEnum();
            }

            return result;
        }

        @Override
        protected void onPostExecute(@NonNull TidalErrorCode result) {
            pendingTasks.remove(queueUpdateKey(playlistId, queueMode));

            // Nothing is queued and no toast is shown when the set or its track array is null.
            if (result == TidalErrorCode.SUCCESS && playlistTracks != null) {
                Track[] tracks = playlistTracks.getTracks();
                if (tracks != null) {
                    if (queueMode == QueueMode.NEXT) {
                        // Arrays.asList returns a fixed-size view, so the tracks are copied into a
                        // resizable ArrayList before queueing. NEXT goes to the active zone; every
                        // other mode uses queueTracks.
                        tidalManager.queueTracks(new ArrayList<Track>(Arrays.asList(tracks)), ApplicationSingleton.getInstance().getActiveZone());
                    } else {
                        tidalManager.setQueue(new ArrayList<>(Arrays.asList(tracks)), true, false);
                    }

                    Context context = contextRef.get();
                    if (context != null) {
                        String message = String.format(addedToQueueMessage, playlistName);
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (result == TidalErrorCode.PLAYFI_TIDAL_ENTITY_NOT_FOUND) {
                // Fall back to the user's own playlists filter
                TidalManager.getInstance().getSettingsManager()
                    .setFilter("MyMusicPlaylistsFragment", PlaylistFilter.OWN.toString());

                Context context = contextRef.get();
                if (context != null) {
                    String message = playlistNotFoundMessage;
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }

                // Only ENTITY_NOT_FOUND gives feedback; other error codes end silently. This
                // broadcast is sent even when the context has already been collected.
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.tidal.playlist_not_found");
                broadcastManager.sendBroadcast(intent);
            }
        }
    }
}
