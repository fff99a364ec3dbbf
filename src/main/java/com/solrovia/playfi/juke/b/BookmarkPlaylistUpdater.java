package com.solrovia.playfi.juke.b;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.solrovia.playfi.juke.ui.JukeManager;
import com.solrovia.playfi.sdk.juke.JukeErrorCode;
import com.solrovia.playfi.sdk.juke.JukeException;
import com.solrovia.playfi.sdk.juke.JukeService;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helper object that does all the work of updating the bookmarked playlist
 */
public class BookmarkPlaylistUpdater {
    /**
     * Keyed by updateKey(id). A repeat toggle for the same id replaces the entry, leaving only the
     * newest task reachable by cancelAll.
     */
    private final Map<String, BaseBookmarkTask> pendingTasks = new LinkedHashMap<>();
    private final JukeService juke = JukeService.getInstance();
    private final WeakReference<Context> contextRef;
    private final String bookmarkLabel;
    private final String removeBookmarkLabel;
    private final String bookmarkedMessage;
    private final String removedMessage;

    public BookmarkPlaylistUpdater(Context mContext) {
        contextRef = new WeakReference<>(mContext);

        Resources res = mContext.getResources();
        bookmarkLabel = res.getString(R.string.Bookmark_Playlist);
        removeBookmarkLabel = res.getString(R.string.Remove_Bookmark);
        bookmarkedMessage = res.getString(R.string.Playlist_Bookmarked);
        removedMessage = res.getString(R.string.Bookmarked_Playlist_Removed);
    }

    private String updateKey(String canonicalId) {
        return "jukeFavoriteUpdate-"+canonicalId;
    }

    /**
     * Cancels all pending favorite-update tasks for this updater.  It's recommended to always call this from e.g. onDestroy within your
     * fragment lifecycle.
     */
    public void cancelAll() {
        for (BaseBookmarkTask task : pendingTasks.values()) {
            task.cancel(true);
        }
        pendingTasks.clear();
    }

    /**
     * Bookmarks or removes the bookmark of the given playlist by id.  Depending on if you've passed "Bookmark Playlist" or "Remove Bookmark"
     * in the label parameter, this will determine whether the bookmark is added or removed.  Subsequently, this updater will refresh the
     * playlists list as required.
     * @param id Id of playlist to bookmark or remove
     * @param label Must be either {@link R.string#Bookmark_Playlist} or {@link R.string#Remove_Bookmark}
     */
    public void toggleBookmark(String id, String label) {
        final boolean add;
        // The label must equal one of the two bookmark strings read in the constructor, ignoring
        // case. Any other label makes the call do nothing, and a null label throws
        // NullPointerException.
        if (label.equalsIgnoreCase(bookmarkLabel)) {
            add = true;
        } else if (label.equalsIgnoreCase(removeBookmarkLabel)) {
            add = false;
        } else {
            return;
        }

        BookmarkUpdateTask task = new BookmarkUpdateTask(id, add);
        pendingTasks.put(updateKey(id), task);
        task.execute();
    }

    private abstract class BaseBookmarkTask extends PriorityAsyncTask<Void, Void, JukeErrorCode> {
        @Override
        protected int getPriority() {
            return 4;
        }
    }

    private class BookmarkUpdateTask extends BaseBookmarkTask {
        private final String playlistId;
        private final boolean addFlag;
        private boolean succeeded;

        public BookmarkUpdateTask(String itemId, boolean addFlag) {
            super();
            this.playlistId = itemId;
            this.addFlag = addFlag;
        }

        @Override
        protected JukeErrorCode doInBackground(Void... params) {
            JukeErrorCode result = JukeErrorCode.SUCCESS;
            try {
                if (addFlag) {
                    // Playlists go through the same addFavorite and removeFavorite calls as albums
                    // and tracks. The boolean only decides whether the toast appears.
                    succeeded = juke.addFavorite(playlistId);
                } else {
                    succeeded = juke.removeFavorite(playlistId);
                }
            } catch (JukeException e) {
                result = e.getErrorEnum();
            }
            return result;
        }

        @Override
        protected void onPostExecute(JukeErrorCode result) {
            // Removed first so the entry is dropped whatever the outcome.
            if (pendingTasks.get(updateKey(playlistId)) == this) {
                pendingTasks.remove(updateKey(playlistId));
            }

            Context context = contextRef.get();

            // On every SUCCESS, only CreatedByMeAndBookmarkedFragment is invalidated.
            if (result == JukeErrorCode.SUCCESS) {
                // Refresh My Music > Playlists
                JukeManager.getInstance().getPlayerManager().invalidateFragment("CreatedByMeAndBookmarkedFragment");

                if (addFlag) {
                    // Show toast
                    if (context != null && succeeded) {
                        // These messages take no item name, so they are shown without
                        // String.format.
                        Toast.makeText(context, bookmarkedMessage, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Show toast
                    if (context != null && succeeded) {
                        Toast.makeText(context, removedMessage, Toast.LENGTH_SHORT).show();
                    }
                    if (context != null) {
                        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);

                        Intent intent = new Intent();
                        // Sent after every successful removal while the context is still
                        // available, regardless of the returned boolean.
                        intent.setAction("com.solrovia.playfi.update_favorite_playlist");

                        localBroadcastManager.sendBroadcast(intent);
                    }

                }
            } else {
                // Show toast
                if (context != null) {
                    Toast.makeText(context, ""+result, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

}
