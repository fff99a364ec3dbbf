package com.solrovia.playfi.qobuz.tasks;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.Toast;

import com.solrovia.playfi.qobuz.ui.QobuzManager;
import com.solrovia.playfi.sdk.qobuz.QobuzApi;
import com.solrovia.playfi.sdk.qobuz.QobuzErrorCode;
import com.solrovia.playfi.sdk.qobuz.QobuzException;
import com.solrovia.playfi.sdk.qobuz.QobuzConstants.QobuzListType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;

/**
 * Helper class to manage item favorites, encapsulating task management to query/update favorite status.
 */
public class FavoritesManager {

    private final String addFavoriteLabel;

    private final String favoriteFailedMessage;

    private final String addedMessage;

    private final String deleteFavoriteLabel;

    private final String removedMessage;

    /**
     * Held weakly so the manager does not keep the context alive. Labels and messages are resolved
     * in the constructor, so they stay usable after the context is gone.
     */
    private final WeakReference<Context> contextRef;

    /**
     * Running tasks by key, so they can be cancelled; LinkedHashMap keeps insertion order for
     * clearTasks.
     */
    private final Map<String, FavoriteTask> favoriteTasks;

    private QobuzApi qobuzClient;

    enum FavoriteAction {
        ADD_TO_FAVORITE,
        DELETE_FROM_FAVORITE
    }

    public enum FavoriteType {
        TRACK,
        ALBUM,
        ARTIST
    }

    /**
     * Constructor for FavoritesManager.
     */
    public FavoritesManager(Context context) {
        qobuzClient = QobuzApi.getInstance();
        favoriteTasks = new LinkedHashMap<>();

        // message/label resources
        Resources resources = context.getResources();

        addFavoriteLabel = resources.getString(R.string.Qobuz_Add_To_Favorites);
        favoriteFailedMessage = resources.getString(R.string.Adding_Favorite_Failed);
        addedMessage = resources.getString(R.string.Name_Added);
        deleteFavoriteLabel = resources.getString(R.string.Qobuz_Delete_From_Favorites);
        removedMessage = resources.getString(R.string.Name_Removed);

        contextRef = new WeakReference<>(context);
    }

    /**
     * Cancels all tasks
     */
    public void clearTasks() {
        // Cancels with interruption, then empties the map so no task stays tracked.
        for (FavoriteTask task : favoriteTasks.values()) {
            task.cancel(true);
        }
        favoriteTasks.clear();
    }

    /**
     * Shared base so the map and the cancel methods treat load and update tasks alike.
     */
    private abstract class FavoriteTask extends PriorityAsyncTask<Void, Void, QobuzErrorCode> {

        @Override
        protected int getPriority() {
            return 4;
        }
    }

    /**
     * Loads a favorited status of a given item and updates its Menu entry.
     *
     * When creating a new task, it registers it in the favoriteTasks Map with a key
     * of favoriteTaskKey(String id, String type).
     *
     *  @param id the Item ID to query
     *  @param optionsMenuItem the Menu item to update
     *  @param itemType the type of item to query
     */
    public void loadFavoriteStatus(final String id, final MenuItem optionsMenuItem, FavoriteType itemType) {
        FavoriteLoadTask task = new FavoriteLoadTask(optionsMenuItem, id, itemType);
        // A second load for the same id and type cancels and replaces the earlier one.
        cancelFavoriteTask(id, itemType.toString());
        favoriteTasks.put(favoriteTaskKey(id, itemType.toString()), task);
        task.execute();
    }

    /**
     * Internal Load task. Queries whether an item is in the user's favorites and sets the menu item's
     * title to "Delete" or "Add" accordingly.
     * when this task is done, it will remove itself from the favoriteTasks map.
     */
    private class FavoriteLoadTask extends FavoriteTask {

        private boolean isFavorite;

        private final String itemId;

        /**
         * Held weakly so a pending query does not keep the menu alive. If the item is collected,
         * the result is dropped.
         */
        private final WeakReference<MenuItem> menuItemRef;

        private final FavoriteType itemType;

        public FavoriteLoadTask(MenuItem menuItem, String itemId, FavoriteType itemType) {
            super();
            this.menuItemRef = new WeakReference<>(menuItem);
            this.itemType = itemType;
            this.itemId = itemId;
        }

        @Override
        protected QobuzErrorCode doInBackground(Void... params) {
            QobuzErrorCode returnValue = QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS;
            try {
                // only query with a usable item id
                if (!StringUtils.isEmpty(itemId)) {
                    switch (itemType) {
                        case ALBUM:
                            isFavorite = qobuzClient.isFavoriteItem(itemId,
                                    QobuzListType.USER_FAVORITES_ALBUMS);
                            break;
                        case ARTIST:
                            isFavorite = qobuzClient.isFavoriteItem(itemId,
                                    QobuzListType.USER_FAVORITES_ARTISTS);
                            break;
                        case TRACK:
                            isFavorite = qobuzClient.isFavoriteItem(itemId,
                                    QobuzListType.USER_FAVORITES_TRACKS);
                            break;
                        default:
                            break;
                    }
                } else {
                    returnValue = QobuzErrorCode.PLAYFI_QOBUZ_INVALID_PARAMS;
                }
            } catch (QobuzException qobuzEx) {
                returnValue = qobuzEx.getErrorEnum();
            }
            return returnValue;
        }

        @Override
        protected void onPostExecute(QobuzErrorCode qobuzErrorCode) {
            // Removes its own entry first, whatever the outcome, so the key is free for the next load.
            if (favoriteTasks.get(favoriteTaskKey(itemId, itemType.toString())) == this) {
                favoriteTasks.remove(favoriteTaskKey(itemId, itemType.toString()));
            }
            final MenuItem optionsMenuPlaylistItem = menuItemRef.get();

            if (optionsMenuPlaylistItem != null) {
                // On failure the item keeps its current title and enabled state.
                if (qobuzErrorCode == QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS) {
                    optionsMenuPlaylistItem.setEnabled(true);
                    // toggleFavorite reads this title back to choose between add and delete.
                    optionsMenuPlaylistItem.setTitle(isFavorite == true ? deleteFavoriteLabel : addFavoriteLabel);
                }
            }
        }
    }

    /**
     * Returns the key for 'update' tasks.
     * @param id the ID of the item
     * @param type the type of the item
     * @return the String to use to look up the update for this item in the map.
     */
    private String updateKey(String id, String type) {
        // Update keys differ from load keys, so both tasks for one item can be tracked at once.
        // For ALBUM and id "42" this gives "qobuzALBUMFavoriteUpdate-42", while the load key is
        // "qobuzFavoriteALBUMFavoriteUpdate-42".
        return "qobuz" + type + "FavoriteUpdate" + "-" + id;
    }

    /**
     * Toggles favorite status of an item.
     * Add to Favorite
     * Delete Favorite
     * @param optionsMenuItem the Options menu item
     * @param id the ID of the item
     * @param title the Title of the item
     * @param itemType the type of item, Track/Album/Artist
     */
    public void toggleFavorite(MenuItem optionsMenuItem, final String id,
                               String title, FavoriteType itemType) {
        String optionsName = optionsMenuItem.getTitle().toString();
        FavoriteAction action;

        // The action comes from the current title, compared case-insensitively. Any other title
        // leaves the item untouched.
        if (optionsName.equalsIgnoreCase(addFavoriteLabel)) {
            action = FavoriteAction.ADD_TO_FAVORITE;
        } else if (optionsName.equalsIgnoreCase(deleteFavoriteLabel)) {
            action = FavoriteAction.DELETE_FROM_FAVORITE;
        } else {
            // other options do not apply
            return;
        }
        // No longer anything to do with the Options Menu - disable it
        optionsMenuItem.setEnabled(false);

        // Within this class, only a successful FavoriteLoadTask enables the item again.
        FavoriteUpdateTask updateTask = new FavoriteUpdateTask(id, title,
                itemType, action);
        favoriteTasks.put(updateKey(id, itemType.toString()), updateTask);
        updateTask.execute();

        // force refresh on appropriate tab
        switch (itemType) {
            case ALBUM:
                // Marked as soon as the task starts, not when it finishes; TRACK marks no tab.
                QobuzManager.getInstance().getSession().markForRefresh("FavoritesAlbumsFragment");
                break;
            case ARTIST:
                QobuzManager.getInstance().getSession().markForRefresh("FavoritesArtistsFragment");
                break;
            default:
                // Do nothing
                break;
        }
    }

    /**
     * Generates a key for a given 'load' FavoriteTask.
     * @param id the ID of the item
     * @param type the type of model object
     * @return the key to use in the tasks map
     */
    private String favoriteTaskKey(String id, String type) {
        // Load-task key. cancelFavoriteTask looks only under this key, so it never finds an update
        // task.
        return "qobuzFavorite" + type + "FavoriteUpdate" + "-" + id;
    }

    /**
     * Cancels favorites management tasks
     */
    public void cancelFavoriteTask(String id, String type) {
        // id and type must match those given to loadFavoriteStatus, with type as the FavoriteType
        // name, e.g. "TRACK".
        if (favoriteTasks.containsKey(favoriteTaskKey(id, type))) {
            // found an existing favorites management operation for this ID
            FavoriteTask existingTask = favoriteTasks.get(favoriteTaskKey(id, type));
            if (existingTask != null) {
                existingTask.cancel(true);
            }
            favoriteTasks.remove(favoriteTaskKey(id, type));
        }
    }

    /**
     * Adds an item to or removes it from the user's favorites and reports the outcome.
     */
    private class FavoriteUpdateTask extends FavoriteTask {
        private final String itemId;

        private final String itemName;

        private final FavoriteType itemType;

        private final FavoriteAction action;

        /**
         * Stays false when the call throws or returns false; a thrown error is reported through
         * the returned code instead.
         */
        private boolean succeeded;

        public FavoriteUpdateTask(String id, String title,
                                   FavoriteType itemType, FavoriteAction action) {
            super();
            this.itemId = id;
            this.itemName = title;
            this.itemType = itemType;
            this.action = action;
        }

        @Override
        protected QobuzErrorCode doInBackground(Void... params) {
            QobuzErrorCode returnValue = QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS;
            try {
                switch (action) {
                    case ADD_TO_FAVORITE:
                        switch (itemType) {
                            case ALBUM:
                                // The id goes in the slot for its type: artist first, album
                                // second, track third. The same order applies to
                                // removeFromFavorites.
                                succeeded = qobuzClient.addToFavorites("",
                                        itemId, "");
                                break;
                            case ARTIST:
                                succeeded = qobuzClient.addToFavorites(itemId,
                                        "", "");
                                break;
                            case TRACK:
                                succeeded = qobuzClient.addToFavorites("",
                                        "", itemId);
                                break;
                            default:
                                break;
                        }
                        break;
                    case DELETE_FROM_FAVORITE:
                        switch (itemType) {
                            case ALBUM:
                                succeeded = qobuzClient.removeFromFavorites(
                                        "", itemId, "");
                                break;
                            case ARTIST:
                                succeeded = qobuzClient.removeFromFavorites(
                                        itemId, "", "");
                                break;
                            case TRACK:
                                succeeded = qobuzClient.removeFromFavorites(
                                        "", "", itemId);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            } catch (QobuzException qobuzEx) {
                qobuzEx.printStackTrace();
                returnValue = qobuzEx.getErrorEnum();
            }
            return returnValue;
        }

        @Override
        protected void onPostExecute(QobuzErrorCode qobuzErrorCode) {
            // Removes itself first, so the key is free for another toggle of the same item.
            favoriteTasks.remove(updateKey(itemId, itemType.toString()));

            Context context = contextRef.get();
            LocalBroadcastManager broadcastManager = context != null
                    ? LocalBroadcastManager.getInstance(context) : null;

            // A success code only means no exception was thrown; succeeded carries the call's own
            // result.
            if (qobuzErrorCode == QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS) {
                switch (action) {
                    case ADD_TO_FAVORITE:
                        if (context != null) {
                            if (succeeded) {
                                // addedMessage and removedMessage are format strings that take the
                                // item name.
                                Toast.makeText(context,
                                    String.format(addedMessage, itemName), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context, favoriteFailedMessage, Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                    case DELETE_FROM_FAVORITE:
                        // Confirmation toast for items removed from favorites
                        if (context != null) {
                            if (succeeded) {
                                Toast.makeText(context, String.format(removedMessage, itemName), Toast.LENGTH_SHORT).show();
                            }
                        }
                        // Broadcast to the Favorites pages to refresh their content
                        Intent playFiIntent = new Intent();
                        // This broadcast goes out whenever the call returned without exception,
                        // even when succeeded is false.
                        if (itemType == FavoriteType.ARTIST) {
                            playFiIntent.setAction("com.solrovia.playfi.qobuz.update_favorite_artists");
                        } else if (itemType == FavoriteType.ALBUM) {
                            playFiIntent.setAction("com.solrovia.playfi.qobuz.pop_album_contents");
                        }
                        if (broadcastManager != null) {
                            broadcastManager.sendBroadcast(playFiIntent);
                        }
                        break;
                    default:
                        break;
                }
            } else {
                // On an error code only adding shows a toast; a failed delete shows nothing.
                switch (action) {
                    case ADD_TO_FAVORITE:
                        if (context != null) {
                            Toast.makeText(context, favoriteFailedMessage, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

}
