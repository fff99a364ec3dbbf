package com.solrovia.playfi.qobuz.tasks;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.queue.PlayQueueResult;
import com.solrovia.playfi.qobuz.ui.QobuzFragment;
import com.solrovia.playfi.qobuz.ui.QobuzManager;
import com.solrovia.playfi.qobuz.ui.QueuePosition;
import com.solrovia.playfi.qobuz.ui.playlists.ContentType;
import com.solrovia.playfi.sdk.qobuz.Artist;
import com.solrovia.playfi.sdk.qobuz.QobuzApi;
import com.solrovia.playfi.sdk.qobuz.QobuzErrorCode;
import com.solrovia.playfi.sdk.qobuz.QobuzException;
import com.solrovia.playfi.sdk.qobuz.Track;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Launches favorite, play queue and playlist updates and broadcasts their results. The pending tasks are kept
 * so that they can be cancelled.
 */
public class QobuzActionLauncher {

    /**
     * The launcher only runs these two favorite actions. Any other label is dropped in
     * updateFavorite.
     */
    enum FavoriteAction {
        ADD_TO_FAVORITE,
        DELETE_FROM_FAVORITE
    }

    /**
     * These labels are read once from resources. updateFavorite matches the caller's action text
     * against them, so the caller must pass the same localized strings.
     */
    private final String addToFavoritesLabel;
    private final String deleteFromFavoritesLabel;
    private final String nameAddedText;
    private final String nameRemovedText;
    private final String addFavoriteFailedText;
    private final String addedToQueueText;
    private final String trackDeletedText;
    /**
     * The context is held weakly so pending tasks do not keep it alive. Each toast is skipped when
     * it has been collected.
     */
    private final WeakReference<Context> contextRef;

    /**
     * Keeps one entry per key. A later request with the same key overwrites the earlier entry, so
     * cancelAll only reaches the latest task for that key. Insertion order decides the order of
     * cancellation.
     */
    private final Map<String, UpdateTask> pendingTasks = new LinkedHashMap<>();
    private QobuzApi qobuzService = QobuzApi.getInstance();

    public QobuzActionLauncher(Context context) {
        final Resources resources = context.getResources();
        addToFavoritesLabel = resources.getString(R.string.Qobuz_Add_To_Favorites);
        addFavoriteFailedText = resources.getString(R.string.Adding_Favorite_Failed);
        nameAddedText = resources.getString(R.string.Name_Added);
        deleteFromFavoritesLabel = resources.getString(R.string.Qobuz_Delete_From_Favorites);
        nameRemovedText = resources.getString(R.string.Name_Removed);
        addedToQueueText = resources.getString(R.string.String_Added_To_Play_Queue);
        trackDeletedText = resources.getString(R.string.Track_Deleted_From_Playlist);
        contextRef = new WeakReference<>(context);
    }

    /**
     * Cancels all pending tasks.
     */
    public void cancelAll() {
        // Each task is interrupted if it is running. Its onPostExecute does not run, so it never
        // removes its own entry; the clear below does that instead.
        for (final UpdateTask task : pendingTasks.values()) {
            task.cancel(true);
        }

        pendingTasks.clear();
    }

    /**
     * Updates the favorite status of the given item.
     *
     * @param id     The id of the favorite to update.
     * @param name   The name of the item.
     * @param action The label of the selected favorite action.
     */
    public void updateFavorite(String id, String name, String action) {
        final FavoriteAction favoriteAction;

        // The match ignores case. A label that matches neither string returns without starting a
        // task.
        if (action.equalsIgnoreCase(addToFavoritesLabel)) {
            favoriteAction = FavoriteAction.ADD_TO_FAVORITE;
        } else if (action.equalsIgnoreCase(deleteFromFavoritesLabel)) {
            favoriteAction = FavoriteAction.DELETE_FROM_FAVORITE;
        } else {
            return;
        }

        // The constructor stores its first argument as the item id and its second as the display
        // name, whatever its parameter names say.
        FavoriteUpdateTask task = new FavoriteUpdateTask(id, name, favoriteAction);
        pendingTasks.put(favoriteKey(id), task);
        task.execute();
    }

    /**
     * Updates the queue with the given track and direction.
     *
     * @param track     The track to update.
     * @param direction The direction to play the track.
     */
    public void updateQueue(Track track, QueuePosition direction) {
        QueueUpdateTask task = new QueueUpdateTask(track, direction);
        // The key is built from the title rather than an id. Two tracks with the same title and
        // direction share one key.
        pendingTasks.put(queueKey(track.getTitle(), direction), task);
        task.execute();
    }

    /**
     * Generates a key using the track name and direction, which will be used to lookup a pending update task.
     *
     * @param name      The name of the item.
     * @param direction The direction of the action.
     * @return The generated key.
     */
    private String queueKey(String name, QueuePosition direction) {
        // The direction's string form is appended with no separator. For example, title "Intro"
        // gives "qobuzQueueUpdate-Intro" followed directly by that text.
        return "qobuzQueueUpdate-" + name + direction;
    }

    /**
     * Generates a key using the favorite id, which will be used to lookup a pending update task.
     *
     * @param id The id associated with the task.
     * @return The generated key.
     */
    private String favoriteKey(String id) {
        // Example: id "42" gives "qobuzFavoriteUpdate-42". The task recomputes this key from its
        // stored id to remove itself.
        return "qobuzFavoriteUpdate-" + id;
    }

    /**
     * Creates an intent to broadcast a selected track.
     *
     * @param track            The track to broadcast.
     * @param broadcastManager The {@link LocalBroadcastManager} to broadcast the intent.
     */
    public void broadcastTrackSelected(Track track, LocalBroadcastManager broadcastManager) {
        Intent intent = new Intent();
        intent.putExtra("com.solrovia.playfi.qobuz.extra.track", track);
        intent.setAction("com.solrovia.playfi.qobuz.album_contents_fragment");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Creates an intent to broadcast a selected artist.
     *
     * @param artist           The artist to broadcast.
     * @param broadcastManager The {@link LocalBroadcastManager} to broadcast the intent.
     */
    public void broadcastArtistSelected(Artist artist, LocalBroadcastManager broadcastManager) {
        Intent intent = new Intent();
        intent.putExtra("com.solrovia.playfi.qobuz.extra.artist", artist);
        intent.setAction("com.solrovia.playfi.qobuz.artist_contents_fragment");
        broadcastManager.sendBroadcast(intent);
    }

    public void broadcastAddToPlaylist(String id, String name, LocalBroadcastManager broadcastManager) {
        Intent intent = new Intent();
        intent.putExtra("com.solrovia.playfi.qobuz.extra.track_id", id);
        intent.putExtra("com.solrovia.playfi.qobuz.extra.name", name);
        // The extra named is_album carries ContentType.TRACK, so the dialog treats the id as a
        // track.
        intent.putExtra("com.solrovia.playfi.qobuz.extra.is_album", ContentType.TRACK);
        intent.setAction("com.solrovia.playfi.qobuz.add_to_playlist_dialogfragment");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Updates the given playlist.
     *
     * @param playlistId       The id of the playlist being acted on.
     * @param playlistName     The name of the playlist.
     * @param broadcastManager The manager to broadcast the results.
     */
    public void updatePlaylist(String playlistId, String playlistName, LocalBroadcastManager broadcastManager) {
        PlaylistUpdateTask task = new PlaylistUpdateTask(playlistId, playlistName, broadcastManager);
        pendingTasks.put(playlistKey(playlistId), task);
        task.execute();
    }

    private String playlistKey(String playlistId) {
        return "qobuzUpdatePlaylist-" + playlistId;
    }

    /**
     * Abstract task that represents a manipulation action on the server.
     */
    private abstract class UpdateTask extends PriorityAsyncTask<Void, Void, QobuzErrorCode> {

        @Override
        protected int getPriority() {
            // Every update task reports the same priority value to PriorityAsyncTask.
            return 4;
        }
    }

    /**
     * Update task that will add or remove a favorite.
     */
    private class FavoriteUpdateTask extends UpdateTask {

        private final String itemId;
        private final String itemName;
        private final FavoriteAction action;

        private boolean succeeded;

        public FavoriteUpdateTask(String key, String itemId, FavoriteAction action) {
            this.itemId = key;
            this.itemName = itemId;
            this.action = action;
        }

        @Override
        protected QobuzErrorCode doInBackground(Void... params) {
            // The error code starts as success and only a QobuzException changes it. Whether the
            // server applied the change is kept separately in succeeded.
            QobuzErrorCode result = QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS;

            try {
                switch (action) {
                    case ADD_TO_FAVORITE:
                        succeeded = qobuzService.addToFavorites("", "", itemId);
                        break;
                    case DELETE_FROM_FAVORITE:
                        succeeded = qobuzService.removeFromFavorites("", "", itemId);
                        break;
                }
            } catch (QobuzException ex) {
                ex.printStackTrace();
                result = ex.getErrorEnum();
            }

            return result;
        }

        @Override
        protected void onPostExecute(QobuzErrorCode qobuzErrorCode) {
            // The task removes its own entry first, whatever the outcome. favoriteKey(itemId)
            // gives the same key that updateFavorite stored.
            pendingTasks.remove(favoriteKey(itemId));
            Context context = contextRef.get();
            LocalBroadcastManager localManager = LocalBroadcastManager.getInstance(context);
            if (qobuzErrorCode == QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS) {
                // The favorites screen is popped on any non-exception result, even when succeeded
                // is false.
                QobuzFragment fragment = QobuzManager.getInstance().getSession();
                fragment.popFragment("FavoritesTracksFragment");

                switch (action) {
                    case ADD_TO_FAVORITE:
                        // Alert the user that the action was a success or failure.
                        if (context != null) {
                            // A success code with succeeded false still gets the failure toast.
                            if (succeeded) {
                                Toast.makeText(context, String.format(nameAddedText, itemName), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context, addFavoriteFailedText, Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                    case DELETE_FROM_FAVORITE:
                        // When a delete returns false, no toast and no refresh broadcast are sent.
                        if (succeeded) {
                            // Only update the list if the action succeeded.
                            if (context != null) {
                                Toast.makeText(context, String.format(nameRemovedText, itemName), Toast.LENGTH_SHORT).show();
                            }

                            Intent intent = new Intent();
                            intent.setAction("com.solrovia.playfi.qobuz.update_favorite_tracks");
                            localManager.sendBroadcast(intent);
                        }
                        break;
                }
            } else {
                // Notify the user based on the action being performed.
                switch (action) {
                    case ADD_TO_FAVORITE:
                        if (context != null) {
                            Toast.makeText(context, addFavoriteFailedText, Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        }
    }

    private class QueueUpdateTask extends UpdateTask {

        private final QueuePosition direction;
        private final Track track;

        public QueueUpdateTask(Track track, QueuePosition direction) {
            this.direction = direction;
            this.track = track;
        }

        @Override
        protected QobuzErrorCode doInBackground(Void... params) {
            // With a null track no call is made, and the task returns success.
            PlayQueueResult result = PlayQueueResult.NO_ERROR;
            if (track != null) {
                // QueuePosition.NEXT calls playNextTrack. Every other position calls enqueueTrack.
                if (direction == QueuePosition.NEXT) {
                    result = qobuzService.playNextTrack(track
                            , ApplicationSingleton.getInstance().getActiveZone());
                } else {
                    result = qobuzService.enqueueTrack(track
                            , ApplicationSingleton.getInstance().getActiveZone());
                }
            }

            // Every result other than NO_ERROR becomes PLAYBACK_RESTRICTION, so the specific queue
            // error is not passed on.
            return result == PlayQueueResult.NO_ERROR ? QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS : QobuzErrorCode.PLAYFI_QOBUZ_PLAYBACK_RESTRICTION;
        }

        @Override
        protected void onPostExecute(QobuzErrorCode qobuzErrorCode) {
            // The key must be rebuilt from the same title and direction that updateQueue used.
            pendingTasks.remove(queueKey(track.getTitle(), direction));
            // Failures show nothing; only success produces a toast.
            if (qobuzErrorCode == QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS) {
                Context context = contextRef.get();
                if (context != null) {
                    Toast.makeText(context, String.format(addedToQueueText, track.getTitle()), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Manipulates playlists
     */
    private class PlaylistUpdateTask extends UpdateTask {

        private final String playlistId;
        private final String playlistName;

        private boolean succeeded;

        private final LocalBroadcastManager broadcaster;

        public PlaylistUpdateTask(String playlistId, String playlistName, LocalBroadcastManager broadcaster) {
            this.playlistId = playlistId;
            this.playlistName = playlistName;
            this.broadcaster = broadcaster;
        }

        @Override
        protected QobuzErrorCode doInBackground(Void... params) {
            // As with favorites, success here means only that no exception was thrown. succeeded
            // holds the server's answer.
            QobuzErrorCode result = QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS;
            try {
                succeeded = qobuzService.subscribePlaylist(playlistId, playlistName);
            } catch (QobuzException ex) {
                ex.printStackTrace();
                result = ex.getErrorEnum();
            }

            return result;
        }

        @Override
        protected void onPostExecute(QobuzErrorCode errorCode) {
            pendingTasks.remove(playlistKey(playlistId));
            // Both the error code and the server's answer must be positive before the screens
            // change or anything is broadcast.
            if (errorCode == QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS && succeeded) {
                QobuzFragment fragment = QobuzManager.getInstance().getSession();
                // The playlists screen is popped first, then the playlist contents screen.
                fragment.popFragment("PlaylistsFragment");
                fragment.popFragment("PlaylistContentsFragment");

                Context context = contextRef.get();
                if (context != null) {
                    Toast.makeText(context, trackDeletedText, Toast.LENGTH_SHORT).show();
                }
                Intent intent = new Intent();
                // Receivers get the playlist id so they can tell which playlist changed.
                intent.putExtra("com.solrovia.playfi.qobuz.extra.playlist_id", playlistId);
                intent.setAction("com.solrovia.playfi.qobuz.update_playlist_tracks_success_intent_action");
                broadcaster.sendBroadcast(intent);
            }
        }
    }
}
