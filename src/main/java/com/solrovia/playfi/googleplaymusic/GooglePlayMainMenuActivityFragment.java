/*
 * Shows the Google Play Music main menu. onCreate sets the shared container layout, configures the
 * action bar, and places a GooglePlayMainMenuListFragment in the container under a fixed tag,
 * reattaching an existing one instead of adding a second. buildFragmentTag builds that same tag
 * again so the refresh action can find the fragment and call its refresh method. Search and
 * settings each open their own activity, and clear-search is hidden every time the menu is
 * prepared. The lifecycle overrides after onConfigurationChanged only delegate to the superclass.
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
 *  The GooglePlayMainMenuActivityFragment class is responsible for displaying the Main Menu screen.
 */

public class GooglePlayMainMenuActivityFragment extends PlayFiAppCompatActivityWithMasterVolume {

    private final String packageName = "com.solrovia.playfi";
    private final String logTag = "GooglePlayMainMenuActivityFragment - ";
    /**
     * Assigned on the first startSpeakerSearch call and kept, so onOptionsItemSelected can look up
     * the list fragment by its tag later.
     */
    private FragmentManager fragmentManager;
    /**
     * Holds the single transaction begun in startSpeakerSearch. A FragmentTransaction can be
     * committed only once, so this field serves just one placement per activity instance.
     */
    private FragmentTransaction fragmentTransaction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startSpeakerSearch();
    }

    private void startSpeakerSearch() {
        // The layout must be set first so that fragmentContainerLayout exists when the committed
        // transaction executes and adds the fragment to it.
        setContentView(R.layout.generic_fragment_activity_layout);
        initViews();
        onPermissionsGranted();
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        if (fragmentTransaction == null) {
            fragmentTransaction = fragmentManager.beginTransaction();
        }
        String tag = this.buildFragmentTag(R.id.fragmentContainerLayout, ActivityTracker.MAINMENU.getIndex());
        
        // When the activity is recreated from saved state, the fragment manager already holds the
        // restored list fragment under this tag, so it is attached rather than duplicated. On a
        // first launch the lookup returns null and a new fragment is added.
        Fragment fragment = this.fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            fragmentTransaction.attach(fragment);
        } else {
            // Fragment.instantiate creates the class reflectively through its public no-argument
            // constructor. No arguments are set here because this screen receives no extras.
            Fragment fragment2 = Fragment.instantiate(this, GooglePlayMainMenuListFragment.class.getName());
            fragmentTransaction.add(R.id.fragmentContainerLayout,
                    fragment2,
                    buildFragmentTag(R.id.fragmentContainerLayout, ActivityTracker.MAINMENU.getIndex()));
        }
        fragmentTransaction.commit();
    }

    /**
     * Shows the action bar with the Google Play Music title and an up arrow in place of the home
     * icon.
     */
    private void onPermissionsGranted() {
        getSupportActionBar().show();
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.Google_Play_Music);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Example: a container id of 7 and index 3 give "android:switcher:7:3". Creation and lookup
     * must pass the same container id and ActivityTracker index, or the refresh action finds
     * nothing.
     */
    private String buildFragmentTag(int viewPagerId, int index) {
        return "android:switcher:" + viewPagerId + ":" + index;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu to be displayed on action bar
        getMenuInflater().inflate(R.menu.google_play_music_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // onPrepareOptionsMenu runs each time the menu is about to be shown, so clear-search is
        // hidden again on every pass while search, refresh and settings stay visible.
        MenuItem clearSearchAction = menu.findItem(R.id.action_clear_search);
        clearSearchAction.setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true to mark the event consumed. Any other id, including the
        // up arrow, falls through to the superclass.
        switch (item.getItemId()) {
            case R.id.action_search: {
                Intent searchIntent = new Intent(GooglePlayMainMenuActivityFragment.this, GooglePlayMusicSearchFragmentActivity.class);
                // Search and settings both use request code 0, so a result handler cannot tell
                // them apart by code alone.
                startActivityForResult(searchIntent, 0);
                return true;
            }
            case R.id.action_refresh: {
                String tag = buildFragmentTag(R.id.fragmentContainerLayout, ActivityTracker.MAINMENU.getIndex());
                Fragment fragment = fragmentManager.findFragmentByTag(tag);
                // Commits run asynchronously, so the lookup can return null before the list
                // fragment has been added. In that case the refresh is skipped and the item is
                // still reported as handled.
                if (fragment != null) {
                    GooglePlayMainMenuListFragment googlePlayMainMenuListFragment = (GooglePlayMainMenuListFragment) fragment;
                    googlePlayMainMenuListFragment.refresh();
                }
                return true;
            }
            case R.id.action_settings: {
                Intent settingsIntent = new Intent(GooglePlayMainMenuActivityFragment.this, GooglePlayMusicSettingsFragmentActivity.class);
                startActivityForResult(settingsIntent, 0);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // This runs only for configuration changes the activity declares it handles itself;
        // otherwise Android recreates the activity and onCreate runs again. After the superclass
        // handling, it calls the inherited onDevicesRefreshed hook.
        super.onConfigurationChanged(newConfig);
        onDevicesRefreshed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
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
