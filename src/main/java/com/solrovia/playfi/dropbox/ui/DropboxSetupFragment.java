/*
 * Offers two ways to pick where Dropbox music comes from and reports the choice by local
 * broadcast. The view is inflated under the Dropbox theme; onActivityCreated then fetches the
 * DropboxManager, wires both buttons and enables the options menu. The root button sets the
 * manager root, stores the root name in default shared preferences and broadcasts success. The
 * folder button sets the same root and broadcasts a request to select a music folder, and the
 * menu's settings item broadcasts a settings action.
 */
package com.solrovia.playfi.dropbox.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.solrovia.playfi.sdk.dropbox.DropboxManager;
import com.polk.playfi.R;

/**
 * Fragment for choosing the Dropbox music folder
 */
public class DropboxSetupFragment extends Fragment {

    /**
     * Instance of the Dropbox manager
     */
    private DropboxManager dropboxManager;

    /**
     * Instance of a local broadcast manager
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Built in onCreateView from the inflater's context with the Dropbox theme applied.
     */
    private ContextThemeWrapper themeWrapper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        themeWrapper = new ContextThemeWrapper(inflater.getContext(), R.style.Theme_Dropbox_DropboxActivity);
        // An inflater from the wrapper makes the layout use Theme_Dropbox_DropboxActivity instead
        // of the host activity's theme.
        LayoutInflater localInflater = (LayoutInflater) themeWrapper
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return localInflater.inflate(R.layout.dropbox_music_player_setup, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must be set before setupButtons, whose click handlers call setRoot on it.
        this.dropboxManager = DropboxManager.getInstance();
        // getView is non-null here because onCreateView has already returned; setupButtons depends
        // on that for findViewById.
        setupButtons();
        // Without this call, onCreateOptionsMenu is not invoked and the settings item never
        // appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.broadcastManager = LocalBroadcastManager.getInstance(activity);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds the menu whose dropbox_settings item is handled in onOptionsItemSelected.
        inflater.inflate(R.menu.dropbox_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.dropbox_settings:
                Intent historyIntent = new Intent();
                historyIntent.setAction("com.solrovia.playfi.dropbox.settings");
                broadcastManager.sendBroadcast(historyIntent);

                // Returning true marks the item as handled; any other item falls through to the
                // superclass.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Method called to set up the buttons for this fragment
     */
    private void setupButtons() {
        Button useRootDirectoryBtn = (Button) getView().findViewById(R.id.use_root_directory_button);
        Button seletMusicFolderBtn = (Button) getView().findViewById(R.id.select_music_folder_button);

        useRootDirectoryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    // If setRoot throws, the preference is not written and no success
                    // broadcast goes out; the exception is only printed.
                    dropboxManager.setRoot("dropbox");
                    SharedPreferences settings = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());

                    // Store the root directory name in the setting
                    SharedPreferences.Editor editor = settings.edit();
                    // The stored name is the same "dropbox" string passed to setRoot above.
                    editor.putString("dropbox_root_directory_name", "dropbox");
                    // apply writes to disk in the background, but the in-memory preferences
                    // already hold the value when the broadcast below goes out.
                    editor.apply();


                    Intent rootIntent = new Intent();
                    rootIntent.setAction("com.solrovia.playfi.dropbox.set_root_directory_success");
                    broadcastManager.sendBroadcast(rootIntent);
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        seletMusicFolderBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is saved to preferences here; a music folder is stored only by
                // DirectoryAdapter's confirm dialog.
                dropboxManager.setRoot("dropbox");
                Intent fragmentIntent = new Intent();
                // An empty path goes out under the same extra key that DirectoryAdapter uses when
                // it broadcasts a chosen folder.
                fragmentIntent.putExtra("com.solrovia.playfi.dropbxo.extra.path", "");
                fragmentIntent.setAction("com.solrovia.playfi.dropbox.select_music_folder");
                broadcastManager.sendBroadcast(fragmentIntent);


            }
        });
    }
}
