/*
 * Shows the album detail screen. onCreate reads the launching intent's extras and titles the
 * action bar with the album's title. It then places a GooglePlayMusicAlbumListFragment in the
 * shared container, with those same extras as its arguments, under a tag built from
 * ActivityTracker.ALBUMS. The refresh action finds that fragment by the same tag and calls
 * startInitialization on it. Search and settings open their own activities, and clear-search is
 * hidden each time the menu is prepared. Apart from onConfigurationChanged, which also calls the
 * inherited onDevicesRefreshed, the lifecycle overrides only delegate to the superclass.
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
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayAlbum;
import com.polk.playfi.R;

import java.io.Serializable;

/**
 * The GooglePlayMusicAlbumFragmentActivity class is responsible for displaying the Album screen.
 */

public class GooglePlayMusicAlbumFragmentActivity extends PlayFiAppCompatActivityWithMasterVolume {
    private final String packageName = "com.solrovia.playfi";
    private final String logTag = "GooglePlayMusicAlbumFragmentActivity - ";
    /**
     * Assigned on the first setup and reused by the refresh action to find the list fragment by
     * tag.
     */
    private FragmentManager fragmentManager;
    /**
     * A FragmentTransaction can be committed only once, so this transaction places the fragment a
     * single time per activity instance.
     */
    private FragmentTransaction fragmentTransaction;
    /**
     * Holds the album taken from the extras. It stays null when the activity was started without
     * extras.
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
        // Extras can be null. In that case no title is set and the list fragment receives null
        // arguments.
        Bundle bundle = getIntent().getExtras();
        onPermissionsGranted();
        if (bundle != null) {
            // Precondition: when extras exist, they must hold a GooglePlayAlbum under
            // "albumobject", because the cast and the getAlbumTitle call rely on it.
            selectedObject = bundle.getSerializable("albumobject");
            String albumName = ((GooglePlayAlbum) selectedObject).getAlbumTitle();
            // Concatenating with "" turns a null album title into the text "null" instead of
            // passing null to setTitle.
            getSupportActionBar().setTitle(albumName + "");
        }

        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        if (fragmentTransaction == null) {
            fragmentTransaction = fragmentManager.beginTransaction();
        }
        String tag = this.buildFragmentTag(R.id.fragmentContainerLayout, ActivityTracker.ALBUMS.getIndex());

        // After recreation from saved state, the restored fragment is found under this tag and
        // attached; otherwise a new one is added, so there is never a second copy.
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            fragmentTransaction.attach(fragment);
        } else {
            // Instantiate a Fragment
            Fragment fragment2 = Fragment.instantiate(this, GooglePlayMusicAlbumListFragment.class.getName());
            // Arguments must be set before the add, while the fragment is not yet attached to a
            // manager. The whole extras bundle is passed on unchanged.
            fragment2.setArguments(bundle);
            fragmentTransaction.add(R.id.fragmentContainerLayout,
                    fragment2,
                    buildFragmentTag(R.id.fragmentContainerLayout, ActivityTracker.ALBUMS.getIndex()));
        }
        fragmentTransaction.commit();
    }

    private void onPermissionsGranted() {
        getSupportActionBar().show();
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Example: container id 12 and index 4 give "android:switcher:12:4". Setup and refresh must
     * use the same ALBUMS index to reach the same fragment.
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
        // Inflate the menu to be displayed on action bar
        getMenuInflater().inflate(R.menu.google_play_music_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled ids return true to consume the event. Other ids, such as the up arrow, go to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.action_search: {
                Intent searchIntent = new Intent(GooglePlayMusicAlbumFragmentActivity.this, GooglePlayMusicSearchFragmentActivity.class);
                startActivityForResult(searchIntent, 0);
                return true;
            }
            case R.id.action_refresh: {
                String tag = buildFragmentTag(R.id.fragmentContainerLayout, ActivityTracker.ALBUMS.getIndex());
                Fragment fragment = fragmentManager.findFragmentByTag(tag);
                // The commit is asynchronous, so the lookup may still be null right after launch.
                // Refresh then does nothing but still returns true.
                if (fragment != null) {
                    GooglePlayMusicAlbumListFragment googlePlayMusicAlbumListFragment = (GooglePlayMusicAlbumListFragment) fragment;
                    googlePlayMusicAlbumListFragment.startInitialization();
                }
                return true;
            }
            case R.id.action_settings: {
                Intent settingsIntent = new Intent(GooglePlayMusicAlbumFragmentActivity.this, GooglePlayMusicSettingsFragmentActivity.class);
                startActivityForResult(settingsIntent, 0);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem clearSearchAction = menu.findItem(R.id.action_clear_search);
        // Runs before each display of the menu, so clear-search stays hidden even after the menu
        // is invalidated.
        clearSearchAction.setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only called when the activity handles the change itself instead of being recreated. It
        // then runs the inherited onDevicesRefreshed hook after the superclass handling.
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
