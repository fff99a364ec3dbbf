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
import com.solrovia.playfi.sdk.juke.Link;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helper object that does all the work of updating the device's favorites and refreshing MyMusic "Tracks" and "Albums"
 * lists with the result
 */
public class FavoriteManager {
    /**
     * Keyed by updateKey(id). A repeat update for the same id replaces the entry, leaving only the
     * newest task reachable by cancelAll.
     */
    private final Map<String, BaseTask> pendingTasks = new LinkedHashMap<>();
    private final JukeService juke = JukeService.getInstance();
    private final WeakReference<Context> contextRef;
    private final String addLabel;
    private final String removeLabel;
    private final String addedMessage;
    private final String removedMessage;

    public FavoriteManager(Context mContext) {
        contextRef = new WeakReference<>(mContext);
        Resources res = mContext.getResources();
        addLabel = res.getString(R.string.Add_To_MyMusic);
        removeLabel = res.getString(R.string.Remove_From_My_Music);
        addedMessage = res.getString(R.string.Tidal_String_Added_To_Favorite);
        removedMessage = res.getString(R.string.Tidal_String_Removed_From_Favorite);
    }

    /**
     * Adds the given album or track by id to the user's favorites list. Depending on if you've passed "Add to My Music" or
     * "Remove from My Music" in the 4th parameter, this will determine whether the item is added or removed. Subsequently,
     * this updater will refresh My Music "Tracks" and "Albums" lists as required.
     *
     * @param id      Id of musical item to add or remove
     * @param trackId Track id sent along with the update broadcast after a removal
     * @param name    Description of the item to add or remove
     * @param label   Must be either {@link R.string#Add_To_MyMusic} or {@link R.string#Remove_From_My_Music}
     */
    public void updateFavorite(String id, String trackId, String name, String label) {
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

        // trackId is used only as an extra in the broadcast sent after a successful removal. It
        // may be null for additions.
        FavoriteUpdateTask task = new FavoriteUpdateTask(id, add, name, trackId);
        pendingTasks.put(updateKey(id), task);
        task.execute();
    }

    /**
     * Used to open ArtistFragment
     *
     * @param artistName         Name of artist
     * @param artistImageUrl     Image links of the artist
     * @param localBroadcastManager
     */
    public void openArtistFragment(String artistName, Link[] artistImageUrl, LocalBroadcastManager localBroadcastManager) {
        // The artist screen is always opened with is_artist_favorite set to false.
        Intent intent = new Intent("com.solrovia.playfi.juke.artist_fragment");
        intent.putExtra("com.solrovia.playfi.juke.extra.artist_name", artistName);
        intent.putExtra("com.solrovia.playfi.juke.extra.artist_url", artistImageUrl);
        intent.putExtra("com.solrovia.playfi.juke.extra.is_artist_favorite",false);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used to open AlbumFragment
     *
     * @param albumName Name of album
     * @param albumUrl  Url of a catalog album
     * @param imageUrl  Url of an image
     * @param itemId    Unique Id of the favorite album
     * @param localBroadcastManager
     */
    public void openAlbumFragment(String albumName, String artistName, String albumUrl, String imageUrl, String itemId, LocalBroadcastManager localBroadcastManager) {
        // The album is always opened as a favorite: album_track_favorite is true and itemId is
        // passed as user_favorite_album.
        Intent intent = new Intent("com.solrovia.playfi.juke.album_contents_fragment");
        intent.putExtra("com.solrovia.playfi.juke.extra.album_catalog_url", albumUrl);
        intent.putExtra("com.solrovia.playfi.juke.extra.album_track_favorite", true);
        intent.putExtra("com.solrovia.playfi.juke.extra.album_image_url", imageUrl);
        intent.putExtra("com.solrovia.playfi.juke.extra.user_favorite_album", itemId);
        intent.putExtra("com.solrovia.playfi.juke.extra.album_name", albumName);
        intent.putExtra("com.solrovia.playfi.juke.extra.artist_name", artistName);

        // Sent through the caller's LocalBroadcastManager, so it reaches only receivers registered
        // there within this process.
        localBroadcastManager.sendBroadcast(intent);
    }

    private String updateKey(String canonicalId) {
        return "jukeFavoriteUpdate-" + canonicalId;
    }

    /**
     * Cancels all pending favorite-update tasks for this updater.  It's recommended to always call this from
     * e.g. onDestroy within your fragment lifecycle.
     */
    public void cancelAll() {
        for (BaseTask task : pendingTasks.values()) {
            task.cancel(true);
        }
        pendingTasks.clear();
    }

    /**
     * Shared base so that pendingTasks can hold the update tasks and all of them run at the same
     * priority.
     */
    private abstract class BaseTask extends PriorityAsyncTask<Void, Void, JukeErrorCode> {
        @Override
        protected int getPriority() {
            return 4;
        }
    }

    private class FavoriteUpdateTask extends BaseTask {
        private final String itemId;
        private final String trackId;
        private final boolean addFlag;
        private final String displayName;
        private boolean succeeded;

        public FavoriteUpdateTask(String itemId, boolean addFlag, String displayName, String trackId) {
            super();
            this.trackId = trackId;
            this.itemId = itemId;
            this.addFlag = addFlag;
            this.displayName = displayName;
        }

        @Override
        protected JukeErrorCode doInBackground(Void... params) {
            JukeErrorCode result = JukeErrorCode.SUCCESS;

            try {
                if (addFlag) {
                    // The returned boolean only controls the toast. The refreshes and the removal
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
            // Removed first so this task's entry is dropped whatever the outcome.
            if (pendingTasks.get(updateKey(itemId)) == this) {
                pendingTasks.remove(updateKey(itemId));
            }

            Context context = contextRef.get();

            if (result == JukeErrorCode.SUCCESS) {
                // Refresh My Music > Tracks and Albums
                FragmentBackStack backstack = JukeManager.getInstance().getPlayerManager();
                // Every SUCCESS invalidates all of these lists, for both adds and removes, even
                // when the service returned false.
                backstack.invalidateFragment("MyMusicTracksFragment");
                backstack.invalidateFragment("MyMusicAlbumsFragment");
                backstack.invalidateFragment("MyMusicArtistFragment");
                backstack.invalidateFragment("ArtistAlbumsFragment");
                backstack.invalidateFragment("ArtistTracksFragment");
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

                    if (context != null) {
                        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
                        Intent intent = new Intent();
                        // Passes the track id to receivers of the update broadcast. The extra is
                        // null when no track id was given.
                        intent.putExtra("com.solrovia.playfi.juke.extra.track_id", trackId);
                        intent.setAction("com.solrovia.playfi.update_favorite_tracks");
                        localBroadcastManager.sendBroadcast(intent);
                    }

                }
            } else {
                // Show Toast
                if (context != null) {
                    // The error toast shows the error code's string form, without the item name.
                    Toast.makeText(context, "" + result, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

}
