/*
 * Lists artists for one selected letter or digit, starting with "A" and restoring the choice from
 * saved state. Once the activity exists it registers a receiver for the reload action. Each
 * broadcast that carries the selected-alphabet extra updates the selection, tells an
 * AlphabetListener parent so it can retitle its tab, clears resultSet and reloads the list.
 * saveResultSet stores the selection next to the base class data under the key onCreate reads
 * back, and onDestroyView unregisters the receiver.
 */
package com.solrovia.playfi.qqmusic.ui.artist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.solrovia.playfi.qqmusic.ui.widgets.AlphabetListener;
import com.solrovia.playfi.qqmusic.ui.widgets.BaseArtistListFragment;
import com.solrovia.playfi.sdk.playback.LibraryManager;

/**
 * Fragment that shows a ListView of Artists for a specific letter of the alphabet.
 */
public class AlphabeticalFragment extends BaseArtistListFragment {

    /**
     * Created in onActivityCreated and unregistered in onDestroyView, so those two calls must stay
     * paired.
     */
    private BroadcastReceiver alphabetReceiver;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // index holds the alphabetical sort order code for the inherited loading code.
        index = LibraryManager.SortOrder.ALPHABET.getCode();

        if (savedInstanceState == null) {
            selectedAlphabet = "A";
        } else {
            // Reads the key that saveResultSet writes; if the bundle lacks that key, the selection
            // is null.
            selectedAlphabet = savedInstanceState.getString("com.solrovia.playfi.qqmusic.extra.selected_alphabet");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrovia.playfi.qqmusic.reload_listview_on_alphabet_selected");
        alphabetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts without the extra are ignored, and the current selection is kept.
                if (intent.getExtras() == null || !intent.hasExtra("com.solrovia.playfi.qqmusic.extra.selected_alphabet")) {
                    return;
                }

                selectedAlphabet = intent.getStringExtra("com.solrovia.playfi.qqmusic.extra.selected_alphabet");

                // Let the parent update its tab title with the selected alphabet
                Fragment parent = getParentFragment();
                if (parent instanceof AlphabetListener) {
                    ((AlphabetListener) parent).onAlphabetSelected(selectedAlphabet);
                }

                // resultSet is cleared before the reload so rows held for the previous letter are
                // not kept.
                resultSet = null;
                reloadListView();
            }
        };
        getBroadcastManager().registerReceiver(alphabetReceiver, intentFilter);
    }

    @Override
    protected void saveResultSet(Bundle bundle, String key) {
        super.saveResultSet(bundle, key);
        bundle.putString("com.solrovia.playfi.qqmusic.extra.selected_alphabet", selectedAlphabet);
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.qqmusic.music_library_alphabetical_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.qqmusic.music_library_alphabetical_fail";
    }

    @Override
    protected String getLogTag() {
        return "QQMusicAlphabeticalFragment";
    }

    @Override
    protected String getArtistSelectedAction() {
        return "com.solrovia.playfi.qqmusic.music_library_artist_tracks_fragment";
    }

    @Override
    public void onDestroyView() {
        // Unregisters before the base class tears down the view, matching the registration made in
        // onActivityCreated.
        getBroadcastManager().unregisterReceiver(alphabetReceiver);
        super.onDestroyView();
    }
}
