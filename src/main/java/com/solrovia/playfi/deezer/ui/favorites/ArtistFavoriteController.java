/*
 * Turns a favorites menu choice for a Deezer artist or radio channel into a background service
 * call, then reports the result. toggleArtistFavorite checks the title against the radio add and
 * delete labels for both kinds. It then starts an ArtistFavoriteTask whose isArtist flag picks the
 * ARTIST or RADIO media kind and the matching messages. The task stays in pendingTasks under an
 * id-based key until onPostExecute removes it, records a suggestion, and shows a toast or sends a
 * local broadcast for an alert dialog or a list refresh. An exception from the service leads to a
 * failure toast for that kind.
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

public class ArtistFavoriteController {

    /**
     * Taken from the DeezerService singleton in the constructor and not assigned anywhere else.
     */
    private DeezerService deezerFavorites;
    private final Map<String, ArtistTaskBase> pendingTasks = new LinkedHashMap<>();          // This holds refs to the pending tasks.
    /**
     * Weak so a running task does not hold the context; once it is cleared, onPostExecute skips
     * all toasts and broadcasts.
     */
    private final WeakReference<Context> contextRef;

    /**
     * These two labels are the only titles toggleArtistFavorite accepts, for artists and radios
     * alike. Each added, removed and already-saved message is a format string filled with the item
     * name, while the two unable-to-remove messages are shown as they are.
     */
    private final String addRadioLabel;
    private final String deleteRadioLabel;
    private final String artistAddedMessage;
    private final String artistRemovedMessage;
    private final String radioAddedMessage;
    private final String radioRemovedMessage;
    private final String artistAlreadySavedMessage;
    private final String radioAlreadySavedMessage;
    private final String unableRemoveArtistMessage;
    private final String unableRemoveRadioMessage;

    public ArtistFavoriteController(Context context) {
        contextRef = new WeakReference<>(context);
        deezerFavorites = DeezerService.getInstance();
        Resources resources = context.getResources();
        addRadioLabel = resources.getString(R.string.Add_To_Favorite_Radio);
        deleteRadioLabel = resources.getString(R.string.Delete_Radio_Channel);
        artistAddedMessage = resources.getString(R.string.Artist_Name_Was_Successfully_Added_To_Your_Favorite_List);
        artistRemovedMessage = resources.getString(R.string.Was_Successfully_Removed_From_Your_Favorite_Artist);
        radioAddedMessage = resources.getString(R.string.Was_Successfully_Added_To_Your_Favorite_Radios);
        radioRemovedMessage = resources.getString(R.string.Was_Successfully_Removed_From_Your_Favorite_Radio);
        artistAlreadySavedMessage = resources.getString(R.string.Artist_Name_Is_Already_Saved_In_Your_Favorite_List);
        radioAlreadySavedMessage = resources.getString(R.string.Radio_Name_Is_Already_Saved_In_Your_Favorite_Radio_List);
        unableRemoveArtistMessage = resources.getString(R.string.Unable_To_Remove_Artist_From_Favorite);
        unableRemoveRadioMessage = resources.getString(R.string.Unable_To_Remove_Radio_From_Favorite);
    }

    /**
     * mediaTitle must be non-null and must equal one of the labels exactly, or the method returns
     * without a task. isArtist only picks the media kind and the messages. Example: a title equal
     * to addRadioLabel with isArtist false gives isAdd true, so the task calls removeFavoriteTrack
     * with RADIO.
     */
    public void toggleArtistFavorite(String mediaTitle, long mediaId, String mediaName, boolean isArtist){
        //todo: Use a strictly defined set of values to determine add/delete rather than strings?
        boolean isAdd;
        if (mediaTitle.equals(addRadioLabel)) {
            isAdd = true;
        } else if (mediaTitle.equals(deleteRadioLabel)){
            isAdd = false;
        } else {
            return;
        }

        ArtistFavoriteTask task = new ArtistFavoriteTask(mediaId,mediaName, isArtist, isAdd);
        // A repeat request for the same id overwrites the entry while the first task keeps
        // running.
        pendingTasks.put(updateIdKey(mediaId), task);
        task.execute();
    }

    /**
     * Artists and radios share this key: artist 7 and radio 7 both map to
     * "deezerFavoriteUpdateId-7".
     */
    private String updateIdKey(long mediaId){return "deezerFavoriteUpdateId-"+mediaId;}

    private abstract class ArtistTaskBase extends PriorityAsyncTask<Void, Void, DeezerErrorCode> {

        @Override
        protected int getPriority() { return 4; }
    }

    private class ArtistFavoriteTask extends ArtistTaskBase {

        private final long artistId;
        private final String itemName;
        private final boolean isArtist;
        private final boolean isAdd;
        /**
         * Written on the background thread and read in onPostExecute. It stays false if the call
         * throws.
         */
        private boolean requestSucceeded;

        public ArtistFavoriteTask(long mediaId, String mediaName,boolean isArtist, boolean isAdd) {
            super();
            this.artistId = mediaId;
            this.itemName = mediaName;
            this.isArtist = isArtist;
            this.isAdd = isAdd;
        }

        @Override
        protected DeezerErrorCode doInBackground(Void... params) {

            // Only a DeezerException changes this. A false service result still reaches
            // onPostExecute as success.
            DeezerErrorCode error = DeezerErrorCode.PLAYFI_DEEZER_SUCCESS;
            try {
                // isAdd picks removeFavoriteTrack and otherwise toggleFavoriteTrack, then isArtist
                // picks ARTIST or RADIO. That gives four possible calls, each storing its boolean
                // in requestSucceeded.
                if (isAdd) {
                    if (isArtist) {
                        requestSucceeded = deezerFavorites.removeFavoriteTrack(artistId, DataSetKind.DeezerMediaKind.ARTIST);
                    } else {
                        requestSucceeded = deezerFavorites.removeFavoriteTrack(artistId, DataSetKind.DeezerMediaKind.RADIO);
                    }
                } else {
                    if (isArtist) {
                        requestSucceeded = deezerFavorites.toggleFavoriteTrack(artistId, DataSetKind.DeezerMediaKind.ARTIST);
                    } else {
                        requestSucceeded = deezerFavorites.toggleFavoriteTrack(artistId, DataSetKind.DeezerMediaKind.RADIO);
                    }
                }
            } catch (DeezerException e) {
                e.printStackTrace();
                // The exception's enum becomes the result, and onPostExecute compares it with
                // success to pick the failure toast.
                error = e.getErrorEnum();
            }
            return error;
        }

        @Override
        protected void onPostExecute(DeezerErrorCode result) {
            // Removed before any branch, so the entry is cleared whatever the outcome.
            pendingTasks.remove(updateIdKey(artistId));
            Context context = contextRef.get();
            LocalBroadcastManager lbManager = LocalBroadcastManager.getInstance(context);

            if (result == DeezerErrorCode.PLAYFI_DEEZER_SUCCESS){
                // Records the favorite albums entry for artists and radios alike, on any success
                // code and whether or not the context is still alive.
                DeezerMainController.getInstance().getSuggestionStore()
                        .addItem("FavoriteAlbumsFragment");
                if (isAdd){
                    if (context != null){
                        // A false result on the add path is treated as already saved. The alert
                        // broadcast carries the message for that kind, the item name as title, an
                        // OK button label and the TRACK_ALREADY_FAVORITED task.
                        if (requestSucceeded){
                            if (isArtist){
                                Toast.makeText(context,String.format(artistAddedMessage,itemName), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context,String.format(radioAddedMessage,itemName), Toast.LENGTH_SHORT).show();
                            }
                        } else{
                            Intent intent = new Intent();
                            if (isArtist){
                                intent.putExtra("alert_dialog_message",String.format(artistAlreadySavedMessage,itemName));
                            } else {
                                intent.putExtra("alert_dialog_message",String.format(radioAlreadySavedMessage,itemName));
                            }
                            intent.putExtra("alert_dialog_title", itemName);
                            intent.putExtra("alert_dialog_positive_button_text", context.getString(R.string.OK));
                            intent.putExtra("alert_dialog_task_enum", AlertDialogFragment.AlertTask.TRACK_ALREADY_FAVORITED);
                            intent.setAction("com.solrovia.playfi.deezer.launch_alert_dialog");
                            lbManager.sendBroadcast(intent);
                        }
                    }
                } else {
                    if (context != null){
                        if (requestSucceeded){
                            // One intent serves both kinds; each branch sets
                            // update_favorite_artists or update_favorite_radios before the single
                            // send. A false result sends nothing and shows no toast.
                            Intent intent = new Intent();
                            if (isArtist){
                                Toast.makeText(context,String.format(artistRemovedMessage,itemName), Toast.LENGTH_SHORT).show();
                                intent.setAction("com.solrovia.playfi.deezer.update_favorite_artists");
                            } else {
                                Toast.makeText(context,String.format(radioRemovedMessage,itemName), Toast.LENGTH_SHORT).show();
                                intent.setAction("com.solrovia.playfi.deezer.update_favorite_radios");
                            }
                            lbManager.sendBroadcast(intent);
                        }
                    }
                }
            } else {
                // Failures show a fixed message for each kind, with no item name, whichever path
                // was taken.
                if (context != null){
                    if (isArtist){
                        Toast.makeText(context,unableRemoveArtistMessage, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context,unableRemoveRadioMessage, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }
}
