package com.solrovia.playfi.juke.b;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import android.widget.Toast;

import com.solrovia.playfi.juke.ui.JukeManager;
import com.solrovia.playfi.juke.ui.PlaylistType;
import com.solrovia.playfi.sdk.juke.JukeErrorCode;
import com.solrovia.playfi.sdk.juke.JukeException;
import com.solrovia.playfi.sdk.juke.JukeService;
import com.solrovia.playfi.widget.ActionViewHelper;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helpful controller that does all the work of updating an action-bar MenuItem with a favorite/bookmark lookup and set/clear operation.
 */
public class FavoriteMenuController extends ActionViewHelper {
    /**
     * Chooses which service call the status lookup makes, which icon set (favorite or bookmark) is
     * shown, and which lists toggleFavorite invalidates.
     */
    public enum FavoriteKind {
        ALBUM, PLAYLIST
    }

    /**
     * Running tasks, keyed by favoriteLookupKey or favoriteUpdateKey so that cancelAll can reach
     * them. A repeat request for the same id replaces the entry, so only the newest task for that
     * key stays tracked.
     */
    private final Map<String, BaseFavoriteTask> pendingTasks = new LinkedHashMap<>();
    private final JukeService juke = JukeService.getInstance();
    /**
     * Held weakly so pending tasks do not keep the context alive. It may be null by the time a
     * task finishes.
     */
    private final WeakReference<Context> contextRef;
    private final String addFavoriteLabel;
    private final String removeFavoriteLabel;
    private final String favoriteAddedMessage;
    private final String favoriteRemovedMessage;

    public FavoriteMenuController(Context context) {
        super();
        Resources res = context.getResources();
        this.contextRef = new WeakReference<>(context);
        // Labels are read once here. toggleFavorite compares the item's title against these exact
        // strings, so the title must have been set from them, as FavoriteLookupTask does.
        this.addFavoriteLabel = res.getString(R.string.Add_To_Favorites);
        this.removeFavoriteLabel = res.getString(R.string.Remove_From_Favorites);
        this.favoriteAddedMessage = res.getString(R.string.Tidal_String_Added_To_Favorite);
        this.favoriteRemovedMessage = res.getString(R.string.Tidal_String_Removed_From_Favorite);
    }

    /**
     * Cancels all pending favorite-lookup/update tasks for this controller.  It's recommended to always call this from e.g. onDestroy within your
     * fragment lifecycle.
     */
    public void cancelAll() {
        // cancel(true) also allows interrupting a service call already in progress. The map is
        // cleared after the loop, not inside it, so it is never modified while being iterated.
        for (BaseFavoriteTask task : pendingTasks.values()) {
            task.cancel(true);
        }
        pendingTasks.clear();
    }

    /**
     * Lookups up the favorite status for the given id and updates the given MenuItem with the appropriate icon/title.
     * @param id Id of a music item to lookup
     * @param idForStatusCheck If lookup id uses 1 id for adding/removing favorite but a different id for checking favorite status
     * @param item Your action-bar MenuItem to add/change when the lookup is complete.
     * @param kindOfItem The except Kind of item to look up
     * @param context
     */
    public void lookupFavorite(String id, String idForStatusCheck, MenuItem item, FavoriteKind kindOfItem, Context context) {
        // Show the standard smooth-indeterminate progressbar which I'll change back to the bookmark icon/title when the lookup completes...
        setActionView(item, context, R.layout.actionbar_progress);
        // The item stays disabled until the lookup succeeds, so it cannot be toggled while its
        // title is not yet one of the two labels.
        item.setEnabled(false);


        // Both ids must be non-null. Otherwise the task returns PLAYFI_JUKE_INVALID_PARAMS without
        // calling the service.
        FavoriteLookupTask task = new FavoriteLookupTask(item, id, idForStatusCheck, kindOfItem);
        // Lookup and update keys carry different prefixes, so a lookup and a toggle for the same
        // id are tracked side by side instead of replacing each other.
        pendingTasks.put(favoriteLookupKey(id), task);
        task.execute();
    }

    /**
     * Adds the given tracks to their favorites location within My Music and updates the icon/title within your MenuItem.
     * @param itemId Id of a music item to add
     * @param item Your action-bar MenuItem to modify
     * @param albumImageUrl list the item is shown in; when the item is removed from that list, its content is popped
     * @param title Name of item to add to favorite
     * @param kind The kind of item to favorite/unfavorite
     * @param context
     */
    public void toggleFavorite(String itemId, MenuItem item, String albumImageUrl, String title, FavoriteKind kind, Context context) {
        // The direction is read from the current title: the "remove" label means the item is
        // already a favorite. A title matching neither label (ignoring case) makes this call
        // return with no spinner and no task.
        String label = item.getTitle().toString();

        final boolean add;
        if (label.equalsIgnoreCase(addFavoriteLabel)) {
            add = true;
        } else if (label.equalsIgnoreCase(removeFavoriteLabel)) {
            add = false;
        } else {
            return;
        }

        // Show a smooth-indeterminate progressbar instead, and once that's complete I'll restore the icon/title for remove or bookmark...
        setActionView(item, context, R.layout.actionbar_progress);
        // Prevents a second toggle for the same item from starting while this one is in flight.
        item.setEnabled(false);

        MenuItemFavoriteTask task = new MenuItemFavoriteTask(item, itemId, add, title, kind, albumImageUrl);
        pendingTasks.put(favoriteUpdateKey(itemId), task);
        task.execute();

        // These invalidations run right after the task starts, without waiting for its result. A
        // null kind throws NullPointerException here, after the task has already started.
        switch (kind) {
            case ALBUM:
                JukeManager.getInstance().getPlayerManager().invalidateFragment("MyMusicAlbumsFragment");
                JukeManager.getInstance().getPlayerManager().invalidateFragment("MyMusicTracksFragment");
                JukeManager.getInstance().getPlayerManager().invalidateFragment("MyMusicArtistFragment");
                JukeManager.getInstance().getPlayerManager().invalidateFragment("ArtistTracksFragment");
                JukeManager.getInstance().getPlayerManager().invalidateFragment("ArtistAlbumsFragment");
                break;
            case PLAYLIST:
                JukeManager.getInstance().getPlayerManager().invalidateFragment("CreatedByMeAndBookmarkedFragment");
                break;
        }
    }

    /**
     * The prefix keeps lookup entries apart from update entries in pendingTasks. For example, id
     * "42" gives "jukeFavoriteLookup-42".
     */
    private String favoriteLookupKey(String canonicalId) {
        return "jukeFavoriteLookup-"+canonicalId;
    }

    private String favoriteUpdateKey(String canonicalId) {
        return "jukeFavoriteUpdate-"+canonicalId;
    }

    /**
     * Shared base so that pendingTasks can hold both task types and all of them run at the same
     * priority.
     */
    private abstract class BaseFavoriteTask extends PriorityAsyncTask<Void, Void, JukeErrorCode> {
        @Override
        protected int getPriority() {
            return 4;
        }
    }

    /**
     * Finds whether the item is a favorite and sets the icon and title to match. The title set
     * here is what toggleFavorite later reads to choose between add and remove.
     */
    private class FavoriteLookupTask extends BaseFavoriteTask {
        private final String itemId;
        private final String idForStatusCheck;
        /**
         * Held weakly so a menu discarded before completion is not retained. A collected item is
         * simply skipped.
         */
        private final WeakReference<MenuItem> menuItemRef;
        private final FavoriteKind kind;
        private boolean favoriteState;

        public FavoriteLookupTask(MenuItem menuItem, String itemId, String idForStatusCheck, FavoriteKind kind) {
            super();
            this.menuItemRef = new WeakReference<>(menuItem);
            this.kind = kind;
            this.itemId = itemId;
            this.idForStatusCheck = idForStatusCheck;
        }

        @Override
        protected JukeErrorCode doInBackground(Void... params) {
            JukeErrorCode result = JukeErrorCode.SUCCESS;
            try {
                // Both ids are needed for the status call. A missing one is reported as an error
                // code rather than thrown.
                if (itemId != null && idForStatusCheck != null) {
                    switch (kind) {
                        case ALBUM:
                            // The boolean returned here is taken as the favorite state.
                            favoriteState = juke.containsFavoriteAlbum(itemId, idForStatusCheck);
                            break;
                        case PLAYLIST:
                            favoriteState = juke.containsFavoritePlaylist(itemId, idForStatusCheck);
                            break;
                    }
                } else {
                    result = JukeErrorCode.PLAYFI_JUKE_INVALID_PARAMS;
                }
            } catch (JukeException e) {
                // Only JukeException is turned into an error code; any other exception is not
                // caught here.
                result = e.getErrorEnum();
            }
            return result;
        }

        @Override
        protected void onPostExecute(JukeErrorCode result) {
            // Removed first so the entry is dropped whatever the outcome.
            pendingTasks.remove(favoriteLookupKey(itemId));

            if (result == JukeErrorCode.SUCCESS) {
                // Change the icon/title only for the menu item which initiated this request, if it's still visible
                MenuItem item = menuItemRef.get();
                if (item != null) {
                    item.setEnabled(true);
                    // Clearing the action view brings back the item's icon in place of the
                    // progress bar.
                    MenuItemCompat.setActionView(item, null);

                    switch (kind) {
                        case ALBUM:
                            if (favoriteState) {
                                // already a favorite,  change the icon to indicate "will remove from favorites"
                                item.setIcon(R.drawable.juke_ic_action_favorite_on);
                            } else {
                                // not a favorite, change the icon to indicate "will add to favorites"
                                item.setIcon(R.drawable.juke_ic_action_favorite_off);
                            }

                            // Change the title based on state too
                            item.setTitle(favoriteState ? removeFavoriteLabel : addFavoriteLabel);
                            // The title reads "remove" when the item is already a favorite, so the
                            // next toggleFavorite removes it, and "add" otherwise.
                            break;
                        case PLAYLIST:
                            if (favoriteState) {
                                // already a favorite, change the icon to indicate "will remove from bookmarked"
                                item.setIcon(R.drawable.juke_ic_action_bookmark_on);
                            } else {
                                // not a favorite, change the icon to indicate "will add to bookmarked"
                                item.setIcon(R.drawable.juke_ic_action_bookmark_off);
                            }

                            // Change the title based on state too
                            item.setTitle(favoriteState ? removeFavoriteLabel : addFavoriteLabel);
                            break;
                    }

                }
            }
        }
    }

    /**
     * Adds or removes one favorite, then updates the menu item and shows a toast. For removals
     * made from a matching list, it also broadcasts that the list's content should be popped.
     */
    private class MenuItemFavoriteTask extends BaseFavoriteTask {
        private final WeakReference<MenuItem> menuItemRef;
        private final String itemId;
        private final boolean addFlag;
        private final String displayName;
        private final FavoriteKind kind;
        /**
         * Receives toggleFavorite's albumImageUrl argument. It is compared below to decide whether
         * a removal sends a pop broadcast, and may be null.
         */
        private final String sourceFilter;
        private boolean favoriteResult;

        public MenuItemFavoriteTask(MenuItem menuItem, String itemId, boolean addFlag, String displayName, FavoriteKind kind, String sourceFilter) {
            super();
            this.menuItemRef = new WeakReference<>(menuItem);
            this.itemId = itemId;
            this.addFlag = addFlag;
            this.displayName = displayName;
            this.kind = kind;
            this.sourceFilter = sourceFilter;
        }

        @Override
        protected JukeErrorCode doInBackground(Void... params) {
            JukeErrorCode result = JukeErrorCode.SUCCESS;
            try {
                if (addFlag) {
                    // The boolean tells whether the change took effect. A false value with no
                    // exception still yields SUCCESS.
                    favoriteResult = juke.addFavorite(itemId);
                } else {
                    favoriteResult = juke.removeFavorite(itemId);
                }
            } catch (JukeException e) {
                result = e.getErrorEnum();
            }
            return result;
        }

        @Override
        protected void onPostExecute(JukeErrorCode result) {
            pendingTasks.remove(favoriteUpdateKey(itemId));
            // Null if the context has been collected.
            Context context = contextRef.get();
            // On SUCCESS with favoriteResult false, the item is re-enabled and its progress view
            // removed, but the icon, title and toast are left unchanged.
            if (result == JukeErrorCode.SUCCESS) {
                LocalBroadcastManager localBroadcastManager = context != null ? LocalBroadcastManager.getInstance(context) : null;


                // Change the icon/title only for the menu item which initiated this request, if it's still visible
                MenuItem item = menuItemRef.get();
                if (item != null) {
                    item.setEnabled(true);
                    MenuItemCompat.setActionView(item, null);

                    switch (kind) {
                        case ALBUM:
                            if (favoriteResult) {
                                // Change the icon after successful add/remove
                                if (addFlag) {
                                    // successfully added, change icon to indicate "will remove"
                                    item.setIcon(R.drawable.juke_ic_action_favorite_on);

                                    // Show toast
                                    if (context != null) {
                                        Toast.makeText(context, String.format(favoriteAddedMessage, displayName), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    // successfully removed, change icon to indicate "will add"
                                    if (localBroadcastManager != null && sourceFilter != null && sourceFilter.equals("user:favorite-tracks-by-album")){

                                        // The album-content pop broadcast is sent only for a
                                        // removal whose source list is
                                        // "user:favorite-tracks-by-album".
                                        Intent intent = new Intent();
                                        intent.setAction("com.solrovia.playfi.pop_album_content");
                                        localBroadcastManager.sendBroadcast(intent);
                                    }

                                    item.setIcon(R.drawable.juke_ic_action_favorite_off);

                                    // Show toast
                                    if (context != null) {
                                        Toast.makeText(context, String.format(favoriteRemovedMessage, displayName), Toast.LENGTH_SHORT).show();
                                    }
                                }

                                // Change the title to be the opposite after a successful add/remove
                                item.setTitle(addFlag ? removeFavoriteLabel : addFavoriteLabel);
                            }
                            break;
                        case PLAYLIST:
                            if (favoriteResult) {
                                // Change the icon after successful add/remove
                                if (addFlag) {
                                    // successfully added, change icon to indicate "will remove"
                                    item.setIcon(R.drawable.juke_ic_action_bookmark_on);

                                    // Show a toast
                                    if (context != null) {
                                        Toast.makeText(context, String.format(favoriteAddedMessage, displayName), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    // successfully removed, change icon to indicate "will add"
                                    if (localBroadcastManager != null && sourceFilter != null && sourceFilter.equals(PlaylistType.BOOKMARKED.toString())){
                                        // The playlist-content pop broadcast is sent only for a
                                        // removal whose source list is the bookmarked playlist
                                        // type.
                                        Intent intent = new Intent();
                                        intent.setAction("com.solrovia.playfi.pop_playlist_content");
                                        localBroadcastManager.sendBroadcast(intent);
                                    }

                                    item.setIcon(R.drawable.juke_ic_action_bookmark_off);

                                    // Show a toast
                                    if (context != null) {
                                        Toast.makeText(context, String.format(favoriteRemovedMessage, displayName), Toast.LENGTH_SHORT).show();
                                    }
                                }

                                // Change the title to be the opposite after a successful add/remove
                                item.setTitle(addFlag ? removeFavoriteLabel : addFavoriteLabel);
                            }
                            break;
                    }
                }
            } else {
                MenuItem item = menuItemRef.get();
                if (item != null) {
                    item.setEnabled(true);
                    MenuItemCompat.setActionView(item, null);
                }
                // Show toast
                if (context != null) {
                    // The error toast shows the error code's string form, without the item name.
                    Toast.makeText(context, ""+result, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
