/*
 * Builds an alert dialog whose title, message, button labels and task come from the fragment
 * arguments, and turns button presses into local broadcasts or, for playlist creation, an
 * AddToPlaylistTask. onAttach supplies the broadcast manager and onCreate reads the arguments,
 * both before onCreateDialog builds the dialog. The listeners share the dialog field and the
 * playlistName field. For CREATE_NEW_PLAYLIST a text field is added, and the positive button is
 * enabled only while its text is not blank: the show listener sets the starting state and a text
 * watcher updates it on each edit.
 */
package com.solrovia.playfi.juke.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.apache.commons.lang3.StringUtils;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.juke.task.AddToPlaylistTask;
import com.polk.playfi.R;

/**
 * Fragment that handles the alert dialog visibility
 */
public class AlertDialogFragment extends DialogFragment {

    /**
     * Chooses the branch taken in each switch below; it stays null when the arguments carry no
     * task.
     */
    private AlertDialogAction taskAction;
    private String title;
    private String message;
    private String positiveButtonText;
    private String negativeButtonText;
    /**
     * Text put back into the name field when the dialog is rebuilt; it is reset to "" after a
     * create, a cancel or a back press.
     */
    private String playlistName;

    //variables needed for Add to Playlist alert dialog

    //context menu type
    private int contextMenuType;

    //name if playlist or album
    private String name;

    //track ID of track to be added
    private String trackId;

    //local broadcast manager
    private LocalBroadcastManager broadcastManager;

    /**
     * Set in onCreateDialog and read by the show listener, the text watcher and the positive
     * listener to reach the field and the positive button; both button listeners set it back to
     * null.
     */
    private AlertDialog dialog;

    /**
     * Enum to determine what task the dialog is used for.
     */
    public enum AlertDialogAction {
        LOGOUT,
        RENEW_SUBSCRIPTION,
        GENERAL_ERROR,
        CREATE_NEW_PLAYLIST
    }

    // Lifecycle Methods

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fetched here because onAttach runs before every method that sends a broadcast or starts
        // the task.
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments every field keeps its default, so taskAction stays null.
        if (getArguments() != null) {
            title = getArguments().getString("alert_dialog_title");
            message = getArguments().getString("alert_dialog_message");
            positiveButtonText = getArguments().getString("alert_dialog_positive_button_text");
            negativeButtonText = getArguments().getString("alert_dialog_negative_button_text");
            taskAction = (AlertDialogAction) getArguments().getSerializable("alert_dialog_taskenum");

            name = getArguments().getString("com.solrovia.playfi.juke.extra.name");
            // getInt gives 0 when the key is absent.
            contextMenuType = getArguments().getInt("com.solrovia.playfi.juke.extra.context_menu_type");
            trackId = getArguments().getString("com.solrovia.playfi.juke.extra.track_id");

            // Only a recreated fragment restores the name; on first creation playlistName stays
            // null.
            if (savedInstanceState != null) {
                playlistName = savedInstanceState.getString("playlist_name");

                if (playlistName == null)
                    playlistName = "";
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.Juke_AlertDialogStyle);
        //Setting the alert dialog views
        if (title != null)
            builder.setTitle(title);  // Setting Alert Dialog Title

        if (message != null)
            builder.setMessage(message); // Setting Alert Dialog Message

        //+++++++++ START switch statement for specific alert setups +++++++++ //

        switch (taskAction) {
            case CREATE_NEW_PLAYLIST: //create new playlist setup
                setupPlaylistNameInput(builder);
                break;

            default: //default setup

                break;
        }

         //+++++++++ END switch statement for specific alert setups +++++++++ //

        if (positiveButtonText != null && taskAction != null) {
            builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //Handling the case where button pressed was specific to a taskAction from dialog (ex. Log out)
                    Intent intent;
                    switch (taskAction) {
                        case CREATE_NEW_PLAYLIST:
                            // Looks the field up by the id given to it in setupPlaylistNameInput,
                            // through the fragment's dialog field rather than the listener's
                            // parameter.
                            EditText playlistName = (EditText) AlertDialogFragment.this.dialog.findViewById(R.id.edittext);
                            if (playlistName != null) {
                                AppLog.log("AlertDialogFragment", "createNewPlaylistDialog - playlist name: \"" + playlistName.getText().toString() + "\"");
                                //an empty name keeps the dialog open
                                if (StringUtils.isBlank(playlistName.getText().toString())) {
                                    // Returning here skips the task and the dismiss and field
                                    // reset at the end of this listener.
                                    return;
                                }
                                //new task to add to new playlist
                                AddToPlaylistTask addToPlaylistTask = new AddToPlaylistTask(playlistName.getText().toString(),
                                        "", true, contextMenuType,trackId, name, broadcastManager);

                                addToPlaylistTask.execute();
                                // Clears the stored name so a later rebuild of the dialog does not
                                // prefill the name just used.
                                AlertDialogFragment.this.playlistName = "";
                            }
                            break;
                        case LOGOUT:
                            intent = new Intent();
                            // Each action string reaches only receivers registered with the same
                            // local broadcast manager.
                            intent.setAction("com.solrovia.playfi.juke.log_out");
                            broadcastManager.sendBroadcast(intent);
                            break;
                        case RENEW_SUBSCRIPTION:
                            intent = new Intent();
                            intent.setAction("com.solrovia.playfi.juke.renew_subscription");
                            broadcastManager.sendBroadcast(intent);
                            break;
                        case GENERAL_ERROR:
                            // Sets the action through the constructor, which has the same effect
                            // as setAction in the other cases.
                            intent = new Intent("com.solrovia.playfi.juke.navigate_back_to_main_menu");
                            broadcastManager.sendBroadcast(intent);
                            break;
                    }
                    dialog.dismiss();
                    AlertDialogFragment.this.dialog = null;
                }
            });
        }

        if (negativeButtonText != null) {
            builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent;

                    //Handling the case where button pressed was specific to a taskAction from dialog
                    switch (taskAction) {
                        case CREATE_NEW_PLAYLIST: //cancelling a create for any reason.
                            playlistName = "";
                            break;
                        case RENEW_SUBSCRIPTION: //declining the renewal goes back to the main menu
                            intent = new Intent("com.solrovia.playfi.juke.launch_main_menu");
                            broadcastManager.sendBroadcast(intent);
                            break;
                    }
                    AlertDialogFragment.this.dialog = null;
                    dialog.dismiss();
                }
            });
        }

        // The buttons exist only once the dialog is shown, which is why their starting state is
        // set in the show listener.
        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                if(taskAction != null) {
                    switch (taskAction) {
                        case CREATE_NEW_PLAYLIST: //handling the case where a new playlist is being created, need to check for empty name and disable the positive button
                            EditText playlistName = (EditText) AlertDialogFragment.this.dialog.findViewById(R.id.edittext);

                            // A restored non-blank name leaves the button enabled; an empty or
                            // whitespace-only name, such as "   ", disables it.
                            if (playlistName != null && StringUtils.isBlank((playlistName.getText().toString()))) {
                                AlertDialogFragment.this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

                                // Below API 21 the alpha is also lowered to 0.5 so the disabled
                                // button looks dimmed.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                    AlertDialogFragment.this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAlpha(0.5f);
                                }
                            }

                            break;
                    }
                }
            }
        });

        return dialog;
    }

    // Private Methods

    /**
     * Method to handle the case where the dialog calls for a playlist name input. Creates the dialog with a text input listener.
     *
     * @param builder Builder to create dialog with.
     */
    private void setupPlaylistNameInput(AlertDialog.Builder builder) {
        //Setting the alert dialog views
        final EditText editText = new EditText(getContext());

        final InputMethodManager inputMethodManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        editText.setPadding(20, 20, 20, 20);
        editText.setSingleLine();
        // This id is how the show listener and the positive listener find the field later.
        editText.setId(R.id.edittext);
        editText.setHint(R.string.Playlist_Name);
        editText.setText(playlistName);
        editText.setFilters(ApplicationSingleton.getInstance().getNameInputFilters());
        // The watcher is added after setText, so the prefill does not call it before the dialog
        // field is set.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit. Typing "a" enables the button, and deleting it, or typing
                // only spaces, disables it again.
                if(!StringUtils.isBlank(editText.getText().toString())){
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAlpha(1.0f);
                    }
                } else {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAlpha(0.5f);
                    }
                }
            }

        });

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                    // Posting defers showSoftInput until the view is ready. It runs on each focus
                    // change, whether focus is gained or lost.
                    editText.post(new Runnable() {
                        @Override
                        public void run() {
                            inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                        }
                    });
            }
        });

        editText.requestFocus();
        builder.setView(editText);
        // Touches outside the dialog do not close it; the back key is handled by the key listener
        // below.
        builder.setCancelable(false);

        //+++++++++ START Creating a key listener
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean handled = false;
                // The first press of the search key is consumed so it does nothing while the
                // dialog is open.
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    handled = true;
                } else if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_DOWN) {
                    dialog.dismiss();
                    handled = true;

                    playlistName = "";
                }

                // Returning false for other keys leaves them to the dialog's normal handling.
                return handled;
            }
        });
    }

}
