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
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayPlaylist;
import com.polk.playfi.R;

/**
 * Activity with a list of all tracks on a google play music playlist.
 *
 */
public class GooglePlayPlaylistTracksListFragmentActivity extends PlayFiAppCompatActivityWithMasterVolume {

    /**
     * Strings
     */
    private final String packageName = "com.solrovia.playfi";
    private final String logPrefix = "GooglePlayPlaylistTracksListFragmentActivity - ";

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
     * Sets the layout and the action bar and attaches the playlist tracks fragment.
     */
    private void startSpeakerSearch() {

        //Set layout
        setContentView(R.layout.generic_fragment_activity_layout);

        // Read before the fragment is created so the same extras, including the playlist object,
        // become the new fragment's arguments.
        Bundle extras = getIntent().getExtras();

        //Initialize views
        initViews();

        onPermissionsGranted();

        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        if (fragmentTransaction == null) {
            fragmentTransaction = fragmentManager.beginTransaction();
        }

        // Uses the PLAYLISTS_TRACKS position, so this tag is told apart from the playlist list tag
        // as long as the two positions differ.
        String fragmentTag = getFragmentTag(R.id.fragmentContainerLayout, ActivityTracker.PLAYLISTS_TRACKS.getIndex());
        Fragment libraryFragment = fragmentManager.findFragmentByTag(fragmentTag);
        // On recreation the restored fragment keeps the arguments it was first given, so extras
        // are set only on a newly instantiated fragment.
        if (libraryFragment != null) {
            fragmentTransaction.attach(libraryFragment);
        } else {
            libraryFragment = Fragment.instantiate(this, GooglePlayPlaylistTracksListFragment.class.getName());
            libraryFragment.setArguments(extras); //Pass in the intent extras
            fragmentTransaction.add(R.id.fragmentContainerLayout, libraryFragment, getFragmentTag(R.id.fragmentContainerLayout, ActivityTracker.PLAYLISTS_TRACKS.getIndex()));
        }

        fragmentTransaction.commit();

    }


    /**
     * Sets up the action bar with the playlist name as title.
     */
    private void onPermissionsGranted() {

        //Set the title of the ActionBar
        GooglePlayPlaylist playlist = (GooglePlayPlaylist) getIntent().getSerializableExtra("GoogleplayPlaylistObj");
        getSupportActionBar().show();
        getSupportActionBar().setTitle(playlist.getPlaylistName());
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }


    /**
     * Same format as the playlist list activity: view id 100 and position 5 give
     * "android:switcher:100:5". The refresh lookup depends on identical arguments.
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
        // Throws if the inflated menu no longer contains action_clear_search, since findItem then
        // returns null.
        clearSearch.setVisible(false);

        return super.onPrepareOptionsMenu(menu);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean consume = true;
        switch (item.getItemId()) {

            case R.id.action_search:
                startActivityForResult(new Intent(this, GooglePlayMusicSearchFragmentActivity.class), 0);
                break;

            case R.id.action_settings:
                startActivityForResult(new Intent(this, GooglePlayMusicSettingsFragmentActivity.class), 0);
                break;

            case R.id.action_refresh:
                //Get playlist tracks fragment object
                String fragmentTag = getFragmentTag(R.id.fragmentContainerLayout, ActivityTracker.PLAYLISTS_TRACKS.getIndex());
                // The lookup tag must match the one used when adding; the cast relies on only a
                // GooglePlayPlaylistTracksListFragment being stored there.
                Fragment libraryFragment = fragmentManager.findFragmentByTag(fragmentTag);
                if (libraryFragment != null) {
                    ((GooglePlayPlaylistTracksListFragment) libraryFragment).refresh();
                }
                break;

            default:
                consume = super.onOptionsItemSelected(item);
                break;

        }

        return consume;

    }


    /**
     * Called only for configuration changes the activity declares it handles; otherwise the
     * activity is recreated and onCreate runs again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        onDevicesRefreshed();

    }


    /**
     * == Lifecycle Methods ==
     */

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
