/*
 * Runs background tasks that look up whether a track is a favorite and that add or remove it. Each
 * pending task is kept in a map under a lookup or update prefix plus the track string.
 * checkFavorite's task sets a menu item's title to the add or remove label. updateFavorite picks
 * add or remove by comparing the menu text with those labels, and on success its task resets two
 * MyMusic fragments, shows a toast and broadcasts a change. Tasks remove their entries when they
 * finish, and cancelAll cancels and forgets every pending one. The context and menu item are held
 * weakly, so their UI updates are skipped once either is collected.
 */
package com.solrovia.playfi.qqmusic.ui.favorites;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.Toast;

import com.solrovia.playfi.qqmusic.ui.FragmentNavigator;
import com.solrovia.playfi.sdk.playback.LibraryManager;
import com.solrovia.playfi.sdk.playback.OperationResult;
import com.solrovia.playfi.sdk.playback.QQMusicException;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The favorites manager handles checking status and adding/removing favorites.
 */
public class FavoritesManager {

    /**
     * A new task for the same key replaces the map entry without cancelling the older task.
     */
    private Map<String, BaseFavoriteTask> tasks = new LinkedHashMap<String, BaseFavoriteTask>();
    /**
     * Held weakly so pending tasks do not keep the context alive; it is checked for null before
     * each toast or broadcast.
     */
    private final WeakReference<Context> contextRef;
    private LibraryManager manager = LibraryManager.getInstance();
    private final String removeFavoriteLabel;
    private final String addedMessage;
    private final String removedMessage;
    private final String addFavoriteLabel;


    public FavoritesManager(Context context) {
        contextRef = new WeakReference<Context>(context);

        Resources res = context.getResources();
        // The labels are read once here; updateFavorite compares menu text against these exact
        // strings, and the lookup task sets them as titles.
        addFavoriteLabel = res.getString(R.string.QQMusic_Add_To_Favorite);
        removeFavoriteLabel = res.getString(R.string.QQMusic_Remove_From_Favorite);
        addedMessage = res.getString(R.string.Tidal_String_Added_To_Favorite);
        removedMessage = res.getString(R.string.Tidal_String_Removed_From_Favorite);
    }

    public void cancelAll() {
        Collection<BaseFavoriteTask> values = tasks.values();
        if (values != null) {
            for (BaseFavoriteTask task : values) {
                // Cancelling with true allows a running background call to be interrupted; the map
                // is cleared afterwards whether or not each cancel succeeds.
                task.cancel(true);
            }
        }
        tasks.clear();
    }

    public void checkFavorite(String songName, MenuItem item) {
        FavoriteLookupTask task = new FavoriteLookupTask(item, songName);
        tasks.put(lookupKey(songName), task);
        task.execute();
    }

    private String lookupKey(String songName) {
        return "qqMusicFavoriteLookup-" + songName;
    }

    public void cancelLookup(String songName) {
        // A task is cancelled and removed only if one is registered under this track's lookup key.
        if (tasks.containsKey(lookupKey(songName))) {
            BaseFavoriteTask task = tasks.get(lookupKey(songName));
            if (task != null) {
                task.cancel(true);
            }
            tasks.remove(lookupKey(songName));
        }
    }

    /**
     * Updates the favorite status of a track. Whether the track is added to or removed from the favorites depends on the
     * current text of the menu item.
     *
     * @param songId                  The id of the track whose favorite status to update.
     * @param songName                The name of the track, shown in the result message.
     * @param menuItemText            The current text of the menu item, used to determine if we are currently adding or removing a favorite.
     */
    public void updateFavorite(final String songId, String songName, String menuItemText) {
        final boolean isAdd;
        // The comparison ignores case; text that matches neither label changes nothing and starts
        // no task.
        if (menuItemText.equalsIgnoreCase(addFavoriteLabel)) {
            isAdd = true;
        } else if (menuItemText.equalsIgnoreCase(removeFavoriteLabel)) {
            isAdd = false;
        } else {
            return;
        }

        UpdateFavoriteTask task = new UpdateFavoriteTask(songId, isAdd, songName);
        // Keyed by songId through updateKey, which the task calls again on completion to remove
        // its entry.
        tasks.put(updateKey(songId), task);
        task.execute();
    }

    private String updateKey(String songName) {
        return "qqMusicFavoriteUpdate-" + songName;
    }

    /**
     * AsyncTask which updates the favorite status for a track.
     */
    private class UpdateFavoriteTask extends BaseFavoriteTask {

        private final boolean isAdding;
        private final String songId;
        private final String itemName;
        private boolean succeeded;

        public UpdateFavoriteTask(String id, boolean isAdd, String name) {
            isAdding = isAdd;
            songId = id;
            itemName = name;
        }

        @Override
        protected OperationResult doInBackground(Void... params) {
            // Starts as SUCCESS and changes only when a QQMusicException supplies its own result.
            OperationResult result = OperationResult.SUCCESS;
            try {
                if (isAdding) {
                    // When adding, checkAccount runs only if hasAccount reports false; otherwise
                    // succeeded stays false and the success path shows no toast.
                    if (!manager.hasAccount(songId)) {
                        succeeded = manager.checkAccount(songId);
                    }
                } else {
                    succeeded = manager.linkAccount(songId);
                }
            } catch (QQMusicException e) {
                result = e.getResult();
            }
            return result;
        }

        @Override
        protected void onPostExecute(OperationResult result) {
            // Runs on the main thread and removes the entry under this songId's update key before
            // any UI work.
            tasks.remove(updateKey(songId));

            Context context = contextRef.get();
            if (result == OperationResult.SUCCESS) {
                // Both MyMusic fragments are reset on any SUCCESS result, even when succeeded is
                // false and no toast appears.
                FragmentNavigator.getInstance().resetFragment("MyMusicFragment", null);
                FragmentNavigator.getInstance().resetFragment("MyMusicTracksFragment", null);
                if (isAdding) {
                    if (context != null && succeeded) {
                        Toast.makeText(context, String.format(addedMessage, itemName), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (context != null && succeeded) {
                        Toast.makeText(context, String.format(removedMessage, itemName), Toast.LENGTH_SHORT).show();
                    }
                }
                // The change broadcast goes out on success whether or not a toast was shown.
                if (context != null) {
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.playfi.qqmusic.add_remove_from_favorites");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            } else {
                // error toast message
                if (context != null) {
                    if (isAdding) {
                        Toast.makeText(
                                context,
                                String.format(context.getString(R.string.QQMusic_Add_To_Favorites_Failed_Message),
                                        itemName), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context,
                                String.format(context.getString(R.string.QQMusic_Remove_From_Favorites_Failed_Message),
                                        itemName), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * AsyncTask which looks up the favorite status for a track and saves it to an instance variable.
     */
    private class FavoriteLookupTask extends BaseFavoriteTask {

        private final WeakReference<MenuItem> itemRef;
        private final String songName;
        private boolean isFavorite;

        public FavoriteLookupTask(MenuItem item, String name) {
            itemRef = new WeakReference<MenuItem>(item);
            songName = name;
        }

        @Override
        protected OperationResult doInBackground(Void... params) {
            OperationResult result = OperationResult.SUCCESS;
            // A null or blank name fails with INTERNAL_ERROR without calling the manager, and the
            // menu item is left unchanged.
            if (songName != null && songName.trim().length() > 0) {
                isFavorite = manager.hasAccount(songName);
            } else {
                result = OperationResult.INTERNAL_ERROR;
            }
            return result;
        }

        @Override
        protected void onPostExecute(OperationResult result) {
            // The entry is removed only if it still points to this task, so a newer lookup for the
            // same name is kept.
            if (tasks.get(lookupKey(songName)) == this) {
                tasks.remove(lookupKey(songName));
            }

            if (result == OperationResult.SUCCESS) {
                MenuItem item = itemRef.get();
                if (item != null) {
                    item.setEnabled(true);
                    // The title offers the opposite action: a favorite shows the remove label, and
                    // anything else shows the add label.
                    item.setTitle(isFavorite ? removeFavoriteLabel : addFavoriteLabel);
                }
            }
        }
    }

    /**
     * AsyncTask which handles favorite checks and updates.
     */
    private abstract class BaseFavoriteTask extends PriorityAsyncTask<Void, Void, OperationResult> {

        @Override
        protected int getPriority() {
            // Every favorite task reports priority 4 to PriorityAsyncTask.
            return 4;
        }
    }
}
