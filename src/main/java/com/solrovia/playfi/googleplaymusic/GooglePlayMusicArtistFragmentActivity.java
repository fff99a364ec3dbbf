/*
 * Shows the artist screen. onCreate reads the launching intent's extras, titles the action bar
 * with the artist's name, and places an AlbumListFragment in the shared container. That fragment
 * receives the extras as its arguments and is registered under a tag built from
 * ActivityTracker.ARTISTS. The refresh action looks the fragment up by that tag and calls connect
 * on it. Search and settings launch separate activities, and clear-search is hidden whenever the
 * menu is prepared. Past onConfigurationChanged, the lifecycle overrides only call the superclass.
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
 *  The GooglePlayMusicArtistFragmentActivity class is responsible for displaying the Artist screen.
 */

public class GooglePlayMusicArtistFragmentActivity extends PlayFiAppCompatActivityWithMasterVolume {
    private final String packageName = "com.solrovia.playfi";
    private final String logTag = "GooglePlayMusicArtistFragmentActivity - ";
    /**
     * Set on the first setup and kept so the refresh action can look the fragment up later.
     */
    private FragmentManager fragmentManager;
    /**
     * Begun once and committed once; a FragmentTransaction cannot be committed a second time, so
     * the field serves only the initial placement.
     */
    private FragmentTransaction fragmentTransaction;
    /**
     * Receives the GooglePlayArtist from the extras, or stays null when no extras were supplied.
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
        // May be null when the activity starts without extras. Then the title is left as is and
        // the fragment gets null arguments.
        Bundle bundle = getIntent().getExtras();
        onPermissionsGranted();
        if (bundle != null) {
            // Precondition: extras, when present, must carry a GooglePlayArtist under
            // "artistobject"; the cast and getArtistName depend on it.
            selectedObject = bundle.getSerializable("artistobject");
            String artistName = ((GooglePlayArtist) selectedObject).getArtistName();
            // Appending "" shows a null artist name as the text "null".
            getSupportActionBar().setTitle(artistName + "");
        }
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        if (fragmentTransaction == null) {
            fragmentTransaction = fragmentManager.beginTransaction();
        }

        String tag = buildFragmentTag(R.id.fragmentContainerLayout, ActivityTracker.ARTISTS.getIndex());
        // A fragment restored with saved state is already registered under this tag and is only
        // reattached; a fresh launch finds nothing and adds a new AlbumListFragment.
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            fragmentTransaction.attach(fragment);
        } else {
            // Instantiate a Fragment
            Fragment fragment2 = Fragment.instantiate(this, AlbumListFragment.class.getName());
            // Arguments are attached before the add call, which the fragment API requires, and
            // carry the full extras bundle.
            fragment2.setArguments(bundle);
            fragmentTransaction.add(R.id.fragmentContainerLayout,
                    fragment2,
                    buildFragmentTag(R.id.fragmentContainerLayout, ActivityTracker.ARTISTS.getIndex()));
        }

        fragmentTransaction.commit();
    }

    private void onPermissionsGranted() {
        getSupportActionBar().show();
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Example: container id 9 and index 1 yield "android:switcher:9:1". Setup and refresh must
     * agree on the ARTISTS index for the lookup to succeed.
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
        // A handled item returns true; unmatched ids such as the up arrow are passed to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.action_search: {
                Intent searchIntent = new Intent(GooglePlayMusicArtistFragmentActivity.this, GooglePlayMusicSearchFragmentActivity.class);
                startActivityForResult(searchIntent, 0);
                return true;
            }
            case R.id.action_refresh: {
                String tag = buildFragmentTag(R.id.fragmentContainerLayout, ActivityTracker.ARTISTS.getIndex());
                Fragment fragment = fragmentManager.findFragmentByTag(tag);
                // The lookup is null until the asynchronous commit has run. Refresh is then
                // skipped, yet still reported as handled.
                if (fragment != null) {
                    // The cast holds because setup registers an AlbumListFragment under this same
                    // tag.
                    AlbumListFragment albumListFragment = (AlbumListFragment) fragment;
                    albumListFragment.connect();
                }
                return true;
            }
            case R.id.action_settings: {
                Intent settingsIntent = new Intent(GooglePlayMusicArtistFragmentActivity.this, GooglePlayMusicSettingsFragmentActivity.class);
                startActivityForResult(settingsIntent, 0);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // onPrepareOptionsMenu runs before every display, so clear-search is hidden each time.
        MenuItem clearSearchAction = menu.findItem(R.id.action_clear_search);
        clearSearchAction.setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only reached for changes the activity handles itself rather than through recreation. It
        // then calls the inherited onDevicesRefreshed.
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
