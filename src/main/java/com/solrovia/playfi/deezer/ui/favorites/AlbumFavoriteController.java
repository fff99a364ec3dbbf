/*
 * Turns a favorites menu choice for a Deezer album into a background service call, then tells the
 * user how it went. toggleAlbumFavorite compares the chosen title with two labels loaded from
 * resources in the constructor. It then starts an AlbumFavoriteTask, which calls DeezerService off
 * the UI thread and is held in pendingTasks under a per-album key. When the task ends,
 * onPostExecute drops that key, records the favorite albums suggestion, and shows a toast or sends
 * a local broadcast for an alert dialog or a list refresh. launchArtistTracks is separate and only
 * sends a local broadcast with an artist's details.
 */
package com.solrovia.playfi.deezer.ui.favorites;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.solrovia.playfi.deezer.ui.AlertDialogFragment;
import com.solrovia.playfi.deezer.ui.DeezerMainController;
import com.solrovia.playfi.sdk.deezer.DataSetKind;
import com.solrovia.playfi.sdk.deezer.DeezerErrorCode;
import com.solrovia.playfi.sdk.deezer.DeezerException;
import com.solrovia.playfi.sdk.deezer.DeezerService;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

public class AlbumFavoriteController {

    private final DeezerService deezerFavorites;            // Service used to make favorite updates.
    private final Map<String, AlbumTaskBase> pendingTasks = new LinkedHashMap<>();          // This holds refs to the pending tasks.
    /**
     * Held weakly so a running task does not keep the context alive; when it has been cleared,
     * onPostExecute skips every toast and broadcast.
     */
    private final WeakReference<Context> contextRef;

    /**
     * The two labels are the only titles toggleAlbumFavorite accepts. The added, removed and
     * already-saved messages are format strings filled with the album title, while the
     * unable-to-remove message is shown as it is.
     */
    private final String addLabel;
    private final String deleteAlbumLabel;
    private final String albumAddedMessage;
    private final String albumRemovedMessage;
    private final String unableRemoveAlbumMessage;
    private final String albumAlreadySavedMessage;

    public AlbumFavoriteController(Context context){
        contextRef = new WeakReference<>(context);
        Resources resources = context.getResources();
        addLabel = resources.getString(R.string.Add_To_Favorites);
        deleteAlbumLabel = resources.getString(R.string.Delete_Album);
        albumAddedMessage = resources.getString(R.string.Album_Name_Was_Successfully_Added_To_Your_Favorite_Albums);
        albumRemovedMessage = resources.getString(R.string.Was_Successfully_Removed_From_Your_Favorite_Albums);
        unableRemoveAlbumMessage = resources.getString(R.string.Unable_To_Remove_Album_From_Favorite);
        albumAlreadySavedMessage = resources.getString(R.string.Album_Name_Is_Already_Saved_In_Your_Albums_Favorite_List);

        deezerFavorites = DeezerService.getInstance();
    }

    /**
     * mediaTitle must be non-null and must equal addLabel or deleteAlbumLabel exactly, case
     * included; any other title returns without a task. A title equal to addLabel makes isFav
     * true, which the task keeps in its removing field, so that path calls removeFavoriteTrack,
     * while deleteAlbumLabel leads to toggleFavoriteTrack.
     */
    public void toggleAlbumFavorite(String mediaTitle, long mediaId, String mediaName){
        // TODO: Use a strictly defined set of values to determine add/delete rather than strings?
        boolean isFav;
        if (mediaTitle.equals(addLabel)){
            isFav = true;
        } else if (mediaTitle.equals(deleteAlbumLabel)){
            isFav = false;
        } else {
            return;
        }

        AlbumFavoriteTask task = new AlbumFavoriteTask(mediaId, mediaName, isFav);
        // A second toggle for the same album replaces the map entry while the earlier task keeps
        // running, and whichever finishes first removes the shared key.
        pendingTasks.put(updateKey(mediaId), task);
        task.execute();
    }

    /**
     * Touches neither the service nor pendingTasks; it only sends the artist details on the given
     * manager under the launch_artist_tracks action.
     */
    public void launchArtistTracks(long artistId, String artistName, int numberOfArtistAlbums, String artistImageUrl, LocalBroadcastManager lbManager) {
        Intent intent = new Intent();
        intent.putExtra("com.solrovia.playfi.deezer.extra.artist_id", artistId);
        intent.putExtra("com.solrovia.playfi.deezer.extra.artist_name", artistName);
        intent.putExtra("com.solrovia.playfi.deezer.extra.artist_number_of_albums", numberOfArtistAlbums);
        intent.putExtra("com.solrovia.playfi.deezer.extra.artist_image_url", artistImageUrl);
        intent.setAction("com.solrovia.playfi.deezer.launch_artist_tracks");
        lbManager.sendBroadcast(intent);
    }

    /**
     * For mediaId 42 the key is "deezerFavoriteUpdate-42", so tasks are keyed by album id alone.
     */
    private String updateKey(long mediaId) { return "deezerFavoriteUpdate-" + mediaId; }

    private abstract class AlbumTaskBase extends PriorityAsyncTask<Void, Void, DeezerErrorCode> {

        @Override
        protected int getPriority() { return 4; }
    }

    private class AlbumFavoriteTask extends AlbumTaskBase {

        private final long albumId;
        private final String albumTitle;
        private final boolean removing;
        /**
         * Written on the background thread and read in onPostExecute. It stays false when the
         * call throws.
         */
        private boolean requestSucceeded;

        public AlbumFavoriteTask(long albumId, String albumTitle, boolean add) {
            super();
            this.albumId = albumId;
            this.albumTitle = albumTitle;
            this.removing = add;
        }

        @Override
        protected DeezerErrorCode doInBackground(Void... params) {

            // Only a DeezerException replaces this, with the exception's own enum. A false return
            // from the service still reports success and is told apart through requestSucceeded.
            DeezerErrorCode error = DeezerErrorCode.PLAYFI_DEEZER_SUCCESS;
            try {
                if (removing){
                    requestSucceeded = deezerFavorites.removeFavoriteTrack(albumId, DataSetKind.DeezerMediaKind.ALBUM);
                } else {
                    requestSucceeded = deezerFavorites.toggleFavoriteTrack(albumId, DataSetKind.DeezerMediaKind.ALBUM);
                }
            } catch (DeezerException e) {
                e.printStackTrace();
                error = e.getErrorEnum();
            }
            return error;
        }

        @Override
        protected void onPostExecute(DeezerErrorCode result) {
            // Removed before any branch, so the entry is cleared on every outcome, failure
            // included.
            pendingTasks.remove(updateKey(albumId));
            Context context = contextRef.get();
            LocalBroadcastManager lbManager = LocalBroadcastManager.getInstance(context);

            if (result == DeezerErrorCode.PLAYFI_DEEZER_SUCCESS){

                // Runs on both paths, even when requestSucceeded is false and after the context is
                // gone.
                DeezerMainController.getInstance().getSuggestionStore().addItem("FavoriteAlbumsFragment");
                if(removing) {
                    if (context != null) {
                        // On the removing path, true shows the added toast and false sends the
                        // alert dialog broadcast with the already-saved message and the
                        // TRACK_ALREADY_FAVORITED task.
                        if (requestSucceeded) {
                            Toast.makeText(context, String.format(albumAddedMessage,albumTitle), Toast.LENGTH_SHORT).show();
                        } else {
                            Intent intent = new Intent();
                            intent.putExtra("alert_dialog_title", albumTitle);
                            intent.putExtra("alert_dialog_message",String.format(albumAlreadySavedMessage, albumTitle));
                            intent.putExtra("alert_dialog_positive_button_text", context.getString(R.string.OK));
                            intent.putExtra("alert_dialog_task_enum", AlertDialogFragment.AlertTask.TRACK_ALREADY_FAVORITED);
                            intent.setAction("com.solrovia.playfi.deezer.launch_alert_dialog");
                            lbManager.sendBroadcast(intent);
                        }
                    }
                }  else {
                    if (context != null) {
                        // On this path, false shows nothing; true shows the removed toast and
                        // broadcasts update_favorite_albums.
                        if(requestSucceeded) {
                            Toast.makeText(context, String.format(albumRemovedMessage, albumTitle), Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent();
                            intent.setAction("com.solrovia.playfi.deezer.update_favorite_albums");
                            lbManager.sendBroadcast(intent);
                        }
                    }
                }
            } else {
                // Every error code shows the same fixed message, with no album title in it.
                if (context != null) {
                    Toast.makeText(context, unableRemoveAlbumMessage, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
