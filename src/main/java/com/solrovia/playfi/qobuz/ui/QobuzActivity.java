/*
 * Hosts the streaming-service screens in a single fragment container and switches between them as
 * local broadcasts arrive. A receiver registered in onCreate maps each action to a method that
 * pushes a fragment, pops back-stack entries or shows a dialog or toast. Broadcasts that arrive
 * while the activity is not resumed are queued in pendingIntents and re-sent from onResume; the
 * queue is also carried across instance-state saves. Every fragment is pushed through
 * replaceFragment, which uses one string as both the fragment tag and the back-stack entry name,
 * so the code can find the fragment on top with findFragmentByTag and refresh it. Logout runs as a
 * background task and reports its result as a broadcast, so that result passes through the same
 * queue as every other action.
 */
package com.solrovia.playfi.qobuz.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.PlayFiAppCompatActivityWithMasterVolume;
import com.solrovia.playfi.qobuz.ui.fragments.DiscoverFragment;
import com.solrovia.playfi.qobuz.ui.fragments.RecommendedAlbumsFragment;
import com.solrovia.playfi.qobuz.ui.refresh.Refreshable;
import com.solrovia.playfi.qobuz.ui.favorites.FavoritesPagerFragment;
import com.solrovia.playfi.qobuz.ui.loading.LoadingFragment;
import com.solrovia.playfi.qobuz.ui.loading.QobuzLoginFragment;
import com.solrovia.playfi.qobuz.ui.nowplaying.QobuzNowPlayingFragment;
import com.solrovia.playfi.qobuz.ui.fragments.AlbumContentsFragment;
import com.solrovia.playfi.qobuz.ui.nowplaying.QobuzNowPlayingQueueFragment;
import com.solrovia.playfi.qobuz.ui.playlists.AddToPlaylistDialogFragment;
import com.solrovia.playfi.qobuz.ui.playlists.FeaturedPlaylistFragment;
import com.solrovia.playfi.qobuz.ui.playlists.PlaylistContentsEditFragment;
import com.solrovia.playfi.qobuz.ui.playlists.PlaylistContentsFragment2;
import com.solrovia.playfi.qobuz.ui.playlists.PlaylistTaskDialog;
import com.solrovia.playfi.qobuz.ui.playlists.UserPlaylistsFragment;
import com.solrovia.playfi.qobuz.ui.purchases.PurchasesFragment;
import com.solrovia.playfi.qobuz.ui.search.SearchAlbumsFragment;
import com.solrovia.playfi.qobuz.ui.search.SearchArtistsFragment;
import com.solrovia.playfi.qobuz.ui.search.SearchFragment2;
import com.solrovia.playfi.qobuz.ui.search.SearchPlaylistsFragment;
import com.solrovia.playfi.qobuz.ui.search.SearchTracksFragment;
import com.solrovia.playfi.qobuz.ui.settings.SettingsFragment;
import com.solrovia.playfi.qobuz.ui.settings.StreamingQualityFragment;
import com.solrovia.playfi.sdk.controller.PreferenceStore;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.sdk.qobuz.QobuzErrorReporter;
import com.solrovia.playfi.sdk.qobuz.QobuzApi;
import com.solrovia.playfi.sdk.qobuz.QobuzErrorCode;
import com.solrovia.playfi.sdk.qobuz.QobuzException;
import com.solrovia.playfi.sdk.qobuz.Restrictions;
import com.solrovia.playfi.sdk.qobuz.RestrictionsCode;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.SearchableFragment;
import com.polk.playfi.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the Qobuz fragments and switches between them in response to local broadcasts.
 */
public class QobuzActivity extends PlayFiAppCompatActivityWithMasterVolume {
    /**
     * Support fragment manager, set in onCreate; every back-stack inspection and transaction in
     * this class goes through it.
     */
    private FragmentManager fragmentManager;
    /**
     * Spinner shown while logout runs; it stays null when no dialog exists, and each show or
     * dismiss path resets it so only one dialog is held at a time.
     */
    private ProgressDialog progressDialog;
    /**
     * Service API singleton, initialised in onCreate and used for the login check, the session
     * token and logout.
     */
    private QobuzApi qobuzManager;
    /**
     * Application singleton that supplies the active zone and opens external URIs.
     */
    private ApplicationSingleton sourceManager;
    /**
     * Broadcasts received while resumed is false; onResume re-sends them and clears the list, and
     * the list is saved and restored with the instance state.
     */
    private ArrayList<Intent> pendingIntents = new ArrayList<>();
    /**
     * True only between onResume and onPause; the receiver and popBackStackTo both check it before
     * touching fragments.
     */
    private boolean resumed;
    /**
     * Local broadcast manager for this process; the receiver is registered on it and the queued
     * intents and logout results are sent through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Single receiver that dispatches every action in the filter; it is unregistered in onDestroy.
     */
    private BroadcastReceiver receiver;

    /**
     * Returns true unconditionally, so this activity always reports itself as the root activity
     * for its service.
     */
    @Override
    protected boolean isServiceRootActivated() {
        return true;
    }

    /**
     * Looks up the activity class name registered for the QOBUZ service type and uses it as this
     * activity's root key.
     */
    @Override
    protected String getServiceRootActivityKey() {
        return ApplicationSingleton.getInstance().getActivityClassName(ApplicationSingleton.ServiceType.QOBUZ);
    }

    /**
     * Identifies this activity as serving the QOBUZ service type.
     */
    @Override
    protected ApplicationSingleton.ServiceType getCurrentService() {
        return ApplicationSingleton.ServiceType.QOBUZ;
    }

    /**
     * Asks this activity to close the now playing fragment and queue fragment.
     */
    @Override
    protected void closeNowPlayingUIIfNeeded() {
        super.closeNowPlayingUIIfNeeded();
        // Sends a broadcast instead of popping directly, so the request goes through the receiver
        // and is queued if the activity is not resumed. The null check covers calls that arrive
        // before onCreate has set the manager.
        if (broadcastManager != null) {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.qobuz.pop_now_playing_and_queue");
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Handler for the pop_now_playing_and_queue action; it only delegates to
     * popNowPlayingFragments.
     */
    private void popNowPlayingAndQueue() {
        popNowPlayingFragments();
    }

    /**
     * Strips now-playing screens off the top of the stack and then refreshes whatever is left on
     * top. Example: stack MainMenu, Album, NowPlayingLoading, NowPlaying, NowPlayingQueue. The
     * queue branch pops two entries, leaving NowPlayingLoading on top. termPoped is 1, so that
     * entry is popped as well. Album is now on top, and it is refreshed if it implements
     * Refreshable.
     */
    private void popNowPlayingFragments() {
        if (fragmentManager.getBackStackEntryCount() > 0) {
            String topEntryName = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
            // Flag set to 1 when a now-playing entry was popped; the loading entry below is popped
            // only in that case.
            int termPoped = 0;
            if (topEntryName.equals("NowPlayingQueueFragment")) {
                // Pop the now playing queue fragment and the now playing fragment below it.
                fragmentManager.popBackStackImmediate();
                fragmentManager.popBackStackImmediate();
                termPoped = 1;
            }
            // Compares against the name read before any pop, so at most one of the two branches
            // runs for a given call.
            if (topEntryName.equals("NowPlayingFragment")) {
                // Pop the now playing fragment.
                fragmentManager.popBackStackImmediate();
                termPoped = 1;
            }

            // If a now playing fragment was popped, ensure that the loading fragment below it is popped as well.
            if (fragmentManager.getBackStackEntryCount() > 0 && fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName().equals("NowPlayingLoadingFragment")) {
                // Without this guard, a NowPlayingLoading entry that was already on top, with no
                // now-playing screen above it, would be removed too.
                if (termPoped == 1) {
                    fragmentManager.popBackStackImmediate();
                }
            }

            // Refresh the current backstack entry's ui.
            if (fragmentManager.getBackStackEntryCount() > 0) {
                String entryName = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount()
                        - 1).getName();
                // This lookup works only because replaceFragment uses the same string as the
                // fragment tag and the back-stack name.
                Fragment currentFragment = fragmentManager.findFragmentByTag(entryName);
                if (currentFragment instanceof Refreshable) {
                    ((Refreshable) currentFragment).refresh();
                }
            }
        }
    }

    /**
     * Sets up the container and the service API, picks the first screen on a fresh launch,
     * restores the logout spinner after recreation, and registers the action receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_activity);
        fragmentManager = getSupportFragmentManager();
        qobuzManager = QobuzApi.getInstance();
        sourceManager = ApplicationSingleton.getInstance();
        // An init failure is printed and the activity carries on; the authentication check below
        // runs either way.
        try {
            qobuzManager.init(getApplicationContext());
        } catch (QobuzException e) {
            e.printStackTrace();
        }
        // A null bundle means a fresh launch. A restored launch relies on the fragment manager to
        // bring back the previous screens, so no first screen is pushed.
        if (savedInstanceState == null) {
            boolean launchedExternally = getIntent().getBooleanExtra("com.solrovia.playfi.extra.launched_externally", false);
            try {
                if (qobuzManager.isAuthenticated()) {
                    showMainMenuFragment();
                } else {
                    // When the activity was launched externally and the user is not logged in, no
                    // fragment is pushed here. onResumeFragments handles the external-launch flag
                    // instead.
                    if (!launchedExternally) {
                        showLoginFragment();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Re-creates the spinner if onSaveInstanceState recorded that it was showing when the
            // activity was torn down.
            if (savedInstanceState.getBoolean("com.solrovia.playfi.qobuz.extra.logout_progress_dialog")) {
                showLogoutProgressDialog();
            }
        }

        // Register for intents.
        IntentFilter filter = new IntentFilter();
        // Every action the receiver's switch handles must be added here. An action missing from
        // the filter is never delivered, and one missing from the switch is silently ignored.
        filter.addAction("com.solrovia.playfi.qobuz.login_fragment");
        filter.addAction("com.solrovia.playfi.qobuz.login_progress");
        filter.addAction("com.solrovia.playfi.qobuz.login_fail");
        filter.addAction("com.solrovia.playfi.qobuz.login_success");
        filter.addAction("com.solrovia.playfi.qobuz.log_out");
        filter.addAction("com.solrovia.playfi.qobuz.logout_success");
        filter.addAction("com.solrovia.playfi.qobuz.logout_failed");
        filter.addAction("com.solrovia.playfi.qobuz.discover_fragment");
        filter.addAction("com.solrovia.playfi.qobuz.playlists_fragment");
        filter.addAction("com.solrovia.playfi.qobuz.favorites_fragment");
        filter.addAction("com.solrovia.playfi.qobuz.purchases_fragment");
        filter.addAction("com.solrovia.playfi.qobuz.settings_fragment");
        filter.addAction("com.solrovia.playfi.qobuz.streaming_quality_fragment");
        filter.addAction("com.solrovia.playfi.qobuz.artist_contents_fragment");
        filter.addAction("com.solrovia.playfi.qobuz.playlist_contents_fragment");
        filter.addAction("com.solrovia.playfi.qobuz.album_contents_fragment");
        filter.addAction("com.solrovia.playfi.qobuz.recommended_albums_fragment");
        filter.addAction("com.solrovia.playfi.qobuz.search_fragment");
        filter.addAction("com.solrovia.playfi.qobuz.search_albums_fragment");
        filter.addAction("com.solrovia.playfi.qobuz.search_track_fragment");
        filter.addAction("com.solrovia.playfi.qobuz.search_artist_fragment");
        filter.addAction("com.solrovia.playfi.qobuz.search_playlist_fragment");
        filter.addAction("com.solrovia.playfi.qobuz.launch_alert_dialog");
        filter.addAction("com.solrovia.playfi.qobuz.pop_artist_contents");
        filter.addAction("com.solrovia.playfi.qobuz.pop_album_contents");
        filter.addAction("com.solrovia.playfi.qobuz.renew_subscription");
        filter.addAction("com.solrovia.playfi.qobuz.now_playing_loading_fragment");
        filter.addAction("com.solrovia.playfi.qobuz.now_playing_fragment");
        filter.addAction("com.solrovia.playfi.qobuz.now_playing_queue_fragment");
        filter.addAction("com.solrovia.playfi.qobuz.now_playing_failure");
        filter.addAction("com.solrovia.playfi.qobuz.pop_now_playing_and_queue");
        filter.addAction("com.solrovia.playfi.qobuz.add_to_playlist_dialogfragment");
        filter.addAction("com.solrovia.playfi.qobuz.add_to_playlist_success");
        filter.addAction("com.solrovia.playfi.qobuz.playlist_contents_edit_fragment");
        filter.addAction("com.solrovia.playfi.qobuz.playlist_contents_edit_success");
        filter.addAction("com.solrovia.playfi.qobuz.playlist_contents_edit_failed");
        filter.addAction("com.solrovia.playfi.qobuz.navigate_back_to_main_menu");
        filter.addAction("com.solrovia.playfi.qobuz.launch_playlist_task");
        filter.addAction("com.solrovia.playfi.qobuz.pop_playlist_contents");
        filter.addAction("com.solrovia.playfi.qobuz.pop_playlist_contents_edit");
        filter.addAction("com.solrovia.playfi.qobuz.featured_playlist_fragment");
        // Both the manager and the receiver are fields, because onResume, onDestroy and the logout
        // task use them later.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Runs on the main thread for each matching local broadcast and maps the action to one
        // handler.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // While paused, the intent is stored unchanged. onResume sends it again, and by
                // then resumed is true, so it falls through to the switch.
                if (!resumed) {
                    pendingIntents.add(intent);
                } else {
                    String action = intent.getAction();
                    switch (action) {
                        case "com.solrovia.playfi.qobuz.login_progress": {
                            showLoginProgress();
                            break;
                        }
                        case "com.solrovia.playfi.qobuz.login_success": {
                            // The renew flag defaults to false when the sender did not include it.
                            boolean subscriptionRenewRequired = intent.getBooleanExtra("com.solrovia.playfi.qobuz.extra.renew_subscription_required", false);
                            onLoginSuccess(subscriptionRenewRequired);
                            break;
                        }
                        case "com.solrovia.playfi.qobuz.log_out": {
                            logout();
                            break;
                        }
                        case "com.solrovia.playfi.qobuz.logout_success": {
                            boolean subscriptionRenewRequired = intent.getBooleanExtra("com.solrovia.playfi.qobuz.extra.renew_subscription_required", false);
                            onLogoutSuccess(subscriptionRenewRequired);
                            break;
                        }
                        case "com.solrovia.playfi.qobuz.logout_failed": {
                            dismissLogoutProgressDialog();
                            // Only the spinner is dismissed; the current screen stays, so the user
                            // remains logged in on the same page.
                            Toast.makeText(QobuzActivity.this, getResources().getString(R.string.Tidal_Logout_Failed), Toast.LENGTH_SHORT).show();
                            break;
                        }
                        case "com.solrovia.playfi.qobuz.login_fail": {
                            // The whole extras bundle is handed over; onLoginFailed reads the
                            // error code from it.
                            Bundle extras = intent.getExtras();
                            onLoginFailed(extras);
                            break;
                        }
                        case "com.solrovia.playfi.qobuz.discover_fragment": {
                            openDiscover();
                            break;
                        }
                        case "com.solrovia.playfi.qobuz.favorites_fragment": {
                            openFavorites();
                            break;
                        }
                        case "com.solrovia.playfi.qobuz.playlists_fragment": {
                            openPlaylists();
                            break;
                        }
                        case "com.solrovia.playfi.qobuz.purchases_fragment": {
                            openPurchases();
                            break;
                        }
                        case "com.solrovia.playfi.qobuz.settings_fragment": {
                            openSettings();
                            break;
                        }
                        case "com.solrovia.playfi.qobuz.streaming_quality_fragment": {
                            openStreamingQualitySettings();
                            break;
                        }
                        case "com.solrovia.playfi.qobuz.artist_contents_fragment": {
                            Bundle extras = intent.getExtras();
                            showArtistContents(extras);
                            break;
                        }
                        case "com.solrovia.playfi.qobuz.album_contents_fragment": {
                            Bundle extras = intent.getExtras();
                            showAlbumContents(extras);
                            break;
                        }
                        case "com.solrovia.playfi.qobuz.recommended_albums_fragment": {
                            Bundle extras = intent.getExtras();
                            showRecommendedAlbums(extras);
                            break;
                        }
                        case "com.solrovia.playfi.qobuz.search_fragment": {
                            showSearch();
                            break;
                        }
                        case "com.solrovia.playfi.qobuz.search_albums_fragment": {
                            Bundle extras = intent.getExtras();
                            showSearchAlbums(extras);
                            break;
                        }
                        case "com.solrovia.playfi.qobuz.search_track_fragment": {
                            Bundle extras = intent.getExtras();
                            showSearchTracks(extras);
                            break;
                        }
                        case "com.solrovia.playfi.qobuz.search_artist_fragment": {
                            Bundle extras = intent.getExtras();
                            showSearchArtists(extras);
                            break;
                        }
                        case "com.solrovia.playfi.qobuz.search_playlist_fragment": {
                            Bundle extras = intent.getExtras();
                            showSearchPlaylists(extras);
                            break;
                        }
                        case "com.solrovia.playfi.qobuz.playlist_contents_fragment": {
                            Bundle extras = intent.getExtras();
                            showPlaylistContents(extras);
                            break;
                        }
                        case "com.solrovia.playfi.qobuz.launch_alert_dialog": {
                            Bundle extras = intent.getExtras();
                            showAlertDialog(extras);
                            break;
                        }
                        case "com.solrovia.playfi.qobuz.pop_artist_contents": {
                            // pop_* actions remove their named screen only when it is on top; see
                            // popBackStackTo.
                            popBackStackTo("ArtistContentsFragment");
                            break;
                        }
                        case "com.solrovia.playfi.qobuz.pop_album_contents": {
                            popBackStackTo("AlbumContentsFragment");
                            break;
                        }
                        case "com.solrovia.playfi.qobuz.now_playing_loading_fragment": {
                            showNowPlayingLoading();
                            break;
                        }
                        case "com.solrovia.playfi.qobuz.now_playing_queue_fragment": {
                            showNowPlayingQueue();
                            break;
                        }
                        case "com.solrovia.playfi.qobuz.now_playing_fragment": {
                            Bundle extras = intent.getExtras();
                            // The cancellable extra becomes the dismiss_if_cancelled argument; a
                            // missing bundle counts as not cancellable, so the screen is shown.
                            boolean selectedNowPlaying = false;
                            if (extras != null) {
                                selectedNowPlaying = extras.getBoolean("cancellable", false);
                            }
                            showNowPlaying(selectedNowPlaying);
                            break;
                        }
                        case "com.solrovia.playfi.qobuz.now_playing_failure": {
                            // The integer is handed to showPlaybackError as a string resource id;
                            // 0 is used when the extra is absent.
                            int errorCodeInt = intent.getIntExtra("com.solrovia.playfi.qobuz.extra.error_code", 0);
                            // A non-null exception takes priority in showPlaybackError; only its
                            // error enum is passed on.
                            QobuzException exception = (QobuzException) intent.getSerializableExtra("com.solrovia.playfi.qobuz.extra.error_code_enum");
                            QobuzErrorCode qobuzErrorCode = null;
                            if (exception != null) {
                                qobuzErrorCode = exception.getErrorEnum();
                            }
                            showPlaybackError(errorCodeInt, qobuzErrorCode);
                            break;
                        }
                        case "com.solrovia.playfi.qobuz.pop_now_playing_and_queue": {
                            popNowPlayingAndQueue();
                            break;
                        }
                        case "com.solrovia.playfi.qobuz.navigate_back_to_main_menu": {
                            // finish() follows returnToMainMenu so this activity leaves the task
                            // instead of staying under the main menu.
                            returnToMainMenu();
                            finish();
                            break;
                        }
                        case "com.solrovia.playfi.qobuz.renew_subscription": {
                            openSubscriptionPage();
                            break;
                        }
                        case "com.solrovia.playfi.qobuz.add_to_playlist_dialogfragment": {
                            Bundle extras = intent.getExtras();
                            showAddToPlaylistDialog(extras);
                            break;
                        }
                        case "com.solrovia.playfi.qobuz.add_to_playlist_success": {
                            Bundle extras = intent.getExtras();
                            showAddedToPlaylistToast(extras);
                            break;
                        }
                        case "com.solrovia.playfi.qobuz.launch_playlist_task": {
                            Bundle extras = intent.getExtras();
                            showPlaylistTasksDialog(extras);
                            break;
                        }
                        case "com.solrovia.playfi.qobuz.pop_playlist_contents": {
                            popBackStackTo("PlaylistContentsFragment");
                            break;
                        }
                        case "com.solrovia.playfi.qobuz.playlist_contents_edit_fragment": {
                            Bundle extras = intent.getExtras();
                            showPlaylistEditFragment(extras);
                            break;
                        }
                        case "com.solrovia.playfi.qobuz.playlist_contents_edit_success": {
                            Bundle extras = intent.getExtras();
                            onPlaylistEditSuccess(extras);
                            break;
                        }
                        case "com.solrovia.playfi.qobuz.playlist_contents_edit_failed": {
                            onPlaylistEditFailed();
                            break;
                        }
                        case "com.solrovia.playfi.qobuz.pop_playlist_contents_edit": {
                            popBackStackTo("PlaylistContentsEditFragment");
                            break;
                        }
                        case "com.solrovia.playfi.qobuz.featured_playlist_fragment": {
                            showFeaturedPlaylists();
                            break;
                        }
                    }
                }
            }

        };
        // Registered after the first-screen logic, so broadcasts sent during that logic are not
        // received by this activity.
        broadcastManager.registerReceiver(receiver, filter);
    }

    /**
     * Reports a failed playlist edit with a long toast only; the edit screen stays on the stack.
     */
    private void onPlaylistEditFailed() {
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.Operation_Failed), Toast.LENGTH_LONG).show();
    }

    /**
     * With more than one entry, drops the edit screen if it is on top, then refreshes the screen
     * beneath. Example: stack Playlists, PlaylistContents, PlaylistContentsEdit gives a count of
     * 3. The edit entry is popped, and PlaylistContents is refreshed if it implements Refreshable.
     */
    private void onPlaylistEditSuccess(Bundle extras) {
        // Requiring more than one entry guarantees that at least one entry is left to read after
        // the pop, so entries - 1 stays valid.
        if (fragmentManager.getBackStackEntryCount() > 1) {
            if (fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName().equals("PlaylistContentsEditFragment")) {
                fragmentManager.popBackStackImmediate();
            }
            // Re-reads the count, because popBackStackImmediate has already changed it.
            int entries = fragmentManager.getBackStackEntryCount();
            String entryName = fragmentManager.getBackStackEntryAt(entries - 1).getName();
            Fragment fragment = fragmentManager.findFragmentByTag(entryName);
            if (fragment instanceof Refreshable) {
                ((Refreshable) fragment).refresh();
            }
        }
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.Playlist_Modified), Toast.LENGTH_SHORT).show();
    }

    /**
     * The bundle goes straight into the fragment's arguments; nothing in it is read here.
     */
    private void showPlaylistEditFragment(Bundle extras) {
        PlaylistContentsEditFragment editFragment = new PlaylistContentsEditFragment();
        editFragment.setArguments(extras);
        replaceFragment(editFragment, "PlaylistContentsEditFragment");
    }

    /**
     * Shown as a dialog fragment, not through replaceFragment, so it adds no back-stack entry.
     */
    private void showAddToPlaylistDialog(Bundle extras) {
        AddToPlaylistDialogFragment addToPlaylistDialog = new AddToPlaylistDialogFragment();
        addToPlaylistDialog.setArguments(extras);
        addToPlaylistDialog.show(fragmentManager, "AddToPlaylistDialogFragment");
    }

    /**
     * Builds the text as track name, the localised added-to phrase and the playlist name,
     * separated by single spaces.
     */
    private void showAddedToPlaylistToast(Bundle extras) {
        String trackName = extras.getString("com.solrovia.playfi.qobuz.extra.name");
        String playlistName = extras.getString("com.solrovia.playfi.qobuz.extra.playlist_name");
        Toast.makeText(getApplicationContext(), trackName + " " + getResources().getString(R.string.Tidal_Added_To) + " " + playlistName, Toast.LENGTH_LONG).show();
    }

    /**
     * Like the add-to-playlist dialog, this is shown over the current screen without a back-stack
     * entry.
     */
    private void showPlaylistTasksDialog(Bundle extras) {
        PlaylistTaskDialog playlistDialog = new PlaylistTaskDialog();
        playlistDialog.setArguments(extras);
        playlistDialog.show(fragmentManager, "PlaylistTasksDialogFragment");
    }

    /**
     * Pushed over the now playing screen; showNowPlayingFragment and popNowPlayingFragments expect
     * NowPlaying to sit directly beneath it.
     */
    private void showNowPlayingQueue() {
        QobuzNowPlayingQueueFragment queueFragment = new QobuzNowPlayingQueueFragment();
        replaceFragment(queueFragment, "NowPlayingQueueFragment");
    }

    /**
     * Pushes the loading screen that comes before now playing, and hides the now playing button.
     */
    private void showNowPlayingLoading() {
        // Needs at least two entries, so a stack holding only the first screen never gets a
        // loading screen.
        if (fragmentManager.getBackStackEntryCount() > 1) {
            String entryName = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1)
                    .getName();
            // Prevents a second loading entry when the loading action arrives twice in a row.
            if (!entryName.equals("NowPlayingLoadingFragment")) {
                // Launch the loading now playing fragment.
                LoadingFragment nowPlayingFragment = new LoadingFragment();
                replaceFragment(nowPlayingFragment, "NowPlayingLoadingFragment");
                hideNowPlayingButton(); // Hide the now playing button.
            }
        }
    }

    /**
     * Removes a pending loading screen, refreshes state when it may be stale, and shows a toast
     * for the error if one can be resolved.
     */
    private void showPlaybackError(int errorCodeInt, QobuzErrorCode exception) {
        // Uses popBackStack, not popBackStackImmediate, so the loading entry is removed when the
        // manager next runs pending transactions.
        if (fragmentManager.getBackStackEntryCount() > 1) {
            if (fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName().equals("NowPlayingLoadingFragment")) {
                fragmentManager.popBackStack();
            }
        }

        // Because && binds tighter than ||, this is true when the zone is idle, or when it is
        // active and its service is QOBUZ_TRACK.
        boolean staleStateCouldHaveResulted = PlaybackSourceHelper.isIdle(sourceManager.getActiveZone())
                || PlaybackSourceHelper.isActive(sourceManager.getActiveZone())
                && PlaybackSourceHelper.getMusicService(sourceManager.getActiveZone()) == PlayerTypes.MusicService.QOBUZ_TRACK;

        if (staleStateCouldHaveResulted) {
            refreshState();
        }

        // A null message means no toast is shown.
        String errorMessage = null;
        // Any exception maps to the one generic server-error string; its specific code is not
        // shown to the user.
        if (exception != null) {
            errorMessage = "" + getResources().getString(R.string.Server_Error_Please_Try_Again_Later);
        } else if (errorCodeInt != -1) {
            // The integer is passed to getString as a resource id; an id that does not resolve,
            // such as the default 0, throws, the exception is printed, and no toast follows.
            try {
                errorMessage = getString(errorCodeInt);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Toasts are skipped while the activity is finishing.
        if (errorMessage != null) {
            // There was an error.
            if (!isFinishing()) {
                Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Each search-result screen receives the broadcast's extras as its arguments and gets its own
     * tag, so popBackStackTo and the refresh lookups can find it.
     */
    private void showSearchTracks(Bundle extras) {
        SearchTracksFragment searchTracksFragment = new SearchTracksFragment();
        searchTracksFragment.setArguments(extras);
        replaceFragment(searchTracksFragment, "SearchTracksFragment");
    }

    private void showSearchArtists(Bundle extras) {
        SearchArtistsFragment artistSearchFragment = new SearchArtistsFragment();
        artistSearchFragment.setArguments(extras);
        replaceFragment(artistSearchFragment, "SearchArtistsFragment");
    }

    private void showSearchPlaylists(Bundle extras) {
        SearchPlaylistsFragment playlistSearchFragment = new SearchPlaylistsFragment();
        playlistSearchFragment.setArguments(extras);
        replaceFragment(playlistSearchFragment, "SearchPlaylistsFragment");
    }

    private void showSearchAlbums(Bundle extras) {
        SearchAlbumsFragment albumSearchFragment = new SearchAlbumsFragment();
        albumSearchFragment.setArguments(extras);
        replaceFragment(albumSearchFragment, "SearchAlbumsFragment");
    }

    private void showSearch() {
        showSearchFragment();
    }

    /**
     * Tagged AlbumContentsFragment, the name pop_album_contents looks for.
     */
    private void showAlbumContents(Bundle extras) {
        AlbumContentsFragment albumFragment = new AlbumContentsFragment();
        albumFragment.setArguments(extras);
        replaceFragment(albumFragment, "AlbumContentsFragment");
    }

    /**
     * Tagged ArtistContentsFragment, the name pop_artist_contents looks for.
     */
    private void showArtistContents(Bundle extras) {
        ArtistAlbumsFragment artistContentsFragment = new ArtistAlbumsFragment();
        artistContentsFragment.setArguments(extras);
        replaceFragment(artistContentsFragment, "ArtistContentsFragment");
    }

    /**
     * The renew dialog is shown first and the main menu is pushed after it; the dialog is a
     * separate fragment, not part of the back stack, so it stays visible over the menu.
     */
    private void onLoginSuccess(boolean subscriptionRenewalRequired) {
        if (subscriptionRenewalRequired) {
            showRenewSubscriptionDialog();
        }
        showMainMenuFragment();
    }

    /**
     * Reacts to the login_fail_error_code enum in the extras, then always resets to a fresh login
     * screen.
     */
    private void onLoginFailed(Bundle extras) {
        if (extras != null) {
            if (extras.containsKey("login_fail_error_code")) {
            }
        }
        QobuzErrorCode error_code = (QobuzErrorCode) extras.getSerializable("login_fail_error_code");
        if (error_code != null) {
            error_code.name();
            // UNAUTH clears the saved credentials. The invalid-request, empty-reply and
            // server-error codes show a login-failed toast. Any other code is not handled here and
            // goes straight to the reset below.
            switch (error_code) {
                case PLAYFI_QOBUZ_REQ_ERROR_UNAUTH: {
                    clearStoredCredentials();
                    break;
                }
                case PLAYFI_QOBUZ_INVALID_REQUEST:
                case PLAYFI_QOBUZ_REQ_ERROR_EMPTY_REPLY_FROM_SERVER:
                case PLAYFI_QOBUZ_REQ_ERROR_SERV_ERR: {
                    Toast.makeText(this, getResources().getString(R.string.Beats_Login_Failed_Title), Toast.LENGTH_SHORT).show();
                    break;
                }
            }
        }
        // Clearing the stack before pushing login leaves the login screen as the only entry.
        clearBackStack();
        showLoginFragment();
    }

    /**
     * Hands the subscription page URI to the application singleton, which opens it with this
     * activity as the context.
     */
    private void openSubscriptionPage() {
        Uri qobuzSubscription = Uri.parse("http://www.qobuz.com/store-router/plans/music-streaming-subscription");
        ApplicationSingleton.getInstance().openUri(this, qobuzSubscription);
    }

    /**
     * Pops a loading screen left on top, then blanks the stored username and password by writing
     * null to both keys.
     */
    private void clearStoredCredentials() {
        // The pop needs more than one entry, so a loading screen that is the only entry is left in
        // place.
        if (fragmentManager.getBackStackEntryCount() > 1) {
            if (fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName().equals("LoadingProgressFragment")) {
                fragmentManager.popBackStackImmediate();
            }
        }
        PreferenceStore preferenceStore = PreferenceStore.getInstance(getApplicationContext());
        preferenceStore.putString("qobuz_username", null);
        preferenceStore.putString("qobuz_password", null);
    }

    /**
     * Decides whether a now-playing request should open the screen. Example: cancellable is true
     * and the stack ends with NowPlayingLoading, so the screen opens. Cancellable is true and the
     * loading screen is gone, for example after a back press, so nothing happens. Cancellable is
     * false, so the screen always opens.
     */
    private void showNowPlaying(boolean dismiss_if_cancelled) {
        boolean track_widget_started = false;
        if (fragmentManager.getBackStackEntryCount() > 1) {
            if (fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName().equals("NowPlayingLoadingFragment")) {
                track_widget_started = true;
            }
        }

        if (track_widget_started || !dismiss_if_cancelled) {
            showNowPlayingFragment();
        }
    }

    /**
     * The extras are passed through unchanged as the fragment's arguments.
     */
    private void showRecommendedAlbums(Bundle extras) {
        RecommendedAlbumsFragment recommendedAlbumsFragment = new RecommendedAlbumsFragment();
        recommendedAlbumsFragment.setArguments(extras);
        replaceFragment(recommendedAlbumsFragment, "RecommendedAlbumsFragment");
    }

    /**
     * Shows the generic alert dialog fragment under one fixed tag. The bundle supplies title,
     * message, button texts and the action enum; a null bundle leaves the fragment without
     * arguments.
     */
    private void showAlertDialog(Bundle extras) {
        QobuzDialogs aFragment = new QobuzDialogs();
        if (extras != null) {
            aFragment.setArguments(extras);
        }
        // Non-cancelable, so back or an outside touch does not close it; only its buttons do.
        aFragment.setCancelable(false);
        aFragment.show(getSupportFragmentManager(), "AlertDialogFragment");
    }

    /**
     * Wrapper used by the receiver; it pushes the discover screen.
     */
    private void openDiscover() {
        showDiscoverFragment();
    }

    private void openFavorites() {
        showFavoritesFragment();
    }

    private void openPlaylists() {
        showPlaylistsFragment();
    }

    private void showPlaylistContents(Bundle extras) {
        showPlaylistContentsFragment(extras);
    }

    private void openPurchases() {
        showPurchasesFragment();
    }

    private void openSettings() {
        showSettingsFragment();
    }

    private void openStreamingQualitySettings() {
        showStreamingQualityFragment();
    }

    /**
     * No arguments are passed; the featured playlists screen needs none from the broadcast.
     */
    private void showFeaturedPlaylists() {
        FeaturedPlaylistFragment playlistFragment = new FeaturedPlaylistFragment();
        replaceFragment(playlistFragment, "FeaturedPlaylistFragment");
    }

    /**
     * Starts the background logout; the task shows the spinner first and broadcasts the outcome
     * when it finishes.
     */
    private void logout() {
        new LogoutTask().execute();
    }

    /**
     * Order matters: the spinner goes first, the stack is cleared, login becomes the only entry,
     * and the renew dialog, if required, is shown last so it sits over the login screen.
     */
    private void onLogoutSuccess(boolean subscription_renewal_required) {
        dismissLogoutProgressDialog();
        clearBackStack();
        showLoginFragment();
        if (subscription_renewal_required) {
            showRenewSubscriptionDialog();
        }
    }

    /**
     * Fills the bundle keys that the alert dialog reads and tags the dialog with the
     * RENEW_SUBSCRIPTION action.
     */
    private void showRenewSubscriptionDialog() {
        Bundle extras = new Bundle();
        extras.putString("alert_dialog_title", getResources().getString(R.string.Renew_Subscription));
        // The message resource is a format string, filled with the value returned by
        // getSessionToken().
        extras.putString("alert_dialog_message", String.format(getString(R.string.Renew_Subscription_Message), qobuzManager.getSessionToken()));
        // The positive button reuses the title string, upper-cased.
        extras.putString("alert_dialog_positive_button_text", getResources().getString(R.string.Renew_Subscription).toUpperCase());
        extras.putString("alert_dialog_negative_button_text", getResources().getString(R.string.Cancel));
        extras.putSerializable("alert_dialog_taskenum", QobuzDialogs.DialogAction.RENEW_SUBSCRIPTION);
        showAlertDialog(extras);
    }

    /**
     * Opens now playing, or, if the queue is on top, pops the queue to return to it.
     */
    private void showNowPlayingFragment() {
        boolean queue_fragment_was_pushed = false;
        // The >= 1 check keeps getBackStackEntryAt away from index -1 on an empty stack.
        if (fragmentManager.getBackStackEntryCount() >= 1 && (fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName()
                .equals("NowPlayingQueueFragment"))) {
            // This means that the Now Playing Queue fragment is the topmost, so pop it instead of replacing it.
            fragmentManager.popBackStackImmediate();
            queue_fragment_was_pushed = true;
        }

        // Hiding the now playing button is tied to pushing a new now playing screen; returning
        // from the queue leaves the button as it is.
        if (!queue_fragment_was_pushed) {
            // Launch the now playing fragment if the queue fragment was not already on top of the stack.
            QobuzNowPlayingFragment nowPlayingFragment = new QobuzNowPlayingFragment();
            replaceFragment(nowPlayingFragment, "NowPlayingFragment");
            hideNowPlayingButton(); // Hide the now playing button.
        }
    }

    /**
     * Pushed like any other screen. The callers that clear the stack first make it the only entry.
     */
    private void showLoginFragment() {
        QobuzLoginFragment loginFragment = new QobuzLoginFragment();
        replaceFragment(loginFragment, "LoginFragment");
    }

    /**
     * Tagged MainMenuFragment, the name onBackPressed uses to decide to finish the activity.
     */
    private void showMainMenuFragment() {
        MainMenuFragment mainMenuFragment = new MainMenuFragment();
        replaceFragment(mainMenuFragment, "MainMenuFragment");
    }

    /**
     * The screen helpers below each push one fragment under a fixed tag through replaceFragment.
     */
    private void showDiscoverFragment() {
        DiscoverFragment discoverFragment = new DiscoverFragment();
        replaceFragment(discoverFragment, "DiscoverFragment");
    }

    private void showSearchFragment() {
        SearchFragment2 searchFragment = new SearchFragment2();
        replaceFragment(searchFragment, "SearchFragment");
    }

    private void showFavoritesFragment() {
        FavoritesPagerFragment favoritesFragment = new FavoritesPagerFragment();
        replaceFragment(favoritesFragment, "FavoritesFragment");
    }

    private void showPlaylistsFragment() {
        UserPlaylistsFragment userPlaylistsFragment = new UserPlaylistsFragment();
        replaceFragment(userPlaylistsFragment, "PlaylistsFragment");
    }

    private void showPlaylistContentsFragment(Bundle extras) {
        PlaylistContentsFragment2 playlistContentsFragment = new PlaylistContentsFragment2();
        playlistContentsFragment.setArguments(extras);
        replaceFragment(playlistContentsFragment, "PlaylistContentsFragment");
    }

    private void showPurchasesFragment() {
        PurchasesFragment purchasesFragment = new PurchasesFragment();
        replaceFragment(purchasesFragment, "PurchasesFragment");
    }

    private void showSettingsFragment() {
        SettingsFragment settingsFragment = new SettingsFragment();
        replaceFragment(settingsFragment, "SettingsFragment");
    }

    private void showStreamingQualityFragment() {
        StreamingQualityFragment streamingQualityFragment = new StreamingQualityFragment();
        replaceFragment(streamingQualityFragment, "StreamingQualitySettingsFragment");
    }

    /**
     * Marks the activity resumed and replays the broadcasts queued while it was paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Set before the replay, so the re-sent intents reach the switch instead of going back
        // into the queue.
        resumed = true;
        // sendBroadcast queues delivery on the main thread, so these intents are handled after
        // onResume returns, in the order they were stored.
        for (Intent i : pendingIntents) {
            broadcastManager.sendBroadcast(i);
        }
        // Clearing right after the loop means each queued intent is sent exactly once.
        pendingIntents.clear();
    }

    /**
     * Turns restriction codes into one comma-separated, localised message. Example: codes
     * TrackRestrictedByRightHolders and an unrecognised code X produce the localised text of the
     * first, then ", X".
     */
    private String buildRestrictionsMessage(RestrictionsCode[] restrictionCodes) {
        StringBuilder builder = new StringBuilder();
        for (RestrictionsCode code : restrictionCodes) {
            String string_code = code.getCode();
            // -1 marks a code with no matching string resource.
            int resource_id = -1;
            switch (string_code) {
                case "ApplicationRestrictedByStreamingCredentials": {
                    resource_id = R.string.Application_Restricted_By_Streaming_Credentials;
                    break;
                }
                case "FormatRestrictedByFormatAvailability": {
                    resource_id = R.string.Format_Restricted_By_Format_Availability;
                    break;
                }
                case "FormatRestrictedByPurchaseCredentials": {
                    resource_id = R.string.Format_Restricted_By_Purchase_Credentials;
                    break;
                }
                case "FormatRestrictedByStreamingCredentials": {
                    resource_id = R.string.Format_Restricted_By_Streaming_Credentials;
                    break;
                }
                case "GenreRestrictedByStreamingCredentials": {
                    resource_id = R.string.Genre_Restricted_By_Streaming_Credentials;
                    break;
                }
                case "IntentRestrictedByStreamingCredentials": {
                    resource_id = R.string.Intent_Restricted_By_Streaming_Credentials;
                    break;
                }
                case "SampleRestrictedByRightHolders": {
                    resource_id = R.string.Sample_Restricted_By_Right_Holders;
                    break;
                }
                case "TrackRestrictedByPurchaseCredentials": {
                    resource_id = R.string.Track_Restricted_By_Purchase_Credentials;
                    break;
                }
                case "TrackRestrictedByRightHolders": {
                    resource_id = R.string.Track_Restricted_ByRight_Holders;
                    break;
                }
                case "TrackRestrictedByStreamingCredentials": {
                    resource_id = R.string.Track_Restricted_By_Streaming_Credentials;
                    break;
                }
                case "UserUncredentialed": {
                    resource_id = R.string.User_Uncredentialed;
                    break;
                }
            }
            // An unrecognised code is shown as its raw code text.
            String message = string_code;
            if (resource_id != -1) {
                message = getString(resource_id);
            }
            // Each entry is followed by ", "; the separator after the last entry is removed below.
            builder.append(message).append(", ");
        }
        // Deletes the final two characters, which are the trailing ", ".
        builder.delete(builder.length() - 2, builder.length());
        return builder.toString();
    }

    /**
     * Handles the one-shot extras that an external launch sets, after the activity's fragments
     * have resumed, so dialogs and transactions are committed once fragment state has been
     * restored.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        Intent intent = getIntent();
        // This flag marks an error dialog requested from outside the activity.
        if (intent.getBooleanExtra("QobuzLaunchedErrorDialogExternally", false)) {
            QobuzErrorCode error_code = (QobuzErrorCode) intent.getSerializableExtra("com.solrovia.playfi.sdk.qobuz.error_enum");
            // Writes the flag back as false on the current intent, so a later resume does not show
            // the same error again.
            intent.putExtra("QobuzLaunchedErrorDialogExternally", false);
            // The reporter's restrictions are read and then cleared, so each set is reported only
            // once.
            Restrictions restrictions = QobuzErrorReporter.getInstance().getRestrictions();
            QobuzErrorReporter.getInstance().clearRestrictions();
            // Without restrictions, the error enum goes to a dialog; with them, a long toast lists
            // the restriction messages instead.
            if (restrictions == null) {
                showErrorDialog(error_code);
            } else {
                String message = buildRestrictionsMessage(restrictions.getRestrictionCodes());
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        }
        // An external launch opens now playing if this service is playing, and the flag is then
        // reset for the same reason as above.
        if (intent.getBooleanExtra("com.solrovia.playfi.extra.launched_externally", false)) {
            showNowPlayingIfPlaying();
            intent.putExtra("com.solrovia.playfi.extra.launched_externally", false);
        }
    }

    /**
     * Shows at most one error dialog per error code, using a tag that includes the code.
     */
    private void showErrorDialog(QobuzErrorCode error_code) {
        // Example: a second timeout error while the first dialog is open finds the tag
        // ErrorDialogLIBCURLE_OPERATION_TIMEDOUT and returns without a duplicate.
        boolean launch = fragmentManager.findFragmentByTag("ErrorDialog" + error_code) == null;
        if (launch) {
            QobuzDialogs errorFrag = new QobuzDialogs();
            Bundle extras = new Bundle();
            extras.putString("alert_dialog_title", getString(R.string.Amazon_Error));
            // The enum constant's name is the message text by default.
            String error_string = error_code.name();
            // Timeouts get the generic error string in place of the constant name.
            if (error_code == QobuzErrorCode.LIBCURLE_OPERATION_TIMEDOUT) {
                error_string = getResources().getString(R.string.Qobuz_Generic_Error_String);
            }
            extras.putString("alert_dialog_message", error_string);
            extras.putString("alert_dialog_positive_button_text", getString(R.string.OK));
            extras.putSerializable("alert_dialog_taskenum", QobuzDialogs.DialogAction.GENERAL_ERROR);
            errorFrag.setArguments(extras);
            errorFrag.setCancelable(false);
            errorFrag.show(fragmentManager, "ErrorDialog" + error_code);
        }
    }

    /**
     * Opens now playing when it is not already on top and the active zone's service is
     * QOBUZ_TRACK.
     */
    private void showNowPlayingIfPlaying() {
        boolean track_not_visible = true;
        if (fragmentManager.getBackStackEntryCount() > 0) {
            if (fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1)
                    .getName().equals("NowPlayingFragment")) {
                track_not_visible = false;
            }
        }
        // A stack whose top is NowPlayingFragment is left alone, so repeated external launches do
        // not stack now playing screens.
        if (track_not_visible) {
            if (PlaybackSourceHelper.getMusicService(sourceManager.getActiveZone()) == PlayerTypes.MusicService.QOBUZ_TRACK) {
                showNowPlayingFragment();
            }
        }
    }

    /**
     * Stores the new intent so onResumeFragments reads its extras, and points the service API's UI
     * handler at the active zone.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would still return the intent that first created the
        // activity.
        setIntent(intent);
        qobuzManager.setUiHandler(sourceManager.getActiveZone());
    }

    /**
     * From this point on, the receiver queues incoming broadcasts until the next onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    /**
     * Dismisses any spinner so it does not outlive the window, and unregisters the receiver
     * registered in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        broadcastManager.unregisterReceiver(receiver);
    }

    /**
     * Saves whether the spinner is showing and the list of queued broadcasts.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The flag is written only when a dialog object exists; a missing key reads back as false
        // in onCreate.
        if (progressDialog != null) {
            outState.putBoolean("com.solrovia.playfi.qobuz.extra.logout_progress_dialog", progressDialog.isShowing());
        }
        // The list is stored as a Serializable under the pending-intent key;
        // onRestoreInstanceState reads it back from the same key.
        outState.putSerializable("com.solrovia.playfi.qobuz.extra.pending_intent_key", pendingIntents);
        super.onSaveInstanceState(outState);
    }

    /**
     * Rebuilds the pending list from the saved bundle. It runs after onCreate and before onResume,
     * so onResume replays whatever was restored.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        ArrayList<Intent> intents = new ArrayList<>();
        Serializable saved = savedInstanceState.getSerializable("com.solrovia.playfi.qobuz.extra.pending_intent_key");
        // Only ArrayList values are read, and only Intent elements are kept; any other value
        // yields an empty queue.
        if (saved instanceof ArrayList) {
            for (int j = 0; j < ((List) saved).size(); j++) {
                Object check = ((List) saved).get(j);
                if (check instanceof Intent) {
                    intents.add((Intent) check);
                }
            }
        }
        // Replaces the field outright, so broadcasts queued after onCreate but before this call
        // are discarded.
        pendingIntents = intents;
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Pushes a fragment into the container and records it in the back stack under the same tag.
     * Many lookups in this class depend on tag and entry name being equal.
     */
    private void replaceFragment(Fragment fragment, String tag) {
        // When the screen being replaced is a searchable fragment in its paused state, the action
        // bar's search view is unfocused and the custom view is hidden first, so the search field
        // does not stay on the next screen.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            String entryName = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1)
                    .getName();
            Fragment currentFragment = fragmentManager.findFragmentByTag(entryName);
            if (currentFragment instanceof SearchableFragment && ((SearchableFragment) currentFragment).isPaused()) {
                if (getSupportActionBar() != null) {
                    View view = getSupportActionBar().getCustomView();
                    if (view instanceof SearchView) {
                        view.clearFocus();
                    }
                    getSupportActionBar().setDisplayShowCustomEnabled(false);
                }
            }
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // replace removes whatever is in the container; the old fragment comes back when this
        // entry is popped.
        transaction.replace(R.id.fragment_container, fragment, tag);
        // The tag doubles as the back-stack name; onBackPressed and the pop helpers switch on
        // these names.
        transaction.addToBackStack(tag);
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        // commit schedules the transaction instead of running it, so the back-stack count read
        // right after this call still shows the old stack.
        transaction.commit();
    }

    /**
     * Shows the login spinner screen; it is tagged LoadingProgressFragment, which onBackPressed
     * and clearStoredCredentials check for.
     */
    private void showLoginProgress() {
        showLoadingProgressFragment();
    }

    private void showLoadingProgressFragment() {
        LoadingFragment loadingFragment = new LoadingFragment();
        replaceFragment(loadingFragment, "LoadingProgressFragment");
    }

    /**
     * Pops one entry, and only when the top entry has the given name, then refreshes the new top.
     * Example: top is AlbumContentsFragment and the name is AlbumContentsFragment, so the album
     * screen is popped and the screen below is refreshed if it implements Refreshable.
     */
    private void popBackStackTo(String entryName) {
        // Back-stack changes are skipped while not resumed. This call is made from the receiver,
        // which already queues intents while paused.
        if (resumed) {
            if (fragmentManager.getBackStackEntryCount() >= 1) {
                String name = fragmentManager.getBackStackEntryAt(fragmentManager
                        .getBackStackEntryCount() - 1).getName();
                // Any other top entry leaves the stack untouched, so a stale pop request cannot
                // remove an unrelated screen.
                if (name.equals(entryName)) {
                    fragmentManager.popBackStackImmediate();
                    // Re-checks the count, because the pop may have emptied the stack.
                    if (fragmentManager.getBackStackEntryCount() >= 1) {
                        String currentEntryName = fragmentManager.getBackStackEntryAt(
                                fragmentManager.getBackStackEntryCount() - 1).getName();
                        Fragment fragment = fragmentManager.findFragmentByTag
                                (currentEntryName);
                        if (fragment instanceof Refreshable) {
                            ((Refreshable) fragment).refresh();
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs custom back handling when more than one entry exists; with one entry or none, the
     * default behaviour applies.
     */
    @Override
    public void onBackPressed() {
        // Hides the search custom view first, in the same way replaceFragment does when leaving a
        // searchable fragment.
        if (fragmentManager.getBackStackEntryCount() > 1) {
            String tag = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
            Fragment currentFragment = fragmentManager.findFragmentByTag(tag);
            if (currentFragment instanceof SearchableFragment && ((SearchableFragment) currentFragment).isPaused()) {
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayShowCustomEnabled(false);
                }
            }
            // Loading, login and main menu leave through returnToMainMenu without popping; main
            // menu also finishes this activity.
            switch (tag) {
                case "LoadingProgressFragment": {
                    returnToMainMenu();
                    return;
                }
                case "LoginFragment": {
                    returnToMainMenu();
                    return;
                }
                case "MainMenuFragment": {
                    returnToMainMenu();
                    finish();
                    return;
                }
                // Refreshes state, pops now playing and then the loading screen beneath it, so
                // back does not land on a spinner.
                case "NowPlayingFragment": {
                    refreshState();
                    fragmentManager.popBackStackImmediate();
                    if (fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1)
                            .getName().equals("NowPlayingLoadingFragment")) {
                        fragmentManager.popBackStackImmediate();
                    }
                    break;
                }
                // A loading screen is popped after refreshing state, as with the now playing
                // screen.
                case "NowPlayingLoadingFragment": {
                    refreshState();
                    fragmentManager.popBackStackImmediate();
                    break;
                }
                // Pops only the queue, revealing the now playing screen below it, refreshes that
                // screen, and returns before the stripping loop.
                case "NowPlayingQueueFragment": {
                    fragmentManager.popBackStackImmediate();
                    if (fragmentManager.getBackStackEntryCount() >= 1) {
                        String newTag = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
                        Fragment f = fragmentManager.findFragmentByTag(newTag);
                        if (f instanceof Refreshable) {
                            ((Refreshable) f).refresh();
                        }
                    }
                    // The early return keeps the loop below from also removing the now playing
                    // screen the user is returning to.
                    return;
                }
                // Any other screen is popped once; the stack still has at least one entry because
                // the count was above 1.
                default: {
                    fragmentManager.popBackStackImmediate();
                    break;
                }
            }
            // Strips now-playing entries that the pop exposed. Example: stack MainMenu, Album,
            // NowPlayingLoading, NowPlaying, Search. Back pops Search, then NowPlaying, then
            // NowPlayingLoading, and the loop stops with Album on top.
            while (true) {
                String topStackEntry = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
                boolean popping = false;
                switch (topStackEntry) {
                    case "NowPlayingLoadingFragment":
                    case "NowPlayingFragment": {
                        // Clear the now playing fragment.
                        fragmentManager.popBackStackImmediate();
                        popping = true;
                        break;
                    }
                    // A queue entry comes with the now playing screen beneath it, so two entries
                    // are popped.
                    case "NowPlayingQueueFragment": {
                        // Clear the queue fragment.
                        fragmentManager.popBackStackImmediate();
                        // Clear the now playing fragment below it.
                        fragmentManager.popBackStackImmediate();
                        popping = true;
                        break;
                    }
                }
                // Repeats only while something was popped and entries remain, so an empty stack
                // ends the loop.
                if (popping && fragmentManager.getBackStackEntryCount() > 0) {
                    continue;
                } else {
                    break;
                }
            }
            // The screen now on top is refreshed, if it implements Refreshable, so it shows
            // current data after the screens above it were removed.
            if (fragmentManager.getBackStackEntryCount() >= 1) {
                String newTag = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
                Fragment f = fragmentManager.findFragmentByTag(newTag);
                if (f instanceof Refreshable) {
                    ((Refreshable) f).refresh();
                }
            }
        } else {
            // Default behaviour - this is the last entry on the stack.
            super.onBackPressed();
        }
    }

    /**
     * Empties the whole back stack at once; a null name with POP_BACK_STACK_INCLUSIVE pops every
     * entry.
     */
    private void clearBackStack() {
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Shows a single modal spinner for logout. It is also called after recreation, when the saved
     * flag says one was showing.
     */
    private void showLogoutProgressDialog() {
        // Dismisses any earlier dialog first, so two spinners are never open at once.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // Showing a dialog on a finishing activity would fail, so the field stays null in that
        // case.
        if (!isFinishing()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.Please_Wait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            // Returning true for search and back consumes those keys, so neither can close or get
            // around the spinner while logout runs.
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK;
                }
            });
            progressDialog.show();
        }
    }

    /**
     * Safe to call when no dialog exists; the field is cleared so the next show starts fresh.
     */
    private void dismissLogoutProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Logs out off the main thread. It shows the spinner before starting and broadcasts
     * logout_success or logout_failed when done, so the outcome is queued if the activity is
     * paused.
     */
    private class LogoutTask extends DefaultPriorityAsyncTask<Void, String, QobuzErrorCode> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLogoutProgressDialog();
        }

        /**
         * Runs on a background thread; a thrown exception is turned into its error enum instead of
         * escaping.
         */
        @Override
        protected QobuzErrorCode doInBackground(Void... params) {
            // Success is assumed unless logout throws.
            QobuzErrorCode error_code = QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS;
            try {
                qobuzManager.logout();
            } catch (QobuzException e) {
                e.printStackTrace();
                error_code = e.getErrorEnum();
            }
            return error_code;
        }

        /**
         * Runs on the main thread with the enum returned by doInBackground.
         */
        @Override
        protected void onPostExecute(QobuzErrorCode error_code) {
            onLogoutResult(error_code);
        }

        /**
         * On success, clears the stored username and password before broadcasting; on failure,
         * only the failure action is sent.
         */
        protected void onLogoutResult(QobuzErrorCode error_code) {
            Intent intent = new Intent();
            // Only the success enum counts as success; every other code, including unexpected
            // ones, is reported as a failure.
            if (error_code == QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS) {
                PreferenceStore preferenceStore = PreferenceStore.getInstance(getApplicationContext());
                preferenceStore.putString("qobuz_username", null);
                preferenceStore.putString("qobuz_password", null);
                intent.setAction("com.solrovia.playfi.qobuz.logout_success");
            } else {
                intent.setAction("com.solrovia.playfi.qobuz.logout_failed");
            }
            // The receiver turns this into onLogoutSuccess or a failure toast;
            // renew_subscription_required is not set, so it reads as false.
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Maps a player error to a string resource id. INVALID_URL returns -1, which showPlaybackError
     * treats as no message, and any error not listed gets the server-temporarily-unavailable
     * string.
     */
    public static int getPlaybackErrorMessageId(PlayerTypes.PlayerError error) {
        int resId;
        switch (error) {
            // Both the too-small-file and too-short-audio errors share the too-short message.
            case FILE_SIZE_TOO_SMALL:
            case AUDIO_DURATION_TOO_SHORT: {
                resId = R.string.File_Format_Error_Too_Short;
                break;
            }
            case SAMPLE_RATE_NOT_SUPPORTED: {
                resId = R.string.File_Format_Error_Sample_Rate;
                break;
            }
            case BIT_DEPTH_NOT_SUPPORTED: {
                resId = R.string.File_Format_Error_Bit_Depth;
                break;
            }
            case NUMBER_OF_CHANNELS_NOT_SUPPORTED: {
                resId = R.string.File_Format_Error_Channels;
                break;
            }
            case UNKNOWN_FILE_FORMAT: {
                resId = R.string.File_Format_Error_Unknown;
                break;
            }
            case UNSUPPORTED_FILE_FORMAT: {
                resId = R.string.File_Format_Error_Unsupported;
                break;
            }
            case COULD_NOT_CONNECT_TO_STREAMING_SERVER: {
                resId = R.string.File_Format_Error_Server_Issue;
                break;
            }
            // -1 is a marker, not a resource id; callers must check for it before calling
            // getString.
            case INVALID_URL:
                resId = -1;
                break;
            // Catches every remaining enum constant, so a newly added player error still gets a
            // message.
            default:
                resId = R.string.Server_Temporarily_Unavailable;
                break;
        }
        return resId;
    }
}
