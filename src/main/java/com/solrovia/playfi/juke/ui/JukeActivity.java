/*
 * Hosts the music service's screens in a single fragment container and drives navigation between
 * them through local broadcasts. onCreate initializes the JukeService SDK, chooses the first
 * screen, and registers one receiver for a list of actions that open, pop or show fragments and
 * dialogs. Every screen is pushed by replaceFragment, which names each back-stack entry after the
 * fragment's tag; the pop helpers and onBackPressed rely on this to inspect the top entry and then
 * notify the newly exposed fragment through CancelCallback. Broadcasts that arrive while the
 * activity is not resumed are queued in pendingIntents, kept across recreation, and re-sent in
 * onResume. Logout runs on LogoutTask, which reports progress and completion through the same
 * broadcasts.
 */
package com.solrovia.playfi.juke.ui;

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
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.ApplicationSingleton.ServiceType;
import com.solrovia.playfi.PlayFiAppCompatActivityWithMasterVolume;
import com.solrovia.playfi.juke.ui.artist.ArtistLoadingFragment;
import com.solrovia.playfi.juke.ui.artist.ArtistPagerFragment;
import com.solrovia.playfi.juke.ui.charts.ChartsFragment;
import com.solrovia.playfi.juke.ui.callbacks.CancelCallback;
import com.solrovia.playfi.juke.ui.discover.JukeDiscoverFragment;
import com.solrovia.playfi.juke.ui.genres.GenreDetailsFragment;
import com.solrovia.playfi.juke.ui.genres.GenresFragment;
import com.solrovia.playfi.juke.ui.playlist.AlbumListFragment;
import com.solrovia.playfi.juke.ui.playlist.PlaylistListFragment;
import com.solrovia.playfi.juke.ui.fragments.LoginFragment;
import com.solrovia.playfi.juke.ui.mymusic.AlbumsTabFragment;
import com.solrovia.playfi.juke.ui.mymusic.MyMusicFragment;
import com.solrovia.playfi.juke.ui.myplaylists.MyPlaylistsFragment;
import com.solrovia.playfi.juke.ui.myplaylists.PlaylistTabFragment;
import com.solrovia.playfi.juke.ui.nowplaying.JukeNowPlayingQueueFragment;
import com.solrovia.playfi.juke.ui.nowplaying.JukeRadioNowPlayingFragment;
import com.solrovia.playfi.juke.ui.nowplaying.JukeTrackNowPlayingFragment;
import com.solrovia.playfi.juke.ui.playlists.JukePlaylistsFragment;
import com.solrovia.playfi.juke.ui.radio.RadioFragment;
import com.solrovia.playfi.juke.ui.search.FullSearchResultsFragment;
import com.solrovia.playfi.juke.ui.search.JukeSearchFragment;
import com.solrovia.playfi.juke.ui.search.SearchPlaylistsFragment;
import com.solrovia.playfi.sdk.juke.ErrorBroadcaster;
import com.solrovia.playfi.sdk.juke.JukeErrorCode;
import com.solrovia.playfi.sdk.juke.JukeException;
import com.solrovia.playfi.sdk.juke.JukeService;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.SearchableFragment;
import com.polk.playfi.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity root for the music service; the overrides of isServiceRootActivated,
 * getServiceRootActivityKey and getCurrentService tell the master-volume base class which service
 * this activity belongs to.
 */
public class JukeActivity extends PlayFiAppCompatActivityWithMasterVolume {

    private static final String TAG = JukeActivity.class.getSimpleName();

    // The flag used to save the active ProgressDialog to restore after rotation
    private static final String LOGOUT_PROGRESS_DIALOG_FLAG = "com.solrovia.playfi.juke.logout_progress_dialog";
    // The flag used to save the pending intents (intents pending broadcast due to Activity lifecycle)
    private static final String PENDING_INTENT_FLAG = "com.solrovia.playfi.juke.pending_intent_key";

    /**
     * Holds broadcasts received while the activity is not resumed, in arrival order. onResume
     * re-sends them and then clears the list. onSaveInstanceState saves the list and
     * onRestoreInstanceState rebuilds it, so queued navigation survives recreation.
     */
    private ArrayList<Intent> pendingIntents = new ArrayList<>();
    /**
     * True from onResume until onPause. The receiver queues work while this is false, because a
     * fragment transaction committed after the state has been saved throws IllegalStateException.
     */
    private boolean resumed;
    private ApplicationSingleton playFiManager;
    private JukeService jukeSdk;
    private FragmentManager fragmentManager;
    private BroadcastReceiver receiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Spinner shown during logout. Whether it is showing is saved under
     * LOGOUT_PROGRESS_DIALOG_FLAG and re-created in onCreate, since a ProgressDialog is not part
     * of the fragment back stack.
     */
    private ProgressDialog logoutDialog;

    /**
     * Maps a player error to a string resource id. Any value not listed keeps the default
     * Server_Temporarily_Unavailable id. The argument must not be null, because a switch on a null
     * enum throws NullPointerException.
     */
    public static int fileFormatErrorToStringId(PlayerTypes.PlayerError error) {
        int errorResourseId = R.string.Server_Temporarily_Unavailable;
        switch(error) {
            case UNKNOWN_FILE_FORMAT:
                errorResourseId = R.string.File_Format_Error_Unknown;
                break;
            case UNSUPPORTED_FILE_FORMAT:
                errorResourseId = R.string.File_Format_Error_Unsupported;
                break;
            case SAMPLE_RATE_NOT_SUPPORTED:
                errorResourseId = R.string.File_Format_Error_Sample_Rate;
                break;
            case BIT_DEPTH_NOT_SUPPORTED:
                errorResourseId = R.string.File_Format_Error_Bit_Depth;
                break;
            case NUMBER_OF_CHANNELS_NOT_SUPPORTED:
                errorResourseId = R.string.File_Format_Error_Channels;
                break;
            case COULD_NOT_CONNECT_TO_STREAMING_SERVER:
                errorResourseId = R.string.File_Format_Error_Server_Issue;
                break;
            // These two errors fall through to the same too-short message.
            case AUDIO_DURATION_TOO_SHORT:
            case FILE_SIZE_TOO_SMALL:
                errorResourseId = R.string.File_Format_Error_Too_Short;
        }
        return errorResourseId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate() called with: savedInstanceState = [" + savedInstanceState + "]");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.generic_activity);

        // The SDK is initialized with the application context rather than the activity, so the SDK
        // does not hold this activity after it is destroyed.
        jukeSdk = JukeService.getInstance();
        playFiManager = ApplicationSingleton.getInstance();

        try {
            jukeSdk.initialize(getApplicationContext());
        } catch (Exception e) {
            // Any initialization failure becomes a RuntimeException thrown from onCreate, so the
            // activity cannot start without the SDK.
            throw new RuntimeException("Failed to initialize Juke Music SDK");
        }

        TypedValue value = new TypedValue();
        // Resolves the theme attribute ab_main_icon; passing true follows references, so
        // resourceId holds the final drawable id. The title is then set empty so that only the
        // icon shows.
        getTheme().resolveAttribute(R.attr.ab_main_icon, value, true);
        int iconId = value.resourceId;
        getSupportActionBar().setIcon(iconId);
        getSupportActionBar().setTitle("");

        fragmentManager = getSupportFragmentManager();

        // The starting screen is chosen only on first creation. On recreation the FragmentManager
        // restores the back stack itself, and only the logout spinner needs to be shown again.
        if (savedInstanceState == null) {
            // If the activity was launched externally and the user is not logged in, no screen is
            // pushed here. onResumeFragments reads the same extra and opens a now-playing screen
            // if the active zone is playing this service's tracks or radio.
            boolean launchedExternally = getIntent().getBooleanExtra("com.solrovia.playfi.extra.launched_externally", false);
            boolean loggedIn = false;
            try {
                loggedIn = jukeSdk.isLoggedIn();
                if (loggedIn) {
                    openMainMenu();
                } else if (!launchedExternally) {
                    openLogin();
                }
            } catch (Exception e) {
                e.printStackTrace();
                openLogin();
            }
        } else {
            if (savedInstanceState.getBoolean(LOGOUT_PROGRESS_DIALOG_FLAG)) {
                showLogoutProgress();
            }
        }

        // An action handled in the switch below is delivered only if it is also added here.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.playfi.juke.login_fail");
        filter.addAction("com.solrovia.playfi.juke.search_fragment");
        filter.addAction("com.solrovia.playfi.juke.my_music_fragment");
        filter.addAction("com.solrovia.playfi.juke.discover_fragment");
        filter.addAction("com.solrovia.playfi.juke.playlists_fragment");
        filter.addAction("com.solrovia.playfi.juke.charts_fragment");
        filter.addAction("com.solrovia.playfi.juke.radio_fragment");
        filter.addAction("com.solrovia.playfi.juke.genres_fragment");
        filter.addAction("com.solrovia.playfi.juke.suggested_and_albums_fragment");
        filter.addAction("com.solrovia.playfi.juke.my_playlists_fragment");
        filter.addAction("com.solrovia.playfi.juke.login_success");
        filter.addAction("com.solrovia.playfi.juke.login_progress");
        filter.addAction("com.solrovia.playfi.juke.log_out");
        filter.addAction("com.solrovia.playfi.juke.album_contents_fragment");
        filter.addAction("com.solrovia.playfi.juke.now_playing_tracks_fragment");
        filter.addAction("com.solrovia.playfi.juke.now_playing_radio_fragment");
        filter.addAction("com.solrovia.playfi.juke.nowplaying_loading_fragment");
        filter.addAction("com.solrovia.playfi.juke.loading_fragment");
        filter.addAction("com.solrovia.playfi.loading");
        filter.addAction("com.solrovia.playfi.juke.now_playing_failure");
        filter.addAction("com.solrovia.playfi.juke.artist_fragment");
        filter.addAction("com.solrovia.playfi.juke.playlist_contents_fragment");
        filter.addAction("com.solrovia.playfi.juke.pop_login_fragment");
        filter.addAction("com.solrovia.playfi.juke.launch_alert_dialog_intent_action");
        filter.addAction("com.solrovia.playfi.juke.add_to_playlist_dialog_fragment");
        filter.addAction("com.solrovia.playfi.pop_album_content");
        filter.addAction("com.solrovia.playfi.pop_playlist_content");
        filter.addAction("com.solrovia.playfi.pop_artist_album");
        filter.addAction("com.solrovia.playfi.pop_artist_tracks");
        filter.addAction("com.solrovia.playfi.juke.navigate_back_to_main_menu");
        filter.addAction("com.solrovia.playfi.juke.pop_artist_fragment_intent_action");
        filter.addAction("com.solrovia.playfi.juke.now_playing_queue");
        filter.addAction("com.solrovia.playfi.pop_now_playing_queue");
        filter.addAction("com.solrovia.playfi.juke.launch_context_menu_dialog_intent_action");
        filter.addAction("com.solrovia.playfi.juke.renew_subscription");
        filter.addAction("com.solrovia.playfi.juke.artist_loading");
        filter.addAction("com.solrovia.playfi.juke.add_to_playlist_success");
        filter.addAction("com.solrovia.playfi.juke.launch_main_menu");
        filter.addAction("com.solrovia.playfi.juke.pop_now_playing");
        filter.addAction("com.solrovia.playfi.juke.launch_login_fragment_on_logout");
        filter.addAction("com.solrovia.playfi.juke.show_progress");
        // LocalBroadcastManager is one instance per process. The application context is passed so
        // the manager does not hold this activity.
        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // While paused, the intent is stored and handled later. onResume re-broadcasts it,
                // so it comes back through this same receiver once resumed is true.
                if (!resumed) {
                    pendingIntents.add(intent);
                } else {
                    switch (intent.getAction()) {
                        case "com.solrovia.playfi.juke.login_fail":
                            showLoginFailure(intent.getExtras());
                            break;
                        case "com.solrovia.playfi.juke.search_fragment":
                            openSearch();
                            break;
                        // Pops only when the top entry is named LoginFragment. For example, the
                        // stack [MainMenuFragment, LoginFragment] becomes [MainMenuFragment]; with
                        // any other entry on top nothing happens.
                        case "com.solrovia.playfi.juke.pop_login_fragment":
                            int numberOfFragments = fragmentManager.getBackStackEntryCount();
                            if (numberOfFragments >= 1) {
                                String fragmentName = fragmentManager.getBackStackEntryAt(numberOfFragments - 1).getName();
                                if (fragmentName.equals("LoginFragment")) {
                                    fragmentManager.popBackStackImmediate();
                                }
                            }
                            break;
                        case "com.solrovia.playfi.juke.my_music_fragment":
                            openMyMusic();
                            break;
                        case "com.solrovia.playfi.juke.discover_fragment":
                            openDiscover();
                            break;
                        case "com.solrovia.playfi.juke.playlists_fragment":
                            openPlaylists();
                            break;
                        case "com.solrovia.playfi.juke.charts_fragment":
                            openCharts(intent.getExtras());
                            break;
                        case "com.solrovia.playfi.juke.radio_fragment":
                            openRadio();
                            break;
                        case "com.solrovia.playfi.juke.genres_fragment":
                            openGenres();
                            break;
                        case "com.solrovia.playfi.juke.my_playlists_fragment":
                            openMyPlaylists();
                            break;
                        // After a successful login, the renew-subscription flag decides between
                        // the renewal dialog and a fresh main menu.
                        case "com.solrovia.playfi.juke.login_success":
                            boolean renewSubscriptionRequired = intent.getBooleanExtra("com.solrovia.playfi.juke.extra.renew_subscription_required", false);
                            showRenewSubscriptionOrMainMenu(renewSubscriptionRequired);
                            break;
                        case "com.solrovia.playfi.juke.login_progress":
                            openLoadingProgress();
                            break;
                        case "com.solrovia.playfi.juke.log_out":
                            logout(intent.getExtras());
                            break;
                        case "com.solrovia.playfi.juke.album_contents_fragment":
                            openAlbumContentsFromExtras(intent.getExtras());
                            break;
                        case "com.solrovia.playfi.juke.nowplaying_loading_fragment":
                            openNowPlayingLoading();
                            break;
                        case "com.solrovia.playfi.juke.loading_fragment":
                            openLoading();
                            break;
                        case "com.solrovia.playfi.juke.suggested_and_albums_fragment":
                            openGenresDetails(intent.getExtras());
                            break;
                        // error_code carries a string resource id and defaults to 0 when there are
                        // no extras. error_code_enum carries a JukeException; a non-null value
                        // must be of that type or the cast throws ClassCastException. When it is
                        // present, its enum takes precedence over the id inside
                        // showNowPlayingError.
                        case "com.solrovia.playfi.juke.now_playing_failure":
                            int errorDialogFragmentId = 0;
                            if (intent.getExtras() != null) {
                                errorDialogFragmentId = intent.getIntExtra("error_code", 0);
                            }

                            JukeException error = (JukeException) intent.getSerializableExtra("error_code_enum");
                            JukeErrorCode errorEnum = null;
                            if (error != null) {
                                errorEnum = error.getErrorEnum();
                            }

                            showNowPlayingError(errorDialogFragmentId, errorEnum);
                            break;
                        // error_code is an optional string resource id; only values above 0
                        // produce a toast, and none is shown while finishing. The now-playing
                        // screens are removed in every case. closeNowPlayingUIIfNeeded sends this
                        // action.
                        case "com.solrovia.playfi.juke.pop_now_playing":
                            int errorId = 0;
                            Bundle errorNotificationBundle = intent.getExtras();
                            if (errorNotificationBundle != null) {
                                errorId = errorNotificationBundle.getInt("error_code", 0);
                            }
                            if (!isFinishing() && errorId > 0) {
                                Toast.makeText(getApplicationContext(), errorId, Toast.LENGTH_SHORT).show();
                            }
                            refreshAfterPlayback();
                            break;
                        // For this action error_code_enum is cast to JukeErrorCode, unlike the
                        // now-playing failure case above. Any non-null code shows a generic toast.
                        // The plain LoadingFragment is popped if it is on top, whether or not
                        // there was an error.
                        case "com.solrovia.playfi.loading":
                            Bundle errorNotificationBundle1 = intent.getExtras();
                            if (errorNotificationBundle1 != null) {
                                JukeErrorCode error1 = (JukeErrorCode) intent.getSerializableExtra("error_code_enum");
                                if (error1 != null) {
                                    Toast.makeText(getApplicationContext(), "Load failure...", Toast.LENGTH_SHORT).show();
                                }
                            }
                            popLoadingFragment();
                            break;
                        // The queue screen is removed only if it is the top entry;
                        // popFragmentIfTop then notifies the fragment below it.
                        case "com.solrovia.playfi.pop_now_playing_queue":
                            popFragmentIfTop("NowPlayingQueueFragment");
                            break;
                        case "com.solrovia.playfi.juke.artist_fragment":
                            openArtist(intent.getExtras());
                            break;
                        case "com.solrovia.playfi.juke.playlist_contents_fragment":
                            openPlaylistTracks(intent.getExtras());
                            break;
                        case "com.solrovia.playfi.juke.launch_alert_dialog_intent_action":
                            showAlertDialog(intent.getExtras());
                            break;
                        case "com.solrovia.playfi.juke.add_to_playlist_dialog_fragment":
                            showAddToPlaylistDialog(intent.getExtras());
                            break;
                        case "com.solrovia.playfi.pop_album_content":
                            popFragmentIfTop("AlbumContentsFragment");
                            break;
                        case "com.solrovia.playfi.pop_playlist_content":
                            popFragmentIfTop("PlaylistTracksFragment");
                            break;
                        // Each call checks the top entry again. From [..., ArtistFragment,
                        // ArtistAlbumsFragment] both are popped; from [..., ArtistFragment] only
                        // the artist pager is popped.
                        case "com.solrovia.playfi.pop_artist_album":
                            popFragmentIfTop("ArtistAlbumsFragment");
                            popFragmentIfTop("ArtistFragment");
                            break;
                        case "com.solrovia.playfi.pop_artist_tracks":
                            popFragmentIfTop("ArtistTracksFragment");
                            popFragmentIfTop("ArtistFragment");
                            break;
                        // Leaves through the base class's returnToMainMenu, then finishes this
                        // activity.
                        case "com.solrovia.playfi.juke.navigate_back_to_main_menu":
                            returnToMainMenu();
                            finish();
                            break;
                        case "com.solrovia.playfi.juke.pop_artist_fragment_intent_action":
                            popFragmentIfTop("ArtistFragment");
                            break;
                        // The cancellable extra defaults to false when absent;
                        // openNowPlayingTracks uses it to decide whether to open the screen.
                        case "com.solrovia.playfi.juke.now_playing_tracks_fragment":
                            Bundle nowPlayingTracksExtras = intent.getExtras();
                            boolean cancellableJukeTrack = false;
                            if (nowPlayingTracksExtras != null) {
                                cancellableJukeTrack = nowPlayingTracksExtras.getBoolean("cancellable", false);
                            }
                            openNowPlayingTracks(cancellableJukeTrack);
                            break;
                        case "com.solrovia.playfi.juke.now_playing_radio_fragment":
                            Bundle nowPlayingRadioExtras = intent.getExtras();
                            boolean cancellableJukeRadio = false;
                            if (nowPlayingRadioExtras != null) {
                                cancellableJukeRadio = nowPlayingRadioExtras.getBoolean("cancellable", false);
                            }
                            openNowPlayingRadio(cancellableJukeRadio);
                            break;
                        case "com.solrovia.playfi.juke.now_playing_queue":
                            openNowPlayingQueue();
                            break;
                        case "com.solrovia.playfi.juke.launch_context_menu_dialog_intent_action":
                            showContextMenuDialog(intent.getExtras());
                            break;
                        case "com.solrovia.playfi.juke.renew_subscription":
                            openSubscriptionPage();
                            break;
                        case "com.solrovia.playfi.juke.artist_loading":
                            openArtistLoading(intent.getExtras());
                            break;
                        // Both extras may be null. showPlaylistAddedToast treats a null or empty
                        // track title as the creation of a new playlist.
                        case "com.solrovia.playfi.juke.add_to_playlist_success":
                            String trackTitle = intent.getStringExtra("com.solrovia.playfi.juke.extra.name");
                            String playlistName = intent.getStringExtra("com.solrovia.playfi.juke.extra.playlist_name");
                            showPlaylistAddedToast(trackTitle, playlistName);
                            break;
                        // Clears the whole back stack first, so the main menu becomes the only
                        // entry.
                        case "com.solrovia.playfi.juke.launch_main_menu":
                            popAllFragments();
                            openMainMenu();
                            break;
                        // Sent by LogoutTask after the SDK reset. The spinner is dismissed, the
                        // stack is cleared, and login becomes the only screen.
                        case "com.solrovia.playfi.juke.launch_login_fragment_on_logout":
                            dismissLogoutProgress();
                            popAllFragments();
                            openLogin();
                            break;
                        // Sent by LogoutTask before the reset starts.
                        case "com.solrovia.playfi.juke.show_progress":
                            showLogoutProgress();
                            break;
                    }
                }
            }
        };
        // The receiver is registered in onCreate and unregistered in onDestroy. It therefore keeps
        // receiving, and queueing, while the activity is paused or stopped.
        localBroadcastManager.registerReceiver(receiver, filter);
    }

    /**
     * With a non-empty title, shows a long toast built as title, the Added_To text, then the
     * playlist name. A null or empty title shows the short New_Playlist_Created toast instead. In
     * both cases the update_playlist_track action is broadcast afterwards.
     */
    private void showPlaylistAddedToast(String trackTitle, String playlistName) {

        if (trackTitle != null && !trackTitle.isEmpty()) {
            String newPlaylistSuffix = getResources().getString(R.string.Rhapsody_Added_To);
            Toast.makeText(getApplicationContext(), trackTitle + " " + newPlaylistSuffix + " " + playlistName,
                    Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.New_Playlist_Created),
                    Toast.LENGTH_SHORT).show();
        }

        Intent i = new Intent();
        i.setAction("com.solrovia.playfi.juke.update_playlist_track_intent_action");
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Extras become the dialog arguments when present. Because the dialog is not cancelable, back
     * or an outside touch does not dismiss it.
     */
    private void showAddToPlaylistDialog(Bundle extras) {
        AddToPlaylistDialogFragment dialog = new AddToPlaylistDialogFragment();
        if (extras != null) {
            dialog.setArguments(extras);
        }
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "AddToPlaylistDialogFragment");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isServiceRootActivated() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getServiceRootActivityKey() {
        // Returns the activity class name registered for the JUKE service type in
        // ApplicationSingleton.
        return ApplicationSingleton.getInstance().getActivityClassName(ServiceType.JUKE);
    }

    @Override
    protected ServiceType getCurrentService() {
        return ServiceType.JUKE;
    }

    /**
     * After the base behavior, sends pop_now_playing so the removal goes through the receiver and
     * is deferred while paused. The null check covers a call made before onCreate assigns
     * localBroadcastManager.
     */
    @Override
    protected void closeNowPlayingUIIfNeeded() {
        super.closeNowPlayingUIIfNeeded();
        if (localBroadcastManager != null) {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.juke.pop_now_playing");
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * This and the other thin open wrappers delegate to the matching Fragment method below, each
     * of which pushes one screen through replaceFragment.
     */
    private void openMyMusic() {
        openMyMusicFragment();
    }

    private void openDiscover() {
        openDiscoverFragment();
    }

    private void openPlaylists() {
        openPlaylistsFragment();
    }

    private void openCharts(Bundle extras) {
        openChartsFragment(extras);
    }

    private void openRadio() {
        openRadioFragment();
    }

    private void openGenres() {
        openGenresFragment();
    }

    private void openGenresDetails(Bundle extras) {
        openGenresDetailsFragment(extras);
    }

    private void openPlaylistTracks(Bundle extras) {
        openPlaylistTracksFragment(extras);
    }

    private void openMyPlaylists() {
        openMyPlaylistsFragment();
    }

    private void openSearch() {
        openSearchFragment();
    }

    private void openArtist(Bundle extras) {
        openArtistFragment(extras);
    }

    private void openArtistLoading(Bundle extras) {
        openArtistLoadingFragment(extras);
    }

    private void openLoadingProgress() {
        openLoadingProgressFragment();
    }

    /**
     * The extras must be non-null and must hold a JukeErrorCode under login_fail_error_code; it is
     * dereferenced without a check. After the toast, the back stack is cleared and the login
     * screen is pushed again.
     */
    private void showLoginFailure(Bundle extras) {

        if (extras != null) {
            if (extras.containsKey("login_fail_error_code")) {
            }
        }

        JukeErrorCode errorCode = (JukeErrorCode) extras.getSerializable("login_fail_error_code");
        String loginFailureMessage = errorCode.name();
        // These three request and parse failures show the localized login-failed title. Any other
        // code shows its enum constant name as is.
        if (errorCode == JukeErrorCode.PLAYFI_JUKE_JSON_ERROR ||
                errorCode == JukeErrorCode.JUKEBOX_REQ_ERROR_SERV_ERR ||
                errorCode == JukeErrorCode.JUKEBOX_REQ_ERROR_FAILED) {
            loginFailureMessage = getResources().getString(R.string.Beats_Login_Failed_Title);
        }

        Toast.makeText(getApplicationContext(), loginFailureMessage, Toast.LENGTH_SHORT).show();

        popAllFragments();
        openLogin();
    }

    /**
     * Opens the subscription page through ApplicationSingleton.openUri, then resets the stack to
     * the main menu, so returning to the app lands there.
     */
    private void openSubscriptionPage() {
        String url = "https://juke.com/de/de/subscriptions";
        ApplicationSingleton.openUri(this, Uri.parse(url));
        popAllFragments();
        openMainMenu();
    }

    /**
     * When renewal is required, builds the argument keys AlertDialogFragment reads: a title, a
     * message formatted with the SDK account id, an upper-cased positive label, a cancel label,
     * and the RENEW_SUBSCRIPTION action. Otherwise the stack is cleared and the main menu is
     * pushed.
     */
    private void showRenewSubscriptionOrMainMenu(boolean renewSubscriptionRequired) {
        if (renewSubscriptionRequired) {
            Bundle dialogArgs = new Bundle();
            dialogArgs.putString("alert_dialog_title",
                    getResources().getString(R.string.Renew_Subscription));
            dialogArgs.putString("alert_dialog_message",
                    String.format(getString(R.string.Renew_Subscription_Message), jukeSdk.getAccountId()));
            dialogArgs.putString("alert_dialog_positive_button_text",
                    getResources().getString(R.string.Renew_Subscription).toUpperCase());
            dialogArgs.putString("alert_dialog_negative_button_text",
                    getResources().getString(R.string.Cancel));
            dialogArgs.putSerializable("alert_dialog_taskenum",
                    AlertDialogFragment.AlertDialogAction.RENEW_SUBSCRIPTION);
            showAlertDialog(dialogArgs);
        } else {
            popAllFragments();
            openMainMenu();
        }
    }

    /**
     * Shows the expired-token toast only when refresh_token_expired is true. The task receives
     * only the broadcast manager and the SDK, so its results reach whichever activity instance is
     * registered at that moment.
     */
    private void logout(Bundle extras) {
        if (extras != null) {
            boolean refreshError = extras.getBoolean("refresh_token_expired", false);
            if (refreshError) {
                Toast.makeText(getApplicationContext(), getString(R.string.Refresh_Token_Expired_Message),
                        Toast.LENGTH_LONG).show();
            }
        }
        new LogoutTask(localBroadcastManager, jukeSdk).execute();
    }

    /**
     * Passing false skips refreshState and simply pushes the album contents screen.
     */
    private void openAlbumContentsFromExtras(Bundle extras) {
        showAlbumContents(extras, false);
    }

    /**
     * Pops the now playing loading fragment if it is on top and shows the error as a toast.
     *
     * @param errorDialogFragmentId - The resource id string to show
     * @param error                 JukeErrorCode
     */
    private void showNowPlayingError(int errorDialogFragmentId, JukeErrorCode error) {
        // The top entry is examined only when there are at least two entries, so a lone loading
        // screen stays. popBackStack is asynchronous, unlike the popBackStackImmediate used
        // elsewhere.
        int numberOfFragments = fragmentManager.getBackStackEntryCount();
        if (numberOfFragments > 1) {
            String fragmentName = fragmentManager.getBackStackEntryAt(numberOfFragments - 1).getName();
            if (fragmentName.equals("NowPlayingLoadingFragment")) {
                fragmentManager.popBackStack();
            }
        }
        String message = null;
        // A non-null error enum always shows the generic server error. Otherwise -1 suppresses the
        // toast. The default id 0 reaches getString, which throws Resources.NotFoundException; the
        // exception is caught, message stays null, and no toast appears.
        if (error != null) {
            message = "" + getResources().getString(R.string.Server_Error_Please_Try_Again_Later);
        } else {
            boolean showToast = (errorDialogFragmentId != -1);
            if (showToast) {
                try {
                    message = getString(errorDialogFragmentId);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
        if (message != null && !isFinishing()) {
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    private void openNowPlayingLoading() {
        openNowPlayingLoadingFragment();
    }

    private void openLoading() {
        openLoadingFragment();
    }

    /**
     * A non-cancellable request always opens the tracks screen. A cancellable one opens it only
     * when NowPlayingLoadingFragment is on top of at least two entries. For example,
     * [MainMenuFragment, NowPlayingLoadingFragment] opens the screen, while [MainMenuFragment,
     * ChartsFragment] ignores the request.
     */
    private void openNowPlayingTracks(boolean cancellable) {
        boolean nowPlayingLoading = false;
        int count = fragmentManager.getBackStackEntryCount();
        if (count > 1) {
            String tag = fragmentManager.getBackStackEntryAt(count-1).getName();
            nowPlayingLoading = tag.equals("NowPlayingLoadingFragment");
        }
        if (nowPlayingLoading || !cancellable) {
            openNowPlayingTracksFragment();
        }
    }

    /**
     * Same rule as openNowPlayingTracks, except that a cancellable request is also accepted when a
     * radio or tracks now-playing screen is already on top.
     */
    private void openNowPlayingRadio(boolean cancellable) {
        boolean nowPlayingLoading = false;
        int count = fragmentManager.getBackStackEntryCount();
        if (count > 1) {
            String tag = fragmentManager.getBackStackEntryAt(count-1).getName();
            nowPlayingLoading = tag.equals("NowPlayingLoadingFragment") ||
                    tag.equals("NowPlayingRadioFragment") || tag.equals("NowPlayingTracksFragment");
        }
        if (nowPlayingLoading || !cancellable) {
            openNowPlayingRadioFragment();
        }
    }

    private void openNowPlayingQueue() {
        openNowPlayingQueueFragment();
    }

    /**
     * Extras become the dialog arguments when present. The dialog is not cancelable, so it closes
     * only through its own buttons.
     */
    private void showAlertDialog(Bundle extras) {
        AlertDialogFragment dialog = new AlertDialogFragment();
        if (extras != null) {
            dialog.setArguments(extras);
        }
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "AlertDialogFragment");
    }

    /**
     * Unlike the other dialogs here, this one keeps the default cancelable setting.
     */
    private void showContextMenuDialog(Bundle extras) {
        com.solrovia.playfi.juke.ui.JukeContextMenuDialogFragment dialog = new JukeContextMenuDialogFragment();
        if (extras != null) {
            dialog.setArguments(extras);
        }
        dialog.show(getSupportFragmentManager(), "ContextMenuDialogFragment");
    }

    /**
     * Pushes the login screen on top of the existing stack. Callers that need login as the only
     * screen call popAllFragments first.
     */
    private void openLogin() {
        replaceFragment(new LoginFragment(), "LoginFragment");
    }

    /**
     * With reset true, the base refreshState runs before the push. The only caller here passes
     * false.
     */
    private void showAlbumContents(Bundle extras, boolean reset) {
        if (reset) {
            refreshState();
        }
        AlbumContentsFragment fragment = new AlbumContentsFragment();
        fragment.setArguments(extras);
        replaceFragment(fragment, "AlbumContentsFragment");
    }

    /**
     * Uses the LoadingFragment from the nowplaying package. Its tag differs from the other two
     * loading screens, so the pop logic can tell them apart. The now-playing button is hidden
     * while this screen is shown.
     */
    private void openNowPlayingLoadingFragment() {
        replaceFragment(new com.solrovia.playfi.juke.ui.nowplaying.LoadingFragment(), "NowPlayingLoadingFragment");
        hideNowPlayingButton();
    }

    /**
     * The unqualified LoadingFragment is the class in this activity's own package, since none is
     * imported.
     */
    private void openLoadingFragment() {
        replaceFragment(new LoadingFragment(), "LoadingFragment");
    }

    private void openMyMusicFragment() {
        replaceFragment(new MyMusicFragment(), "MyMusicFragment");
    }

    private void openDiscoverFragment() {
        replaceFragment(new JukeDiscoverFragment(),  "DiscoverFragment");
    }

    private void openPlaylistsFragment() {
        replaceFragment(new JukePlaylistsFragment(),  "PlaylistsFragment");
    }

    private void openChartsFragment(Bundle arguments) {
        ChartsFragment fragment = new ChartsFragment();
        if (arguments != null) {
            fragment.setArguments(arguments);
        }
        replaceFragment(fragment, "ChartsFragment");
    }

    private void openRadioFragment() {
        replaceFragment(new RadioFragment(), "RadioFragment");
    }

    private void openGenresFragment() {
        replaceFragment(new GenresFragment(), "GenresFragment");
    }

    private void openGenresDetailsFragment(Bundle extras) {
        GenreDetailsFragment fragment = new GenreDetailsFragment();
        fragment.setArguments(extras);
        replaceFragment(fragment, "GenresDetailsFragment");
    }

    private void openPlaylistTracksFragment(Bundle extras) {
        // PlaylistTracksFragment, like AlbumContentsFragment and the dialog classes, resolves to
        // this activity's package. Its arguments are set even when extras is null.
        PlaylistTracksFragment fragment = new PlaylistTracksFragment();
        fragment.setArguments(extras);
        replaceFragment(fragment, "PlaylistTracksFragment");
    }

    private void openMyPlaylistsFragment() {
        replaceFragment(new MyPlaylistsFragment(), "MyPlaylistsFragment");
    }

    /**
     * If the queue is on top, it is popped to return to the entry beneath it, rather than pushing
     * a second tracks screen. For example, [MainMenuFragment, NowPlayingTracksFragment,
     * NowPlayingQueueFragment] becomes [MainMenuFragment, NowPlayingTracksFragment]. That path
     * returns before hideNowPlayingButton runs.
     */
    private void openNowPlayingTracksFragment() {
        int count = fragmentManager.getBackStackEntryCount();
        if (count >= 1) {
            String removeTag = fragmentManager.getBackStackEntryAt(count-1).getName();
            if (removeTag.equals("NowPlayingQueueFragment")) {
                fragmentManager.popBackStackImmediate();
                return;
            }
        }
        replaceFragment(new JukeTrackNowPlayingFragment(), "NowPlayingTracksFragment");
        hideNowPlayingButton();
    }

    private void openNowPlayingRadioFragment() {
        replaceFragment(new JukeRadioNowPlayingFragment(), "NowPlayingRadioFragment");
        hideNowPlayingButton();
    }

    private void openNowPlayingQueueFragment() {
        replaceFragment(new JukeNowPlayingQueueFragment(), "NowPlayingQueueFragment");
        hideNowPlayingButton();
    }

    private void openLoadingProgressFragment() {
        replaceFragment(new com.solrovia.playfi.juke.ui.fragments.LoadingFragment(), "LoadingProgressFragment");
    }

    private void openSearchFragment() {
        replaceFragment(new JukeSearchFragment(), "SearchFragment");
    }

    private void openMainMenu() {
        replaceFragment(new JukeMainMenuFragment(), "MainMenuFragment");
    }

    private void openArtistFragment(Bundle extras) {
        ArtistPagerFragment fragment = new ArtistPagerFragment();
        fragment.setArguments(extras);
        replaceFragment(fragment, "ArtistFragment");
    }

    private void openArtistLoadingFragment(Bundle extras) {
        ArtistLoadingFragment fragment = new ArtistLoadingFragment();
        fragment.setArguments(extras);
        replaceFragment(fragment, "ArtistLoadingFragment");
    }

    /**
     * Before leaving a paused SearchableFragment, clears focus from the SearchView in the action
     * bar and hides the custom view so it does not carry over to the next screen.
     */
    private void replaceFragment(Fragment newFragment, String newFragmentTag) {
        int numberOfFragments = fragmentManager.getBackStackEntryCount();
        if (numberOfFragments > 0) {
            String currentFragmentTag = fragmentManager.getBackStackEntryAt(numberOfFragments - 1).getName();
            Fragment fragment = fragmentManager.findFragmentByTag(currentFragmentTag);
            if ((fragment instanceof SearchableFragment &&
                    ((SearchableFragment) fragment).isPaused())) {
                View view = getSupportActionBar().getCustomView();
                if (view instanceof SearchView) {
                    ((SearchView) view).clearFocus();
                }
                getSupportActionBar().setDisplayShowCustomEnabled(false);
            }
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The back-stack entry is named with the same string as the fragment tag. Every lookup in
        // this class passes getName() to findFragmentByTag and depends on that match. commit is
        // asynchronous, so getBackStackEntryCount does not include the new entry until the
        // transaction executes.
        transaction.replace(R.id.fragment_container, newFragment, newFragmentTag);
        transaction.addToBackStack(newFragmentTag);
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.commit();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // onNewIntent is called if the activity is ALREADY running, and then the activity is launched externally.
        super.onNewIntent(intent);
        // setIntent makes the extras of the new launch visible to onResumeFragments. The SDK
        // listener is then pointed at the current active zone.
        setIntent(intent);
        jukeSdk.setListener(playFiManager.getActiveZone());
    }

    private void refreshAfterPlayback() {
        popNowPlayingFragments();
    }

    private void popLoadingFragment() {
        popLoadingFragmentImmediate();
    }

    /**
     * Removes only the plain LoadingFragment and only when it is on top. Any other top entry is
     * left alone.
     */
    private void popLoadingFragmentImmediate() {
        int numberOfFragments = fragmentManager.getBackStackEntryCount();
        if (numberOfFragments > 0) {
            String fragmentName = fragmentManager.getBackStackEntryAt(numberOfFragments - 1).getName();


            if (fragmentName.equals("LoadingFragment")) {
                fragmentManager.popBackStackImmediate();
            }
        }
    }

    /**
     * The first two checks both use the original top name, so at most one of them fires. For
     * example, [MainMenuFragment, NowPlayingLoadingFragment, NowPlayingTracksFragment] loses the
     * tracks screen, then the loading screen, and MainMenuFragment receives onCancel if it
     * implements CancelCallback.
     */
    private void popNowPlayingFragments() {
        int numberOfFragments = fragmentManager.getBackStackEntryCount();
        if (numberOfFragments > 0) {
            String fragmentName = fragmentManager.getBackStackEntryAt(numberOfFragments - 1).getName();


            // pop now playing fragments
            if (fragmentName.equals("NowPlayingQueueFragment")) {
                // With the queue on top, two pops remove the queue and the entry directly beneath
                // it.
                fragmentManager.popBackStackImmediate();
                fragmentManager.popBackStackImmediate();
            }
            if (fragmentName.equals("NowPlayingTracksFragment") || fragmentName.equals("NowPlayingRadioFragment")) {
                fragmentManager.popBackStackImmediate();
            }


            numberOfFragments = fragmentManager.getBackStackEntryCount();
            if (numberOfFragments > 0) {
                fragmentName = fragmentManager.getBackStackEntryAt(numberOfFragments - 1).getName();
                if (fragmentName.equals("NowPlayingLoadingFragment")) {
                    fragmentManager.popBackStackImmediate();
                }
            }


            // Whatever fragment is now exposed is told through CancelCallback that the screens
            // above it were dismissed.
            numberOfFragments = fragmentManager.getBackStackEntryCount();
            if (numberOfFragments > 0) {
                fragmentName = fragmentManager.getBackStackEntryAt(numberOfFragments - 1).getName();
                Fragment fragment = fragmentManager.findFragmentByTag(fragmentName);
                if (fragment instanceof CancelCallback) {
                    ((CancelCallback) fragment).onCancel();
                }
            }
        }
    }

    /**
     * Does nothing unless resumed, because popBackStackImmediate also performs a transaction.
     * After a pop, the new top fragment is notified through CancelCallback. A name that does not
     * match the top entry leaves the stack unchanged.
     */
    private void popFragmentIfTop(String name) {
        if (resumed) {
            int numberOfFragments = fragmentManager.getBackStackEntryCount();
            if (numberOfFragments >= 1) {
                String fragmentName = fragmentManager.getBackStackEntryAt(numberOfFragments - 1).getName();
                if (fragmentName.equals(name)) {
                    fragmentManager.popBackStackImmediate();

                    if (fragmentManager.getBackStackEntryCount() >= 1) {
                        fragmentName = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
                        Fragment fragment = fragmentManager.findFragmentByTag(fragmentName);
                        if (fragment instanceof CancelCallback) {
                            ((CancelCallback) fragment).onCancel();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        Intent intent = getIntent();
        // Each launch extra is reset to false after it is handled, so a later resume with the same
        // intent does not repeat it. The pending error in ErrorBroadcaster is cleared before the
        // dialog is shown.
        if (intent.getBooleanExtra("JukeLaunchedErrorDialogExternally", false)) {
            JukeErrorCode errorCode = (JukeErrorCode) intent.getSerializableExtra("com.solrovia.playfi.sdk.juke.error_enum");
            intent.putExtra("JukeLaunchedErrorDialogExternally", false);
            ErrorBroadcaster.getInstance().clearPendingError();
            showErrorDialog(errorCode);
        }

        if (intent.getBooleanExtra("com.solrovia.playfi.extra.launched_externally", false)) {
            resumeLaunchedPlayback();
            intent.putExtra("com.solrovia.playfi.extra.launched_externally", false);
        }
    }

    /**
     * Skips the work when a tracks or radio now-playing screen is already on top. Otherwise the
     * screen opened depends on the active zone's music service; any service other than JUKE_TRACK
     * or JUKE_RADIO opens nothing.
     */
    private void resumeLaunchedPlayback() {
        boolean openNowPlaying = true;
        int numberOfFragments = fragmentManager.getBackStackEntryCount();
        if (numberOfFragments > 0) {
            String fragmentName = fragmentManager.getBackStackEntryAt(numberOfFragments - 1).getName();
            if (fragmentName.equals("NowPlayingTracksFragment") || fragmentName.equals("NowPlayingRadioFragment")) {
                openNowPlaying = false;
            }
        }

        if (openNowPlaying) {
            if (PlayerManager.getInstance().getMusicService(playFiManager.getActiveZone()) == PlayerTypes.MusicService.JUKE_TRACK) {
                openNowPlayingTracksFragment();
            } else if (PlayerManager.getInstance().getMusicService(playFiManager.getActiveZone()) == PlayerTypes.MusicService.JUKE_RADIO) {
                openNowPlayingRadioFragment();
            }
        }
    }

    /**
     * The dialog tag includes the error code, so a second request for a code whose dialog is still
     * attached is skipped, while a different code gets its own dialog. The message is the enum
     * constant name, except for COULD_NOT_RESOLVE_HOST, which uses the generic error string.
     */
    private void showErrorDialog(JukeErrorCode errorCode) {
        boolean dialogNotExist = fragmentManager.findFragmentByTag("ErrorDialog" + errorCode) == null;
        if (dialogNotExist) {
            AlertDialogFragment dialog = new AlertDialogFragment();
            Bundle dialogArgs = new Bundle();
            dialogArgs.putString("alert_dialog_title", getString(R.string.Amazon_Error));
            String message = errorCode.name();
            if (errorCode == JukeErrorCode.COULD_NOT_RESOLVE_HOST) {
                message = getResources().getString(R.string.Juke_Generic_Error_String);
            }
            dialogArgs.putString("alert_dialog_message", message);
            dialogArgs.putString("alert_dialog_positive_button_text", getString(R.string.OK));
            dialogArgs.putSerializable("alert_dialog_taskenum", AlertDialogFragment.AlertDialogAction.GENERAL_ERROR);
            dialog.setArguments(dialogArgs);
            dialog.setCancelable(false);
            dialog.show(fragmentManager, "ErrorDialog" + errorCode);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The flag is written only when a spinner was ever created. Otherwise onCreate reads the
        // missing key as false.
        if (logoutDialog != null) {
            outState.putBoolean(LOGOUT_PROGRESS_DIALOG_FLAG, logoutDialog.isShowing());
        }

        // The queued intents are saved before super so they are part of the state the framework
        // keeps.
        outState.putSerializable(PENDING_INTENT_FLAG, pendingIntents);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Rebuilds the queue item by item, keeping only Intent entries. If the saved value is
        // missing or not an ArrayList, the queue becomes empty. The framework calls this before
        // onResume, so the restored intents are replayed there.
        ArrayList<Intent> savedIntents = new ArrayList<>();
        Serializable extra = savedInstanceState.getSerializable(PENDING_INTENT_FLAG);
        if (extra instanceof ArrayList) {
            for (int i = 0; i < ((List) extra).size(); i++) {
                Object listValue = ((List) extra).get(i);
                if (listValue instanceof Intent) {
                    savedIntents.add((Intent) listValue);
                }
            }
        }
        pendingIntents = savedIntents;

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // resumed is set before re-sending, so the replayed intents are acted on rather than
        // queued again. LocalBroadcastManager delivers them later on the main looper, which means
        // the receiver does not touch the list during this loop, and clear() removes only the
        // intents just sent.
        this.resumed = true;
        for (Intent intent : pendingIntents) {
            localBroadcastManager.sendBroadcast(intent);
        }
        pendingIntents.clear();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // From here until the next onResume, incoming broadcasts are queued.
        resumed = false;
    }

    /**
     * A null name with POP_BACK_STACK_INCLUSIVE pops every entry. The container stays empty until
     * the caller pushes the next screen.
     */
    private void popAllFragments() {
        int numberOfFragments = fragmentManager.getBackStackEntryCount();
        if (numberOfFragments > 0) {
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void onBackPressed() {
        int numberOfFragments = fragmentManager.getBackStackEntryCount();
        // Custom handling applies only with at least two entries. With one or none, the base class
        // decides what back does.
        if (numberOfFragments > 1) {
            String currentFragmentTag = fragmentManager.getBackStackEntryAt(numberOfFragments - 1).getName();
            Fragment currentFragment   = fragmentManager.findFragmentByTag(currentFragmentTag);
            if (currentFragment instanceof SearchableFragment &&
                    ((SearchableFragment) currentFragment).isPaused()) {
                getSupportActionBar().setDisplayShowCustomEnabled(false);
            }
            // Login and LoadingProgress leave through returnToMainMenu, and MainMenu also finishes
            // the activity. The queue and the plain loading screen pop one entry, notify the
            // exposed fragment, and return early. Every other case breaks out to the cleanup loop
            // below.
            switch (currentFragmentTag) {
                case "LoadingProgressFragment":
                case "LoginFragment":
                    returnToMainMenu();
                    return;
                case "MainMenuFragment":
                    returnToMainMenu();
                    finish();
                    return;
                case "NowPlayingQueueFragment":
                case "LoadingFragment":
                    fragmentManager.popBackStackImmediate();
                    if (fragmentManager.getBackStackEntryCount() >= 1) {
                        currentFragmentTag = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
                        currentFragment = fragmentManager.findFragmentByTag(currentFragmentTag);
                        if (currentFragment instanceof CancelCallback) {
                            ((CancelCallback) currentFragment).onCancel();
                        }
                    }
                    return;
                case "NowPlayingLoadingFragment":
                    // No pop happens here. The loading screen is still on top, so the cleanup loop
                    // below removes it.
                    refreshState();
                    break;
                case "NowPlayingTracksFragment":
                case "NowPlayingRadioFragment":
                    // After refreshState, pops the now-playing screen and then any
                    // NowPlayingLoadingFragment directly beneath it.
                    refreshState();
                    fragmentManager.popBackStackImmediate();
                    numberOfFragments = fragmentManager.getBackStackEntryCount();
                    currentFragmentTag = fragmentManager.getBackStackEntryAt(numberOfFragments - 1).getName();
                    if (currentFragmentTag.equals("NowPlayingLoadingFragment")) {
                        AppLog.log(TAG, TAG + " - " + "NOW_PLAYING_LOADING_FRAGMENT_TAG after NOW_PLAYING_FRAGMENT_TAG");
                        fragmentManager.popBackStackImmediate();
                    }
                    break;
                case "ArtistFragment":
                case "GenresDetailsFragment":
                    // Pops the screen and then any LoadingFragment or ArtistLoadingFragment left
                    // beneath it, so back does not stop on a spinner.
                    fragmentManager.popBackStackImmediate();
                    numberOfFragments = fragmentManager.getBackStackEntryCount();
                    currentFragmentTag = fragmentManager.getBackStackEntryAt(numberOfFragments - 1).getName();
                    if (currentFragmentTag.equals("LoadingFragment") || currentFragmentTag.equals("ArtistLoadingFragment")) {
                        AppLog.log(TAG, TAG + " - " + "LOADING_FRAGMENT_TAG after GENRES_DETAILS_FRAGMENT_TAG");
                        fragmentManager.popBackStackImmediate();
                    }
                    break;
                case "SearchFragment":
                    // Walks two levels of child fragments to reach the playlist search results and
                    // cancels their load tasks before the search screen is popped. It stops at the
                    // first match within each results fragment.
                    for (Fragment fragment : currentFragment.getChildFragmentManager().getFragments()) {
                        if (fragment instanceof FullSearchResultsFragment) {
                            for (Fragment subFragment : ((FullSearchResultsFragment) fragment).getChildFragmentManager().getFragments()){
                                if (subFragment instanceof PlaylistListFragment) {
                                    ((SearchPlaylistsFragment) subFragment).cancelLoadTasks();
                                    break;
                                }
                            }
                        }
                    }
                    fragmentManager.popBackStackImmediate();
                    break;
                case "MyMusicFragment":
                    // Cancels pending fetches in the album tab children before popping My Music.
                    for (Fragment fragment : currentFragment.getChildFragmentManager().getFragments()) {
                        if (fragment instanceof AlbumListFragment) {
                            ((AlbumsTabFragment) fragment).cancelPendingFetches();
                        }
                    }
                    fragmentManager.popBackStackImmediate();
                    break;
                case "MyPlaylistsFragment":
                    // Cancels load tasks in the playlist tab children before popping My Playlists.
                    for  (Fragment fragment : currentFragment.getChildFragmentManager().getFragments()) {
                        if (fragment instanceof PlaylistListFragment) {
                            ((PlaylistTabFragment) fragment).cancelLoadTasks();
                        }
                    }
                    fragmentManager.popBackStackImmediate();
                    break;
                default:
                    fragmentManager.popBackStackImmediate();
                    break;
            }

            // Strips transient screens left on top after the switch. A queue costs two pops, and
            // each now-playing or loading screen costs one. The loop stops at the first other tag
            // or when the stack is empty. For example, [MainMenuFragment, ChartsFragment,
            // NowPlayingLoadingFragment] ends at ChartsFragment.
            int currentFragmentNumber;
            // drop now playing and loading fragments left on top of the stack
            popLoop:
            do {
                currentFragmentNumber = fragmentManager.getBackStackEntryCount();
                currentFragmentTag = fragmentManager.getBackStackEntryAt(currentFragmentNumber - 1).getName();
                switch (currentFragmentTag) {
                    case "NowPlayingQueueFragment":
                        fragmentManager.popBackStackImmediate();
                        fragmentManager.popBackStackImmediate();
                        break;
                    case "NowPlayingTracksFragment":
                    case "NowPlayingRadioFragment":
                    case "NowPlayingLoadingFragment":
                    case "LoadingFragment":
                        fragmentManager.popBackStackImmediate();
                        break;
                    default:
                        break popLoop;
                }
            } while (fragmentManager.getBackStackEntryCount() > 0);

            // The fragment left on top is notified through CancelCallback, as in popFragmentIfTop.
            currentFragmentNumber = fragmentManager.getBackStackEntryCount();
            if (currentFragmentNumber >= 1) {
                currentFragmentTag = fragmentManager.getBackStackEntryAt(currentFragmentNumber - 1).getName();
                currentFragment = fragmentManager.findFragmentByTag(currentFragmentTag);
                if (currentFragment instanceof CancelCallback) {
                    ((CancelCallback) currentFragment).onCancel();
                }
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Dismisses any earlier spinner first, so only one is ever referenced. Nothing is shown while
     * finishing. The key listener returns true for back and search, which consumes those keys;
     * together with setCancelable(false), this keeps the spinner up until dismissLogoutProgress
     * runs.
     */
    private void showLogoutProgress() {
        if (logoutDialog != null) {
            logoutDialog.dismiss();
            logoutDialog = null;
        }
        if (!isFinishing()) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.Please_Wait));
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(false);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    //disable search key and back key
                    return (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK);
                }
            });
            logoutDialog = dialog;
            logoutDialog.show();
        }
    }

    private void dismissLogoutProgress() {
        if (logoutDialog != null) {
            logoutDialog.dismiss();
            logoutDialog = null;
        }
    }

    @Override
    public void onDestroy() {
        // The spinner is dismissed so its window does not outlive the activity. The receiver is
        // unregistered to match the registration made in onCreate.
        super.onDestroy();
        if (logoutDialog != null) {
            logoutDialog.dismiss();
            logoutDialog = null;
        }
        localBroadcastManager.unregisterReceiver(receiver);
    }

    /**
     * Static nested task that holds only the broadcast manager and the SDK, not the activity. The
     * pre-step broadcasts show_progress, the background step calls jukeSdk.reset(), and the
     * post-step broadcasts launch_login_fragment_on_logout, which the receiver handles or queues.
     */
    private static class LogoutTask extends DefaultPriorityAsyncTask<Void,Void,Void> {

        private final LocalBroadcastManager broadcastManager;
        private final JukeService jukeSdk;

        LogoutTask(LocalBroadcastManager broadcastManager, JukeService jukeSdk) {
            this.broadcastManager = broadcastManager;
            this.jukeSdk = jukeSdk;
        }

        @Override
        protected void onPreExecute() {
            Intent i = new Intent("com.solrovia.playfi.juke.show_progress");
            broadcastManager.sendBroadcast(i);
        }

        @Override
        protected Void doInBackground(Void... params) {
            jukeSdk.reset();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Intent i = new Intent("com.solrovia.playfi.juke.launch_login_fragment_on_logout");
            broadcastManager.sendBroadcast(i);
        }
    }
}
