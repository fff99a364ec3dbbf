/*
 * Runs Qobuz favorite changes and album queue additions as background tasks, then reports each
 * outcome with a toast or a local broadcast. updateFavorite and addToQueue each build a task,
 * record it in pendingTasks under a string key, and execute it. Each task removes its own key in
 * onPostExecute, and cancelAll cancels and forgets whatever is still recorded. A task's
 * doInBackground passes a QobuzErrorCode to its onPostExecute, and extra outcome data rides along
 * in task fields such as succeeded or tracks. The two broadcast helpers only build an intent and
 * send it through the LocalBroadcastManager the caller passes in.
 */
package com.solrovia.playfi.qobuz.tasks;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.qobuz.ui.QobuzManager;
import com.solrovia.playfi.qobuz.ui.QueuePosition;
import com.solrovia.playfi.qobuz.ui.playlists.ContentType;
import com.solrovia.playfi.sdk.qobuz.Artist;
import com.solrovia.playfi.sdk.qobuz.QobuzApi;
import com.solrovia.playfi.sdk.qobuz.QobuzErrorCode;
import com.solrovia.playfi.sdk.qobuz.QobuzException;
import com.solrovia.playfi.sdk.qobuz.Track;
import com.solrovia.playfi.sdk.qobuz.TrackDataSet;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Runs favorite and play queue tasks for Qobuz items and keeps track of the pending ones so they
 * can be cancelled.
 */
public class FavoriteManager {
    /**
     * Holds tasks keyed by favoriteKey or queueKey. Putting a key that is already present replaces
     * the entry without cancelling the earlier task, which keeps running but is no longer reached
     * by cancelAll. Whichever of the two finishes first removes the shared key.
     */
    private final Map<String, FavoriteBaseTask> pendingTasks = new LinkedHashMap<>();

    /**
     * Held weakly so running tasks do not keep the host alive. Every toast is skipped once get()
     * returns null, while broadcasts still go out through broadcastManager.
     */
    private final WeakReference<Context> contextRef;
    private final LocalBroadcastManager broadcastManager;

    private final String addedText;
    private final String removedText;
    /**
     * Localized labels resolved once in the constructor. updateFavorite compares its switchState
     * argument against this one and removeFavoriteText, ignoring case.
     */
    private final String addFavoriteText;
    private final String removeFavoriteText;
    private final String addFailedText;
    private final String queueAddedText;

    private QobuzApi api = QobuzApi.getInstance();

    /**
     * Reads all six labels from the host's resources up front, so the tasks need a live Context
     * only to show a toast.
     */
    public FavoriteManager(Context hostContext) {
        Resources resources = hostContext.getResources();

        addFavoriteText = resources.getString(R.string.Qobuz_Add_To_Favorites);
        addFailedText = resources.getString(R.string.Adding_Favorite_Failed);
        addedText = resources.getString(R.string.Name_Added);
        removeFavoriteText = resources.getString(R.string.Qobuz_Delete_From_Favorites);
        queueAddedText = resources.getString(R.string.String_Added_To_Play_Queue);
        removedText = resources.getString(R.string.Name_Removed);

        contextRef = new WeakReference<>(hostContext);
        broadcastManager = LocalBroadcastManager.getInstance(hostContext);
    }

    /**
     * Cancels in insertion order, because LinkedHashMap iterates that way, then empties the map so
     * no entry outlives the cancel.
     */
    public void cancelAll() {
        for (FavoriteBaseTask task : pendingTasks.values()) {
            task.cancel(true);
        }

        pendingTasks.clear();
    }

    /**
     * Sends through the LocalBroadcastManager passed in, not the field, so the caller decides
     * which instance delivers the Artist extra.
     */
    public void broadcastArtistContents(Artist artist, LocalBroadcastManager broadcastManager) {
        Intent openArtistContentsFragment = new Intent();
        openArtistContentsFragment.putExtra("com.solrovia.playfi.qobuz.extra.artist", artist);
        openArtistContentsFragment.setAction("com.solrovia.playfi.qobuz.artist_contents_fragment");
        broadcastManager.sendBroadcast(openArtistContentsFragment);
    }

    /**
     * The key depends only on the value passed, e.g. "123" gives "qobuzFavoriteUpdate-123".
     * onPostExecute rebuilds the key from itemId, which holds that same value.
     */
    private String favoriteKey(String contentType) {
        return "qobuzFavoriteUpdate-" + contentType;
    }

    /**
     * switchState must match one of the two favorite labels ignoring case, so an upper-cased add
     * label still selects ADD_TO_FAVORITE. Any other text returns without creating a task, and a
     * null switchState throws NullPointerException at the first comparison. The type argument
     * becomes the task's itemId, the id sent to the API.
     */
    public void updateFavorite(String type, String name, String switchState) {
        FavoriteAction action;
        if (switchState.equalsIgnoreCase(addFavoriteText)) {
            action = FavoriteAction.ADD_TO_FAVORITE;
        } else if (switchState.equalsIgnoreCase(removeFavoriteText)) {
            action = FavoriteAction.DELETE_FROM_FAVORITE;
        } else {
            return;
        }
        FavoriteUpdateTask task = new FavoriteUpdateTask(type, name, action);
        // Recorded before execute, so cancelAll can reach the task as soon as it starts.
        pendingTasks.put(favoriteKey(type), task);
        task.execute();
    }

    /**
     * The key includes the position, so the same album queued at two different positions is
     * tracked as two separate tasks.
     */
    public void addToQueue(String qobuzId, String displayName, QueuePosition position) {
        QueueAddTask queueAddTask = new QueueAddTask(qobuzId, displayName, position);
        pendingTasks.put(queueKey(qobuzId, position), queueAddTask);
        queueAddTask.execute();
    }

    /**
     * Always tags the request as ContentType.ALBUM. Like broadcastArtistContents, it uses the
     * caller's broadcast manager rather than the field.
     */
    public void broadcastAddToPlaylist(String qobuzId, String displayName, LocalBroadcastManager broadcastManager) {
        Intent addToPlaylist = new Intent();
        addToPlaylist.putExtra("com.solrovia.playfi.qobuz.extra.album_id", qobuzId);
        addToPlaylist.putExtra("com.solrovia.playfi.qobuz.extra.name", displayName);
        addToPlaylist.putExtra("com.solrovia.playfi.qobuz.extra.is_album", ContentType.ALBUM);
        addToPlaylist.setAction("com.solrovia.playfi.qobuz.add_to_playlist_dialogfragment");
        broadcastManager.sendBroadcast(addToPlaylist);
    }


    /**
     * Adds or removes one favorite. doInBackground stores the API's boolean in succeeded and turns
     * an exception into the returned code. onPostExecute turns that pair into a toast and, for a
     * removal, a refresh broadcast.
     */
    private class FavoriteUpdateTask extends FavoriteBaseTask {
        private final String itemId;
        private final String itemName;
        private final FavoriteAction action;
        /**
         * Keeps its default false when the API throws, so on any error code onPostExecute reads
         * false here.
         */
        private boolean succeeded;

        public FavoriteUpdateTask(String itemId, String itemName, FavoriteAction action) {
            this.itemId = itemId;
            this.itemName = itemName;
            this.action = action;
        }

        @Override
        protected QobuzErrorCode doInBackground(Void... voids) {
            QobuzErrorCode resultCode = QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS;

            try {
                switch (action) {
                    case ADD_TO_FAVORITE:
                        succeeded = api.addToFavorites("", itemId, "");
                        break;
                    case DELETE_FROM_FAVORITE:
                        succeeded = api.removeFromFavorites("", itemId, "");
                        break;
                    default:
                        break;
                }
            } catch (QobuzException e) {
                e.printStackTrace();
                resultCode = e.getErrorEnum();
            }
            return resultCode;
        }

        @Override
        protected void onPostExecute(QobuzErrorCode errorCode) {
            // Uses the same key updateFavorite stored, because itemId holds the type value that
            // key was built from.
            pendingTasks.remove(favoriteKey(itemId));

            Context context = contextRef.get();

            if (errorCode == QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS) {
                //Refresh the favorite albums fragment to re-render the data
                QobuzManager.getInstance().getSession().refreshFragment("FavoritesAlbumsFragment");
                // On a success code the outcome still depends on succeeded. An add that returned
                // false shows the failure text, while a delete that returned false shows nothing
                // and sends no refresh.
                switch (action) {
                    case ADD_TO_FAVORITE:
                        if (context != null) {
                            if (succeeded) {
                                Toast.makeText(context, String.format(addedText, itemName),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context, addFailedText, Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                    case DELETE_FROM_FAVORITE:
                        if (succeeded) {
                            if (context != null) {
                                Toast.makeText(context, String.format(removedText, itemName),
                                        Toast.LENGTH_SHORT).show();
                            }
                            //tells favorite fragment list to update
                            Intent refreshIntent = new Intent();
                            refreshIntent.setAction("com.solrovia.playfi.qobuz.update_favorite_albums");
                            // Sent even when the context is gone, since the broadcast needs only
                            // broadcastManager.
                            broadcastManager.sendBroadcast(refreshIntent);
                        }
                        break;
                    default:
                        break;
                }
            } else {
                // Only adds report an error code to the user; a failed delete produces no toast or
                // broadcast.
                switch (action) {
                    case ADD_TO_FAVORITE:
                        if (context != null) {
                            Toast.makeText(context, addFailedText, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    enum FavoriteAction {
        ADD_TO_FAVORITE,
        DELETE_FROM_FAVORITE
    }

    /**
     * Common base so pendingTasks can hold both task kinds and cancel them the same way. Both
     * kinds report the same fixed priority to PriorityAsyncTask.
     */
    private abstract class FavoriteBaseTask extends PriorityAsyncTask<Void, Void, QobuzErrorCode> {

        @Override
        protected int getPriority() {
            return 4;
        }
    }

    /**
     * Collects an album's tracks page by page, then hands the whole list to the active zone's
     * queue in a single call.
     */
    private class QueueAddTask extends FavoriteBaseTask {
        private final String albumId;
        private final String albumName;
        private final QueuePosition queueMode;
        /**
         * Stays null until a non-null page arrives. onPostExecute treats null here as failure even
         * when no exception was thrown.
         */
        private TrackDataSet tracks;
        /**
         * Kept so the failure broadcast can carry the exception itself. It stays null when the
         * task failed only because no page came back.
         */
        private QobuzException error;

        QueueAddTask(String albumId, String albumName, QueuePosition queueMode) {
            super();

            this.albumId = albumId;
            this.albumName = albumName;
            this.queueMode = queueMode;
        }

        @Override
        protected QobuzErrorCode doInBackground(Void... params) {
            QobuzErrorCode errorCode = QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS;

            try {
                // count is the number of tracks gathered so far and is also the next page offset,
                // with pages of 50. For example, a total of 120 requests offsets 0, 50 and 100 and
                // stops at 120. A page that adds no tracks (null or empty) ends the loop with the
                // tracks gathered so far, so a null first page ends after one request.
                int count = 0;
                int total = 0;
                int offset;
                // Fetch the album tracks page by page until all of them are loaded
                do {
                    offset = count;
                    TrackDataSet tempSet = api.getAlbumDetails(albumId, count, 50).getTracks();
                    if (tempSet != null) {
                        if (tracks != null) {
                            TrackDataSet concatTrackSet = new TrackDataSet();
                            concatTrackSet.setTotal(tempSet.getTotal());
                            concatTrackSet.setOffset(tempSet.getOffset());
                            // Earlier items come first, so the track order follows page order. The
                            // merged set takes the newest page's total and offset, e.g. 50 held
                            // plus a 50-item page gives 100 items with the second page's total. If
                            // either array is null, ArrayUtils.addAll returns a copy of the other.
                            concatTrackSet.setItems((Track[]) ArrayUtils.addAll(tracks.getItems(), tempSet.getItems()));
                            tracks = concatTrackSet;
                        } else {
                            tracks = tempSet;
                        }
                        // total is read again on every page, so a total that changes between pages
                        // moves the stop point.
                        total = tracks.getTotal();
                        // Null items count as 0. For a first page that gives count 0, which equals
                        // offset 0 and ends the loop.
                        count = tracks.getItems() != null ? tracks.getItems().length : 0;
                    }
                } while (count != total && count != offset);

                // A set whose items are null skips queueing but still returns success, and
                // onPostExecute then shows the toast because tracks is non-null.
                if (tracks != null && tracks.getItems() != null) {
                    Track[] result = tracks.getItems();
                    // NEXT goes to playNextTracks, and any other QueuePosition appends through
                    // enqueueTracks. The active zone is read at this point, not when the task was
                    // created.
                    if (queueMode == QueuePosition.NEXT) {
                        api.playNextTracks(Arrays.asList(result), ApplicationSingleton.getInstance().getActiveZone());
                    } else {
                        api.enqueueTracks(Arrays.asList(result), ApplicationSingleton.getInstance().getActiveZone());
                    }
                }
            } catch (QobuzException e) {
                errorCode = e.getErrorEnum();
                error = e;
            }
            return errorCode;
        }

        @Override
        protected void onPostExecute(QobuzErrorCode errorCode) {
            pendingTasks.remove(queueKey(albumId, queueMode));

            // A success code with null tracks, e.g. when the first page came back null, goes to
            // the failure broadcast without an error extra.
            if (errorCode == QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS && tracks != null) {
                Context context = contextRef.get();
                if (context != null) {
                    Toast.makeText(context, String.format(queueAddedText, albumName), Toast.LENGTH_SHORT).show();
                }
            } else {
                // Notify now playing of the failure
                Intent updateNowPlaying = new Intent();
                updateNowPlaying.setAction("com.solrovia.playfi.qobuz.now_playing_failure");
                if (error != null) {
                    updateNowPlaying.putExtra("com.solrovia.playfi.qobuz.extra.error_code_enum", error);
                }
                broadcastManager.sendBroadcast(updateNowPlaying);
            }
        }
    }

    /**
     * The position's string form follows the id with no separator, so each id and position pair
     * gets its own entry in pendingTasks.
     */
    private String queueKey(String contentId, QueuePosition queueMode) {
        return "qobuzQueueUpdate-" + contentId + queueMode;
    }
}
