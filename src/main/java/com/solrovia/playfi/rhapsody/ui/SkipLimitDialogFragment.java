/*
 * Builds the hourly skip-limit alert with a title, a message and an OK button that only dismisses
 * it. The key listener returns true for Search and Back, which consumes those keys so neither can
 * close the dialog.
 */
package com.solrovia.playfi.rhapsody.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;

import com.polk.playfi.R;

public class SkipLimitDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.Rhapsody_Hourly_Skip_Limit_Reached);
        builder.setMessage(getString(R.string.Rhapsody_Hourly_Skip_Limit_Reached_Message));
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true marks the key as handled; every other key returns false and gets
                // the default dialog handling.
                return keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        return builder.create();
    }
}
