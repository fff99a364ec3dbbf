package com.solrovia.playfi.juke.b;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.solrovia.playfi.juke.ui.FragmentBackStack;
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
 * Helper object that does all the work of updating the device's favorites and refreshing MyMusic "Tracks" and "Albums" lists with the result
 */
public class MyMusicFavoriteUpdater {
    /**
     * Keyed by updateKey(id). A repeat update for the same id replaces the entry, leaving only the
     * newest task reachable by cancelAll.
     */
    private final Map<String, BaseUpdateTask> pendingTasks = new LinkedHashMap<>();
    private final JukeService juke = JukeService.getInstance();
    /**
     * Held weakly so pending updates do not keep the context alive. It may be null by the time a
     * task finishes.
     */
    private final WeakReference<Context> contextRef;
    private final String addLabel;
    private final String removeLabel;
    private final String addedMessage;
    private final String removedMessage;

    public MyMusicFavoriteUpdater(Context mContext) {
        contextRef = new WeakReference<>(mContext);

        Resources res = mContext.getResources();
        addLabel = res.getString(R.string.Add_To_MyMusic);
        removeLabel = res.getString(R.string.Remove_From_My_Music);
        addedMessage = res.getString(R.string.Tidal_String_Added_To_Favorite);
        removedMessage = res.getString(R.string.Tidal_String_Removed_From_Favorite);
    }

    private String updateKey(String canonicalId) {
        return "jukeFavoriteUpdate-"+canonicalId;
    }

    /**
     * Cancels all pending favorite-update tasks for this updater.  It's recommended to always call this from e.g. onDestroy within your
     * fragment lifecycle.
     */
    public void cancelAll() {
        for (BaseUpdateTask task : pendingTasks.values()) {
            task.cancel(true);
        }
        pendingTasks.clear();
    }

    /**
     * Adds the given album or track by id to the user's favorites list.  Depending on if you've passed "Add to My Music" or "Remove from My Music"
     * in the label parameter, this will determine whether the item is added or removed.  Subsequently, this updater will refresh My Music
     * "Tracks" and "Albums" lists as required.
     * @param id Id of musical item to add or remove
     * @param displayName Name of musical item to add favorite or remove
     * @param label Must be either {@link R.string#Add_To_MyMusic} or {@link R.string#Remove_From_My_Music}
     */
    public void updateFavorite(String id, String displayName, String label) {
        final boolean add;
        // The label must equal one of the two strings read in the constructor, ignoring case. Any
        // other label makes the call do nothing, and a null label throws NullPointerException.
        if (label.equalsIgnoreCase(addLabel)) {
            add = true;
        } else if (label.equalsIgnoreCase(removeLabel)) {
            add = false;
        } else {
            return;
        }

        MyMusicUpdateTask task = new MyMusicUpdateTask(id, add, displayName);
        pendingTasks.put(updateKey(id), task);
        task.execute();
    }

    private abstract class BaseUpdateTask extends PriorityAsyncTask<Void, Void, JukeErrorCode> {
        @Override
        protected int getPriority() {
            return 4;
        }
    }

    private class MyMusicUpdateTask extends BaseUpdateTask {
        private final String itemId;
        private final boolean addFlag;
        private final String displayName;
        private boolean succeeded;

        public MyMusicUpdateTask(String itemId, boolean addFlag, String displayName) {
            super();
            this.itemId = itemId;
            this.addFlag = addFlag;
            this.displayName = displayName;
        }

        @Override
        protected JukeErrorCode doInBackground(Void... params) {
            JukeErrorCode result = JukeErrorCode.SUCCESS;
            try {
                if (addFlag) {
                    // The returned boolean only controls the toast. The list refreshes and the
                    // broadcast depend on SUCCESS alone.
                    succeeded = juke.addFavorite(itemId);
                } else {
                    succeeded = juke.removeFavorite(itemId);
                }
            } catch (JukeException e) {
                result = e.getErrorEnum();
            }
            return result;
        }

        @Override
        protected void onPostExecute(JukeErrorCode result) {
            // Removed first so the entry is dropped whatever the outcome.
            if (pendingTasks.get(updateKey(itemId)) == this) {
                pendingTasks.remove(updateKey(itemId));
            }

            Context context = contextRef.get();

            if (result == JukeErrorCode.SUCCESS) {
                // Refresh My Music > Albums and My Music > Tracks
                FragmentBackStack backstack = JukeManager.getInstance().getPlayerManager();

                // Every SUCCESS invalidates all of these lists, for both adds and removes, even
                // when the service returned false.
                backstack.invalidateFragment("MyMusicTracksFragment");
                backstack.invalidateFragment("MyMusicAlbumsFragment");
                backstack.invalidateFragment("MyMusicArtistFragment");
                backstack.invalidateFragment("ArtistTracksFragment");
                backstack.invalidateFragment("ArtistAlbumsFragment");
                backstack.invalidateFragment("CreatedByMeAndBookmarkedFragment");

                if (addFlag) {
                    // Show toast
                    if (context != null && succeeded) {
                        Toast.makeText(context, String.format(addedMessage, displayName), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Show toast
                    if (context != null && succeeded) {
                        Toast.makeText(context, String.format(removedMessage, displayName), Toast.LENGTH_SHORT).show();
                    }

                    // Sent after every successful removal while the context is still available, even
                    // when the toast was skipped because the service returned false.
                    if (context != null) {
                        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);

                        Intent intent = new Intent();
                        intent.setAction("com.solrovia.playfi.update_favorite_albums");

                        localBroadcastManager.sendBroadcast(intent);
                    }
                }
            } else {
                // Show toast
                if (context != null) {
                    // The error toast shows the error code's string form, without the item name.
                    Toast.makeText(context, ""+result, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

}
