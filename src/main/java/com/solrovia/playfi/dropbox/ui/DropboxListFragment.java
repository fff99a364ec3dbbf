/*
 * Shows a two-row list whose taps become local broadcasts or a confirmation dialog. onAttach keeps
 * the broadcast manager, and onActivityCreated fills the list through a FolderListAdapter and sets
 * the item listener. The listener maps row position to an action: row 0 broadcasts the Dropbox
 * set-up action and row 1 opens the sign-out dialog. Confirming sign-out unlinks the
 * DropboxManager and then broadcasts a log-out action for other components to handle.
 */
package com.solrovia.playfi.dropbox.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.dropbox.ui.adapter.FolderListAdapter;
import com.solrovia.playfi.sdk.dropbox.DropboxManager;
import com.polk.playfi.R;

import java.util.ArrayList;

/**
 * List of Dropbox options: choosing the default folder and signing out.
 */
public class DropboxListFragment extends ListFragment {
    /**
     * List adapter
     */
    private FolderListAdapter adapter;

    /**
     * Instance of the Dropbox manager
     */
    private DropboxManager dropboxManager;

    /**
     * Instance of a local broadcast manager
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Constant representing the option to go default folder
     */
    private final int optionDefaultFolder = 0;

    /**
     * Constant representing the option to sign out
     */
    private final int optionSignOut = 1;

    /**
     * Only inflates the layout; the list content is attached later in onActivityCreated, once the
     * list view exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dropbox_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // populateOptions calls getListView, which needs the view built in onCreateView, so it
        // runs here rather than in onAttach.
        populateOptions();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Taken here, before any click can happen, because both the item listener and the sign-out
        // dialog send through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(activity);
    }

    /**
     * Method called to populate the list view with data
     */
    private void populateOptions() {
        // The order of the adds fixes the row positions: " Default Folder " is position 0 and "
        // Sign Out " is position 1, matching optionDefaultFolder and optionSignOut. Reordering
        // without changing those constants would swap the actions.
        ArrayList<String> options = new ArrayList<>();
        options.add(" Default Folder ");
        options.add(" Sign Out ");


        // Kept in a field because the sign-out button in showSignOutDialog calls unlink on it.
        this.dropboxManager = DropboxManager.getInstance();

        // FolderListAdapter adds the saved music folder as a subtitle, on row 0 only.
        adapter = new FolderListAdapter(getActivity(), R.layout.generic_list_item_text_subtext, options);

        setListAdapter(adapter);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    // Both option fields are final ints with constant initializers, so they are
                    // compile-time constants and legal as case labels.
                    case optionDefaultFolder:
                        Intent folderIntent = new Intent();
                        // The fragment does not open the set-up screen itself; it only announces
                        // the action to local receivers.
                        folderIntent.setAction("com.solrovia.playfi.dropbox.set_up");
                        broadcastManager.sendBroadcast(folderIntent);
                        break;

                    case optionSignOut:

                        // When isSolroviaOverride() is true, tapping Sign Out does nothing.
                        if (!ApplicationSingleton.isSolroviaOverride()) {
                            // The positive button is labelled "Cancel" and the negative one "Sign
                            // out", which fits showSignOutDialog: positive only dismisses and
                            // negative signs out.
                            showSignOutDialog("Sign out of Dropbox?", "Cancel", "Sign out");
                        }

                        break;

                    default:
                        // The list holds only two entries, so this runs only for a position other
                        // than 0 or 1.
                        Toast.makeText(getActivity(), "Unknown Option", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        });

        adapter.notifyDataSetChanged();
    }


    /**
     * Method used to show the sign out dialog
     */
    protected void showSignOutDialog(String title, String positiveButtonText, String negativeButtonText) {

        // setCancelable(false) blocks back presses and outside touches, so the user must pick one
        // of the two buttons; the message is empty, leaving only the title.
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage("")
                .setCancelable(false)
                .setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Logic for not-signing out the user
                        dialog.dismiss();
                    }
                })
                        // Negative button logic
                .setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Logic for signing out the user
                        dropboxManager.unlink();
                        Intent fragmentIntent = new Intent();
                        fragmentIntent.setAction("com.solrovia.playfi.beatsmusic.log_out");
                        broadcastManager.sendBroadcast(fragmentIntent);
                    }
                })
                .create().show();
    }

}
