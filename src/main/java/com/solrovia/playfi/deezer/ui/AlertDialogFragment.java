/*
 * Shows a themed alert whose title, message, button texts, AlertTask and error code all come from
 * the fragment arguments. The positive button is added only when both its text and a task are
 * present, and it runs the action for that task. Album and artist deletions go straight to
 * controllers from DeezerMainController, a playlist deletion starts a DeletePlaylistTask, and
 * logout, content deletions and general errors are sent as local broadcasts for other screens to
 * act on. Both buttons dismiss the dialog and clear the stored reference.
 */
package com.solrovia.playfi.deezer.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import com.solrovia.playfi.deezer.tasks.DeletePlaylistTask;
import com.solrovia.playfi.sdk.deezer.DeezerErrorCode;
import com.solrovia.playfi.sdk.deezer.Playlist;
import com.polk.playfi.R;

public class AlertDialogFragment extends DialogFragment {

    /*** Fields ***/
    /**********************************************************************************************/
    private String title;
    private String message;
    private String positiveText;
    private String negativeText;

    /**
     * Error code kept as a DeezerErrorCode ordinal; it is 0 when the argument is absent.
     */
    private int errorCode = 0;
    private AlertTask taskType;
    private AlertDialog dialog;

    /**
     * Captured in onAttach; the favorite controllers and DeletePlaylistTask receive this context.
     */
    private Context context;
    private LocalBroadcastManager broadcastManager;


    /*** Lifecycle ***/
    /**********************************************************************************************/
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, every text and the task stay null, so the dialog gets no title,
        // message or buttons and is not cancelable.
        if (getArguments() != null) {
            this.title = getArguments().getString("alert_dialog_title");
            this.message = getArguments().getString("alert_dialog_message");
            this.positiveText = getArguments().getString("alert_dialog_positive_button_text");
            this.negativeText = getArguments().getString("alert_dialog_negative_button_text");
            this.errorCode = getArguments().getInt("error_code_enum");
            this.taskType = (AlertTask) getArguments().getSerializable("alert_dialog_task_enum");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Deezer_AlertDialogStyle);
        if (title != null)
            builder.setTitle(title);
        if (message != null)
            builder.setMessage(message);

        // Only the five delete tasks allow the dialog to be cancelled with Back; logout, error and
        // track tasks, and a null task, do not.
        builder.setCancelable(taskType != null && (taskType == AlertTask.DELETE_ALBUM ||
                taskType == AlertTask.DELETE_ALBUM_CONTENT || taskType == AlertTask.DELETE_ARTIST ||
                taskType == AlertTask.DELETE_ARTIST_CONTENT || taskType == AlertTask.DELETE_PLAYLIST));
        if (positiveText != null && taskType != null) {
            builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    switch (taskType) {
                        case DELETE_ALBUM:
                            // The menu title, album id and album name for this task are read from
                            // the arguments at click time, not in onCreate.
                            String menuTitle = getArguments().getString("com.solrovia.playfi.deezer.extra.menu_item_title");
                            long albumId = getArguments().getLong("com.solrovia.playfi.deezer.extra.album_id");
                            String albumName = getArguments().getString("com.solrovia.playfi.deezer.extra.album_name");
                            DeezerMainController.getInstance().getAlbumFavoriteController(context).toggleAlbumFavorite(menuTitle, albumId, albumName);
                            break;
                        case DELETE_ARTIST:
                            String menuTitle2 = getArguments().getString("com.solrovia.playfi.deezer.extra.menu_item_title");
                            long artistId = getArguments().getLong("com.solrovia.playfi.deezer.extra.artist_id");
                            String artistName  = getArguments().getString("com.solrovia.playfi.deezer.extra.artist_name");
                            // is_artist defaults to true when it is absent.
                            boolean artist = getArguments().getBoolean("com.solrovia.playfi.deezer.extra.is_artist",true);
                            DeezerMainController.getInstance().getArtistFavoriteController(context).toggleArtistFavorite(menuTitle2, artistId, artistName,artist);
                            break;
                        case LOGOUT: {
                            Intent logout = new Intent();
                            logout.setAction("com.solrovia.playfi.deezer.log_out");
                            broadcastManager.sendBroadcast(logout);
                            break;
                        }
                        case DELETE_PLAYLIST: {
                            Playlist playlist = (Playlist) getArguments().getSerializable("com.solrovia.playfi.deezer.extra.playlist_object");
                            if (playlist != null) {
                                new DeletePlaylistTask(playlist, getString(R.string.Playlist_Deleted), context).execute();
                            }
                            break;
                        }
                        // Confirms the removal request from AlbumContentsFragment, whose receiver
                        // performs the toggle when this broadcast arrives.
                        case DELETE_ALBUM_CONTENT: {
                            Intent i = new Intent("com.solrovia.playfi.deezer.launch_delete_album_task");
                            broadcastManager.sendBroadcast(i);
                            break;
                        }
                        case DELETE_ARTIST_CONTENT: {
                            Intent i = new Intent("com.solrovia.playfi.deezer.launch_delete_artist_task");
                            broadcastManager.sendBroadcast(i);
                            break;
                        }
                        case GENERAL_ERROR:
                            // Compares the stored int with the ordinal: for the hourly skip limit
                            // the user stays where they are, and any other error code returns them
                            // to the main menu.
                            if (errorCode != DeezerErrorCode.PLAYFI_DEEZER_HOURLY_SKIP_LIMIT_REACHED.ordinal()) {
                                Intent i = new Intent("com.solrovia.playfi.deezer.navigate_back_to_main_menu");
                                broadcastManager.sendBroadcast(i);
                            }
                        default:
                            break;
                    }
                    // Every task, including those without a case such as PLAYBACK_FAILED, ends
                    // here by dismissing the dialog and dropping the reference.
                    dialog.dismiss();
                    AlertDialogFragment.this.dialog = null;
                }
            });
        }

        if (negativeText != null) {
            builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    AlertDialogFragment.this.dialog = null;
                    dialog.dismiss();
                }
            });
        }

        // The built dialog is also kept in the field, which the button handlers clear.
        dialog = builder.create();
        return dialog;
    }

    /*** Implementation ***/
    /**********************************************************************************************/
    public enum AlertTask {
        /**
         * The first five values are the cancelable delete tasks; TRACK_ALREADY_FAVORITED,
         * TRACK_UNAVAILABLE and PLAYBACK_FAILED have no positive action and only close the alert.
         */
        DELETE_ALBUM, DELETE_ARTIST, DELETE_PLAYLIST, DELETE_ALBUM_CONTENT, DELETE_ARTIST_CONTENT, LOGOUT, TRACK_ALREADY_FAVORITED, TRACK_UNAVAILABLE, PLAYBACK_FAILED, GENERAL_ERROR;
    }
}
