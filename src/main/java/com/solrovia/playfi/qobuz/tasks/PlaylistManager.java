/*
 * Runs Qobuz playlist work in background tasks: queueing a playlist's tracks, subscribing or
 * unsubscribing, and looking up the subscription state to set up a menu item. Each public starter
 * builds a task, records it in pendingTasks under a prefixed key, and executes it. Each task
 * removes its own key in onPostExecute, while cancelSubscriptionLookup and cancelAll cancel
 * entries early. Results go from doInBackground to onPostExecute as a QobuzErrorCode plus task
 * fields. They become toasts while the weakly held context is alive, or local broadcasts. The
 * rename, delete and edit helpers only send intents for other components to act on.
 */
package com.solrovia.playfi.qobuz.tasks;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.qobuz.ui.QobuzFragment;
import com.solrovia.playfi.qobuz.ui.QueuePosition;
import com.solrovia.playfi.qobuz.ui.SubscriptionAction;
import com.solrovia.playfi.sdk.qobuz.Playlist;
import com.solrovia.playfi.sdk.qobuz.QobuzApi;
import com.solrovia.playfi.sdk.qobuz.QobuzConstants;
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
 * Runs playlist queue and subscription tasks and keeps track of the pending ones so they can be
 * cancelled.
 */
public class PlaylistManager {
    /**
     * Keys from queueKey, subscriptionKey and lookupKey share this one map, and their distinct
     * prefixes keep the three kinds apart. Putting a key that is already present replaces the
     * stored task without cancelling the earlier one.
     */
    private final Map<String, PlaylistBaseTask> pendingTasks = new LinkedHashMap<>();

    /**
     * Held weakly so pending tasks do not keep the host alive. Toasts are skipped once it has been
     * collected.
     */
    private final WeakReference<Context> contextRef;

    private final QobuzApi api = QobuzApi.getInstance();

    private final String queueAddedText;
    private final String subscribedText;
    private final String unsubscribedText;
    private final String unsubscribeText;
    /**
     * Menu labels. togglePlaylistSubscription compares against subscribeText exactly, and
     * SubscriptionStateTask writes one of these two as a menu item title.
     */
    private final String subscribeText;
    /**
     * Formatted with the playlist name for any subscription change whose task ends with an error
     * code.
     */
    private final String operationFailedText;
    private final String renameText;
    private final String deleteText;

    /**
     * Used by the tasks and by broadcastEditPlaylist. The rename and delete launchers take their
     * own manager parameter instead.
     */
    private final LocalBroadcastManager broadcastManager;

    public PlaylistManager(Context hostContext) {
        Resources resources = hostContext.getResources();

        contextRef = new WeakReference<>(hostContext);

        queueAddedText = resources.getString(R.string.String_Added_To_Play_Queue);
        subscribeText = resources.getString(R.string.Qobuz_Subscribe);
        unsubscribeText = resources.getString(R.string.Qobuz_Unsubscribe);
        subscribedText = resources.getString(R.string.Subscribed_To_Playlist);
        unsubscribedText = resources.getString(R.string.Unsubscribed_From_Playlist);
        operationFailedText = resources.getString(R.string.Operation_Failed);
        renameText = resources.getString(R.string.Rename);
        deleteText = resources.getString(R.string.Delete);

        broadcastManager = LocalBroadcastManager.getInstance(hostContext);
    }

    /**
     * The position is part of the key, so queueing one playlist at two positions tracks two tasks.
     */
    public void addPlaylistToQueue(String qobuzId, String displayName, QueuePosition position) {
        PlaylistQueueTask queueTask = new PlaylistQueueTask(qobuzId, displayName, position);
        pendingTasks.put(queueKey(qobuzId, position), queueTask);
        queueTask.execute();
    }

    public void togglePlaylistSubscription(String id, String name, String switchState) {
        // The match is exact and case-sensitive: only subscribeText selects SUBSCRIBE. Every other
        // string, including unsubscribeText or a label with different casing, selects UNSUBSCRIBE.
        // A null switchState throws here.
        SubscriptionAction action = switchState.equals(subscribeText) ? SubscriptionAction.SUBSCRIBE : SubscriptionAction.UNSUBSCRIBE;

        PlaylistSubscriptionTask task = new PlaylistSubscriptionTask(id, name, action);

        // The action is part of the key, so a subscribe and an unsubscribe for the same playlist
        // are tracked separately.
        pendingTasks.put(subscriptionKey(id, action), task);
        task.execute();
    }

    /**
     * Cancels and forgets only this playlist's pending lookup; if there is no such entry, nothing
     * happens.
     */
    public void cancelSubscriptionLookup(String id) {
        if (pendingTasks.containsKey(lookupKey(id))) {
            PlaylistBaseTask task = pendingTasks.get(lookupKey(id));

            if (task != null) {
                task.cancel(true);
            }

            pendingTasks.remove(lookupKey(id));
        }
    }

    /**
     * Cancels in insertion order, because LinkedHashMap iterates that way, then clears the map.
     */
    public void cancelAll() {
        for (PlaylistBaseTask task : pendingTasks.values()) {
            task.cancel(true);
        }

        pendingTasks.clear();
    }

    private String queueKey(String contentId, QueuePosition queueMode) {
        return "qobuzQueueUpdate-" + contentId + queueMode;
    }

    /**
     * The action's string form is appended straight after the playlist id. Because the action is
     * part of the key, the two actions never overwrite each other.
     */
    private String subscriptionKey(String playlistId, SubscriptionAction action) {
        return "qobuzPlaylistSubscription-" + playlistId + action;
    }

    private String lookupKey(String playlistId) {
        return "qobuzSubscriptionLookup-" + playlistId;
    }

    /**
     * Sends the whole Playlist, task type 0 and the localized rename title through the caller's
     * broadcast manager. A receiver of the shared action tells rename from delete by the type
     * extra.
     */
    public void launchRenameTask(Playlist playlist, LocalBroadcastManager broadcastManager) {
        Intent launchRenameTask = new Intent("com.solrovia.playfi.qobuz.launch_playlist_task");
        launchRenameTask.putExtra("com.solrovia.playfi.qobuz.extra.playlist", playlist);
        // task type 0: rename
        launchRenameTask.putExtra("com.solrovia.playfi.qobuz.extra.playlist_task_type", 0);
        launchRenameTask.putExtra("com.solrovia.playfi.qobuz.extra.playlist_task_title", renameText);
        broadcastManager.sendBroadcast(launchRenameTask);
    }

    /**
     * Unlike rename, only the playlist id is attached; task type 1 with the delete title marks the
     * request as a delete.
     */
    public void launchDeleteTask(String playlistId, LocalBroadcastManager broadcastManager) {
        Intent launchDeleteTask = new Intent("com.solrovia.playfi.qobuz.launch_playlist_task");
        launchDeleteTask.putExtra("com.solrovia.playfi.qobuz.extra.playlist_id", playlistId);
        // task type 1: delete
        launchDeleteTask.putExtra("com.solrovia.playfi.qobuz.extra.playlist_task_type", 1);
        launchDeleteTask.putExtra("com.solrovia.playfi.qobuz.extra.playlist_task_title", deleteText);
        broadcastManager.sendBroadcast(launchDeleteTask);
    }

    /**
     * A second call for the same id replaces the map entry, so cancelSubscriptionLookup then
     * reaches only the newest lookup.
     */
    public void checkSubscription(String playlistId, MenuItem menuItem) {
        SubscriptionStateTask checkSubscriptionStateTask = new SubscriptionStateTask(playlistId, menuItem);
        pendingTasks.put(lookupKey(playlistId), checkSubscriptionStateTask);
        checkSubscriptionStateTask.execute();
    }

    /**
     * Sends through the field broadcastManager, unlike the rename and delete launchers, which take
     * one as a parameter.
     */
    public void broadcastEditPlaylist(String playlistId, String playlistName) {
        Intent openPlaylist = new Intent();
        openPlaylist.putExtra("com.solrovia.playfi.qobuz.extra.playlist_id", playlistId);
        openPlaylist.putExtra("com.solrovia.playfi.qobuz.extra.playlist_name", playlistName);
        openPlaylist.setAction("com.solrovia.playfi.qobuz.playlist_contents_edit_fragment");
        broadcastManager.sendBroadcast(openPlaylist);
    }

    private abstract class PlaylistBaseTask extends PriorityAsyncTask<Void, Void, QobuzErrorCode> {

        @Override
        protected int getPriority() {
            return 4;
        }
    }

    /**
     * Follows the same paging and queueing flow as the album queue task in FavoriteManager, but
     * reads its pages from getPlaylistDetails with the EXTRA_TRACKS query type.
     */
    private class PlaylistQueueTask extends PlaylistBaseTask {
        private final String playlistId;
        private final String playlistName;
        private final QueuePosition queueMode;
        /**
         * Null until a non-null page arrives. onPostExecute treats null here as failure even
         * without an exception.
         */
        private TrackDataSet tracks;
        private QobuzException error;

        public PlaylistQueueTask(String playlistId, String playlistName, QueuePosition queueMode) {
            super();

            this.playlistId = playlistId;
            this.playlistName = playlistName;
            this.queueMode = queueMode;
        }

        @Override
        protected QobuzErrorCode doInBackground(Void... params) {
            QobuzErrorCode errorCode = QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS;

            try {
                // count is the number of tracks gathered so far and is also the next page offset,
                // with pages of 50. For example, a total of 120 requests offsets 0, 50 and 100. A
                // null first page ends the loop after one request. A later page that adds no
                // tracks also ends the loop.
                int count = 0;
                int total = 0;
                int previous;
                // Fetch the playlist tracks page by page until all of them are loaded
                do {
                    previous = count;
                    TrackDataSet tempSet = api.getPlaylistDetails(playlistId, QobuzConstants.PlaylistQueryType.EXTRA_TRACKS, count, 50)
                            .getTrackDataSet();
                    if (tempSet != null) {
                        if (tracks != null) {
                            TrackDataSet concatTrackSet = new TrackDataSet();
                            concatTrackSet.setTotal(tempSet.getTotal());
                            concatTrackSet.setOffset(tempSet.getOffset());
                            // Earlier items come first, and the merged set takes the newest page's
                            // total and offset. E.g. 100 held plus a 20-item page gives 120 items.
                            // If either array is null, ArrayUtils.addAll returns a copy of the
                            // other.
                            concatTrackSet.setItems((Track[]) ArrayUtils.addAll(tracks.getItems(), tempSet.getItems()));
                            tracks = concatTrackSet;
                        } else {
                            tracks = tempSet;
                        }
                        total = tracks.getTotal();
                        count = tracks.getItems() != null ? tracks.getItems().length : 0;
                    }
                } while (count != total && count > previous);

                // A set whose items are null skips queueing but still returns success, so the
                // toast is shown.
                if (tracks != null && tracks.getItems() != null) {
                    Track[] result = tracks.getItems();
                    // NEXT goes to playNextTracks and any other position to enqueueTracks. The
                    // active zone is read now, not when the task was created.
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
            pendingTasks.remove(queueKey(playlistId, queueMode));

            // A success code with null tracks, e.g. a null first page, goes to the failure
            // broadcast without an error extra.
            if (errorCode == QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS && tracks != null) {
                Context context = contextRef.get();
                if (context != null) {
                    Toast.makeText(context, String.format(queueAddedText, playlistName), Toast.LENGTH_SHORT).show();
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
     * Subscribes or unsubscribes one playlist. The API's boolean goes to succeeded, and an
     * exception becomes the returned code.
     */
    private class PlaylistSubscriptionTask extends PlaylistBaseTask {
        private final String playlistId;
        private final String playlistName;
        private final SubscriptionAction action;

        /**
         * Keeps its default false when the API throws, so on an error code it is false.
         */
        private boolean succeeded;

        public PlaylistSubscriptionTask(String playlistId, String playlistName, SubscriptionAction action) {
            super();

            this.playlistId = playlistId;
            this.playlistName = playlistName;
            this.action = action;
        }

        @Override
        protected QobuzErrorCode doInBackground(Void... params) {
            QobuzErrorCode errorCode = QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS;

            try {
                // There is no default branch; togglePlaylistSubscription only ever passes
                // SUBSCRIBE or UNSUBSCRIBE.
                switch (action) {
                    case SUBSCRIBE:
                        // QobuzApi.removeTrackFromPlaylist reaches the SDK's subscribe call.
                        succeeded = api.removeTrackFromPlaylist(playlistId);
                        break;
                    case UNSUBSCRIBE:
                        succeeded = api.unsubscribePlaylist(playlistId);
                        break;
                }
            } catch (QobuzException e) {
                e.printStackTrace();
                errorCode = e.getErrorEnum();
            }

            return errorCode;
        }

        @Override
        protected void onPostExecute(QobuzErrorCode errorCode) {
            pendingTasks.remove(subscriptionKey(playlistId, action));

            // Refreshes the playlists screen before the result is checked, so the refresh happens
            // on success, on failure and on a false result alike.
            QobuzFragment.getInstance().refreshFragment("PlaylistsFragment");

            Context context = contextRef.get();

            if (errorCode == QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS) {
                // A false result under a success code, or a collected context, shows nothing. In
                // that case an unsubscribe also skips its broadcast, unlike the favorite removal
                // in FavoriteManager.
                if (context != null && succeeded) {
                    switch (action) {
                        case SUBSCRIBE:
                            Toast.makeText(context, String.format(subscribedText, playlistName), Toast.LENGTH_SHORT).show();
                            break;
                        case UNSUBSCRIBE:
                            //tells the playlist list that the unsubscribe succeeded
                            Intent refreshIntent = new Intent();
                            refreshIntent.setAction("com.solrovia.playfi.qobuz.unsubscribe_playlist_success");
                            broadcastManager.sendBroadcast(refreshIntent);
                            Toast.makeText(context, String.format(unsubscribedText, playlistName), Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            } else {
                // Any error code shows the same failure text for both actions, formatted with the
                // playlist name.
                if (context != null) {
                    Toast.makeText(context, String.format(operationFailedText, playlistName), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Reads whether one playlist is subscribed. On success, it enables the given menu item and
     * titles it with the action the user can take next.
     */
    private class SubscriptionStateTask extends PlaylistBaseTask {
        /**
         * Held weakly so a pending lookup does not keep the menu item alive.
         */
        private final WeakReference<MenuItem> menuItemRef;
        private final String playlistId;

        /**
         * Keeps its default false when the lookup throws; it is only read after a success code.
         */
        private boolean subscribed;

        public SubscriptionStateTask(String playlistId, MenuItem menuItem) {
            super();

            menuItemRef = new WeakReference<>(menuItem);
            this.playlistId = playlistId;
        }

        @Override
        protected QobuzErrorCode doInBackground(Void... voids) {
            QobuzErrorCode resultCode = QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS;

            try {
                subscribed = api.isPlaylistSubscribed(playlistId);
            } catch (QobuzException e) {
                e.printStackTrace();
                resultCode = e.getErrorEnum();
            }
            return resultCode;
        }

        @Override
        protected void onPostExecute(QobuzErrorCode errorCode) {
            pendingTasks.remove(lookupKey(playlistId));

            MenuItem menuItem = menuItemRef.get();
            // On an error code, or when the menu item has been collected, the item is left
            // unchanged, including its enabled state.
            if (errorCode == QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS && menuItem != null) {
                menuItem.setEnabled(true);
                // A subscribed playlist gets unsubscribeText; otherwise the item gets
                // subscribeText, the only label that togglePlaylistSubscription maps to SUBSCRIBE.
                menuItem.setTitle(subscribed ? unsubscribeText : subscribeText);
            }
        }
    }
}
