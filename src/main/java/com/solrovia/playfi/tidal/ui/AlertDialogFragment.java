/*
 * Builds a configurable alert dialog whose title, message, button labels and AlertType come from
 * the fragment arguments. onAttach fetches the LocalBroadcastManager, onCreate copies the
 * arguments into fields, and onCreateDialog assembles the AlertDialog from those fields. Pressing
 * the positive button sends the local broadcast chosen by the AlertType, then dismisses the
 * dialog. The negative button only dismisses it.
 */
package com.solrovia.playfi.tidal.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import com.polk.playfi.R;

public class AlertDialogFragment extends DialogFragment {

    /**
     * Latest dialog built by onCreateDialog; a click on either button sets it back to null.
     */
    private AlertDialog dialog;
    private String title;
    private String message;
    private String positiveButtonText;
    private String negativeButtonText;
    /**
     * Decides which broadcast the positive button sends; when it is null, no positive button is
     * added.
     */
    private AlertType taskType;

    private LocalBroadcastManager broadcastManager;

    /**
     * Each constant maps to exactly one broadcast action in the positive click handler.
     */
    public static enum AlertType {
        LOGOUT,
        INSUFFICIENT_PRIVILEGES,
        INVALID_SUBSCRIPTION,
        INVALID_SESSION,
        GENERAL_ERROR
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreate and onCreateDialog, so the manager is ready before any
        // button can be clicked.
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every field stays null, which gives a dialog with no title, message or
        // buttons.
        if(getArguments() != null) {
            title = getArguments().getString("alert_dialog_title");
            message = getArguments().getString("alert_dialog_message");
            positiveButtonText = getArguments().getString("alert_dialog_positive_button_text");
            negativeButtonText = getArguments().getString("alert_dialog_negative_button_text");
            // The type travels in the bundle as a Serializable, since enums are Serializable, and
            // is cast back here; a value of another type would throw ClassCastException.
            taskType = (AlertType) getArguments().getSerializable("alert_dialog_taskenum");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Tidal_AlertDialogStyle);

        if(title != null) {
            builder.setTitle(title);
        }

        if(message != null) {
            builder.setMessage(message);
        }

        // Both the label and the type are required; a label alone produces no positive button.
        if(positiveButtonText != null && taskType != null) {
            builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // User clicked OK button

                    switch(taskType) {
                        case LOGOUT:
                            Intent newIntent = new Intent();
                            newIntent.setAction("com.solrovia.playfi.tidal.log_out");
                            broadcastManager.sendBroadcast(newIntent);
                            break;
                        case INSUFFICIENT_PRIVILEGES:
                            Intent popNowPlayingAndQueueIntent = new Intent();
                            popNowPlayingAndQueueIntent.setAction("com.solrovia.playfi.tidal.pop_now_playing_and_queue_fragment");
                            broadcastManager.sendBroadcast(popNowPlayingAndQueueIntent);
                            break;
                        case INVALID_SUBSCRIPTION:
                            Intent navigateBackToSubscriptionScreenIntent = new Intent();
                            navigateBackToSubscriptionScreenIntent.setAction("com.solrovia.playfi.tidal.navigate_back_to_subscription_screen");
                            broadcastManager.sendBroadcast(navigateBackToSubscriptionScreenIntent);
                            break;
                        case INVALID_SESSION:
                            Intent navigateBackToLoginScreenIntent = new Intent();
                            navigateBackToLoginScreenIntent.setAction("com.solrovia.playfi.tidal.navigate_back_to_login_screen");
                            broadcastManager.sendBroadcast(navigateBackToLoginScreenIntent);
                            break;
                        case GENERAL_ERROR:
                            // The Intent(String) constructor sets the action, just as setAction
                            // does in the other cases.
                            Intent navigateBackToMainMenuIntent = new Intent("com.solrovia.playfi.tidal.navigate_back_to_main_menu");
                            broadcastManager.sendBroadcast(navigateBackToMainMenuIntent);
                            break;
                        default:
                            break;
                    }

                    // The broadcast is sent before the dialog is dismissed.
                    dialog.dismiss();
                    AlertDialogFragment.this.dialog = null;
                }
            });
        }

        if(negativeButtonText != null) {
            // The negative button sends no broadcast; it only clears the field and dismisses.
            builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // User cancelled the dialog
                    AlertDialogFragment.this.dialog = null;
                    dialog.dismiss();
                }
            });
        }

        // Stored in a field as well as returned, so the click handlers can clear it.
        dialog = builder.create();

        // Create the AlertDialog object and return it
        return dialog;
    }
}
