/*
 * Shows a confirmation alert whose title, message and button labels come from the fragment
 * arguments, and carries out the action chosen by the AlertDialogAction argument when the positive
 * button is pressed. The local broadcast manager is obtained in onAttach and the arguments are
 * read in onCreate, so both are ready when onCreateDialog wires the buttons. LOGOUT and SIGNIN are
 * sent as local broadcasts, and REMOVE_FROM_FAVORITE calls the favorites manager directly. The
 * negative button only closes the dialog.
 */
package com.solrovia.playfi.qqmusic.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import com.solrovia.playfi.sdk.playback.LibraryManager;
import com.polk.playfi.R;

/**
 * This is responsible for showing dialog fragment.
 */
public class QQMusicAlertDialogFragment extends DialogFragment {

    /**
     * Dialog text is filled from the arguments in onCreate and stays null when no arguments were
     * supplied.
     */
    private String title;
    private String message;
    private String positiveButtonText;
    private String negativeButtonText;

    /**
     * Holds the dialog most recently built by onCreateDialog; either button sets it back to null
     * when it closes the dialog.
     */
    private AlertDialog dialog;
    /**
     * Decides what the positive button does; it is read from the serializable argument stored
     * under alert_dialog_taskenum.
     */
    private AlertDialogAction taskType;
    /**
     * Set in onAttach, which runs before onCreateDialog, so the click handlers can use it.
     */
    private LocalBroadcastManager broadcastManager;
    private LibraryManager musicService;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        broadcastManager = LocalBroadcastManager.getInstance(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            title = getArguments().getString("alert_dialog_title");
            message = getArguments().getString("alert_dialog_message");
            positiveButtonText = getArguments().getString("alert_dialog_positive_button_text");
            negativeButtonText = getArguments().getString("alert_dialog_negative_button_text");
            taskType = (AlertDialogAction) getArguments().getSerializable("alert_dialog_taskenum");
        }

        musicService = LibraryManager.getInstance();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.QQMusic_AlertDialogStyle);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Each case reads any extra data again from the arguments bundle that also carried
                // the dialog text.
                switch (taskType) {
                case LOGOUT:
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.playfi.qqmusic.log_out");
                    broadcastManager.sendBroadcast(intent);
                    break;
                case REMOVE_FROM_FAVORITE:
                    // The track id, name and context menu title are passed to updateFavorite in
                    // that order; if no arguments exist, nothing is changed.
                    if (getArguments() != null) {
                        QQMusicUiManager.getInstance().getFavoritesManager(getActivity())
                                .updateFavorite(
                                        getArguments().getString("com.solrovia.playfi.qqmusic.extra.track_id"),
                                        getArguments().getString("com.solrovia.playfi.qqmusic.extra.track_name"),
                                        getArguments().getString("com.solrovia.playfi.qqmusic.extra.context_menu_title"));
                    }
                    break;
                case SIGNIN:
                    Intent signInIntent = new Intent();
                    if (getArguments() != null) {
                        // An extra is copied only when the caller supplied it, so the receiver of
                        // the sign-in broadcast sees only keys that were set.
                        if (getArguments().getString("com.solrovia.playfi.qqmusic.extra.track_name") != null) {
                            signInIntent.putExtra("com.solrovia.playfi.qqmusic.extra.track_name",
                                    getArguments().getString("com.solrovia.playfi.qqmusic.extra.track_name"));
                        }

                        if (getArguments().getString("com.solrovia.playfi.qqmusic.extra.track_id") != null) {
                            signInIntent.putExtra("com.solrovia.playfi.qqmusic.extra.track_id",
                                    getArguments().getString("com.solrovia.playfi.qqmusic.extra.track_id"));
                        }

                        if (getArguments().getString("com.solrovia.playfi.qqmusic.extra.context_menu_title") != null) {
                            signInIntent.putExtra("com.solrovia.playfi.qqmusic.extra.context_menu_title",
                                    getArguments().getString("com.solrovia.playfi.qqmusic.extra.context_menu_title"));
                        }
                    }
                    // The login activity also sends this action on success or failure, so one
                    // receiver handles both the request and its outcome.
                    signInIntent.setAction("com.solrovia.playfi.qqmusic.my_music_fragment");
                    broadcastManager.sendBroadcast(signInIntent);
                    break;
                default:
                    break;
                }
                dialog.dismiss();
                // The outer field is qualified because the listener's own parameter named dialog
                // shadows it.
                QQMusicAlertDialogFragment.this.dialog = null;

            }
        });

        builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                QQMusicAlertDialogFragment.this.dialog = null;
                dialog.dismiss();
            }
        });
        dialog = builder.create();
        return dialog;
    }

    /**
     * These are the actions the positive button can trigger, passed in the arguments under
     * alert_dialog_taskenum.
     */
    public enum AlertDialogAction {
        LOGOUT, SIGNIN, REMOVE_FROM_FAVORITE
    }
}
