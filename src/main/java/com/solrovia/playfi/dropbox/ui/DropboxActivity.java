/*
 * Hosts the Dropbox screens in one fragment container and swaps fragments in response to local
 * broadcasts. onCreate starts the Dropbox session, picks a first fragment from the link state and
 * stored folder preferences, and registers one receiver for navigation and login actions.
 * Broadcasts that arrive while the activity is not resumed are queued in pendingIntents and
 * re-sent from onResume, so fragment transactions run only while resumed. Each show method
 * replaces the container content and pushes a back stack entry named after its tag; onBackPressed,
 * showNowPlayingIfNeeded and popNowPlayingIfTop read those names to decide what to pop or push.
 */
package com.solrovia.playfi.dropbox.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.PlayFiAppCompatActivityWithMasterVolume;
import com.solrovia.playfi.dropbox.nowplaying.NowPlayingFragment;
import com.solrovia.playfi.sdk.controller.PreferenceStore;
import com.solrovia.playfi.sdk.dropbox.DropboxAuthActivity;
import com.solrovia.playfi.sdk.dropbox.DropboxErrorCode;
import com.solrovia.playfi.sdk.dropbox.DropboxException;
import com.solrovia.playfi.sdk.dropbox.DropboxManager;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.polk.playfi.R;

import java.util.ArrayList;
import org.apache.commons.lang3.StringUtils;

public class DropboxActivity extends PlayFiAppCompatActivityWithMasterVolume {
    private FragmentManager fragmentManager;
    private SharedPreferences preferences;
    /**
     * Shared Dropbox SDK instance; its session is started in onCreate before any fragment is
     * pushed.
     */
    private DropboxManager dropboxSdk;
    private LocalBroadcastManager broadcastManager;
    /**
     * Registered at the end of onCreate and unregistered in onDestroy, so it lives exactly as long
     * as this activity instance.
     */
    private BroadcastReceiver receiver;
    private ApplicationSingleton serviceManager;

    // variables used to ensure broadcast intents are only received while the activity is in a resumed state
    private boolean resumed;
    /**
     * Intents caught while paused, kept in arrival order; onResume re-sends them all and then
     * empties the list.
     */
    private ArrayList<Intent> pendingIntents = new ArrayList<>();

    @Override
    protected boolean isServiceRootActivated() {
        // Always answers true; the matching key comes from ApplicationSingleton's class name for
        // the DROPBOX service type.
        return true;
    }

    @Override
    protected String getServiceRootActivityKey() {
        return ApplicationSingleton.getInstance().getActivityClassName(ApplicationSingleton.ServiceType.DROPBOX);
    }

    @Override
    protected ApplicationSingleton.ServiceType getCurrentService() {
        return ApplicationSingleton.ServiceType.DROPBOX;
    }

    @Override
    protected void closeNowPlayingUIIfNeeded() {
        super.closeNowPlayingUIIfNeeded();

        // broadcastManager is only set in onCreate, so a call before then skips the broadcast; the
        // receiver turns this action into popNowPlayingIfTop.
        if (broadcastManager != null) {
            Intent closeNowPlayingIntent = new Intent();
            closeNowPlayingIntent.setAction("com.solrovia.playfi.dropbox.pop_now_playing_fragment");
            broadcastManager.sendBroadcast(closeNowPlayingIntent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_activity);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        dropboxSdk = DropboxManager.getInstance();
        serviceManager = ApplicationSingleton.getInstance();

        try {
            // A failed session start becomes an unchecked exception, so creation stops here
            // instead of showing screens without a session; the caught exception is not passed on
            // as the cause.
            dropboxSdk.startSession(getApplicationContext());
        } catch (DropboxException e) {
            throw new RuntimeException("Failed to initialize Dropbox Music SDK");
        }

        getSupportActionBar().setIcon(R.drawable.dropbox_action_bar_icon);
        getSupportActionBar().setTitle(getString(R.string.Dropbox_Music_Player));
        // Must be set before any show method runs, since they all begin a transaction on it.
        fragmentManager = getSupportFragmentManager();

        // Setting up the fragment
        if (savedInstanceState == null) {
            // When launched externally with no account linked no first fragment is pushed here;
            // onResumeFragments shows now playing, over the linked account's first fragment.
            if (!getIntent().getBooleanExtra("com.solrovia.playfi.extra.launched_externally", false) || dropboxSdk.isLinked()) {
                // Not linked pushes the login fragment; linked prefers a stored music folder
                // (browse it), then a stored root folder (main menu at the empty path), else the
                // setup fragment. With a saved state the framework restores the fragments itself,
                // so nothing is pushed here.
                if (!dropboxSdk.isLinked()) {
                    AppLog.log(" DropboxActivity ", "dropbox, user in not Logged-in");
                    onPermissionsGranted();
                } else {
                    // isBlank treats null, empty and whitespace-only values alike, so a stored "
                    // " falls through to the root-folder check.
                    if (preferences != null && !StringUtils.isBlank(preferences.getString("dropbox_music_directory_name", null))) {
                        AppLog.log("DROPBOX user already logged in", "===>>> Music Directory already selected = "+preferences.getString("dropbox_music_directory_name", ""));
                        showBrowseFragment(preferences.getString("dropbox_music_directory_name", ""));
                    } else if (preferences != null && !StringUtils.isBlank(preferences.getString("dropbox_root_directory_name", null))) {
                        AppLog.log("DROPBOX user already logged in", "===>>> Root Directory  was selected = "+preferences.getString("dropbox_root_directory_name", ""));
                        showMainMenuFragment("");
                    } else {
                        AppLog.log("DROPBOX user already logged in", "===>>> Neither Music not Root Directory was selected ");
                        onPermissionsDenied();
                    }
                }
            }
        }

        // Each action string must match its sender exactly; the receiver below branches on the
        // same strings.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.playfi.beatsmusic.login_fail");
        filter.addAction("com.solrovia.playfi.dropbox.login_progress");
        filter.addAction("com.solrovia.playfi.dropbox.login_success");
        filter.addAction("com.solrovia.playfi.beatsmusic.change_login");
        filter.addAction("com.solrovia.playfi.beatsmusic.log_out");
        filter.addAction("com.solrovia.playfi.beatsmusic.my_playlists_fragment");
        filter.addAction("com.solrovia.playfi.beatsmusic.playlist_contents_fragment");
        filter.addAction("com.solrovia.playfi.beatsmusic.my_library_fragment");
        filter.addAction("com.solrovia.playfi.beatsmusic.album_contents_fragment");
        filter.addAction("com.solrovia.playfi.beatsmusic.find_it_fragment");
        filter.addAction("com.solrovia.playfi.beatsmusic.activity_playlists_fragment");
        filter.addAction("com.solrovia.playfi.beatsmusic.curator_playlists_fragment");
        filter.addAction("com.solrovia.playfi.beatsmusic.genre_playlists_fragment");
        filter.addAction("com.solrovia.playfi.beatsmusic.highlights_fragment");
        filter.addAction("com.solrovia.playfi.beatsmusic.just_for_you_fragment");
        filter.addAction("com.solrovia.playfi.beatsmusic.user_library_artist_contents_fragment");
        filter.addAction("com.solrovia.playfi.beatsmusic.search_history_fragment");
        filter.addAction("com.solrovia.playfi.beatsmusic.search_results_fragment");
        filter.addAction("com.solrovia.playfi.beatsmusic.artist_contents_fragment");
        filter.addAction("com.solrovia.playfi.beatsmusic.search_genres_fragment");
        filter.addAction("com.solrovia.playfi.beatsmusic.search_artists_fragment");
        filter.addAction("com.solrovia.playfi.beatsmusic.search_albums_fragment");
        filter.addAction("com.solrovia.playfi.beatsmusic.search_playlists_fragment");
        filter.addAction("com.solrovia.playfi.beatsmusic.predictive_search_playlists_fragment");
        filter.addAction("com.solrovia.playfi.beatsmusic.update_search_history");
        filter.addAction("com.solrovia.playfi.beatsmusic.user_library_album_contents_fragment");
        filter.addAction("com.solrovia.playfi.beatsmusic.track_playback_fragment");
        filter.addAction("open_webview");
        filter.addAction("com.solrovia.playfi.dropbox.pop_now_playing_fragment");
        filter.addAction("com.solrovia.playfi.dropbox.set_root_directory_success");
        filter.addAction("com.solrovia.playfi.dropbox.designated_folder");
        filter.addAction("com.solrovia.playfi.dropbox.browse_folder");
        filter.addAction("com.solrovia.playfi.dropbox.select_music_folder");
        filter.addAction("com.solrovia.playfi.dropbox.nowplaying");
        filter.addAction("com.solrovia.playfi.dropbox.settings");
        filter.addAction("com.solrovia.playfi.dropbox.set_up");
        // Local broadcasts stay inside the app process and reach the receiver on the main thread,
        // where fragment transactions can run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Add this intent to pendingIntents if we're not resumed, and return immediately
                if (!resumed) {
                    // Queuing avoids committing fragment transactions while the activity is
                    // paused.
                    pendingIntents.add(intent);
                    return;
                }

                // The first matching branch wins; a filtered action with no branch below does
                // nothing.
                String action = intent.getAction();
                if (action.equals("com.solrovia.playfi.beatsmusic.login_fail") ) {
                    // A missing extra yields null, which onLoginError treats like any error other
                    // than COULDNOT_RESOLVE_HOST.
                    DropboxErrorCode errorCode = (DropboxErrorCode) intent.getSerializableExtra("login_fail_error_code");
                    onLoginError(errorCode);
                }
                else if (action.equals("com.solrovia.playfi.dropbox.login_progress") ) {
                    // Shows the loading fragment, whose back stack name makes onBackPressed ignore
                    // the back key.
                    startSpeakerSearch();
                }
                else if (action.equals("com.solrovia.playfi.dropbox.login_success") ) {
                    // These extra keys differ from the action prefix and must match what the
                    // sender puts in.
                    String userName = intent.getStringExtra("com.solrovia.playfi.beatsmusic.extra.username");
                    String password = intent.getStringExtra("com.solrovia.playfi.beatsmusic.extra.password");
                    onLoginSuccess(userName, password);
                }
                else if (action.equals("com.solrovia.playfi.beatsmusic.change_login") ) {
                    changeLogin();
                }
                else if (action.equals("com.solrovia.playfi.dropbox.settings") ) {
                    openSettings();
                }
                else if (action.equals("com.solrovia.playfi.beatsmusic.log_out") ) {
                    logOut();
                }
                else if (action.equals("open_webview") ) {
                    String URL = intent.getStringExtra("auth_URL");
                    openAuthWebView(URL);
                }
                else if (action.equals("com.solrovia.playfi.dropbox.set_root_directory_success") ) {
                    showMainMenuFragment("");
                }
                else if (action.equals("com.solrovia.playfi.dropbox.designated_folder") ) {
                    String path = intent.getStringExtra("com.solrovia.playfi.dropbxo.extra.designated_path");
                    onDesignatedFolderSelected(path);
                }
                else if (action.equals("com.solrovia.playfi.dropbox.browse_folder") ) {
                    String path = intent.getStringExtra("com.solrovia.playfi.dropbxo.extra.path");
                    onBrowseFolder(path);
                }
                else if (action.equals("com.solrovia.playfi.dropbox.select_music_folder") ) {
                    String path = intent.getStringExtra("com.solrovia.playfi.dropbxo.extra.path");
                    onSelectMusicFolder(path);
                }
                else if (action.equals("com.solrovia.playfi.dropbox.nowplaying") ) {
                    openNowPlaying();
                }
                else if (action.equals("com.solrovia.playfi.dropbox.pop_now_playing_fragment") ) {
                    // The extra holds a string resource id; the default 0 means no toast, and no
                    // toast is shown once the activity is finishing.
                    int errorMessageId = intent.getIntExtra("error_code", 0);

                    if (!DropboxActivity.this.isFinishing() && errorMessageId > 0) {
                        Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                    }

                    popNowPlayingFragment();
                }
                else if (action.equals("com.solrovia.playfi.dropbox.settings") ) {
                    showSettingsFragment();
                } else if(action.equals("com.solrovia.playfi.dropbox.set_up")) {
                    // Shows the setup fragment again.
                    onPermissionsDenied();
                }
            }
        };
        // Registered once per onCreate; onDestroy removes this same receiver object.
        broadcastManager.registerReceiver(receiver, filter);
    }

    /**
     * Pushes DropboxLoginFragment tagged "LoginFragment"; changeLogin and the
     * RenewSubscriptionFragment back case find it by that tag.
     */
    private void onPermissionsGranted(){
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_container, new DropboxLoginFragment(), "LoginFragment");
        transaction.addToBackStack("LoginFragment");
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.commit();
    }

    /**
     * The path goes into the arguments under the shared path key; onCreate and the root-directory
     * action both pass an empty string.
     */
    private void showMainMenuFragment(String path){
        System.out.println("=======setMainMenuFragment= CopyOfMainMenuFragment===== PATH = "+path);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        DropboxMainMenuFragment mainMenuFragment = new DropboxMainMenuFragment();
        Bundle bundle = new Bundle();
        bundle.putString("com.solrovia.playfi.dropbxo.extra.path", path);
        mainMenuFragment.setArguments(bundle);
        transaction.replace(R.id.fragment_container, mainMenuFragment, "MainMenuFragment");
        transaction.addToBackStack("MainMenuFragment");
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.commit();
    }

    /**
     * Pushes DropboxSetupFragment, used whenever neither a music nor a root folder is stored.
     */
    private void onPermissionsDenied(){
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_container, new DropboxSetupFragment(), "SetUpFragment");
        transaction.addToBackStack("SetUpFragment");
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.commit();
    }

    /**
     * Uses the designated_path key, distinct from the plain path key the other folder fragments
     * read.
     */
    private void showDesignatedFolderFragment(String path){
        System.out.println("============= PATH = "+path);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        DesignatedFolderFragment designatedFragment = new DesignatedFolderFragment();
        Bundle bundle = new Bundle();
        bundle.putString("com.solrovia.playfi.dropbxo.extra.designated_path", path);
        designatedFragment.setArguments(bundle);
        transaction.replace(R.id.fragment_container, designatedFragment, "DesignatedFragment");
        transaction.addToBackStack("DesignatedFragment");
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.commit();
    }

    /**
     * Opens DropboxBrowseFragment at the given path, which onCreate and onLoginSuccess take from
     * the stored music folder.
     */
    private void showBrowseFragment(String path){
        System.out.println("============= PATH = "+path);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        DropboxBrowseFragment browseFragment = new DropboxBrowseFragment();
        Bundle bundle = new Bundle();
        bundle.putString("com.solrovia.playfi.dropbxo.extra.path", path);
        browseFragment.setArguments(bundle);
        transaction.replace(R.id.fragment_container, browseFragment, "BrowseFragment");
        transaction.addToBackStack("BrowseFragment");
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.commit();
    }

    /**
     * Tag and back stack name are the same string, as in every show method here, so lookups by
     * either agree.
     */
    private void showSelectMusicFolderFragment(String path){
        System.out.println("============= PATH = "+path);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        DropboxSelectMusicFolderFragment selectMusicFragment = new DropboxSelectMusicFolderFragment();
        Bundle bundle = new Bundle();
        bundle.putString("com.solrovia.playfi.dropbxo.extra.path", path);
        selectMusicFragment.setArguments(bundle);
        transaction.replace(R.id.fragment_container, selectMusicFragment, "SelectMusicFloderFragment");
        transaction.addToBackStack("SelectMusicFloderFragment");
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.commit();
    }

    /**
     * Hides the now playing button, then pushes NowPlayingFragment, whose back stack name
     * "NowPlayingFragment" is what showNowPlayingIfNeeded and popNowPlayingIfTop look for.
     */
    private void onRationaleDeclined() {
        hideNowPlayingButton();
        System.out.println("=======dropbox====== setNowPlayingFragment Called = ");
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        Fragment newFragment = new NowPlayingFragment();
        transaction.replace(R.id.fragment_container, newFragment, "NowPlayingFragment");
        transaction.addToBackStack("NowPlayingFragment");
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.commit();
    }

    /**
     * Pushes DropboxListFragment under the tag and back stack name "SettingsFragment".
     */
    private void showSettingsFragment(){

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        DropboxListFragment settings = new DropboxListFragment();
        transaction.replace(R.id.fragment_container, settings, "SettingsFragment");
        transaction.addToBackStack("SettingsFragment");
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.commit();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent lets onResumeFragments read the launched_externally flag of the
        // newest launch.
        setIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // Only stacks with two or more entries are handled here; with one or none, super runs, so
        // the first fragment is never popped by this method. Example: [MainMenuFragment,
        // BrowseFragment] pops BrowseFragment; [MainMenuFragment] goes to super.
        int backStackSize = fragmentManager.getBackStackEntryCount();
        FragmentManager.BackStackEntry entry;
        String fragmentName;
        if (backStackSize > 1) {
            entry = fragmentManager.getBackStackEntryAt(backStackSize - 1);
            fragmentName = entry.getName();
            // The loading screen cannot be left with the back key.
            if (fragmentName.equals("LoadingProgressFragment")) {
                AppLog.log("DROPBOX --> ", "Do northing ... ");
            } else if (fragmentName.equals("RenewSubscriptionFragment")) {
                // The cast and calls need LoginFragment to still be held by the manager.
                DropboxLoginFragment fragment = (DropboxLoginFragment) fragmentManager.findFragmentByTag("LoginFragment");
                fragment.cancel();
                fragment.clearCredentials();
                fragmentManager.popBackStackImmediate();
            } else if (fragmentName.equals("SearchResultFragment")) {
                // Pops the search results, then also the predictive results beneath if that
                // fragment is still found.
                fragmentManager.popBackStackImmediate();
                if (fragmentManager.findFragmentByTag("PredictiveSearchResultFragment") != null) {
                    fragmentManager.popBackStackImmediate();
                }
            } else if (fragmentName.equals("PredictiveSearchResultFragment")) {
                // Pops the predictive results and the entry under it in one back press.
                fragmentManager.popBackStackImmediate();
                fragmentManager.popBackStackImmediate();
            } else if (fragmentName.equals("NowPlayingFragment")) {
                // refreshState runs before the now playing entry is removed.
                refreshState();
                fragmentManager.popBackStackImmediate();
            } else {
                fragmentManager.popBackStackImmediate();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResumeFragments() {
        // Runs after the fragments are resumed, so the transaction in showNowPlayingIfNeeded can
        // commit here.
        super.onResumeFragments();
        // Determine if we need to display the now playing fragment or not
        Intent intent = getIntent();
        if (intent.getBooleanExtra("com.solrovia.playfi.extra.launched_externally", false) ) {
            // The Dropbox app was launched by an external source. Switch to the now playing fragment if needed.
            showNowPlayingIfNeeded();

            // Remove the extra value
            intent.putExtra("com.solrovia.playfi.extra.launched_externally", false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set before the replay so re-sent intents are handled rather than queued again, which
        // keeps the list unchanged during the loop.
        resumed = true;

        // Send and clear all of the pending intents
        for (Intent pendingIntent : pendingIntents) {
            broadcastManager.sendBroadcast(pendingIntent);
        }
        pendingIntents.clear();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // From here until the next onResume, incoming broadcasts are queued.
        resumed = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without this the local manager would keep a reference to the receiver and this activity
        // after destruction.
        broadcastManager.unregisterReceiver(receiver);
    }

    /**
     * Saves the credentials, queues two pops, then chooses the next fragment with the same folder
     * preference order as onCreate.
     */
    public void onLoginSuccess(String userName, String password) {
        PreferenceStore preferenceStore = PreferenceStore.getInstance(this);
        preferenceStore.putString("dropbox_username", userName);
        preferenceStore.putString("dropbox_password", password);

        // popBackStack only queues the pop; it runs later, not before the next line.
        fragmentManager.popBackStack();
        fragmentManager.popBackStack();

        if (preferences != null && !StringUtils.isBlank(preferences.getString("dropbox_music_directory_name", null))) {
            AppLog.log("DROPBOX onLoginSuccess", "===>>> Music Directory already selected = "+preferences.getString("dropbox_music_directory_name", ""));
            showBrowseFragment(preferences.getString("dropbox_music_directory_name", ""));
        } else if (preferences != null && !StringUtils.isBlank(preferences.getString("dropbox_root_directory_name", null))) {
            AppLog.log("DROPBOX onLoginSuccess", "===>>> Root Directory  was selected = "+preferences.getString("dropbox_root_directory_name", ""));
            // Clears back to the first entry before the main menu is pushed on top of it.
            popToRoot();
            showMainMenuFragment("");
        } else {
            AppLog.log("DROPBOX onLoginSuccess", "===>>> Neither Music not Root Directory was selected ");
            onPermissionsDenied();
        }
    }

    public void startSpeakerSearch() {
        showLoadingFragment();
    }

    public void onLoginError(DropboxErrorCode errorCode) {
        // Only a host-resolution failure shows a toast; every error then calls returnToMainMenu.
        if (errorCode == DropboxErrorCode.COULDNOT_RESOLVE_HOST) {
            Toast.makeText(getApplicationContext(), getString(R.string.Dropbox_Network_Connection_Failure), Toast.LENGTH_SHORT).show();
        }
        returnToMainMenu();
    }

    private void popToRoot() {
        FragmentManager fm = fragmentManager;
        // Needs a non-empty back stack; flag 0 keeps entry 0 itself. Example: [LoginFragment,
        // LoadingProgressFragment, X] becomes [LoginFragment].
        int rootId = fm.getBackStackEntryAt(0).getId();
        fragmentManager.popBackStackImmediate(rootId, 0);
    }

    private void showNowPlayingIfNeeded() {
        boolean showNowPlaying = true;
        // An empty stack leaves showNowPlaying true, so now playing is pushed.
        int backStackSize = fragmentManager.getBackStackEntryCount();
        if (backStackSize > 0) {
            FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(backStackSize - 1);
            String fragmentName = entry.getName();
            // Now playing on top counts as already shown only while the active zone plays
            // DROPBOX_MEDIA; with another service it is pushed again.
            if (PlayerManager.getInstance().getMusicService(serviceManager.getActiveZone()) == PlayerTypes.MusicService.DROPBOX_MEDIA && fragmentName
                    .equals("NowPlayingFragment")) {
                showNowPlaying = false;
            }

            if (fragmentName.equals("TrackPlaybackFragment")) {
                showNowPlaying = false;
            }
        }
        // Don't show the now playing fragment if we are already on it or if TrackPlaybackFragment is on top
        if (showNowPlaying) {
            onRationaleDeclined();
        }
    }

    /**
     * Cancels the login fragment, queues its pop, then clears its credentials.
     */
    private void changeLogin() {
        DropboxLoginFragment fragment = (DropboxLoginFragment) fragmentManager.findFragmentByTag("LoginFragment");
        fragment.cancel();

        fragmentManager.popBackStack();
        fragment.clearCredentials();
    }

    private void openSettings() {
        showSettingsFragment();
    }

    /**
     * Clears the stored credentials by writing null, unlinks the account, queues two pops and
     * pushes the login fragment.
     */
    private void logOut() {
        PreferenceStore preferenceStore = PreferenceStore.getInstance(this);
        preferenceStore.putString("dropbox_username", null);
        preferenceStore.putString("dropbox_password", null);
        dropboxSdk.unlink();

        fragmentManager.popBackStack();
        fragmentManager.popBackStack();
        onPermissionsGranted();
    }

    private void openAuthWebView(String URL) {
        Intent intent = new Intent(this, DropboxAuthActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, a DropboxAuthActivity already on top gets the intent
        // through onNewIntent instead of a new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The URL comes from the auth_URL extra of the open_webview broadcast and is passed under
        // "AuthUrl".
        intent.putExtra("AuthUrl", URL);
        startActivity(intent);
    }

    private void onDesignatedFolderSelected(String path) {
        showDesignatedFolderFragment(path);
    }

    private void onBrowseFolder(String path) {
        showBrowseFragment(path);
    }

    private void onSelectMusicFolder(String path) {
        showSelectMusicFolderFragment(path);
    }

    private void openNowPlaying() {
        onRationaleDeclined();
    }

    private void popNowPlayingFragment() {
        popNowPlayingIfTop();
    }

    /**
     * Pops only when now playing is the top entry, so a close broadcast leaves other screens
     * untouched.
     */
    private void popNowPlayingIfTop() {
        int backStackSize = fragmentManager.getBackStackEntryCount();
        FragmentManager.BackStackEntry entry;
        if (backStackSize > 0) {
            entry = fragmentManager.getBackStackEntryAt(backStackSize - 1);

            if (entry.getName().equals("NowPlayingFragment")) {
                fragmentManager.popBackStackImmediate();
            }
        }
    }

    /**
     * Pushed on login progress under "LoadingProgressFragment", the name onBackPressed blocks.
     */
    private void showLoadingFragment() {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_container, new DropboxLoadingFragment(), "LoadingProgressFragment");
        transaction.addToBackStack("LoadingProgressFragment");
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.commit();
    }
}
