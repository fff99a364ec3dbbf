package com.solrovia.playfi.deezer.ui.favorites;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.solrovia.playfi.deezer.ui.AlertDialogFragment;
import com.solrovia.playfi.deezer.ui.DeezerMainController;
import com.solrovia.playfi.deezer.ui.SuggestionStore;
import com.solrovia.playfi.sdk.deezer.DataSetKind;
import com.solrovia.playfi.sdk.deezer.DeezerErrorCode;
import com.solrovia.playfi.sdk.deezer.DeezerException;
import com.solrovia.playfi.sdk.deezer.DeezerService;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A helper for managing the favorites tasks queue.
 */
public class FavoriteActions {
    /**
     * Held weakly so queued tasks do not keep the context alive; each task re-reads it on
     * completion and skips toasts and dialogs once it has been cleared.
     */
    private final WeakReference<Context> contextRef;

    /**
     * Labels and messages are resolved once here, so they follow the locale in effect when this
     * helper was built.
     */
    private final String addFavoriteLabel;
    private final String removeFavoriteLabel;
    private final String favoriteAddedMessage;
    private final String alreadyFavoriteMessage;
    private final String removedFromPlaylistMessage;

    private final DeezerService deezerManager = DeezerService.getInstance();

    /**
     * Keyed by favoriteUpdateKey(trackId) in insertion order; a second request for the same id
     * replaces the map entry, though the earlier task still runs.
     */
    private final Map<String, BaseFavoriteTask> pendingTasks = new LinkedHashMap<>(); // Our pending tasks

    public FavoriteActions(Context context) {
        contextRef = new WeakReference<>(context);


        Resources res = context.getResources();
        addFavoriteLabel = res.getString(R.string.Add_To_Favorites);
        removeFavoriteLabel = res.getString(R.string.Remove_From_Favorites);
        favoriteAddedMessage = res.getString(R.string.Track_Name_Was_Successfully_Added_To_Your_Favorite_Tracks);
        alreadyFavoriteMessage = res.getString(R.string.Track_Name_Is_Already_Saved_In_Your_Favorite_Track_List);
        removedFromPlaylistMessage = res.getString(R.string.Tidal_String_Removed_From_Playlist);
    }

    /**
     * Initiates a favorite track update request.
     *
     * @param trackId      The track id.
     * @param trackName    The trackname used for toast if successful.
     * @param favoriteText Must match the add or remove favorites label, otherwise nothing is done.
     */
    public void toggleFavoriteTrack(final long trackId, final String trackName, final String favoriteText) {
        // The comparison ignores case; a null favoriteText throws NullPointerException here rather
        // than falling through to the no-op.
        final boolean value;
        if (favoriteText.equalsIgnoreCase(addFavoriteLabel)) {
            value = true;
        } else if (favoriteText.equalsIgnoreCase(removeFavoriteLabel)) {
            value = false;
        } else {
            return; // Incorrect state or context menu item - no-op.
        }

        // Registered before it starts, so the entry exists when the task's onPostExecute removes
        // it.
        TrackFavoriteTask task = new TrackFavoriteTask(value, trackId, trackName);
        pendingTasks.put(favoriteUpdateKey(trackId), task);
        task.execute();
    }

    /**
     * Broadcasts a request to retrieve the users playlists and display them in a dialog box.
     *
     * @param trackId            The track id to add.
     * @param trackName          The track name to display in the dialog title.
     * @param localBroadcastMngr The local broadcast manager.
     */
    public void broadcastAddToPlaylistDialog(long trackId, String trackName, LocalBroadcastManager localBroadcastMngr) {
        Intent intent = new Intent();
        // These extra keys must match the ones the add-to-playlist receiver reads.
        intent.putExtra("com.solrovia.playfi.deezer.extra.track_id", trackId);
        intent.putExtra("com.solrovia.playfi.deezer.extra.track_name", trackName);

        intent.setAction("com.solrovia.playfi.deezer.add_to_playlist_dialog_fragment");
        localBroadcastMngr.sendBroadcast(intent);
    }

    /**
     * Initiates a remove track from playlist request.
     *
     * @param trackId      The track id to remove.
     * @param playlistId   The playlist id to remove from.
     * @param trackName    The track name to display a remove success message toast.
     * @param playlistName The playlist name to display a remove success message toast.
     */
    public void removeTrackFromPlaylist(long trackId, long playlistId, String trackName, String playlistName) {
        RemoveTrackFromPlaylistTask task = new RemoveTrackFromPlaylistTask(trackId, playlistId, trackName, playlistName);
        pendingTasks.put(favoriteUpdateKey(trackId), task);
        task.execute();
    }

    /**
     * Broadcasts a request to launch the artist detail screen.
     *
     * @param artistId           The artist id.
     * @param artistName         The artist name to display in the action bar.
     * @param numberOfAlbums     The number of artist albums.
     * @param imageUrl           The image url for the artist.
     * @param localBroadcastMngr the local broadcast manager.
     */
    public void broadcastLaunchArtistTracks(long artistId, String artistName, int numberOfAlbums, String imageUrl,
                                            LocalBroadcastManager localBroadcastMngr) {
        // The action goes in through the constructor here instead of setAction; the resulting
        // intent is the same.
        Intent intent = new Intent("com.solrovia.playfi.deezer.launch_artist_tracks");
        intent.putExtra("com.solrovia.playfi.deezer.extra.artist_id", artistId);
        intent.putExtra("com.solrovia.playfi.deezer.extra.artist_name", artistName);
        intent.putExtra("com.solrovia.playfi.deezer.extra.artist_number_of_albums", numberOfAlbums);
        intent.putExtra("com.solrovia.playfi.deezer.extra.artist_image_url", imageUrl);

        localBroadcastMngr.sendBroadcast(intent);
    }

    /**
     * Helper function to start the fragment which gets the tracks associated to the album.
     *
     * @param albumId                  The album ID associated to the album contents.
     * @param albumName                The album name displayed in the action bar.
     * @param albumImageUrl            The album image url.
     * @param albumBackgroundImageUrl  The album background image.
     * @param albumArtistName          The album artist.
     * @param local_broadcast_manager  The broadcast manager to use.
     */
    public void broadcastOpenAlbum(long albumId, String albumName, String albumImageUrl, String albumBackgroundImageUrl, String albumArtistName, LocalBroadcastManager local_broadcast_manager) {

        Intent intent = new Intent("com.solrovia.playfi.deezer.album_contents_fragment");

        // putExtras copies the bundle's entries into the intent, so receivers read these keys just
        // as if putExtra had been used.
        Bundle bundle = new Bundle();
        bundle.putLong("com.solrovia.playfi.deezer.extra.album_id", albumId);
        bundle.putString("com.solrovia.playfi.deezer.extra.album_name", albumName);
        bundle.putString("com.solrovia.playfi.deezer.extra.album_image_url", albumImageUrl);
        bundle.putString("com.solrovia.playfi.deezer.extra.album_background_image_url", albumBackgroundImageUrl);
        bundle.putString("com.solrovia.playfi.deezer.extra.artist_name", albumArtistName);

        intent.putExtras(bundle);

        local_broadcast_manager.sendBroadcast(intent);
    }

    /**
     * Determine the item id of the item being updated. This key is used for tracking the queue.
     *
     * @param itemId The item id to uniquely identify the item from its class.
     * @return A String identifying the unique tracking key.
     */
    private String favoriteUpdateKey(long itemId) {
        // Example: itemId 42 gives "deezerFavoriteUpdate-42". Only the id goes into the key, so
        // any two tasks for the same id share one entry.
        return "deezerFavoriteUpdate-" + itemId;
    }

    /**
     * Base task for the favorite updates, run with a fixed priority.
     */
    private abstract class BaseFavoriteTask extends PriorityAsyncTask<Void, Void, DeezerErrorCode> {
        @Override
        protected int getPriority() {
            // All favorite and playlist-edit tasks run at priority 4; how that ranks against other
            // tasks is up to PriorityAsyncTask.
            return 4;
        }
    }

    /**
     * An AsyncTask to perform the favorite track update.
     */
    private class TrackFavoriteTask extends BaseFavoriteTask {
        private final long trackId;
        private final String trackName;
        private boolean favoriteSucceeded;
        private com.solrovia.playfi.sdk.deezer.Error favoriteError;

        public TrackFavoriteTask(boolean favorite, long trackId, String trackName) {
            this.trackId = trackId;
            this.trackName = trackName;
        }

        @Override
        protected DeezerErrorCode doInBackground(Void... voids) {
            // Stays success unless a DeezerException is thrown, in which case favoriteSucceeded
            // keeps its default of false.
            DeezerErrorCode errorCode = DeezerErrorCode.PLAYFI_DEEZER_SUCCESS;

            try {
                // Update the favorite status.
                favoriteSucceeded = deezerManager.removeFavoriteTrack(trackId, DataSetKind.DeezerMediaKind.TRACK);
            } catch (DeezerException exception) {
                // The enum picks the branch in onPostExecute; the raw error is kept so its
                // numeric code can be checked there.
                errorCode = exception.getErrorEnum();
                favoriteError = exception.getError();
            }
            return errorCode;
        }

        @Override
        protected void onPostExecute(DeezerErrorCode errorCode) {
            // Removed before the context check, so the entry is dropped even when the context is
            // gone.
            pendingTasks.remove(favoriteUpdateKey(trackId));

            Context c = contextRef.get();

            if (errorCode == DeezerErrorCode.PLAYFI_DEEZER_SUCCESS) {
                // Marks these screens in the suggestion store; their refresh and receivers reload
                // from the server only when removeItem reports the mark.
                SuggestionStore ss = DeezerMainController.getInstance().getSuggestionStore();
                ss.addItem("FavoriteAlbumsFragment");
                ss.addItem("AlbumContentsFragment");
                ss.addItem("FavoritePlaylistsFragment");

                // A success code with a false result from the service shows no toast.
                if (null != c && favoriteSucceeded) {
                    Toast.makeText(c, String.format(favoriteAddedMessage, trackName), Toast.LENGTH_SHORT).show();
                }
            } else if (errorCode == DeezerErrorCode.PLAYFI_DEEZER_JSON_ERROR) {
                // Only a JSON error carrying code 801 raises the dialog; any other JSON error
                // shows nothing, not even the generic toast.
                if (null != favoriteError && favoriteError.getCode() == 801L && null != c) {
                    // If the song is already a favorite, we will show an alert dialog that tells the user accordingly.
                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(c);

                    Intent intent = new Intent();
                    // Extras read by the alert dialog receiver; the task enum tells it which
                    // follow-up to run.
                    intent.putExtra("alert_dialog_title", trackName);
                    intent.putExtra("alert_dialog_message", String.format(alreadyFavoriteMessage, trackName));
                    intent.putExtra("alert_dialog_positive_button_text", c.getString(R.string.OK));
                    intent.putExtra("alert_dialog_task_enum", AlertDialogFragment.AlertTask.TRACK_ALREADY_FAVORITED);

                    intent.setAction("com.solrovia.playfi.deezer.launch_alert_dialog");
                    localBroadcastManager.sendBroadcast(intent);
                }
            } else if (null != c) {
                // Every other failure shows the enum's string form as the toast text.
                Toast.makeText(c, errorCode + "", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * An AsyncTask to perform the playlist remove track task.
     */
    private class RemoveTrackFromPlaylistTask extends BaseFavoriteTask {
        private final long playlistId;
        private String playlistName; // Title of the playlist if it's a custom playlist.
        private final long trackId;
        private final String trackName;
        private boolean removed;

        /**
         * Instantiates a new Remove track from playlist task.
         *
         * @param trackId      The track id to remove.
         * @param playlistId   The playlist id to remove from.
         * @param trackName    The track name to display as success message.
         * @param playlistName The playlist name to display as success message.
         */
        RemoveTrackFromPlaylistTask(long trackId, long playlistId, String trackName, String playlistName) {
            this.trackId = trackId;
            this.trackName = trackName;

            this.playlistId = playlistId;
            this.playlistName = playlistName;
        }

        @Override
        protected DeezerErrorCode doInBackground(Void... voids) {
            // Stays success unless a DeezerException is thrown, in which case removed keeps its
            // default of false.
            DeezerErrorCode errorCode = DeezerErrorCode.PLAYFI_DEEZER_SUCCESS;
            try {
                // Remove from playlist.
                removed = deezerManager.removeFromPlaylist(trackId, playlistId);
            } catch (DeezerException e) {
                errorCode = e.getErrorEnum();
            }
            return errorCode;
        }

        @Override
        protected void onPostExecute(DeezerErrorCode errorCode) {
            // Removed before the context check, so the entry is dropped even when the context is
            // gone.
            pendingTasks.remove(favoriteUpdateKey(trackId));

            Context c = contextRef.get();

            if (errorCode == DeezerErrorCode.PLAYFI_DEEZER_SUCCESS) {
                SuggestionStore ss = DeezerMainController.getInstance().getSuggestionStore();
                // The contents screen is marked per playlist, keyed by the id in string form.
                ss.addItem("PlaylistContentsFragment", String.valueOf(playlistId));
                ss.addItem("FavoritePlaylistsFragment");


                // Both the toast and the update broadcast need a live context and a true result
                // from the service.
                if (null != c && removed) {
                    LocalBroadcastManager manager = LocalBroadcastManager.getInstance(c);
                    Toast.makeText(c, String.format(removedFromPlaylistMessage, trackName, playlistName), Toast.LENGTH_SHORT).show();

                    // Tells the playlist screens that the playlist tracks changed.
                    Intent intent = new Intent();
                    // MyPlaylistsFragment listens for this action and reloads if the
                    // FavoritePlaylistsFragment mark set above is still present.
                    intent.setAction("com.solrovia.playfi.deezer.update_playlist_tracks");
                    manager.sendBroadcast(intent);
                }
            } else if (null != c) {
                Toast.makeText(c, errorCode + "", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
