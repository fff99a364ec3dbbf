/*
 * Hosts the playlist-list fragment in a container layout and sets the action bar title to the
 * playlists label with an up arrow. On create it looks up an existing fragment by a tag built from
 * the container id and the PLAYLISTS index. It attaches that fragment if found, or instantiates
 * and adds a new one, all in a single committed transaction. The options menu opens search or
 * settings for a result, and refresh finds the same fragment by the same tag and calls its
 * refreshPlaylists.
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
 * Activity with a list of all playlists from the google play music library.
 *
 */
public class GooglePlayPlaylistListFragmentActivity extends PlayFiAppCompatActivityWithMasterVolume {

    /**
     * Strings
     */
    private final String packageName = "com.solrovia.playfi";
    private final String logPrefix = "GooglePlayPlaylistListFragmentActivity - ";

    /**
     * Android variables
     */
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        startSpeakerSearch();

    }


    /**
     * Sets the layout and the action bar and attaches the playlist list fragment.
     */
    private void startSpeakerSearch() {

        //Set layout
        setContentView(R.layout.generic_fragment_activity_layout);

        //Initialize views
        initViews();

        onPermissionsGranted();

        // Both fields are null on the first run, so one manager and one transaction are obtained
        // here and the transaction is committed at the end of this method.
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        if (fragmentTransaction == null) {
            fragmentTransaction = fragmentManager.beginTransaction();
        }

        // The same tag is rebuilt in onOptionsItemSelected, so both places must use the same
        // container id and index for the refresh lookup to find the fragment.
        String fragmentTag = getFragmentTag(R.id.fragmentContainerLayout, ActivityTracker.PLAYLISTS.getIndex());
        Fragment libraryFragment = fragmentManager.findFragmentByTag(fragmentTag);
        // When the fragment manager already holds a fragment under this tag, it is attached again
        // rather than a second copy being added.
        if (libraryFragment != null) {
            fragmentTransaction.attach(libraryFragment);
        } else {
            libraryFragment = Fragment.instantiate(this, GooglePlayPlaylistListFragment.class.getName());
            fragmentTransaction.add(R.id.fragmentContainerLayout, libraryFragment, getFragmentTag(R.id.fragmentContainerLayout, ActivityTracker.PLAYLISTS.getIndex()));
        }

        fragmentTransaction.commit();

    }


    /**
     * Sets up the action bar.
     */
    private void onPermissionsGranted() {

        //Set the title of the ActionBar
        getSupportActionBar().show();
        getSupportActionBar().setTitle(getResources().getString(R.string.Playlists));
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }


    /**
     * For example, viewId 7 and pos 2 give "android:switcher:7:2".
     */
    private String getFragmentTag(int viewId, int pos) {

        //Create a fragment tag, which would be based on the same format as the one used internally by PagerAdapter in Android SDK
        return "android:switcher:"  + viewId + ":" + pos;

    }


    /**
     * == Android UI Methods ==
     */

    /**
     * Create the menu for this Activity
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.google_play_music_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        //Hide the clear search item
        MenuItem clearSearch = menu.findItem(R.id.action_clear_search);
        // Assumes the inflated menu contains action_clear_search; if it did not, findItem would
        // return null and this call would throw.
        clearSearch.setVisible(false);

        return super.onPrepareOptionsMenu(menu);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handled ids return true, and unknown ids fall through to the superclass result.
        boolean consume = true;
        switch (item.getItemId()) {

            case R.id.action_search:
                startActivityForResult(new Intent(this, GooglePlayMusicSearchFragmentActivity.class), 0);
                break;

            case R.id.action_settings:
                startActivityForResult(new Intent(this, GooglePlayMusicSettingsFragmentActivity.class), 0);
                break;

            case R.id.action_refresh:
                //Get playlist list fragment object
                String fragmentTag = getFragmentTag(R.id.fragmentContainerLayout, ActivityTracker.PLAYLISTS.getIndex());
                // fragmentManager is set in onCreate, so it is non-null here. If no fragment
                // carries the tag, the refresh is skipped, and a found fragment must be a
                // GooglePlayPlaylistListFragment for the cast to succeed.
                Fragment libraryFragment = fragmentManager.findFragmentByTag(fragmentTag);
                if (libraryFragment != null) {
                    ((GooglePlayPlaylistListFragment) libraryFragment).refreshPlaylists();
                }
                break;

            default:
                consume = super.onOptionsItemSelected(item);
                break;

        }

        return consume;

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        // After the superclass handles the configuration change, the inherited onDevicesRefreshed
        // is called.
        onDevicesRefreshed();

    }


    /**
     * == Lifecycle Methods ==
     */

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
