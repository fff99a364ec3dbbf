package com.solrovia.playfi.iheartradio.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.polk.playfi.R;

/**
 * Tells the user that custom radio can't skip again now: the hourly or daily skip limit
 * (IHeartRadioErrorCode in "error_code_enum") is reached.
 */
public class SkipLimitDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity(), R.style.IHeartRadio_AlertDialogStyle)
                .setTitle(R.string.IHeartRadio_Skip_Limit_Reached)
                .setMessage(R.string.No_Skips_Remaining)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
