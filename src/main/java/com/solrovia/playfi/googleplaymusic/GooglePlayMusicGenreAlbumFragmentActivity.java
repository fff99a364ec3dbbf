/*
 * Shows the albums of one genre. onCreate reads the extras and titles the action bar with the
 * genre name. It then places a GooglePlayGenreAlbumListFragment, given those extras as arguments,
 * in the shared container under a tag from ActivityTracker.GENRE_ALBUMS. The refresh action finds
 * that fragment by the same tag and calls startRefresh on it. Search and settings open separate
 * activities, and clear-search is hidden on each menu preparation. Later lifecycle overrides only
 * delegate to the superclass.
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
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayGenre;
import com.polk.playfi.R;

import java.io.Serializable;

/**
 * The GooglePlayMusicGenreAlbumFragmentActivity class is responsible for displaying the screen containing all the albums of a selected Genre.
 */

public class GooglePlayMusicGenreAlbumFragmentActivity extends PlayFiAppCompatActivityWithMasterVolume {
    private final String packageName = "com.solrovia.playfi";
    private final String logTag = "GooglePlayMusicGenreAlbumFragmentActivity - ";
    /**
     * Assigned during setup and reused by the refresh action to locate the genre fragment.
     */
    private FragmentManager fragmentManager;
    /**
     * Used for a single commit in setup, since a FragmentTransaction may be committed only once.
     */
    private FragmentTransaction fragmentTransaction;
    /**
     * Holds the GooglePlayGenre from the extras; it is null when the intent had no extras.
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
        // Null is possible here. No title is set then, and the fragment receives null arguments.
        Bundle bundle = getIntent().getExtras();
        onPermissionsGranted();
        if (bundle != null) {
            // Precondition: extras, if present, must carry a GooglePlayGenre under "genreobject";
            // the cast and getGenreName assume this.
            selectedObject = bundle.getSerializable("genreobject");
            String genreName = ((GooglePlayGenre) selectedObject).getGenreName();
            // A null genre name shows as "null" because of the concatenation with "".
            getSupportActionBar().setTitle(genreName + "");
        }
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        if (fragmentTransaction == null) {
            fragmentTransaction = fragmentManager.beginTransaction();
        }
        String tag = buildFragmentTag(R.id.fragmentContainerLayout, ActivityTracker.GENRE_ALBUMS.getIndex());
        // After recreation the restored fragment already sits under this tag and is reattached; a
        // first launch adds a new one, so only one copy exists.
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            fragmentTransaction.attach(fragment);
        } else {
            // Instantiate a Fragment
            Fragment fragment2 = Fragment.instantiate(this, GooglePlayGenreAlbumListFragment.class.getName());
            // Set before the add, as the fragment API requires; the full extras bundle is passed
            // on.
            fragment2.setArguments(bundle);
            fragmentTransaction.add(R.id.fragmentContainerLayout,
                    fragment2,
                    buildFragmentTag(R.id.fragmentContainerLayout, ActivityTracker.GENRE_ALBUMS.getIndex()));
        }
        fragmentTransaction.commit();
    }

    private void onPermissionsGranted() {
        getSupportActionBar().show();
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Example: container id 3 and index 8 give "android:switcher:3:8". Setup and refresh must both
     * use the GENRE_ALBUMS index.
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
        // Handled items return true; anything else, such as the up arrow, is delegated to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.action_search: {
                Intent searchIntent = new Intent(GooglePlayMusicGenreAlbumFragmentActivity.this, GooglePlayMusicSearchFragmentActivity.class);
                startActivityForResult(searchIntent, 0);
                return true;
            }
            case R.id.action_refresh: {
                String tag = buildFragmentTag(R.id.fragmentContainerLayout, ActivityTracker.GENRE_ALBUMS.getIndex());
                Fragment fragment = fragmentManager.findFragmentByTag(tag);
                // The asynchronous commit may not have run yet, leaving the lookup null. Refresh
                // is then skipped but still returns true.
                if (fragment != null) {
                    // The cast relies on setup having registered a
                    // GooglePlayGenreAlbumListFragment under this tag.
                    GooglePlayGenreAlbumListFragment googlePlayGenreAlbumListFragment = (GooglePlayGenreAlbumListFragment) fragment;
                    googlePlayGenreAlbumListFragment.startRefresh();
                }
                return true;
            }
            case R.id.action_settings: {
                Intent settingsIntent = new Intent(GooglePlayMusicGenreAlbumFragmentActivity.this, GooglePlayMusicSettingsFragmentActivity.class);
                startActivityForResult(settingsIntent, 0);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem clearSearchAction = menu.findItem(R.id.action_clear_search);
        // Runs before each display, so clear-search is hidden every time the menu appears.
        clearSearchAction.setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Called only when the activity handles the change itself instead of being recreated. It
        // then invokes the inherited onDevicesRefreshed.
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
