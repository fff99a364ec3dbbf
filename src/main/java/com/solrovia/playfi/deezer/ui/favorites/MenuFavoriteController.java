/*
 * Drives a favorite toggle menu item for Deezer tracks, albums and artists, keeping its icon,
 * title and enabled state in step with background service calls. addFavorite, and
 * setFavoriteForArtistRadio when artist radio is available, start a FavoriteLookupTask that sets
 * the item's first icon and title. toggleFavorite reads the current title to choose a direction
 * and starts a FavoriteUpdateTask. Both paths first swap the item's action view for a progress
 * layout and disable it, and the task's onPostExecute restores the item on success. The title each
 * task writes back is what the next toggleFavorite call reads.
 */
package com.solrovia.playfi.deezer.ui.favorites;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import android.widget.Toast;

import com.solrovia.playfi.deezer.ui.DeezerMainController;
import com.solrovia.playfi.sdk.deezer.Artist;
import com.solrovia.playfi.sdk.deezer.DataSetKind;
import com.solrovia.playfi.sdk.deezer.DeezerErrorCode;
import com.solrovia.playfi.sdk.deezer.DeezerException;
import com.solrovia.playfi.sdk.deezer.DeezerService;
import com.solrovia.playfi.widget.ActionViewHelper;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

public class MenuFavoriteController extends ActionViewHelper {

    // DIscover what type of favorite we are dealing with.
    public enum FavoriteType {
        TRACK,
        ALBUM,
        ARTIST
    }

    /**
     * Lookup and update tasks use different key prefixes, so both can be held for the same id at
     * once.
     */
    private final Map<String, MenuFavoriteTaskBase> pendingTasks = new LinkedHashMap<>();          // This holds refs to the pending tasks.

    /**
     * Both labels are written to the menu item title by the tasks and compared with it, ignoring
     * case, in toggleFavorite. The four messages are format strings filled with the item name.
     */
    private final String addLabel;
    private final String removeLabel;
    private final String albumAddedMessage;
    private final String albumRemovedMessage;
    private final String artistAddedMessage;
    private final String artistRemovedMessage;

    /**
     * Weak so tasks do not keep the context alive; only FavoriteUpdateTask reads it, for toasts
     * and the local broadcast manager.
     */
    private final WeakReference<Context> contextRef;
    private final DeezerService deezerFavorites;

    public MenuFavoriteController(Context context) {
        contextRef = new WeakReference<>(context);
        deezerFavorites = DeezerService.getInstance();
        Resources resources = context.getResources();
        addLabel = resources.getString(R.string.Add_To_Favorites);
        removeLabel = resources.getString(R.string.Remove_From_Favorites);
        albumAddedMessage = resources.getString(R.string.Album_Name_Was_Successfully_Added_To_Your_Favorite_Albums);
        albumRemovedMessage = resources.getString(R.string.Was_Successfully_Removed_From_Your_Favorite_Albums);
        artistAddedMessage = resources.getString(R.string.Artist_Name_Was_Successfully_Added_To_Your_Favorite_List);
        artistRemovedMessage = resources.getString(R.string.Was_Successfully_Removed_From_Your_Favorite_Artist);
    }

    /**
     * With no artist radio available, the item is set straight to addLabel with the active icon,
     * with no task and no change to its enabled state or action view. Otherwise it goes through
     * the same lookup as addFavorite.
     */
    public void setFavoriteForArtistRadio(long artistId, MenuItem menuItem, FavoriteType favoriteType, Context context, Artist artist, LocalBroadcastManager lbManager) {
        if(artist.isArtistRadioAvailable()) {
            addFavorite(artistId, menuItem, favoriteType, context);
        } else {
            menuItem.setTitle(addLabel);
            menuItem.setIcon(R.drawable.deezer_subheader_favorite_active);
        }
    }

    /**
     * Shows progress and disables the item until FavoriteLookupTask finishes. Only a success
     * result turns it back on and removes the progress view; any other result, a non-positive
     * mediaId included, leaves the item disabled with progress showing.
     */
    public void addFavorite(long mediaId, MenuItem menuItem, FavoriteType favoriteType, Context context) {
        setActionView(menuItem, context, R.layout.actionbar_progress);
        menuItem.setEnabled(false);

        FavoriteLookupTask task = new FavoriteLookupTask(menuItem, mediaId, favoriteType);
        pendingTasks.put(lookupKey(mediaId), task);
        task.execute();
    }

    /**
     * The direction comes from the item's current title, which must be non-null and must match
     * addLabel or removeLabel ignoring case; otherwise the method returns before touching the
     * item. mediaTitle is only the name shown in toasts.
     */
    public void toggleFavorite(long mediaId, String mediaTitle, boolean popAlbumContent, MenuItem menuItem, FavoriteType favoriteType, Context context) {
        String selectionString = menuItem.getTitle().toString();
        boolean isFav;
        if (selectionString.equalsIgnoreCase(addLabel)) {
            isFav = true;
        } else if (selectionString.equalsIgnoreCase(removeLabel)) {
            isFav = false;
        } else {
            return;
        }
        setActionView(menuItem, context, R.layout.actionbar_progress);
        menuItem.setEnabled(false);

        FavoriteUpdateTask task = new FavoriteUpdateTask(menuItem, mediaTitle, popAlbumContent, mediaId, isFav, favoriteType);
        pendingTasks.put(updateKey(mediaId), task);
        task.execute();

        // Recorded as soon as the task starts, before its result is known: TRACK adds
        // MyMp3Fragment, ALBUM adds FavoriteAlbumsFragment, and ARTIST adds nothing.
        switch (favoriteType) {
            case TRACK: {
                DeezerMainController.getInstance().getSuggestionStore().addItem("MyMp3Fragment");
            }
            break;
            case ALBUM: {
                DeezerMainController.getInstance().getSuggestionStore().addItem("FavoriteAlbumsFragment");
            }
            break;
            default:
                break;
        }
    }

    /**
     * For id 42 the keys are "deezerFavoriteLookup-42" and "deezerFavoriteUpdate-42"; the favorite
     * type is not part of the key.
     */
    private String lookupKey(long mediaId) { return "deezerFavoriteLookup-" + mediaId; }

    private String updateKey(long mediaId) { return "deezerFavoriteUpdate-" + mediaId; }

    private abstract class MenuFavoriteTaskBase extends PriorityAsyncTask<Void, Void, DeezerErrorCode> {

        @Override
        protected int getPriority() { return 4; }
    }

    /**
     * Sends one favorite change for a single item off the UI thread, then reflects the outcome on
     * the menu item in onPostExecute.
     */
    private class FavoriteUpdateTask extends MenuFavoriteTaskBase {

        /**
         * Weak so the task does not keep the menu item alive; if it is gone, onPostExecute updates
         * nothing on it.
         */
        private final WeakReference<MenuItem> menuItemRef;
        private final long itemId;
        private final boolean removing;
        /**
         * Written on the background thread and read in onPostExecute. It stays false if the call
         * throws or mediaType falls to default.
         */
        private boolean updateSucceeded;
        private final String itemName;
        private final FavoriteType mediaType;
        /**
         * Read only on the non-removing success path, where true sends the pop_album_contents
         * broadcast.
         */
        private boolean popAlbumContents;

        public FavoriteUpdateTask(MenuItem menuItem, String itemName, boolean popAlbumContents, long itemId, boolean add, FavoriteType mediaType) {
            super();
            this.menuItemRef = new WeakReference<>(menuItem);
            this.itemId = itemId;
            // Receives toggleFavorite's isFav, which is true when the title matched addLabel, so
            // removing is true on that path.
            this.removing = add;
            this.itemName = itemName;
            this.mediaType = mediaType;
            this.popAlbumContents = popAlbumContents;
        }

        @Override
        protected DeezerErrorCode doInBackground(Void... params) {

            DeezerErrorCode error = DeezerErrorCode.PLAYFI_DEEZER_SUCCESS;
            try {
                // removing picks removeFavoriteTrack and otherwise toggleFavoriteTrack, each with
                // the media kind for mediaType. The exception is not printed here; only its enum
                // is kept.
                if (removing) {
                    switch (mediaType) {
                        case TRACK: {
                            updateSucceeded = deezerFavorites.removeFavoriteTrack(itemId, DataSetKind.DeezerMediaKind.TRACK);
                            break;
                        }

                        case ALBUM: {
                            updateSucceeded = deezerFavorites.removeFavoriteTrack(itemId, DataSetKind.DeezerMediaKind.ALBUM);
                            break;
                        }

                        case ARTIST: {
                            updateSucceeded = deezerFavorites.removeFavoriteTrack(itemId, DataSetKind.DeezerMediaKind.ARTIST);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                } else {
                    switch (mediaType) {
                        case TRACK: {
                            updateSucceeded = deezerFavorites.toggleFavoriteTrack(itemId, DataSetKind.DeezerMediaKind.TRACK);
                            break;
                        }

                        case ALBUM: {
                            updateSucceeded = deezerFavorites.toggleFavoriteTrack(itemId, DataSetKind.DeezerMediaKind.ALBUM);
                            break;
                        }

                        case ARTIST: {
                            updateSucceeded = deezerFavorites.toggleFavoriteTrack(itemId, DataSetKind.DeezerMediaKind.ARTIST);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            } catch (DeezerException e) {
                error = e.getErrorEnum();
            }
            return error;
        }

        @Override
        protected void onPostExecute(DeezerErrorCode result) {
            // Only the update key is removed, so a lookup entry for the same id stays in the map.
            pendingTasks.remove(updateKey(itemId));
            Context context = contextRef.get();
            if (result == DeezerErrorCode.PLAYFI_DEEZER_SUCCESS) {
                LocalBroadcastManager lbManager = LocalBroadcastManager.getInstance(context);
                MenuItem menuItem = menuItemRef.get();
                // A false updateSucceeded turns the item back on and removes the progress view,
                // but leaves its icon and title unchanged.
                if (menuItem != null) {
                    menuItem.setEnabled(true);
                    MenuItemCompat.setActionView(menuItem, null);
                    if (updateSucceeded) {
                        // Trace: a title matching addLabel gives removing true, so success sets
                        // the inactive icon, shows the added message for albums and artists, and
                        // retitles the item removeLabel. The next toggle then matches removeLabel
                        // and takes the else branch, back to the active icon and addLabel.
                        if (removing) {
                            menuItem.setIcon(R.drawable.deezer_subheader_favorite_inactive);
                            if (context != null) {
                                switch (mediaType) {
                                    case ALBUM: {
                                        Toast.makeText(context, String.format(albumAddedMessage, itemName), Toast.LENGTH_SHORT).show();
                                        break;
                                    }

                                    case ARTIST: {
                                        Toast.makeText(context, String.format(artistAddedMessage, itemName), Toast.LENGTH_SHORT).show();
                                        break;
                                    }
                                    // Tracks get no toast in either branch; only their icon and
                                    // title change.
                                    default: {
                                        break;
                                    }
                                }
                            }
                        } else {
                            // Sent only when the caller asked for it through popAlbumContent, and
                            // before the icon changes.
                            if(popAlbumContents) {
                                Intent intent = new Intent();
                                intent.setAction("com.solrovia.playfi.deezer.pop_album_contents");
                                lbManager.sendBroadcast(intent);
                            }
                            menuItem.setIcon(R.drawable.deezer_subheader_favorite_active);
                            if (context != null) {
                                switch (mediaType) {
                                    case ALBUM: {
                                        Toast.makeText(context, String.format(albumRemovedMessage, itemName), Toast.LENGTH_SHORT).show();
                                        break;
                                    }

                                    case ARTIST: {
                                        Toast.makeText(context, String.format(artistRemovedMessage, itemName), Toast.LENGTH_SHORT).show();
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                            }
                        }
                        // Set after both branches so the title matches the icon just chosen:
                        // inactive goes with removeLabel, active with addLabel.
                        menuItem.setTitle(removing ? removeLabel : addLabel);
                    }
                }
            } else {
                // Failures show the error enum's string form and leave the item disabled with the
                // progress view.
                if (context != null) {
                    Toast.makeText(context, "" + result, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Reads an item's favorite state in the background and sets the menu item's icon and title
     * from it, with no toasts or broadcasts.
     */
    private class FavoriteLookupTask extends MenuFavoriteTaskBase {

        private final WeakReference<MenuItem> menuItemRef;
        private final long itemId;
        private final FavoriteType mediaType;
        private boolean isFavorite;

        public FavoriteLookupTask(MenuItem menuItem, long itemId, FavoriteType mediaType) {
            super();
            this.menuItemRef = new WeakReference<>(menuItem);
            this.itemId = itemId;
            this.mediaType = mediaType;
        }

        @Override
        protected DeezerErrorCode doInBackground(Void... params) {

            DeezerErrorCode error = DeezerErrorCode.PLAYFI_DEEZER_SUCCESS;
            try {
                // A non-positive id skips the service and returns INVALID_PARAMS, which
                // onPostExecute ignores.
                if(itemId > 0) {
                    switch (mediaType) {
                        case TRACK: {
                            // The boolean from addFavoriteTrack is taken as the favorite state; a
                            // type that falls to default leaves isFavorite false.
                            isFavorite = deezerFavorites.addFavoriteTrack(itemId, DataSetKind.DeezerMediaKind.TRACK);
                            break;
                        }

                        case ALBUM: {
                            isFavorite = deezerFavorites.addFavoriteTrack(itemId, DataSetKind.DeezerMediaKind.ALBUM);
                            break;
                        }

                        case ARTIST: {
                            isFavorite = deezerFavorites.addFavoriteTrack(itemId, DataSetKind.DeezerMediaKind.ARTIST);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                } else {
                    error = DeezerErrorCode.PLAYFI_DEEZER_INVALID_PARAMS;
                }
            } catch (DeezerException e) {
                error = e.getErrorEnum();
            }
            return error;
        }

        @Override
        protected void onPostExecute(DeezerErrorCode result) {
            // Only a success result touches the menu item; any other code just drops the lookup
            // key.
            pendingTasks.remove(lookupKey(itemId));
            if (result == DeezerErrorCode.PLAYFI_DEEZER_SUCCESS) {
                MenuItem menuItem = menuItemRef.get();
                if (menuItem != null) {
                    menuItem.setEnabled(true);
                    MenuItemCompat.setActionView(menuItem, null);
                    // true gives the inactive icon with removeLabel and false the active icon with
                    // addLabel, the same pairs FavoriteUpdateTask writes, so a later
                    // toggleFavorite reads a title it accepts.
                    if (isFavorite) {
                        menuItem.setIcon(R.drawable.deezer_subheader_favorite_inactive);
                    } else {
                        menuItem.setIcon(R.drawable.deezer_subheader_favorite_active);
                    }

                    menuItem.setTitle(isFavorite ? removeLabel : addLabel);
                }
            }
        }
    }
}
