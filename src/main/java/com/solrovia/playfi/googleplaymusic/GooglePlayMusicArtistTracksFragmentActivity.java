/*
 * Shows the tracks of one artist. onCreate reads the extras, uses the artist's name as the action
 * bar title, and places a GooglePlayMusicArtistTracksListFragment in the shared container under a
 * tag from ActivityTracker.ARTISTS_TRACKS. The fragment gets the same extras as its arguments. The
 * refresh action rebuilds that tag to find the fragment and calls refreshLibrary on it. Search and
 * settings start their own activities, and clear-search is hidden on every menu preparation. The
 * lifecycle overrides after onConfigurationChanged just call the superclass.
 */
package com.solrovia.playfi.googleplaymusic;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import com.solrovia.playfi.PlayFiAppCompatActivityWithMasterVolume;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayArtist;
import com.polk.playfi.R;

import java.io.Serializable;

/**
 *  The GooglePlayMusicArtistTracksFragmentActivity class is responsible for displaying the screen containing the tracks of a selected Artist.
 */

public class GooglePlayMusicArtistTracksFragmentActivity extends PlayFiAppCompatActivityWithMasterVolume {
    private final String packageName = "com.solrovia.playfi";
    private final String logTag = "GooglePlayMusicArtistTracksFragmentActivity - ";
    /**
     * Obtained once in setup and kept for the tag lookup done by the refresh action.
     */
    private FragmentManager fragmentManager;
    /**
     * Committed once in setup; a transaction cannot be committed again, so this holds only the
     * initial placement.
     */
    private FragmentTransaction fragmentTransaction;
    /**
     * The GooglePlayArtist from the extras, or null when the intent carried none.
     */
    private Serializable selectedObject;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startSpeakerSearch();
    }

    private void startSpeakerSearch() {
        setContentView(R.layout.generic_fragment_activity_layout);
        initViews();
        // Null extras are allowed. The title is then left unset and the fragment's arguments are
        // null.
        Bundle bundle = getIntent().getExtras();
        onPermissionsGranted();
        if (bundle != null) {
            // Precondition: present extras must hold a GooglePlayArtist under "artistobject", the
            // same key the artist screen reads; the cast and getArtistName rely on it.
            selectedObject = bundle.getSerializable("artistobject");
            String artistName = ((GooglePlayArtist) selectedObject).getArtistName();
            // Concatenation with "" turns a null name into the visible text "null".
            getSupportActionBar().setTitle(artistName + "");
        }
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        if (fragmentTransaction == null) {
            fragmentTransaction = fragmentManager.beginTransaction();
        }

        String tag = buildFragmentTag(R.id.fragmentContainerLayout, ActivityTracker.ARTISTS_TRACKS.getIndex());
        // With saved state, the fragment manager has already restored the tracks fragment under
        // this tag, so attaching it avoids a duplicate; otherwise a new one is created.
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            fragmentTransaction.attach(fragment);
        } else {
            // Instantiate a Fragment
            Fragment fragment2 = Fragment.instantiate(this, GooglePlayMusicArtistTracksListFragment.class.getName());
            // Must happen before the add, while the fragment has no manager; the whole extras
            // bundle is handed over.
            fragment2.setArguments(bundle);
            fragmentTransaction.add(R.id.fragmentContainerLayout,
                    fragment2,
                    buildFragmentTag(R.id.fragmentContainerLayout, ActivityTracker.ARTISTS_TRACKS.getIndex()));
        }
        fragmentTransaction.commit();
    }

    private void onPermissionsGranted() {
        getSupportActionBar().show();
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Example: container id 20 and index 6 produce "android:switcher:20:6". The ARTISTS_TRACKS
     * index must match between setup and refresh.
     */
    private String buildFragmentTag(int viewPagerId, int index) {
        return "android:switcher:" + viewPagerId + ":" + index;
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.google_play_music_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true consumes the item. Any id not listed, such as the up arrow, is left to
        // the superclass.
        switch (item.getItemId()) {
            case R.id.action_search: {
                Intent searchIntent = new Intent(GooglePlayMusicArtistTracksFragmentActivity.this, GooglePlayMusicSearchFragmentActivity.class);
                startActivityForResult(searchIntent, 0);
                return true;
            }
            case R.id.action_refresh: {
                String tag = buildFragmentTag(R.id.fragmentContainerLayout, ActivityTracker.ARTISTS_TRACKS.getIndex());
                Fragment fragment = fragmentManager.findFragmentByTag(tag);
                // Null while the asynchronous commit is still pending; the refresh is then skipped
                // but the item still counts as handled.
                if (fragment != null) {
                    // Safe to cast only because setup stores a
                    // GooglePlayMusicArtistTracksListFragment under this tag.
                    GooglePlayMusicArtistTracksListFragment googlePlayMusicArtistTracksListFragment = (GooglePlayMusicArtistTracksListFragment) fragment;
                    googlePlayMusicArtistTracksListFragment.refreshLibrary();
                }
                return true;
            }
            case R.id.action_settings: {
                Intent settingsIntent = new Intent(GooglePlayMusicArtistTracksFragmentActivity.this, GooglePlayMusicSettingsFragmentActivity.class);
                startActivityForResult(settingsIntent, 0);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem clearSearchAction = menu.findItem(R.id.action_clear_search);
        // Re-applied before every display of the menu, so clear-search never shows here.
        clearSearchAction.setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Runs only for configuration changes the activity handles itself; otherwise it is
        // recreated. The inherited onDevicesRefreshed hook follows the superclass call.
        super.onConfigurationChanged(newConfig);
        onDevicesRefreshed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
