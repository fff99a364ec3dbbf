package com.solrovia.playfi.googleplaymusic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A message with a positive button and, when it has a label, a negative one; both report to the
 * listener.
 */
public class ConfirmDialog {
    private AlertDialog dialog;

    public void show(Context context, String title, String message, String positive, String negative,
                     DialogInterface.OnClickListener listener, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(positive, listener);
        if (negative != null) {
            builder.setNegativeButton(negative, listener);
        }
        dialog = builder.show();
    }
}
