/*
 * Builds a warning dialog whose icon, title, message and OK button are chosen from the VtunerError
 * passed in the arguments under "error_code_enum". Only the unidentified-host and
 * connection-timeout errors do anything on OK: they broadcast the connection-timed-out action. The
 * other handled errors just close the dialog. A key listener consumes back and search so the
 * dialog cannot be left with those keys.
 */
package com.solrovia.playfi.vtuner.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;

import com.solrovia.playfi.sdk.vtuner.VtunerError;
import com.solrovia.playfi.vtuner.VtunerErrorMessages;
import com.polk.playfi.R;

public class ErrorDialogFragment extends DialogFragment {

    private VtunerError errorCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() != null) {
            // Stays null when the fragment has no arguments.
            errorCode = (VtunerError)getArguments().getSerializable("error_code_enum");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        switch(errorCode) {
            // Both errors share the same content and the same broadcast on OK.
            case HOST_IS_UNIDENTIFIED:
            case CONNECTION_TIMEOUT:
                builder.setIcon(R.drawable.warning_icon_yellow);
                builder.setTitle(getString(R.string.Service_Unavailable));
                // Uses entry 2 of VtunerErrorMessages.messages instead of a string resource.
                builder.setMessage(VtunerErrorMessages.messages.get(2));
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent connectionTimedOutIntent = new Intent();
                        connectionTimedOutIntent.setAction("com.solrovia.playfi.vtuner.connection_timed_out");
                        // The activity is looked up when the button is clicked, not when the
                        // dialog is built.
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(connectionTimedOutIntent);
                    }
                });
                break;
            case VTUNER_SERVER_NOT_REACHABLE:
                builder.setIcon(R.drawable.warning_icon_yellow);
                builder.setTitle(getString(R.string.Internet_Radio));
                builder.setMessage(getString(R.string.Connection_Timeout_vTuner_Playback));
                // A null listener still closes the dialog on click, because AlertDialog buttons
                // dismiss by default.
                builder.setPositiveButton(android.R.string.ok, null);
                break;
            case PLAYFI_PLAYBACK_ERROR:
                builder.setIcon(R.drawable.warning_icon_yellow);
                builder.setTitle(R.string.Playback_Failed);
                builder.setMessage(R.string.Playback_Failed_Message);
                builder.setPositiveButton(android.R.string.ok, null);
                break;
            default:
                //The dialog will be empty if we reach here.
                break;
        }

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes the key, so back cannot cancel the dialog; every other
                // key is passed on.
                if(keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }

        });

        return builder.create();
    }
}
