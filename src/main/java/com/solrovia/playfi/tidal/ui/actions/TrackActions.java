package com.solrovia.playfi.tidal.ui.actions;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.tidal.TidalErrorCode;
import com.solrovia.playfi.sdk.tidal.TidalException;
import com.solrovia.playfi.sdk.tidal.TidalService;
import com.solrovia.playfi.sdk.tidal.Track;
import com.solrovia.playfi.tidal.task.PlayTrackTask;
import com.solrovia.playfi.tidal.task.PrimaryLoadTask;
import com.solrovia.playfi.tidal.ui.MyMusicListType;
import com.solrovia.playfi.tidal.ui.QueueMode;
import com.solrovia.playfi.tidal.ui.TidalManager;
import com.solrovia.playfi.tidal.ui.listeners.GenresListener;
import com.solrovia.playfi.tidal.ui.listeners.SelectionListener;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A class of shared actions for selected Tracks.
 */
public class TrackActions implements GenresListener {

    /**
     * Held weakly so this helper does not keep the context alive; tasks skip their toasts once it
     * has been collected.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Pending tasks keyed by action prefix plus id, kept in insertion order. A put under an
     * existing key replaces the entry without cancelling the earlier task, so cancelAll reaches
     * only the newest task per key.
     */
    private final Map<String, MediaTaskBase> pendingTasks = new LinkedHashMap<>();
    /**
     * TrackLookupTask sets these exact strings as menu titles and toggleFavoriteTrack matches
     * against them, so both sides must use the same values.
     */
    private final String addToFavoriteText;
    private final String removeFromFavoriteText;
    /**
     * The queue and favorite messages are String.format patterns that take the track or album name
     * as their single argument.
     */
    private final String addedToQueueMessage;
    private final String removedFromQueueMessage;
    private final String addedToFavoriteMessage;
    private final String removedFromFavoriteMessage;

    /**
     * Set by startPrimaryLoad and cleared by onGenresLoaded; while non-null it blocks new loads.
     */
    private PrimaryLoadTask primaryLoadTask;
    private PlayTrackTask secondaryLoadTask;

    private final TidalService tidalManager = TidalService.getInstance();

    private abstract class MediaTaskBase extends PriorityAsyncTask<Void, Void, TidalErrorCode> {
        @Override
        protected int getPriority() {
            // Every track task runs at this priority, the same value PlaylistTaskBase uses.
            return 4;
        }
    }

    public TrackActions(Context context) {
        contextRef = new WeakReference<>(context);

        Resources res = context.getResources();
        addToFavoriteText = res.getString(R.string.Tidal_Add_To_Favorite);
        removeFromFavoriteText = res.getString(R.string.Tidal_Remove_From_Favorite);
        addedToQueueMessage = res.getString(R.string.Tidal_String_Added_To_Queue);
        removedFromQueueMessage = res.getString(R.string.Tidal_String_Removed_From_Queue);
        addedToFavoriteMessage = res.getString(R.string.Tidal_String_Added_To_Favorite);
        removedFromFavoriteMessage = res.getString(R.string.Tidal_String_Removed_From_Favorite);
    }

    /**
     * Cancel all Track related tasks.
     */
    public void cancelAll() {
        for (MediaTaskBase task : pendingTasks.values()) {
            task.cancel(true);
        }
        // Cleared here because the tasks remove their own entries only in onPostExecute.
        pendingTasks.clear();
    }

    /**
     * Perform a Track queue update task.
     *
     * @param trackId the Track's id.
     * @param trackName the Track's name.
     * @param queueTracksType the type of queue update.
     */
    public void queueTrack(@NonNull String trackId, @NonNull String trackName, @NonNull QueueMode queueTracksType) {
        TrackQueueTask task = new TrackQueueTask(trackId, trackName, queueTracksType);
        pendingTasks.put(queueUpdateKey(trackId, queueTracksType), task);
        task.execute();
    }

    /**
     * Perform a queue removal task.
     *
     * @param albumId the id used for the task key.
     * @param albumName the name shown in the removal message.
     * @param queueTracksType the queue value passed to the removal.
     * @param selectionListener the listener to handle tracks selection changed.
     * @param broadcastManager the BroadcastManager for the context.
     */
    public void queueAlbum(@NonNull String albumId, @NonNull String albumName, int queueTracksType,
                           @NonNull SelectionListener selectionListener, @NonNull LocalBroadcastManager broadcastManager) {
        AlbumQueueTask task = new AlbumQueueTask(albumId, queueTracksType, albumName, selectionListener, broadcastManager);
        // The null mode makes the key end in "null": album id "42" gives
        // "tidalQueueUpdate-42null", which keeps the album task under its own key.
        pendingTasks.put(queueUpdateKey(albumId, null), task);
        task.execute();
    }

    /**
     * Get the Tidal queue task id for a Track or Album.
     *
     * @param itemId the Track's id.
     * @param queueTracksType the type of Track queue update.
     * @return the task key for a Track.
     */
    @NonNull
    private String queueUpdateKey(@NonNull String itemId, @Nullable QueueMode queueTracksType) {
        // The mode's string form is appended with no separator, so one track can have a pending
        // queue task per mode.
        return "tidalQueueUpdate-" + itemId + queueTracksType;
    }

    /**
     * Show the dialog to add a Track to a playlist.
     *
     * @param trackId the Track's id.
     * @param trackTitle the Track's name.
     * @param broadcastManager the manager to broadcast the notification event.
     */
    public void sendAddTrackToPlaylistDialog(@NonNull String trackId,
                                             @NonNull String trackTitle,
                                             @NonNull LocalBroadcastManager broadcastManager) {
        Intent intentDialog = new Intent();
        intentDialog.putExtra("com.solrovia.playfi.tidal.extra.track_id", trackId);
        intentDialog.putExtra("com.solrovia.playfi.tidal.extra.track_name", trackTitle);
        // The list type travels as its enum ordinal, so reordering MyMusicListType changes the
        // value sent for tracks.
        intentDialog.putExtra("com.solrovia.playfi.tidal.extra.is_album", MyMusicListType.TRACK.ordinal());
        intentDialog.setAction("com.solrovia.playfi.tidal.my_music_add_to_playlist_dialog_fragment");
        broadcastManager.sendBroadcast(intentDialog);
    }

    /**
     * Show the Track info dialog.
     *
     * @param trackId the Track's id.
     * @param trackTitle the Track's name.
     * @param broadcastManager the manager to broadcast the notification event.
     */
    public void showTrackInfoDialog(@NonNull String trackId, @NonNull String trackTitle,
                                    @NonNull LocalBroadcastManager broadcastManager) {
        Intent intentDialog = new Intent();
        intentDialog.putExtra("com.solrovia.playfi.tidal.extra.track_id", trackId);
        intentDialog.putExtra("com.solrovia.playfi.tidal.extra.track_name", trackTitle);
        intentDialog.setAction("com.solrovia.playfi.tidal.show_track_info_dialog_fragment");
        broadcastManager.sendBroadcast(intentDialog);
    }

    /**
     * Get the Tidal library lookup task key for a Track.
     *
     * @param trackId the Track's id.
     * @return the Track lookup library key.
     */
    @NonNull
    private String libraryLookupKey(@NonNull String trackId) {
        return "tidalLibraryLookup-" + trackId;
    }

    /**
     * Perform a Track favorite lookup task.
     *
     * @param trackId the Track's id.
     * @param favoriteTrackItem the favorite Track {@link android.view.MenuItem}.
     */
    public void lookupFavoriteTrack(@NonNull String trackId, @NonNull MenuItem favoriteTrackItem) {
        TrackLookupTask task = new TrackLookupTask(favoriteTrackItem, trackId);
        pendingTasks.put(favoriteLookupKey(trackId), task);
        task.execute();
    }

    /**
     * Get the Tidal favorite Track task id for a Track.
     *
     * @param trackId the Track's id.
     * @return the task key for a Track.
     */
    @NonNull
    private String favoriteLookupKey(@NonNull String trackId) {
        return "tidalFavoriteLookup-" + trackId;
    }

    /**
     * Cancel all Track related tasks for the given trackId.
     *
     * @param trackId the Track's id to cancel tasks for.
     */
    public void cancelTrackTasks(@NonNull String trackId) {
        // Cancels and drops the entries under the favorite lookup, track lookup and library lookup
        // keys for this id. Favorite update and queue tasks for the same track keep running.
        if (pendingTasks.containsKey(favoriteLookupKey(trackId))) {
            MediaTaskBase task = pendingTasks.get(favoriteLookupKey(trackId));
            if (task != null) {
                task.cancel(true);
            }
            pendingTasks.remove(favoriteLookupKey(trackId));
        }

        if (pendingTasks.containsKey(trackLookupKey(trackId))) {
            MediaTaskBase task = pendingTasks.get(trackLookupKey(trackId));
            if (task != null) {
                task.cancel(true);
            }
            pendingTasks.remove(trackLookupKey(trackId));
        }

        if (pendingTasks.containsKey(libraryLookupKey(trackId))) {
            MediaTaskBase task = pendingTasks.get(libraryLookupKey(trackId));
            if (task != null) {
                task.cancel(true);
            }
            pendingTasks.remove(libraryLookupKey(trackId));
        }
    }

    /**
     * Get the Tidal task id for a Track.
     *
     * @param trackId the Track's id.
     * @return the task key for a Track.
     */
    @NonNull
    private String trackLookupKey(@NonNull String trackId) {
        return "tidalTrackLookup-" + trackId;
    }

    /**
     * Show Album info.
     *
     * @param albumId the Album's id.
     * @param albumImageUrl the Album's cover art url.
     * @param albumName the Album's name.
     * @param artistName the Album's primary artist name.
     * @param broadcastManager the manager to broadcast the notification event.
     */
    public void showAlbumContents(@NonNull String albumId,
                                  @NonNull String albumImageUrl,
                                  @NonNull String albumName,
                                  @NonNull String artistName,
                                  @NonNull LocalBroadcastManager broadcastManager) {
        // Nothing is sent unless id, album name and artist name are all non-empty. The image URL
        // is not checked and may be empty.
        if (!TextUtils.isEmpty(albumId) &&
            !TextUtils.isEmpty(albumName) && !TextUtils.isEmpty(artistName)) {
            Intent intent = new Intent();
            // albumId must parse as a long and travels as a Long extra, so "12345" is sent as
            // 12345L. A non-numeric id throws NumberFormatException.
            intent.putExtra("com.solrovia.playfi.tidal.extra.album_id", Long.valueOf(albumId));
            intent.putExtra("com.solrovia.playfi.tidal.extra.album_name", albumName);
            intent.putExtra("com.solrovia.playfi.tidal.extra.artist_name", artistName);
            intent.putExtra("com.solrovia.playfi.tidal.extra.album_image_url", albumImageUrl);
            intent.putExtra("com.solrovia.playfi.tidal.extra.force_show_now_playing_footer", true);
            intent.setAction("com.solrovia.playfi.tidal.album_contents_fragment");
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Show the Track's primary Artist info.
     *
     * @param artistId the Track's primary artist id.
     * @param artistImageUrl the Artist's image url.
     * @param artistName the Track's primary artist name.
     * @param broadcastManager the manager to broadcast the notification event.
     */
    public void showArtistContents(@NonNull String artistId,
                                   @NonNull String artistImageUrl,
                                   @NonNull String artistName,
                                   @NonNull LocalBroadcastManager broadcastManager) {
        // Artist id and name must be non-empty; the image URL may be empty.
        if (!TextUtils.isEmpty(artistId) && !TextUtils.isEmpty(artistName)) {
            Intent intent = new Intent();
            // The id must parse as a long and is sent as a Long extra; a non-numeric id throws
            // NumberFormatException.
            intent.putExtra("com.solrovia.playfi.tidal.extra.artist_id", Long.valueOf(artistId));
            intent.putExtra("com.solrovia.playfi.tidal.extra.artist_name", artistName);
            intent.putExtra("com.solrovia.playfi.tidal.extra.artist_image_url", artistImageUrl);
            intent.putExtra("com.solrovia.playfi.tidal.extra.force_show_now_playing_footer", true);
            intent.setAction("com.solrovia.playfi.tidal.artist_contents_fragment");
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Start the primary load task unless one is already running.
     *
     * @param resourceId the Tidal resource.
     * @param broadcastManager the {@link android.support.v4.content.LocalBroadcastManager} passed to the task.
     */
    public void startPrimaryLoad(@NonNull String resourceId, @NonNull LocalBroadcastManager broadcastManager) {
        // Only one primary load runs at a time. The field is cleared only in onGenresLoaded, so a
        // later call starts a new load only after that callback has arrived.
        if (primaryLoadTask == null) {
            // This object is passed as the GenresListener whose callback clears the field.
            primaryLoadTask = new PrimaryLoadTask(resourceId, broadcastManager, this);
            primaryLoadTask.execute();
        }
    }

    /**
     * Clearing both references is what lets startPrimaryLoad start another load.
     */
    @Override
    public void onGenresLoaded() {
        if (primaryLoadTask != null) {
            primaryLoadTask = null;
        }

        if (secondaryLoadTask != null) {
            secondaryLoadTask = null;
        }
    }

    /**
     * Perform a Track favorite update task.
     *
     * @param trackId the Track's id.
     * @param trackName the Track's name.
     * @param favoriteTrackItem the favorite Track {@link android.view.MenuItem}.
     * @param callbacks the callback handler to notify for tracks selection changed.
     * @param silent when false, the saved tracks filter is cleared.
     */
    public void toggleFavoriteTrack(@NonNull String trackId, @NonNull String trackName,
                                    @NonNull MenuItem favoriteTrackItem,
                                    @NonNull SelectionListener callbacks, boolean silent) {
        // The add or remove direction is read from the menu title, compared case-insensitively
        // with the strings TrackLookupTask writes. A title matching neither returns before any
        // task starts or the filter changes.
        String menuTitle = favoriteTrackItem.getTitle().toString();

        final boolean add;
        if (menuTitle.equalsIgnoreCase(addToFavoriteText)) {
            add = true;
        } else if (menuTitle.equalsIgnoreCase(removeFromFavoriteText)) {
            add = false;
        } else {
            return;
        }

        // The track id is used both for the service call and for the map key.
        TrackFavoriteTask task = new TrackFavoriteTask(trackId, add, trackName, callbacks);
        pendingTasks.put(favoriteUpdateKey(trackId), task);
        task.execute();

        // When silent is false, the tracks filter is reset to null right after the task starts,
        // whatever its outcome.
        if (!silent) {
            TidalManager.getInstance().getSettingsManager()
                    .setFilter("MyMusicTracksFragment", null);
        }
    }

    /**
     * Get the Tidal favorite task id for a Track.
     *
     * @param trackId the Track's id.
     * @return the task key for a Track.
     */
    @NonNull
    private String favoriteUpdateKey(@NonNull String trackId) {
        return "tidalFavoriteUpdate-" + trackId;
    }

    /**
     * Task to determine if a Track is in the user's favorite Tracks collection.
     */
    private class TrackLookupTask extends MediaTaskBase {
        private final String trackId;
        private final WeakReference<MenuItem> menuItemRef;

        private boolean isFavorite;

        public TrackLookupTask(@NonNull MenuItem menuItem, @NonNull String trackId) {
            menuItemRef = new WeakReference<>(menuItem);
            this.trackId = trackId;
        }

        @NonNull
        @Override
        protected TidalErrorCode doInBackground(@Nullable Void... params) {
            TidalErrorCode result = TidalErrorCode.SUCCESS;

            try {
                if (trackId != null && trackId.trim().length() > 0) {
                    // The service takes an int id, so trackId must be a decimal integer string;
                    // otherwise Integer.valueOf throws NumberFormatException, which is not a
                    // TidalException. A null, empty or whitespace-only id yields INVALID_PARAMS
                    // without a call.
                    isFavorite = tidalManager.isFavoriteTrack(Integer.valueOf(trackId));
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
            pendingTasks.remove(favoriteLookupKey(trackId));

            // On any failure the menu item keeps its current title and enabled state; this is the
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
     * Task to add a Track to or remove it from the favorites.
     */
    private class TrackFavoriteTask extends MediaTaskBase {
        private final String trackId;
        private final String trackName;
        private final boolean addFlag;
        private final WeakReference<SelectionListener> fragmentRef;

        private boolean favoriteResult;

        public TrackFavoriteTask(@NonNull String trackId, boolean addFlag, @NonNull String trackName,
                                 @NonNull SelectionListener selectionListener) {
            fragmentRef = new WeakReference<>(selectionListener);
            this.trackId = trackId;
            this.addFlag = addFlag;
            this.trackName = trackName;
        }

        @NonNull
        @Override
        protected TidalErrorCode doInBackground(@Nullable Void... params) {
            TidalErrorCode result = TidalErrorCode.SUCCESS;

            try {
                if (addFlag) {
                    // Same precondition: trackId must parse as an int for either call.
                    favoriteResult = tidalManager.addTrackToFavorites(Integer.valueOf(trackId));
                } else {
                    favoriteResult = tidalManager.removeTrackFromFavorites(Integer.valueOf(trackId));
                }
            } catch (TidalException e) {
                result = e.getErrorEnum();
            }

            return result;
        }

        @Override
        protected void onPostExecute(@NonNull TidalErrorCode result) {
            pendingTasks.remove(favoriteUpdateKey(trackId));

            if (result == TidalErrorCode.SUCCESS) {
                Context context = contextRef.get();
                SelectionListener selectionListener = fragmentRef.get();
                if (addFlag) {
                    if (context != null && favoriteResult) {
                        String message = String.format(addedToFavoriteMessage, trackName);
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (context != null && favoriteResult) {
                        String message = String.format(removedFromFavoriteMessage, trackName);
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }

                    // On removal, onSelectAll runs whenever the service call succeeded, even if it
                    // returned false. Toasts need both a live context and a true result.
                    if (selectionListener != null) {
                        selectionListener.onSelectAll();
                    }
                }
            }
        }
    }

    /**
     * Task to queue a Track where a Track contains a valid Track id.
     */
    private class TrackQueueTask extends MediaTaskBase {
        private final String trackId;
        private final String trackName;
        private final QueueMode queueTracksType;

        private Track track;

        public TrackQueueTask(@NonNull String trackId, @NonNull String trackName, @NonNull QueueMode queueTracksType) {
            this.trackId = trackId;
            this.trackName = trackName;
            this.queueTracksType = queueTracksType;
        }

        @NonNull
        @Override
        protected TidalErrorCode doInBackground(@Nullable Void... params) {
            TidalErrorCode result = TidalErrorCode.SUCCESS;

            try {
                // trackId must parse as an int. On failure track stays null, and onPostExecute
                // then queues nothing.
                track = tidalManager.getTrackDetails(Integer.valueOf(trackId));
            } catch (TidalException e) {
                result = e.getErrorEnum();
            }

            return result;
        }

        @Override
        protected void onPostExecute(@NonNull TidalErrorCode result) {
            pendingTasks.remove(queueUpdateKey(trackId, queueTracksType));

            // Both modes queue to the active zone. The toast uses the name passed in, not the
            // fetched track's title.
            if (result == TidalErrorCode.SUCCESS && track != null) {
                if (queueTracksType == QueueMode.NEXT) {
                    tidalManager.insertTrack(track, ApplicationSingleton.getInstance().getActiveZone());
                } else {
                    tidalManager.queueTrack(track, ApplicationSingleton.getInstance().getActiveZone());
                }

                Context context = contextRef.get();
                if (context != null) {
                    String message = String.format(addedToQueueMessage, trackName);
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Task to remove an item from the queue while a progress dialog is shown.
     */
    private class AlbumQueueTask extends MediaTaskBase {
        private final String albumId;
        private final String albumName;
        private final int queueMode;
        private final WeakReference<SelectionListener> fragmentRef;
        private final WeakReference<LocalBroadcastManager> managerRef;

        private boolean result;

        public AlbumQueueTask(@NonNull String trackId, int queueTracksType, @NonNull String albumName,
                              @NonNull SelectionListener selectionListener, @NonNull LocalBroadcastManager broadcastManager) {
            fragmentRef = new WeakReference<>(selectionListener);
            managerRef = new WeakReference<>(broadcastManager);
            this.albumId = trackId;
            // The int is passed unchanged to removeFromQueue.
            this.queueMode = queueTracksType;
            this.albumName = albumName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Sent before the background work starts; onPostExecute always sends the matching
            // hide.
            LocalBroadcastManager broadcastManager = managerRef.get();
            if (broadcastManager != null) {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.tidal.show_progress_dialog");
                broadcastManager.sendBroadcast(intent);
            }
        }

        @NonNull
        @Override
        protected TidalErrorCode doInBackground(@Nullable Void... params) {
            TidalErrorCode result = TidalErrorCode.SUCCESS;

            // removeFromQueue is called outside any try, so the returned code is always SUCCESS
            // and the outcome is carried only by the boolean this.result. The local variable named
            // result shadows that field here, as the parameter does in onPostExecute, so the field
            // must be qualified with this.
            this.result = tidalManager.removeFromQueue(queueMode);

            return result;
        }

        @Override
        protected void onPostExecute(@NonNull TidalErrorCode result) {
            pendingTasks.remove(queueUpdateKey(albumId, null));
            LocalBroadcastManager broadcastManager = managerRef.get();

            // The toast and clearing the selection happen only when the removal returned true.
            if (result == TidalErrorCode.SUCCESS && this.result) {
                Context context = contextRef.get();
                SelectionListener selectionListener = fragmentRef.get();

                if (context != null && this.result) {
                    String message = String.format(removedFromQueueMessage, albumName);
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }

                if (selectionListener != null) {
                    selectionListener.onClearSelection();
                }
            }

            // The hide broadcast goes out on every completion, success or not, pairing with the
            // show broadcast from onPreExecute. It is skipped only if the manager was collected.
            if (broadcastManager != null) {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.tidal.hide_progress_dialog");
                broadcastManager.sendBroadcast(intent);
            }
        }
    }
}
