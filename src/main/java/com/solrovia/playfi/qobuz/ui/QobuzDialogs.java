/*
 * Builds an alert dialog whose title, message, button texts and DialogAction all come from the
 * fragment arguments. The positive button is added only when both its text and an action are
 * present, and its click turns the action into a local broadcast before dismissing. The negative
 * button only dismisses. Any missing piece is left out, so with no arguments the dialog has no
 * title, message or buttons.
 */
package com.solrovia.playfi.qobuz.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import com.polk.playfi.R;

public class QobuzDialogs extends DialogFragment {
    
    /**
     * Holds the last dialog built; both button handlers set it back to null.
     */
    private AlertDialog dialog;
    private DialogAction alertTask;
    private String title;
    private String message;
    private String positiveText;
    private String negativeText;
    /**
     * Obtained on attach, before any button click can use it.
     */
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // With no arguments every field stays null, and onCreateDialog adds nothing to the
        // builder.
        if (getArguments() != null) {
            title = getArguments().getString("alert_dialog_title");
            message = getArguments().getString("alert_dialog_message");
            positiveText = getArguments().getString("alert_dialog_positive_button_text");
            negativeText = getArguments().getString("alert_dialog_negative_button_text");
            alertTask = (DialogAction) getArguments().getSerializable("alert_dialog_taskenum");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses the Qobuz alert style with the hosting activity as context.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.Qobuz_AlertDialogStyle);
        if (title != null) {
            dialogBuilder.setTitle(title);
        }
        if (message != null) {
            dialogBuilder.setMessage(message);
        }

        // Without an action the positive text alone adds no button.
        if (positiveText != null && alertTask != null) {
            //When positive button text is not null, we will always have a callback for it
            dialogBuilder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (alertTask) {
                        // Each handled action sends one local broadcast with its own action string
                        // and no extras.
                        case LOGOUT:
                            Intent logoutIntent = new Intent();
                            logoutIntent.setAction("com.solrovia.playfi.qobuz.log_out");
                            broadcastManager.sendBroadcast(logoutIntent);
                            break;
                        case RENEW_SUBSCRIPTION:
                            Intent renewIntent = new Intent();
                            renewIntent.setAction("com.solrovia.playfi.qobuz.renew_subscription");
                            broadcastManager.sendBroadcast(renewIntent);
                            break;
                        case GENERAL_ERROR:
                            Intent navIntent = new Intent("com.solrovia.playfi.qobuz.navigate_back_to_main_menu");
                            broadcastManager.sendBroadcast(navIntent);
                            break;
                        // HI_RES_QUALITY ends up here, so its positive button only dismisses the
                        // dialog.
                        default:
                            break;
                    }
                    // Once the selection has been made, dismiss the dialog and reset the instance so it can be re-instated later if needed.
                    dialog.dismiss();
                    // The field is cleared after the dismiss here, but before it in the negative
                    // handler; either order leaves it null.
                    QobuzDialogs.this.dialog = null;
                }
            });
        }

        if (negativeText != null) {
            //Negative text is an arbitrary "No" button so we can dismiss the dialog.
            dialogBuilder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Once the selection has been made, dismiss the dialog and reset the instance so it can be re-instated later if needed.
                    QobuzDialogs.this.dialog = null;
                    dialog.dismiss();
                }
            });
        }
        // The built dialog is kept in the field and also returned.
        dialog = dialogBuilder.create();
        return dialog;
    }

    //********************************************************************************************************************************************
    //Enums
    //********************************************************************************************************************************************

    public enum DialogAction {
        /**
         * Passed in as the serializable argument alert_dialog_taskenum; the value chooses which
         * broadcast the positive button sends.
         */
        LOGOUT,
        RENEW_SUBSCRIPTION,
        HI_RES_QUALITY,
        GENERAL_ERROR
    }
}
