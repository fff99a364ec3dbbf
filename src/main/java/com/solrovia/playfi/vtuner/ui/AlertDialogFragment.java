/*
 * Shows an alert dialog whose title, message, icon, button labels, task type and payload object
 * come from the fragment's arguments, which are read in onCreate and used in onCreateDialog. The
 * positive button sends a local broadcast chosen by the task type. For REMOVE_FAVORITE it sends
 * the remove-favorite action with the payload object, and for GENERAL_ERROR it sends the
 * navigate-to-main-menu action. The broadcast manager is obtained in onAttach, which the fragment
 * lifecycle runs before any dialog button can be clicked.
 */
package com.solrovia.playfi.vtuner.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import com.polk.playfi.R;

import java.io.Serializable;

public class AlertDialogFragment extends DialogFragment {
    private String title;
    private String message;
    private String positiveButtonText;
    private String negativeButtonText;
    /**
     * Decides both whether the dialog can be cancelled and which broadcast the positive button
     * sends; when null, no positive button is added.
     */
    private AlertTask taskType;
    /**
     * getInt yields 0 when the key is absent, so 0 (or any non-positive value) means no icon.
     */
    private int imageId;
    /**
     * Passed back unchanged as the extra of the remove-favorite broadcast, so it must be
     * Serializable when that task is used.
     */
    private Object generalObject;

    private AlertDialog dialog;

    private LocalBroadcastManager broadcastManager;

    public enum AlertTask {
        REMOVE_FAVORITE,
        GENERAL_ERROR;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments every field stays null or 0, giving a dialog with no title, message,
        // icon or buttons that also cannot be cancelled.
        if(getArguments() != null) {
            title              = getArguments().getString   ("alert_dialog_title");
            message            = getArguments().getString   ("alert_dialog_message");
            positiveButtonText = getArguments().getString   ("alert_dialog_positive_button_text");
            negativeButtonText = getArguments().getString   ("alert_dialog_negative_button_text");
            taskType           = (AlertTask)getArguments().getSerializable("alert_dialog_taskenum");
            generalObject      = getArguments().getSerializable("com.solrovia.playfi.vtuner.extras.general_object");
            imageId            = getArguments().getInt      ("alert_dialog_image_id");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Vtuner_AlertDialogStyle);

        if(title != null) {
            builder.setTitle(title);
        }

        if(message != null) {
            builder.setMessage(message);
        }

        if(imageId > 0) {
            builder.setIcon(imageId);
        }

        // Only REMOVE_FAVORITE dialogs can be dismissed with back or an outside touch;
        // GENERAL_ERROR or a null task forces a button press. The fragment's own flag is set too,
        // because DialogFragment applies it to the dialog it shows.
        builder.setCancelable(taskType == AlertTask.REMOVE_FAVORITE);
        setCancelable(taskType == AlertTask.REMOVE_FAVORITE);

        // Both a label and a task are required, since the click handler switches on taskType.
        if(positiveButtonText != null && taskType != null) {
            builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (taskType) {
                        case REMOVE_FAVORITE:
                            Intent launchRemoveFavoriteIntent =
                                    new Intent("com.solrovia.playfi.vtuner.launch_remove_favorite_task");
                            // FavoritableListFragment listens for this action and hands the object
                            // to toggleFavorite, completing the confirmation round trip.
                            launchRemoveFavoriteIntent.putExtra("com.solrovia.playfi.vtuner.extras.general_object", (Serializable)generalObject);
                            broadcastManager.sendBroadcast(launchRemoveFavoriteIntent);
                            break;
                        case GENERAL_ERROR:
                            Intent finishActivityIntent =
                                    new Intent("com.solrovia.playfi.vtuner.navigate_to_main_menu");
                            broadcastManager.sendBroadcast(finishActivityIntent);
                            break;
                    }

                    // The dialog is dismissed after the broadcast is sent, and the held reference
                    // is then dropped.
                    dialog.dismiss();
                    AlertDialogFragment.this.dialog = null;
                }
            });
        }

        if(negativeButtonText != null) {
            builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AlertDialogFragment.this.dialog = null;
                    dialog.dismiss();
                }
            });
        }

        // The reference is kept so that the button handlers can clear it when the dialog closes.
        dialog = builder.create();
        return dialog;
    }
}
