/*
 * Looks up and toggles whether an artist is a favorite from a menu item, and reports toggles with
 * a toast. The lookup task sets the item's title to the add or remove text, and toggleFavorite
 * reads that title to pick the direction, so a toggle does nothing unless the title matches one of
 * them. Update results reach the user through a weakly held context and, for removals, a weakly
 * held listener. Pending tasks live in one map keyed by kind and id until they finish, or until
 * cancelAll or cancelLookup removes them.
 */
package com.solrovia.playfi.tidal.ui.actions;

import android.content.Context;
import android.content.res.Resources;
import android.view.MenuItem;
import android.widget.Toast;

import com.solrovia.playfi.sdk.tidal.TidalErrorCode;
import com.solrovia.playfi.sdk.tidal.TidalException;
import com.solrovia.playfi.sdk.tidal.TidalService;
import com.solrovia.playfi.tidal.ui.TidalManager;
import com.solrovia.playfi.tidal.ui.listeners.PlaylistsListener;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

public class TidalArtistFavoriteHelper {

    private final Map<String, ArtistBaseTask> pendingTasks = new LinkedHashMap<>();

    private final TidalService api = TidalService.getInstance();

    /**
     * Held weakly so queued tasks do not keep the context reachable; toasts are skipped once it
     * has been collected.
     */
    private final WeakReference<Context> contextRef;
    private final String                 addText;
    private final String                 removeText;
    /**
     * Format patterns that String.format fills with the artist name passed to toggleFavorite.
     */
    private final String                 addedText;
    private final String                 removedText;

    public TidalArtistFavoriteHelper(Context context) {
        contextRef      = new WeakReference<>(context);

        Resources res = context.getResources();

        addText = res.getString(R.string.Tidal_Add_To_Favorite);
        removeText = res.getString(R.string.Tidal_Remove_From_Favorite);
        addedText = res.getString(R.string.Tidal_String_Added_To_Favorite);
        removedText = res.getString(R.string.Tidal_String_Removed_From_Favorite);
    }

    public void cancelAll() {
        for (ArtistBaseTask task : pendingTasks.values()) {
            task.cancel(true);
        }
        pendingTasks.clear();
    }

    // Menu Item Favorite Stuff
    public void addFavorite(String itemId, MenuItem item) {
        ArtistLookupTask task = new ArtistLookupTask(item, itemId);
        pendingTasks.put(lookupKey(itemId), task);
        task.execute();
    }

    /**
     * Cancels and forgets only the lookup for this id; an update for the same id, stored under
     * updateKey, keeps running.
     */
    public void cancelLookup(String id) {
        if (pendingTasks.containsKey(lookupKey(id))) {
            ArtistBaseTask task = pendingTasks.get(lookupKey(id));
            if(task != null) {
                task.cancel(true);
            }
            pendingTasks.remove(lookupKey(id));
        }
    }

    /**
     * The menu item is used only for this title check; the update task never changes its title or
     * icon, so the title stays as it is until another lookup rewrites it.
     */
    public void toggleFavorite(String itemId, String name, MenuItem item, PlaylistsListener listener, boolean stopRefresh) {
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

        ArtistFavoriteUpdateTask task = new ArtistFavoriteUpdateTask(itemId, addingToFavorites, name, listener);
        pendingTasks.put(updateKey(itemId), task);
        task.execute();

        // With stopRefresh true the artists list is not marked stale; otherwise it is marked as
        // soon as the task is queued, before the service answers.
        if(!stopRefresh) {
            TidalManager.getInstance().getSettingsManager().invalidate("MyMusicArtistsFragment", null);
        }
    }

    private class ArtistLookupTask extends ArtistBaseTask {

        private final WeakReference<MenuItem>   menuItemRef;
        private final String                    itemId;
        private boolean favorited;

        public ArtistLookupTask(MenuItem item, String id) {
            menuItemRef = new WeakReference<>(item);
            itemId   = id;
        }

        @Override
        protected TidalErrorCode doInBackground(Void... params) {
            TidalErrorCode ec = TidalErrorCode.SUCCESS;
            try {
                // Null or blank ids give PLAYFI_TIDAL_INVALID_PARAMS without a service call; other
                // ids are parsed as Long.
                if (itemId != null && itemId.trim().length() > 0) {
                    favorited = api.isFavoriteArtist(Long.valueOf(itemId));
                }
                else {
                    ec = TidalErrorCode.PLAYFI_TIDAL_INVALID_PARAMS;
                }
            }
            catch (TidalException e) {
                ec = e.getErrorEnum();
            }
            return ec;
        }

        @Override
        protected void onPostExecute(TidalErrorCode result) {
            pendingTasks.remove(lookupKey(itemId));

            // Only SUCCESS touches the item, so a failed lookup leaves the old title, and a later
            // toggle follows that title.
            if (result == TidalErrorCode.SUCCESS) {
                MenuItem item = menuItemRef.get();
                if (item != null) {
                    item.setEnabled(true);
                    item.setTitle(favorited ? removeText : addText);
                }
            }
        }
    }

    private class ArtistFavoriteUpdateTask extends ArtistBaseTask {

        private final WeakReference<PlaylistsListener>  listenerRef;
        private final String                    itemId;
        private final String                    name;
        private final boolean                   add;
        /**
         * The boolean from the add or remove call; a toast is shown only when it is true.
         */
        private boolean                   succeeded;

        public ArtistFavoriteUpdateTask(String id, boolean addingFavorites, String name, PlaylistsListener listener) {
            listenerRef = new WeakReference<>(listener);
            itemId   = id;
            add = addingFavorites;
            this.name    = name;
        }

        @Override
        protected TidalErrorCode doInBackground(Void... params) {
            TidalErrorCode ec = TidalErrorCode.SUCCESS;
            try {
                if (add) {
                    succeeded = api.addArtistToFavorites(Long.valueOf(itemId));

                }
                else {
                    succeeded = api.removeArtistFromFavorites(Long.valueOf(itemId));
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

            // An error code produces no toast and no listener call. On a removal,
            // onPlaylistsLoaded runs even when the service returned false; additions never call
            // the listener.
            if (result == TidalErrorCode.SUCCESS) {
                Context context = contextRef.get();
                PlaylistsListener playlistsListener = listenerRef.get();

                if(add){
                    if(context != null && succeeded) {
                        Toast.makeText(context, String.format(addedText, name), Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    if(context != null && succeeded) {
                        Toast.makeText(context, String.format(removedText, name), Toast.LENGTH_SHORT).show();
                    }
                    if(playlistsListener != null){
                        playlistsListener.onPlaylistsLoaded();
                    }
                }
            }
        }
    }

    /**
     * Common value type for the map; both task kinds report priority 4.
     */
    private abstract class ArtistBaseTask extends PriorityAsyncTask<Void, Void, TidalErrorCode> {

        @Override
        protected int getPriority() {
            return 4;
        }
    }

    /**
     * Distinct prefixes let a lookup and an update for the same id sit in the map together.
     */
    private String updateKey(String id) {
        return "tidalFavoriteUpdate-" + id;
    }

    private String lookupKey(String id) {
        return "tidalFavoriteLookup-" + id;
    }
}
