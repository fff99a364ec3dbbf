/*
 * Runs vTuner favorite updates for podcasts and tracks in the background and reports how they
 * turned out. toggleFavorite puts the menu item into a disabled progress state, records the task
 * under a key built from the item id, and starts it. The task's background step calls the
 * VtunerFacade singleton. Its completion step drops the pending entry, restores the menu item and,
 * on success, invalidates the session helper's list entry and sends a local broadcast with the
 * item name and whether it was a removal. cancelAll stops and forgets every recorded task.
 */
package com.solrovia.playfi.vtuner.ui.favorite;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;

import com.solrovia.playfi.sdk.vtuner.Podcast;
import com.solrovia.playfi.sdk.vtuner.Track2;
import com.solrovia.playfi.sdk.vtuner.VtunerError;
import com.solrovia.playfi.sdk.vtuner.VtunerException;
import com.solrovia.playfi.sdk.vtuner.VtunerFacade;
import com.solrovia.playfi.vtuner.ui.PlaybackSession;
import com.solrovia.playfi.widget.ActionViewHelper;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

public class VTunerFavoriteManager extends ActionViewHelper {

    /**
     * Keyed by favoriteTaskKey of the item id. A second toggle for the same id replaces the
     * earlier entry, and insertion order decides the order in which cancelAll visits tasks.
     */
    private final Map<String, FavoriteTaskBase> pendingTasks = new LinkedHashMap<>();
    private final LocalBroadcastManager broadcastManager;
    private final VtunerFacade vTunerManager = VtunerFacade.getInstance();

    public VTunerFavoriteManager(Context context) {
        this.broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * Cancels with interruption allowed, then empties the map so no keys remain for cancelled
     * tasks.
     */
    public void cancelAll() {
        for (FavoriteTaskBase task : pendingTasks.values()) {
            task.cancel(true);
        }
        pendingTasks.clear();
    }

    /**
     * menuItem may be null, in which case only the task runs. Items that are neither Podcast nor
     * Track2 are not recorded, so cancelAll cannot reach them, but their task still executes and
     * returns SUCCESS without calling the facade.
     */
    public void toggleFavorite(MenuItem menuItem, Object favoriteItem, Context context) {
        FavoriteTask task = new FavoriteTask(menuItem, favoriteItem);
        if (menuItem != null) {
            setActionView(menuItem, context, R.layout.actionbar_progress);
            menuItem.setEnabled(false);
        }
        if (favoriteItem instanceof Podcast) {
            pendingTasks.put(favoriteTaskKey(((Podcast) favoriteItem).getId()), task);
        } else if (favoriteItem instanceof Track2) {
            pendingTasks.put(favoriteTaskKey(((Track2) favoriteItem).getId()), task);
        }
        task.execute();
    }

    /**
     * For example, id "123" gives "vTunerFavoriteUpdate-123", the same key onPostExecute removes.
     */
    private String favoriteTaskKey(String favoriteKey) {
        return "vTunerFavoriteUpdate-" + favoriteKey;
    }

    /**
     * Common base so the pending map can hold any favorite task; every one reports the same fixed
     * priority to PriorityAsyncTask.
     */
    private abstract class FavoriteTaskBase extends PriorityAsyncTask<Void, Void, VtunerError> {

        @Override
        protected int getPriority() {
            return 4;
        }

    }

    private class FavoriteTask extends FavoriteTaskBase {

        /**
         * Held weakly so the running task does not keep the menu item reachable; if it has been
         * collected, onPostExecute skips restoring it.
         */
        private final WeakReference<MenuItem> menuItemRef;
        private final Object favorite;
        /**
         * displayName, isRemoval and favoriteKey are set in the background step and read in
         * onPostExecute for the map key and the broadcast extras.
         */
        private String displayName;
        private boolean isRemoval;
        private String favoriteKey;

        public FavoriteTask(MenuItem menuItem, Object favoriteItem) {
            this.menuItemRef = new WeakReference<>(menuItem);
            this.favorite = favoriteItem;
        }

        /**
         * Picks the facade call from the current state. A track the facade reports valid goes
         * through getPlayUrl, and a podcast it reports playable goes through getStreamUrlFor; both
         * are flagged as a removal. Otherwise getStreamUrl or getPlayUrlFor is called. A
         * VtunerException becomes its error code, and every other path yields SUCCESS, including a
         * null favorite, which leaves favoriteKey and displayName null.
         */
        protected VtunerError doFavoriteUpdate(Void... params) {
            VtunerError vTunerError = VtunerError.SUCCESS;
            try {
                if (favorite != null) {
                    if (favorite instanceof Track2) {
                        Track2 track = (Track2) favorite;
                        favoriteKey = track.getId();
                        displayName = track.getName();
                        if (vTunerManager.isValid(track)) {
                            vTunerManager.getPlayUrl(track);
                            isRemoval = true;
                        } else {
                            vTunerManager.getStreamUrl(track);
                        }
                    } else if (favorite instanceof Podcast) {
                        Podcast podcast = (Podcast) favorite;
                        displayName = podcast.getName();
                        favoriteKey = podcast.getId();
                        if (vTunerManager.isPlayable(podcast)) {
                            vTunerManager.getStreamUrlFor(podcast);
                            isRemoval = true;
                        } else {
                            vTunerManager.getPlayUrlFor(podcast);
                        }
                    }
                }
            } catch (VtunerException e) {
                vTunerError = e.getError();
            }
            return vTunerError;
        }

        @Override
        protected VtunerError doInBackground(Void... params) {
            return doFavoriteUpdate(params);
        }

        @Override
        protected void onPostExecute(VtunerError error) {
            super.onPostExecute(error);
            // The key is rebuilt from the same id used in toggleFavorite; with a null favoriteKey
            // the lookup string is "vTunerFavoriteUpdate-null".
            pendingTasks.remove(favoriteTaskKey(favoriteKey));
            // Undoes the progress view and disabled state from toggleFavorite, whatever the
            // result.
            final MenuItem menuItem = menuItemRef.get();
            if (menuItem != null) {
                menuItem.setEnabled(true);
                MenuItemCompat.setActionView(menuItem, null);
            }
            // Only success notifies anyone; on an error the only visible effect is the restored
            // menu item.
            if (error == VtunerError.SUCCESS) {
                PlaybackSession.getInstance().getSessionHelper().invalidate("CommonListFragment");
                // Received by the now-playing fragment's favoriteReceiver, which builds a toast
                // from the name and removal flag and refreshes its options menu.
                Intent broadcastIntent = new Intent("com.solrovia.playfi.vtuner.favorite_task_success");
                broadcastIntent.putExtra("com.solrovia.playfi.vtuner.extras.name", displayName);
                broadcastIntent.putExtra("com.solrovia.playfi.vtuner.extras.is_removed_from_favorite", isRemoval);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }

    }

}
