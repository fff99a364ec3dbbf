/*
 * Shows the current play queue. onCreate sets the shared container layout and titles the action
 * bar with the Queue string. It then places a GooglePlayMusicNowPlayingQueueListFragment under a
 * tag from ActivityTracker.NOW_PLAYING_QUEUE_TRACKS, reattaching a restored one instead of adding
 * another. No intent extras are read, so the fragment gets no arguments. The refresh action finds
 * the fragment by the same tag and calls loadQueue on it. Both search and clear-search are hidden
 * when the menu is prepared, leaving refresh and settings.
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
import com.polk.playfi.R;

/**
 * This is the screen that displays the list of track from the currently active play queue.
 */

public class GooglePlayMusicNowPlayingQueueFragmentActivity extends PlayFiAppCompatActivityWithMasterVolume {
    private static String packageName = "com.solrovia.playfi.googleplaymusic";
    private static String logTag = " GooglePlayMusicNowPlayingQueueFragmentActivity - ";
    /**
     * Set on the first setup and used afterwards by the refresh action's tag lookup.
     */
    private FragmentManager fragmentManager;
    /**
     * Holds the one transaction committed in setup; a FragmentTransaction can be committed only
     * once.
     */
    private FragmentTransaction fragmentTransaction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startSpeakerSearch();
    }

    private void startSpeakerSearch() {
        // The layout has to be set before the transaction executes, so that
        // fragmentContainerLayout exists for the add.
        setContentView(R.layout.generic_fragment_activity_layout);
        initViews();
        onPermissionsGranted();
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        if (fragmentTransaction == null) {
            fragmentTransaction = fragmentManager.beginTransaction();
        }
        String tag = buildFragmentTag(R.id.fragmentContainerLayout, ActivityTracker.NOW_PLAYING_QUEUE_TRACKS.getIndex());
        // When the activity is recreated from saved state, the queue fragment is already
        // registered under this tag and is attached; otherwise a new instance is added.
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            fragmentTransaction.attach(fragment);
        } else {
            // Instantiate a Fragment
            Fragment fragment2 = Fragment.instantiate(this, GooglePlayMusicNowPlayingQueueListFragment.class.getName());
            fragmentTransaction.add(R.id.fragmentContainerLayout,
                    fragment2,
                    buildFragmentTag(R.id.fragmentContainerLayout, ActivityTracker.NOW_PLAYING_QUEUE_TRACKS.getIndex()));
        }
        fragmentTransaction.commit();
    }

    /**
     * Example: container id 15 and index 5 give "android:switcher:15:5". Setup and refresh must
     * use the same NOW_PLAYING_QUEUE_TRACKS index.
     */
    private String buildFragmentTag(int viewPagerId, int index) {
        return "android:switcher:" + viewPagerId + ":" + index;
    }

    private void onPermissionsGranted() {
        // The title comes from the Queue string resource because this screen has no selected item
        // to name it after.
        getSupportActionBar().show();
        getSupportActionBar().setTitle(getResources().getString(R.string.Queue));
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.google_play_music_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hide Search and Clear Search actions
        MenuItem clearSearchMenuItem = menu.findItem(R.id.action_clear_search);
        clearSearchMenuItem.setVisible(false);
        // Search is hidden as well as clear-search, and this runs before every menu display, so
        // the search item never appears on this screen.
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        searchMenuItem.setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled ids return true to consume the event; other ids, such as the up arrow, reach the
        // superclass.
        switch (item.getItemId()) {
            case R.id.action_search: {
                Intent searchIntent = new Intent(GooglePlayMusicNowPlayingQueueFragmentActivity.this, GooglePlayMusicSearchFragmentActivity.class);
                startActivityForResult(searchIntent, 0);
                return true;
            }
            case R.id.action_refresh: {
                String tag = buildFragmentTag(R.id.fragmentContainerLayout, ActivityTracker.NOW_PLAYING_QUEUE_TRACKS.getIndex());
                // The cast and the loadQueue call assume the queue fragment is already registered
                // under this tag, which holds once the setup commit has executed.
                GooglePlayMusicNowPlayingQueueListFragment fragment = (GooglePlayMusicNowPlayingQueueListFragment) this.fragmentManager.findFragmentByTag(tag);
                fragment.loadQueue();
                return true;
            }
            case R.id.action_settings: {
                Intent settingsIntent = new Intent(GooglePlayMusicNowPlayingQueueFragmentActivity.this, GooglePlayMusicSettingsFragmentActivity.class);
                startActivityForResult(settingsIntent, 0);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only reached when the activity handles the configuration change itself instead of being
        // recreated. It then calls the inherited onDevicesRefreshed hook.
        super.onConfigurationChanged(newConfig);
        onDevicesRefreshed();
    }
}
