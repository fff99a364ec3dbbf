/*
 * Shows and flips the favorite state of a track, album or artist on a menu item, and runs each
 * service call as a background task. addFavorite starts a lookup and toggleFavorite starts an add
 * or remove; both first swap the item to a progress action view and disable it, and the task's
 * onPostExecute later re-enables it (the lookup only on success) and sets its icon and title. The
 * item's title carries the state between them: a lookup writes the remove or add text, and
 * toggleFavorite reads it back to choose the direction. Running tasks stay in one map keyed by
 * kind and id until they finish or cancelAll clears them.
 */
package com.solrovia.playfi.tidal.ui.actions;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;

import com.solrovia.playfi.sdk.tidal.TidalErrorCode;
import com.solrovia.playfi.sdk.tidal.TidalException;
import com.solrovia.playfi.sdk.tidal.TidalService;
import com.solrovia.playfi.tidal.ui.TidalManager;
import com.solrovia.playfi.widget.ActionViewHelper;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

public class MenuFavoriteManager extends ActionViewHelper {

    /**
     * Keyed by lookupKey or updateKey of the item id, so a lookup and an update for the same id
     * can both be pending; putting a second task under an existing key replaces the entry but does
     * not cancel the earlier task.
     */
    private final Map<String, MenuBaseTask> pendingTasks = new LinkedHashMap<>();

    private final TidalService api = TidalService.getInstance();

    /**
     * Loaded once from resources; toggleFavorite compares the item's title with these ignoring
     * case, and the tasks write them back, so they double as the stored favorite state.
     */
    private final String      addText;
    private final String      removeText;

    public MenuFavoriteManager(Context context) {
        Resources res = context.getResources();

        addText = res.getString(R.string.Add_To_Favorites);
        removeText = res.getString(R.string.Remove_From_Favorites);
    }

    /**
     * Cancels the tasks in insertion order and forgets all of them. Outside this method, entries
     * are removed only in onPostExecute.
     */
    public void cancelAll() {
        for (MenuBaseTask task : pendingTasks.values()) {
            task.cancel(true);
        }
        pendingTasks.clear();
    }

    /**
     * Only a SUCCESS result in the lookup's onPostExecute re-enables the item and removes the
     * progress view; any other result leaves it disabled with the progress view.
     */
    public void addFavorite(String itemId, MenuItem item, ItemType type, Context context) {
        setActionView(item, context, R.layout.actionbar_progress);
        item.setEnabled(false);

        FavoriteLookupTask task = new FavoriteLookupTask(item, itemId, type);
        pendingTasks.put(lookupKey(itemId), task);
        task.execute();
    }

    public void toggleFavorite(String itemId, MenuItem item, ItemType type, Context context) {
        // The direction comes only from the current title: the add text means add, the remove text
        // means remove, and any other title returns before the item is changed or a task is
        // started.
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

        setActionView(item, context, R.layout.actionbar_progress);
        item.setEnabled(false);

        // The update runs asynchronously, so the invalidation below happens right after the task
        // is queued, before the service has answered.
        FavoriteUpdateTask task = new FavoriteUpdateTask(item, itemId, addingToFavorites, type);
        pendingTasks.put(updateKey(itemId), task);
        task.execute();

        switch (type){
            case TRACK:
                TidalManager.getInstance().getSettingsManager().invalidate("MyMusicTracksFragment", null);
                break;
            case ALBUM:
                TidalManager.getInstance().getSettingsManager().invalidate("MyMusicAlbumsFragment", null);
                break;
            case ARTIST:
                TidalManager.getInstance().getSettingsManager().invalidate("MyMusicArtistsFragment", null);
                break;
        }
    }

    /**
     * The menu item is held weakly so a pending task does not keep it reachable; once it has been
     * collected, the UI changes are skipped.
     */
    private class FavoriteLookupTask extends MenuBaseTask {

        private final WeakReference<MenuItem>   menuItemRef;
        private final String                    itemId;
        private final ItemType                  type;
        /**
         * Written in doInBackground and read in onPostExecute; it stays false when the id is blank
         * or the service throws.
         */
        private       boolean                   favorited;

        public FavoriteLookupTask(MenuItem item, String id, ItemType type) {
            menuItemRef = new WeakReference<>(item);
            itemId      = id;
            this.type   = type;
        }

        @Override
        protected TidalErrorCode doInBackground(Void... params) {
            TidalErrorCode ec = TidalErrorCode.SUCCESS;
            try {
                // A null or blank id skips the service and yields PLAYFI_TIDAL_INVALID_PARAMS;
                // track ids are parsed as Integer, album and artist ids as Long.
                if (itemId != null && itemId.trim().length() > 0) {
                    switch (type){
                        case TRACK:
                            favorited = api.isFavoriteTrack(Integer.valueOf(itemId));
                            break;
                        case ALBUM:
                            favorited = api.isFavoriteAlbum(Long.valueOf(itemId));
                            break;
                        case ARTIST:
                            favorited = api.isFavoriteArtist(Long.valueOf(itemId));
                            break;
                    }
                }
                else {
                    ec = TidalErrorCode.PLAYFI_TIDAL_INVALID_PARAMS;
                }
            }
            catch (TidalException e) {
                // Service failures become the returned code instead of propagating, so
                // onPostExecute checks a single value.
                ec = e.getErrorEnum();
            }
            return ec;
        }

        @Override
        protected void onPostExecute(TidalErrorCode result) {
            // Removed first, whatever the result, so a finished lookup is no longer reached by
            // cancelAll.
            pendingTasks.remove(lookupKey(itemId));

            if (result == TidalErrorCode.SUCCESS) {
                MenuItem item = menuItemRef.get();
                if (item != null) {
                    item.setEnabled(true);
                    MenuItemCompat.setActionView(item, null);

                    // Example: favorited true gives the on icon and the remove title, so the next
                    // toggleFavorite on this item removes the favorite.
                    if (favorited) {
                        item.setIcon(R.drawable.tidal_ic_action_favorite_on);
                    }
                    else {
                        item.setIcon(R.drawable.tidal_ic_action_favorite_off);
                    }
                    item.setTitle(favorited ? removeText : addText);
                }
            }
        }
    }

    private class FavoriteUpdateTask extends MenuBaseTask {

        private final WeakReference<MenuItem>   menuItemRef;
        private final String                    itemId;
        private final ItemType                  type;
        private       boolean                   addFlag;
        /**
         * Holds the boolean returned by the add or remove call; on a removal a true value leads to
         * the off icon, so it reads as "the call took effect" rather than "is a favorite".
         */
        private       boolean                   favorited;

        public FavoriteUpdateTask(MenuItem item, String id, boolean addingFavorites, ItemType type) {
            menuItemRef  = new WeakReference<>(item);
            itemId       = id;
            addFlag = addingFavorites;
            this.type    = type;
        }

        @Override
        protected TidalErrorCode doInBackground(Void... params) {
            TidalErrorCode ec = TidalErrorCode.SUCCESS;
            try {
                if (addFlag) {
                    switch (type){
                        case TRACK:
                            favorited = api.addTrackToFavorites(Integer.valueOf(itemId));
                            break;
                        case ALBUM:
                            favorited = api.addAlbumToFavorites(Long.valueOf(itemId));
                            break;
                        case ARTIST:
                            favorited = api.addArtistToFavorites(Long.valueOf(itemId));
                            break;

                    }
                }
                else {

                    switch (type){
                        case TRACK:
                            favorited = api.removeTrackFromFavorites(Integer.valueOf(itemId));
                            break;
                        case ALBUM:
                            favorited = api.removeAlbumFromFavorites(Long.valueOf(itemId));
                            break;
                        case ARTIST:
                            favorited = api.removeArtistFromFavorites(Long.valueOf(itemId));
                            break;

                    }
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

            // Here the item is re-enabled and its progress view cleared on every result, so a
            // failed update leaves the item usable with its old icon and title.
            MenuItem item = menuItemRef.get();
            if (item != null) {
                item.setEnabled(true);
                MenuItemCompat.setActionView(item, null);
            }
            if (result == TidalErrorCode.SUCCESS) {
                if (item != null) {

                    // Example: addFlag true and a true answer give the on icon and the remove
                    // title; a false answer changes nothing, and the next toggle tries the same
                    // direction again.
                    if (favorited) {
                        if (addFlag) {
                            item.setIcon(R.drawable.tidal_ic_action_favorite_on);
                        }
                        else {
                            item.setIcon(R.drawable.tidal_ic_action_favorite_off);
                        }
                        item.setTitle(addFlag ? removeText : addText);
                    }
                }
            }
        }
    }

    /**
     * Common value type for the map; both task kinds report priority 4 to PriorityAsyncTask.
     */
    private abstract class MenuBaseTask extends PriorityAsyncTask<Void, Void, TidalErrorCode> {

        @Override
        protected int getPriority() {
            return 4;
        }
    }

    /**
     * The two prefixes keep lookup and update entries for the same id apart.
     */
    private String lookupKey(String id) {
        return "tidalFavoriteLookup-" + id;
    }

    private String updateKey(String id) {
        return "tidalFavoriteUpdate-" + id;
    }

    public enum ItemType{
        TRACK,
        ALBUM,
        ARTIST
    }

}
