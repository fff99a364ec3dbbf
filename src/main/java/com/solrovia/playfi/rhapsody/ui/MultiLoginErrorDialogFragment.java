/*
 * Builds an alert dialog for a RhapsodyErrorCode passed in the fragment arguments, and only
 * MULTI_LOGIN_ERROR gets a title, message and buttons. OK starts the service cache clear on a new
 * thread and then dismisses the fragment. Cancel only dismisses the dialog. A key listener
 * consumes Search and Back, so those keys do not close the dialog.
 */
package com.solrovia.playfi.rhapsody.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;

import com.solrovia.playfi.sdk.rhapsody.RhapsodyErrorCode;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyService;
import com.polk.playfi.R;

/**
 * This class shows dialogs for Rhapsody specific errors. It takes
 * a RhapsodyErrorCode in its arguments and displays a dialog accordingly.
 *
 */
public class MultiLoginErrorDialogFragment extends DialogFragment {
    // error code to specify the specific error encountered
    private RhapsodyErrorCode errorCode;

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Reads the code stored as a Serializable under the error_code_enum key; without
            // arguments errorCode stays null.
            errorCode = (RhapsodyErrorCode) getArguments().getSerializable("error_code_enum");
        }
    }

    /** {@inheritDoc} */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // create a AlertDialog.Builder, and create any necessary message types
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        // For any code other than MULTI_LOGIN_ERROR, the builder gets no title, message or
        // buttons.
        switch (errorCode) {
            case MULTI_LOGIN_ERROR:
                dialogBuilder.setTitle(R.string.Rhapsody_Account_In_Use);
                dialogBuilder.setMessage(R.string.Rhapsody_Account_In_Use_Message);
                dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // clearCache runs on its own thread, so the click handler returns without
                        // waiting for it.
                        new Thread( new Runnable() {
                            @Override
                            public void run() {
                                RhapsodyService.getInstance().clearCache();
                            }
                        }).start();

                        // DialogFragment.dismiss removes the fragment along with its dialog.
                        dismiss();
                    }
                });

                dialogBuilder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                break;
        }
        dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes the key event, so Search and Back never reach the
                // dialog's default handling.
                return keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        return dialogBuilder.create();
    }


}
