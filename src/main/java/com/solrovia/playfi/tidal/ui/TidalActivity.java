/*
 * Hosts the TIDAL screens in one container and drives navigation between them through local
 * broadcasts. Fragments send an action, the receiver built in onCreate maps it to a show, pop or
 * dialog method, and each screen change goes through showFragment, which replaces the container
 * and records the fragment on a FragmentStack. Broadcasts that arrive while the activity is not
 * resumed are queued and sent again from onResume. Saved fragment states outlive recreation
 * through a retained fragment, while the pending queue and the logout spinner flag travel in the
 * instance state bundle. Logout runs on a background task whose result comes back as another
 * broadcast.
 */
package com.solrovia.playfi.tidal.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.PlayFiAppCompatActivityWithMasterVolume;
import com.solrovia.playfi.sdk.controller.PreferenceStore;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes.MusicService;
import com.solrovia.playfi.sdk.player.PlayerTypes.PlayerError;
import com.solrovia.playfi.sdk.tidal.AlbumSort;
import com.solrovia.playfi.sdk.tidal.Genre;
import com.solrovia.playfi.sdk.tidal.TidalErrorCode;
import com.solrovia.playfi.sdk.tidal.TidalException;
import com.solrovia.playfi.sdk.tidal.TidalService;
import com.solrovia.playfi.sdk.tidal.TidalStatus;
import com.solrovia.playfi.tidal.ui.artist.ArtistAlbumsContentsFragment;
import com.solrovia.playfi.tidal.ui.artist.ArtistContentsFragment;
import com.solrovia.playfi.tidal.ui.artist.ArtistTracksContentsFragment;
import com.solrovia.playfi.tidal.ui.listeners.RefreshListener;
import com.solrovia.playfi.tidal.ui.discovery.DiscoveryFragment;
import com.solrovia.playfi.tidal.ui.genres2.GenreDetailFragment;
import com.solrovia.playfi.tidal.ui.genres2.GenresAlbumsFragment;
import com.solrovia.playfi.tidal.ui.genres2.GenresMainFragment;
import com.solrovia.playfi.tidal.ui.genres2.GenresPlaylistsFragment;
import com.solrovia.playfi.tidal.ui.genres2.GenresTracksFragment;
import com.solrovia.playfi.tidal.ui.login.LoadingIconFragment;
import com.solrovia.playfi.tidal.ui.login.LoginFragment;
import com.solrovia.playfi.tidal.ui.login.RenewSubscriptionFragment;
import com.solrovia.playfi.tidal.ui.mymusic.MyMusicFragment;
import com.solrovia.playfi.tidal.ui.mymusic.MyMusicPlaylistsFragment;
import com.solrovia.playfi.tidal.ui.nowplaying.NowPlayingFragment;
import com.solrovia.playfi.tidal.ui.nowplaying.LoadingFragment;
import com.solrovia.playfi.tidal.ui.nowplaying.NowPlayingQueueFragment2;
import com.solrovia.playfi.tidal.ui.addtoplaylist.AddToPlaylistDialogFragment;
import com.solrovia.playfi.tidal.ui.addtoplaylist.MoodPlaylistsFragment;
import com.solrovia.playfi.tidal.ui.addtoplaylist.PlaylistActionDialog;
import com.solrovia.playfi.tidal.ui.addtoplaylist.PlaylistContentsEditFragment;
import com.solrovia.playfi.tidal.ui.addtoplaylist.PlaylistContentsFragment2;
import com.solrovia.playfi.tidal.ui.addtoplaylist.PlaylistsMainFragment;
import com.solrovia.playfi.tidal.ui.rising.RisingFragment;
import com.solrovia.playfi.tidal.ui.search.SearchAlbumsResultFragment;
import com.solrovia.playfi.tidal.ui.search.SearchArtistsResultFragment;
import com.solrovia.playfi.tidal.ui.search.SearchFragment2;
import com.solrovia.playfi.tidal.ui.search.SearchPlaylistsFragment;
import com.solrovia.playfi.tidal.ui.search.SearchTracksFragment;
import com.solrovia.playfi.tidal.ui.settings.SettingsFragment;
import com.solrovia.playfi.tidal.ui.settings.StreamQualityDialogFragment;
import com.solrovia.playfi.tidal.ui.genres.AlbumSlidingTabFragment;
import com.solrovia.playfi.tidal.ui.genres.GenreTracksTabFragment;
import com.solrovia.playfi.tidal.ui.genres.PlaylistSlidingTabFragment;
import com.solrovia.playfi.tidal.ui.genres.WhatsNewFragment;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.SearchableFragment;
import com.solrovia.playfi.widget.SlidingTabFragment;
import com.polk.playfi.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity hosting the TIDAL screens.
 */
public class TidalActivity extends PlayFiAppCompatActivityWithMasterVolume {

    /** Fragment which holds references when an activity is recreated. */
    private RetainFragment retainFragment;

    /** Broadcast receiver which handles all of this activity's broadcasts. */
    private BroadcastReceiver broadcastReceiver;

    /** Local broadcast manager. */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The activity's own ordered record of the screens shown, plus saved fragment states keyed by
     * tag. showFragment commits a plain replace without adding it to the FragmentManager back
     * stack, so back navigation, popping and most current-screen checks in this class read this
     * object rather than the manager.
     */
    private FragmentStack fragmentStack;
    /**
     * Support fragment manager cached in onCreate. It runs the container transactions, answers tag
     * lookups and hosts the dialog fragments.
     */
    private FragmentManager fragmentManager;

    /** A dialog to show when logout is in progress. */
    private ProgressDialog logoutDialog;

    /** Application Selection singleton object. */
    private com.solrovia.playfi.ApplicationSingleton playFiApp;

    /** TIDAL SDK instance */
    private TidalService tidalSdk;

    /** Flag that indicates whether or not the activity is in the resumed state */
    private boolean isResumed;

    /** {@link Intent} instances that are broadcast while activity is in a paused state. They will be broadcast again in onResume */
    private ArrayList<Intent> pendingIntents = new ArrayList<>();

    /**
     * Determines the appropriate String ID to return based on the given {@code playerError} value.
     *
     * @param playerError
     *            The value used to determine the application specific phrase to display to the use.
     * @return The application specific phrase to display to the user based on the given {@code playerError} value.
     */
    public static int getFormatErrorStringId(PlayerError playerError) {

        int stringId;
        // Two cases share one message: FILE_SIZE_TOO_SMALL falls through to
        // AUDIO_DURATION_TOO_SHORT, and both yield File_Format_Error_Too_Short. Any enum value not
        // listed reaches default and yields Server_Temporarily_Unavailable. A null argument throws
        // NullPointerException, as any Java switch on a null enum does.
        switch (playerError) {
            // File Format errors
            case FILE_SIZE_TOO_SMALL:
            case AUDIO_DURATION_TOO_SHORT:
                stringId = R.string.File_Format_Error_Too_Short;
                break;
            case SAMPLE_RATE_NOT_SUPPORTED:
                stringId = R.string.File_Format_Error_Sample_Rate;
                break;
            case BIT_DEPTH_NOT_SUPPORTED:
                stringId = R.string.File_Format_Error_Bit_Depth;
                break;
            case NUMBER_OF_CHANNELS_NOT_SUPPORTED:
                stringId = R.string.File_Format_Error_Channels;
                break;
            case UNKNOWN_FILE_FORMAT:
                stringId = R.string.File_Format_Error_Unknown;
                break;
            case UNSUPPORTED_FILE_FORMAT:
                stringId = R.string.File_Format_Error_Unsupported;
                break;
            case COULD_NOT_CONNECT_TO_STREAMING_SERVER:
                stringId = R.string.File_Format_Error_Server_Issue;
                break;
            // Catch all - return generic error
            default:
                stringId = R.string.Server_Temporarily_Unavailable;
        }

        return stringId;
    }

    @Override
    protected boolean isServiceRootActivated() {
        return true;
    }

    @Override
    protected String getServiceRootActivityKey() {
        // Looks up the root activity class name that the application singleton holds for the TIDAL
        // service type, the same type that getCurrentService returns.
        return ApplicationSingleton.getInstance().getActivityClassName(ApplicationSingleton.ServiceType.TIDAL);
    }

    @Override
    protected ApplicationSingleton.ServiceType getCurrentService() {
        return ApplicationSingleton.ServiceType.TIDAL;
    }

    @Override
    protected void closeNowPlayingUIIfNeeded() {
        // After the base behaviour runs, this sends the pop_now_playing_and_queue action to this
        // activity's own receiver, which ends in popNowPlayingAll. The null check skips the
        // broadcast if this runs before onCreate has assigned the manager. If the activity is
        // paused at that moment, the intent is queued and handled on resume.
        super.closeNowPlayingUIIfNeeded();
        if (localBroadcastManager != null) {
            Intent i = new Intent();
            i.setAction("com.solrovia.playfi.tidal.pop_now_playing_and_queue_fragment");
            localBroadcastManager.sendBroadcast(i);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must contain fragment_container, the view that showFragment replaces on each
        // screen change.
        setContentView(R.layout.generic_activity);

        tidalSdk = TidalService.getInstance();
        playFiApp = ApplicationSingleton.getInstance();

        try {
            // The SDK singleton is initialised with the application context before isLoggedIn is
            // read below. Any exception from init is rethrown as an unchecked RuntimeException,
            // which aborts creation of the activity.
            tidalSdk.init(getApplicationContext());
        } catch (Exception e) {
            throw new RuntimeException("Failed to initialize Tidal Music SDK");
        }

        /* Set the action bar icon from the theme */
        TypedValue outValue = new TypedValue();
        // The action bar icon comes from the theme attribute ab_main_icon, so each theme can
        // supply its own drawable. The title is blanked so only the icon shows.
        getTheme().resolveAttribute(R.attr.ab_main_icon, outValue, true);
        int abImageResId = outValue.resourceId;
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setIcon(abImageResId);
            ab.setTitle("");
        }

        fragmentManager = getSupportFragmentManager();
        fragmentStack = new FragmentStack();

        // The fragment tagged RetainFragment carries the stack's saved states across recreation.
        // onDestroy writes them into it, and a recreated activity finds it here by tag and hands
        // the states and tags to its new FragmentStack before any screen is shown. When none is
        // found, a new one is added with no container view, so that onDestroy has somewhere to
        // store them.
        retainFragment = (RetainFragment) fragmentManager.findFragmentByTag("RetainFragment");
        if (retainFragment == null) {
            retainFragment = new RetainFragment();
            fragmentManager.beginTransaction().add(retainFragment, "RetainFragment").commit();
        } else {
            ArrayList<Fragment.SavedState> savedStates = retainFragment.getSavedStates();
            ArrayList<String> savedTags = retainFragment.getSavedTags();
            fragmentStack.setSavedStates(savedStates);
            fragmentStack.setSavedTags(savedTags);
        }

        // The first screen is chosen only on a fresh start; after recreation the fragment manager
        // restores the attached fragments itself. When logged in, the main menu opens; when logged
        // out, login opens. An external launch while logged out shows neither here, and
        // onResumeFragments then shows Now Playing.
        if (savedInstanceState == null) {
            boolean externalLaunch = getIntent().getBooleanExtra("com.solrovia.playfi.extra.launched_externally", false);
            if (tidalSdk.isLoggedIn()) {
                showMainMenu();
            } else if (!externalLaunch) {
                showLogin();
            }
        } else {
            // The logout spinner is rebuilt when onSaveInstanceState recorded it as showing. The
            // dialog object itself does not cross recreation, so showLogoutProgress creates a new
            // one.
            if (savedInstanceState.getBoolean("com.solrovia.playfi.tidal.extra.logout_progress_dialog")) {
                showLogoutProgress();
            }
        }

        /* Add Intent filters and set broadcast receiver to start listening for Intent Broadcasts */
        IntentFilter intentFilter = new IntentFilter();
        // An action reaches the receiver only if it is listed in this filter, and the switch below
        // acts only on actions that have a case. An action added to one but not the other is
        // either never delivered or delivered and silently ignored.
        intentFilter.addAction("com.solrovia.playfi.tidal.login_fail");
        intentFilter.addAction("com.solrovia.playfi.tidal.login_progress");
        intentFilter.addAction("com.solrovia.playfi.tidal.login_success");
        intentFilter.addAction("com.solrovia.playfi.tidal.change_login");
        intentFilter.addAction("com.solrovia.playfi.tidal.search_fragment");
        intentFilter.addAction("com.solrovia.playfi.tidal.search_tracks_fragment");
        intentFilter.addAction("com.solrovia.playfi.tidal.search_artists_fragment");
        intentFilter.addAction("com.solrovia.playfi.tidal.search_albums_fragment");
        intentFilter.addAction("com.solrovia.playfi.tidal.search_playlists_fragment");
        intentFilter.addAction("com.solrovia.playfi.tidal.my_music_fragment");
        intentFilter.addAction("com.solrovia.playfi.tidal.rising_fragment");
        intentFilter.addAction("com.solrovia.playfi.tidal.discovery_fragment");
        intentFilter.addAction("com.solrovia.playfi.tidal.whats_new_fragment");
        intentFilter.addAction("com.solrovia.playfi.tidal.whats_new_playlists_fragment");
        intentFilter.addAction("com.solrovia.playfi.tidal.whats_new_albums_fragment");
        intentFilter.addAction("com.solrovia.playfi.tidal.whats_new_tracks_fragment");
        intentFilter.addAction("com.solrovia.playfi.tidal.playlists_main_fragment");
        intentFilter.addAction("com.solrovia.playfi.tidal.playlists_fragment");
        intentFilter.addAction("com.solrovia.playfi.tidal.genres_main_fragment");
        intentFilter.addAction("com.solrovia.playfi.tidal.genres_fragment");
        intentFilter.addAction("com.solrovia.playfi.tidal.genres_playlists_fragment");
        intentFilter.addAction("com.solrovia.playfi.tidal.genres_albums_fragment");
        intentFilter.addAction("com.solrovia.playfi.tidal.genres_tracks_fragment");
        intentFilter.addAction("com.solrovia.playfi.tidal.artist_contents_fragment");
        intentFilter.addAction("com.solrovia.playfi.tidal.artist__tracks_contents_fragment");
        intentFilter.addAction("com.solrovia.playfi.tidal.artist_albums_contents_fragment");
        intentFilter.addAction("com.solrovia.playfi.tidal.my_music_add_to_playlist_dialog_fragment");
        intentFilter.addAction("com.solrovia.playfi.tidal.add_to_playlist_success");
        intentFilter.addAction("com.solrovia.playfi.tidal.show_track_info_dialog_fragment");
        intentFilter.addAction("com.solrovia.playfi.tidal.playlist_contents_fragment");
        intentFilter.addAction("com.solrovia.playfi.tidal.playlist_contents_edit_fragment");
        intentFilter.addAction("com.solrovia.playfi.tidal.settings_fragment");
        intentFilter.addAction("com.solrovia.playfi.tidal.log_out");
        intentFilter.addAction("com.solrovia.playfi.tidal.album_contents_fragment");
        intentFilter.addAction("com.solrovia.playfi.tidal.my_music_playlist_task_dialog_fragment");
        intentFilter.addAction("com.solrovia.playfi.tidal.delete_playlist_success");
        intentFilter.addAction("com.solrovia.playfi.tidal.delete_playlist_track_success");
        intentFilter.addAction("com.solrovia.playfi.tidal.delete_playlist_concurrent_fail");
        intentFilter.addAction("com.solrovia.playfi.tidal.playlist_not_found");
        intentFilter.addAction("com.solrovia.playfi.tidal.pop_playlist_edit_fragment");
        intentFilter.addAction("com.solrovia.playfi.tidal.reorder_playlist_success");
        intentFilter.addAction("com.solrovia.playfi.tidal.now_playing_progress_fragment");
        intentFilter.addAction("com.solrovia.playfi.tidal.now_playing_failure");
        intentFilter.addAction("com.solrovia.playfi.tidal.pop_now_playing_fragment");
        intentFilter.addAction("com.solrovia.playfi.tidal.pop_now_playing_queue_fragment");
        intentFilter.addAction("com.solrovia.playfi.tidal.pop_now_playing_and_queue_fragment");
        intentFilter.addAction("com.solrovia.playfi.tidal.now_playing_fragment");
        intentFilter.addAction("com.solrovia.playfi.tidal.now_playing_queue_fragment");
        intentFilter.addAction("com.solrovia.playfi.tidal.show_wifi_streaming_fragment");
        intentFilter.addAction("com.solrovia.playfi.tidal.log_out_success");
        intentFilter.addAction("com.solrovia.playfi.tidal.log_out_fail");
        intentFilter.addAction("com.solrovia.playfi.tidal.show_progress_dialog");
        intentFilter.addAction("com.solrovia.playfi.tidal.hide_progress_dialog");
        intentFilter.addAction("com.solrovia.playfi.tidal.launch_alert_dialog_intent_action");
        intentFilter.addAction("com.solrovia.playfi.tidal.navigate_back_to_subscription_screen");
        intentFilter.addAction("com.solrovia.playfi.tidal.navigate_back_to_login_screen");
        intentFilter.addAction("com.solrovia.playfi.tidal.navigate_back_to_main_menu");
        intentFilter.addAction("com.solrovia.playfi.tidal.launch_load_failure_intent_action");

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // While isResumed is false, which includes the time before the first onResume,
                // each arriving intent is kept rather than acted on. Fragment transactions and
                // dialogs committed after the state is saved can throw. onResume sends the queued
                // intents again in arrival order.
                if (!isResumed) {
                    pendingIntents.add(intent);
                } else {

                    // Only actions listed in the filter get here, so getAction is not null. An
                    // action with no case falls out of the switch and does nothing.
                    switch (intent.getAction()) {

                        case "com.solrovia.playfi.tidal.login_fail":
                            // The login_fail action runs onRationaleDeclined, which removes the
                            // loading screen and shows the stack's new top again.
                            onRationaleDeclined();
                            break;

                        case "com.solrovia.playfi.tidal.login_progress":
                            // The login_progress action runs onPermissionsDenied, which pushes the
                            // spinner screen tagged LoadingProgressFragment. Both login_success
                            // and login_fail remove that tag again.
                            onPermissionsDenied();
                            break;

                        case "com.solrovia.playfi.tidal.login_success":
                            String username = intent.getStringExtra("com.solrovia.playfi.tidal.extra.username");
                            // The token is read from the extra named password and is passed on as
                            // handleLoginSuccess's password parameter.
                            String accessToken = intent.getStringExtra("com.solrovia.playfi.tidal.extra.password");

                            // The three status flags default to false, so an intent that omits
                            // them counts as a valid account and leads to the main menu.
                            boolean isExpired = intent.getBooleanExtra("com.solrovia.playfi.tidal.extra.is_expired", false);
                            boolean isSuspended = intent.getBooleanExtra("com.solrovia.playfi.tidal.extra.is_suspended", false);
                            boolean cannotStream = intent.getBooleanExtra("com.solrovia.playfi.tidal.extra.cannot_stream", false);

                            handleLoginSuccess(username, accessToken, isExpired, isSuspended, cannotStream);
                            break;

                        case "com.solrovia.playfi.tidal.change_login":
                            showChangeLogin();
                            break;

                        case "com.solrovia.playfi.tidal.log_out_success":
                            showLogoutSuccess();
                            break;

                        case "com.solrovia.playfi.tidal.log_out_fail":
                            hideLogoutProgress();
                            // A failed logout only closes the spinner and shows a short toast, and
                            // the user stays on the current screen. The stored credentials are
                            // untouched, because LogoutTask clears them only on SUCCESS.
                            Toast.makeText(TidalActivity.this, getResources().getString(R.string.Tidal_Logout_Failed), Toast.LENGTH_SHORT).show();
                            break;

                        case "com.solrovia.playfi.tidal.search_fragment":
                            showSearchScreen();
                            break;

                        case "com.solrovia.playfi.tidal.search_tracks_fragment":
                            // Each of the four search result actions reads the same search_query
                            // extra. It passes the value unchanged, null when the extra is
                            // missing, into the result fragment's arguments.
                            String searchTracksQuery = intent.getStringExtra("com.solrovia.playfi.tidal.extra.search_query");
                            showTrackSearchResults(searchTracksQuery);
                            break;

                        case "com.solrovia.playfi.tidal.search_artists_fragment":
                            String searchArtistsQuery = intent.getStringExtra("com.solrovia.playfi.tidal.extra.search_query");
                            showArtistSearchResults(searchArtistsQuery);
                            break;

                        case "com.solrovia.playfi.tidal.search_albums_fragment":
                            String searchAlbumsQuery = intent.getStringExtra("com.solrovia.playfi.tidal.extra.search_query");
                            showAlbumSearchResults(searchAlbumsQuery);
                            break;

                        case "com.solrovia.playfi.tidal.search_playlists_fragment":
                            String searchPlaylistsQuery = intent.getStringExtra("com.solrovia.playfi.tidal.extra.search_query");
                            showPlaylistSearchResults(searchPlaylistsQuery);
                            break;

                        case "com.solrovia.playfi.tidal.my_music_fragment":
                            showMyMusic();
                            break;

                        case "com.solrovia.playfi.tidal.rising_fragment":
                            showRising();
                            break;

                        case "com.solrovia.playfi.tidal.discovery_fragment":
                            showDiscovery();
                            break;

                        case "com.solrovia.playfi.tidal.whats_new_fragment":
                            showWhatsNew();
                            break;

                        case "com.solrovia.playfi.tidal.whats_new_playlists_fragment":
                            showWhatsNewPlaylists();
                            break;

                        case "com.solrovia.playfi.tidal.whats_new_albums_fragment":
                            showWhatsNewAlbums();
                            break;

                        case "com.solrovia.playfi.tidal.whats_new_tracks_fragment":
                            showWhatsNewTracks();
                            break;

                        case "com.solrovia.playfi.tidal.playlists_main_fragment":
                            showPlaylistsMain();
                            break;

                        case "com.solrovia.playfi.tidal.playlists_fragment":
                            // A missing genre here is ignored rather than opening a playlists
                            // screen. The genre actions below pass the extra on without such a
                            // check.
                            Genre playlistGenre = (Genre) intent.getSerializableExtra("com.solrovia.playfi.tidal.extra.genre_object");
                            if (playlistGenre != null) {
                                showPlaylistsForGenre(playlistGenre);
                            }
                            break;

                        case "com.solrovia.playfi.tidal.genres_main_fragment":
                            showGenresMain();
                            break;

                        case "com.solrovia.playfi.tidal.genres_fragment":
                            // The genre object is forwarded as read, so the detail fragment
                            // receives null when the sender left the extra out.
                            Genre genre = (Genre) intent.getSerializableExtra("com.solrovia.playfi.tidal.extra.genre_object");
                            showGenreHome(genre);
                            break;

                        case "com.solrovia.playfi.tidal.genres_playlists_fragment":
                            Genre playlistsGenre = (Genre) intent.getSerializableExtra("com.solrovia.playfi.tidal.extra.genre_object");
                            showGenrePlaylists(playlistsGenre);
                            break;

                        case "com.solrovia.playfi.tidal.genres_albums_fragment":
                            Genre albumGenre = (Genre) intent.getSerializableExtra("com.solrovia.playfi.tidal.extra.genre_object");
                            showGenreAlbums(albumGenre);
                            break;

                        case "com.solrovia.playfi.tidal.genres_tracks_fragment":
                            Genre trackGenre = (Genre) intent.getSerializableExtra("com.solrovia.playfi.tidal.extra.genre_object");
                            showGenreTracks(trackGenre);
                            break;

                        case "com.solrovia.playfi.tidal.my_music_add_to_playlist_dialog_fragment":
                            String trackId = intent.getStringExtra("com.solrovia.playfi.tidal.extra.track_id");
                            String trackName = intent.getStringExtra("com.solrovia.playfi.tidal.extra.track_name");
                            // is_album is an int flag that defaults to 0 and goes into the dialog
                            // arguments unchanged.
                            int isAlbum = intent.getIntExtra("com.solrovia.playfi.tidal.extra.is_album", 0);
                            showAddToPlaylistDialog(trackId, trackName, isAlbum);
                            break;

                        case "com.solrovia.playfi.tidal.add_to_playlist_success":
                            String addToPlaylistTrackName = intent.getStringExtra("com.solrovia.playfi.tidal.extra.track_name");
                            String playlistName = intent.getStringExtra("com.solrovia.playfi.tidal.extra.playlist_name");
                            showAddedToPlaylistToast(addToPlaylistTrackName, playlistName);
                            break;

                        case "com.solrovia.playfi.tidal.show_track_info_dialog_fragment":
                            String trackInfoId = intent.getStringExtra("com.solrovia.playfi.tidal.extra.track_id");
                            String trackInfoName = intent.getStringExtra("com.solrovia.playfi.tidal.extra.track_name");
                            showTrackInfoDialog(trackInfoId, trackInfoName);
                            break;

                        case "com.solrovia.playfi.tidal.show_wifi_streaming_fragment":
                            showStreamQualityDialog();
                            break;

                        case "com.solrovia.playfi.tidal.playlist_contents_fragment":
                            String uuid = intent.getStringExtra("com.solrovia.playfi.tidal.extra.playlist_uuid");
                            String title = intent.getStringExtra("com.solrovia.playfi.tidal.extra.playlist_name");
                            String imageUrl = intent.getStringExtra("com.solrovia.playfi.tidal.extra.playlist_image_url");
                            // This key is spelled IS_USER_PLAYLIST in capitals, and
                            // showPlaylistContentsFragment writes the same key into the fragment's
                            // arguments, so senders must use that exact spelling. A missing value
                            // reads as false.
                            boolean isUserPlaylist = intent.getBooleanExtra("com.solrovia.playfi.tidal.extra.IS_USER_PLAYLIST", false);
                            showPlaylistContents(uuid, title, imageUrl, isUserPlaylist);
                            break;

                        case "com.solrovia.playfi.tidal.playlist_contents_edit_fragment":
                            String editPlaylistId = intent.getStringExtra("com.solrovia.playfi.tidal.extra.playlist_uuid");
                            String editPlaylistName = intent.getStringExtra("com.solrovia.playfi.tidal.extra.playlist_name");
                            String editPlaylistImageUrl = intent.getStringExtra("com.solrovia.playfi.tidal.extra.playlist_image_url");
                            showPlaylistEditScreen(editPlaylistId, editPlaylistName, editPlaylistImageUrl);
                            break;

                        case "com.solrovia.playfi.tidal.album_contents_fragment":
                            // A missing album_id extra becomes 0, and that value is passed on as
                            // the album ID.
                            long albumId = intent.getLongExtra("com.solrovia.playfi.tidal.extra.album_id", 0);
                            String albumImageUrl = intent.getStringExtra("com.solrovia.playfi.tidal.extra.album_image_url");
                            String albumName = intent.getStringExtra("com.solrovia.playfi.tidal.extra.album_name");
                            String artistName = intent.getStringExtra("com.solrovia.playfi.tidal.extra.artist_name");
                            boolean forceShowNowPlayingFooter = intent.getBooleanExtra("com.solrovia.playfi.tidal.extra.force_show_now_playing_footer", false);
                            showAlbumContents(albumId, albumImageUrl, albumName, artistName, forceShowNowPlayingFooter);
                            break;

                        case "com.solrovia.playfi.tidal.my_music_playlist_task_dialog_fragment":
                            String playlistId = intent.getStringExtra("com.solrovia.playfi.tidal.extra.playlist_uuid");
                            String taskPlaylistName = intent.getStringExtra("com.solrovia.playfi.tidal.extra.playlist_name");
                            // showPlaylistTasksDialog copies all eight values into the dialog
                            // arguments under these same keys. Missing int extras become 0, which
                            // for the position means the top row, following that method's javadoc.
                            String eTag = intent.getStringExtra("com.solrovia.playfi.tidal.extra.playlist_e_tag");
                            String playlistTaskTitle = intent.getStringExtra("com.solrovia.playfi.tidal.extra.playlist_task_title");
                            int taskType = intent.getIntExtra("com.solrovia.playfi.tidal.extra.playlist_task_type", 0);
                            String playlistTaskTrackName = intent.getStringExtra("com.solrovia.playfi.tidal.extra.track_name");
                            String playlistTaskTrackId = intent.getStringExtra("com.solrovia.playfi.tidal.extra.track_id");
                            int trackPosition = intent.getIntExtra("com.solrovia.playfi.tidal.extra.playlist_track_position", 0);
                            showPlaylistTasksDialog(taskType, playlistTaskTitle, playlistId, taskPlaylistName,
                                    playlistTaskTrackId, playlistTaskTrackName, trackPosition, eTag);
                            break;

                        case "com.solrovia.playfi.tidal.delete_playlist_success":
                            onPlaylistDeleted();
                            break;

                        case "com.solrovia.playfi.tidal.delete_playlist_track_success":
                            String trackETag = intent.getStringExtra("com.solrovia.playfi.tidal.extra.playlist_e_tag");
                            // The position is read from extra.track_position here, not from the
                            // playlist_track_position key used by the task dialog action. A
                            // missing value becomes 0.
                            int deletedTrackPosition = intent.getIntExtra("com.solrovia.playfi.tidal.extra.track_position", 0);
                            onPlaylistTrackDeleted(deletedTrackPosition, trackETag);
                            break;

                        case "com.solrovia.playfi.tidal.delete_playlist_concurrent_fail":
                            onDeletePlaylistConcurrentFail();
                            break;

                        case "com.solrovia.playfi.tidal.playlist_not_found":
                            onPlaylistNotFound();
                            break;

                        case "com.solrovia.playfi.tidal.reorder_playlist_success":
                            // The new order is an array of track IDs. It is applied only if the
                            // edit screen is found by its tag.
                            String[] trackOrder = intent.getStringArrayExtra("com.solrovia.playfi.tidal.extra.playlist_track_order");
                            onPlaylistTracksReordered(trackOrder);
                            break;

                        case "com.solrovia.playfi.tidal.pop_playlist_edit_fragment":
                            popPlaylistEdit();
                            break;

                        case "com.solrovia.playfi.tidal.artist_contents_fragment":
                            // The three artist actions share the artist_id, artist_image_url and
                            // artist_name extras, and a missing ID becomes 0.
                            long artistContentsId = intent.getLongExtra("com.solrovia.playfi.tidal.extra.artist_id", 0);
                            String artistContentsImage = intent.getStringExtra("com.solrovia.playfi.tidal.extra.artist_image_url");
                            String artistName1 = intent.getStringExtra("com.solrovia.playfi.tidal.extra.artist_name");
                            boolean forceShowNowPlayingFooter1 = intent.getBooleanExtra("com.solrovia.playfi.tidal.extra.force_show_now_playing_footer", false);
                            showArtistContents(artistContentsId, artistContentsImage, artistName1, forceShowNowPlayingFooter1);
                            break;

                        // The action string for artist tracks contains a double underscore, as the
                        // filter entry does, so senders must spell it the same way.
                        case "com.solrovia.playfi.tidal.artist__tracks_contents_fragment":
                            long artistId = intent.getLongExtra("com.solrovia.playfi.tidal.extra.artist_id", 0);
                            String artistImage = intent.getStringExtra("com.solrovia.playfi.tidal.extra.artist_image_url");
                            String artistTracksName = intent.getStringExtra("com.solrovia.playfi.tidal.extra.artist_name");
                            showArtistTracks(artistId, artistImage, artistTracksName);
                            break;

                        case "com.solrovia.playfi.tidal.artist_albums_contents_fragment":
                            long artistAlbumsId = intent.getLongExtra("com.solrovia.playfi.tidal.extra.artist_id", 0);
                            String artistAlbumsImage = intent.getStringExtra("com.solrovia.playfi.tidal.extra.artist_image_url");
                            String artistAlbumsName = intent.getStringExtra("com.solrovia.playfi.tidal.extra.artist_name");
                            // The album sort travels in the extra named artist_filter_url and is
                            // copied to the albums fragment under that same key. It is null when
                            // absent.
                            AlbumSort albumSort = (AlbumSort) intent.getSerializableExtra("com.solrovia.playfi.tidal.extra.artist_filter_url");
                            showArtistAlbums(artistAlbumsId, artistAlbumsImage, artistAlbumsName, albumSort);
                            break;

                        case "com.solrovia.playfi.tidal.settings_fragment":
                            showSettings();
                            break;

                        case "com.solrovia.playfi.tidal.log_out":
                            logOut();
                            break;

                        case "com.solrovia.playfi.tidal.now_playing_progress_fragment":
                            showNowPlayingProgress();
                            break;

                        case "com.solrovia.playfi.tidal.now_playing_fragment":
                            showNowPlaying();
                            break;

                        case "com.solrovia.playfi.tidal.now_playing_queue_fragment":
                            showNowPlayingQueue();
                            break;

                        case "com.solrovia.playfi.tidal.pop_now_playing_fragment":

                            // For both pop actions, a positive error_code is passed to Toast as a
                            // string resource ID before the screen is left; the default 0 shows
                            // nothing. The isFinishing check avoids a toast while the activity is
                            // closing.
                            int errorCode = intent.getIntExtra("error_code", 0);
                            if (!isFinishing() && errorCode > 0) {
                                Toast.makeText(getApplicationContext(), errorCode, Toast.LENGTH_SHORT).show();
                            }

                            popNowPlaying();
                            break;

                        case "com.solrovia.playfi.tidal.pop_now_playing_queue_fragment":

                            int code = intent.getIntExtra("error_code", 0);
                            if (!isFinishing() && code > 0) {
                                Toast.makeText(getApplicationContext(), code, Toast.LENGTH_SHORT).show();
                            }

                            popNowPlayingQueue();
                            break;

                        case "com.solrovia.playfi.tidal.pop_now_playing_and_queue_fragment":
                            popNowPlayingAndQueue();
                            break;

                        case "com.solrovia.playfi.tidal.now_playing_failure":
                            int nowPlayingErrorCode = intent.getIntExtra("error_code", 0);
                            // The failure carries an int resource ID and an optional serialized
                            // exception. showNowPlayingError prefers the exception whenever it has
                            // an error enum.
                            TidalException exception = (TidalException) intent.getSerializableExtra("error_code_enum");
                            showNowPlayingError(nowPlayingErrorCode, exception);
                            break;

                        case "com.solrovia.playfi.tidal.show_progress_dialog":
                            showLogoutProgress();
                            break;

                        case "com.solrovia.playfi.tidal.hide_progress_dialog":
                            hideLogoutProgress();
                            break;

                        case "com.solrovia.playfi.tidal.launch_alert_dialog_intent_action":
                            // The intent's extras become the dialog's arguments as they are, so
                            // the sender builds the same kind of bundle that showTidalErrorDialog
                            // builds.
                            Bundle extras = intent.getExtras();
                            showAlertDialog(extras);
                            break;

                        case "com.solrovia.playfi.tidal.launch_load_failure_intent_action":
                            extras = intent.getExtras();
                            showLoadFailureAlert(extras);
                            break;

                        case "com.solrovia.playfi.tidal.navigate_back_to_subscription_screen":
                            navigateBackToSubscription();
                            break;

                        case "com.solrovia.playfi.tidal.navigate_back_to_login_screen":
                            navigateBackToLogin();
                            break;

                        case "com.solrovia.playfi.tidal.navigate_back_to_main_menu":
                            // finish follows returnToMainMenu, so this activity closes once that
                            // call has run.
                            returnToMainMenu();
                            finish();
                            break;
                    }
                }
            }
        };

        // The receiver is registered once, at the end of onCreate, and stays registered until
        // onDestroy. It therefore also receives broadcasts while the activity is paused or
        // stopped, and isResumed decides whether they are handled now or queued.
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Provide access to the fragment stack.
     */
    public FragmentStack getFragmentStack() {
        // Fragments reach the shared stack through this getter. Each onCreate builds a new stack,
        // so a reference obtained before recreation points at the old one.
        return fragmentStack;
    }

    /**
     * Show the specified fragment with the identifying tag.
     */
    private void showFragment(Fragment fragment, String tag) {

        // Check if the top fragment is a SearchableViewFragment.  If so, and if it is in search mode
        // then clear focus and hide the Custom View
        Fragment currentFragment = fragmentStack.getTopFragment();
        if (currentFragment instanceof SearchableFragment) {
            // The check reads the stack's top, so the search view belonging to the screen being
            // left is closed before the next screen takes the container.
            if (((SearchableFragment) currentFragment).isPaused()) {
                ActionBar ab = getSupportActionBar();
                if (ab != null) {
                    View v = ab.getCustomView();
                    if (v instanceof SearchView) {
                        v.clearFocus();
                    }
                    ab.setDisplayShowCustomEnabled(false);
                }
            }
        }

        /* Save fragment state for fragments coming from swipe views only. */
        if (currentFragment instanceof SlidingTabFragment ||
                currentFragment instanceof SearchableFragment ||
                currentFragment instanceof PlaylistContentsFragment2 ||
                currentFragment instanceof MyMusicPlaylistsFragment) {

            // The leaving screen's state is stored under its own BACKSTACK_TAG, which showFragment
            // wrote into its arguments when it was shown. Only the four fragment kinds checked
            // above get their state saved; other screens are replaced with no state recorded.
            String tagID = null;
            Bundle args = currentFragment.getArguments();
            if (args != null) {
                tagID = args.getString("BACKSTACK_TAG");
            }

            // The stack may hold a fragment object that the manager no longer has added, so the
            // attached instance with the same tag is fetched instead. If the manager has none,
            // nothing is saved.
            if (!currentFragment.isAdded()) {
                currentFragment = fragmentManager.findFragmentByTag(tagID);
            }
            Fragment.SavedState savedState;
            if (currentFragment != null) {
                // saveFragmentInstanceState throws IllegalStateException for a fragment that this
                // manager does not currently hold. That case is logged, and the switch still goes
                // ahead without saved state.
                try {
                    savedState = fragmentManager.saveFragmentInstanceState(currentFragment);
                    fragmentStack.saveState(savedState, tagID);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }

        /* Add a tag to the passed in fragment so we can track how we got to it.  */
        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }
        // Each fragment shown here gets its tag in the BACKSTACK_TAG argument, added to any
        // arguments it already has. onBackPressed and onPermissionsGranted read the tag back from
        // there. Example: showSearchTrackResults sets the query bundle first, then this adds
        // BACKSTACK_TAG=SearchTrackResultFragment to that same bundle.
        args.putString("BACKSTACK_TAG", tag);
        fragment.setArguments(args);

        // Replace whatever is in the root container view with this fragment
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace removes whatever is in fragment_container, and the transaction is never added to
        // the manager's back stack. The record on the next line is therefore the only history of
        // earlier screens.
        fragmentTransaction.replace(R.id.fragment_container, fragment, tag);
        // The stack's top changes immediately, while commit only schedules the transaction on the
        // main thread. For a short time the stack can therefore be ahead of what the container
        // shows.
        fragmentStack.addFragment(fragment);

        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        fragmentTransaction.commit();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Save our updated intent
        setIntent(intent);
        // setIntent makes the new intent's extras, such as an error dialog request or the external
        // launch flag, visible to the next onResumeFragments, which reads getIntent. Each new
        // intent also syncs the SDK's current zone to the application's active zone.
        tidalSdk.setCurrentZone(playFiApp.getActiveZone());
    }

    /**
     * Utility method to show a popup dialog with the specified error text.
     *
     * @param tidalErrorCode Error code which needs to be shown to user.
     * @param tidalErrorMessage Error message which needs to be shown to user.
     */
    private void showTidalErrorDialog(TidalErrorCode tidalErrorCode, String tidalErrorMessage) {
        //Only display dialog if one is not already showing
        boolean showDialog = fragmentManager.findFragmentByTag("ErrorDialog" + tidalErrorCode) == null;

        // The dialog tag embeds the code, for example ErrorDialogNETWORK_TIMEOUT. A second request
        // for the same code is dropped while that dialog is still in the manager, but a different
        // code gets its own dialog. tidalErrorCode must be non-null, because its name is read
        // below.
        if (showDialog) {
            /* Show the Dialog for the PlayFi error. */
            AlertDialogFragment dialogFragment = new AlertDialogFragment();
            Bundle dialogArgs = new Bundle();
            dialogArgs.putString("alert_dialog_title", getString(R.string.Amazon_Error));

            // The message depends on the code. NETWORK_TIMEOUT and the another-client code replace
            // the passed text with fixed strings. The two subscription codes and the
            // invalid-session code keep the passed text. Any other code drops the passed text and
            // shows the enum name itself.
            String errorCodeName = tidalErrorCode.name();
            String finalTidalErrorMessage = tidalErrorMessage;
            // The alert type goes into the arguments as alert_dialog_taskenum. GENERAL_ERROR stays
            // in place for a network timeout and for the fallback branch.
            AlertDialogFragment.AlertType alertType = AlertDialogFragment.AlertType.GENERAL_ERROR;

            if (tidalErrorCode == TidalErrorCode.NETWORK_TIMEOUT) {
                finalTidalErrorMessage = getResources().getString(R.string.Tidal_Generic_Error_String);
            } else if (tidalErrorCode == TidalErrorCode.PLAYFI_TIDAL_USER_PLAYING_ON_ANOTHER_CLIENT) {
                finalTidalErrorMessage = getResources().getString(R.string.Tidal_User_Playing_On_Another_Client);
                alertType = AlertDialogFragment.AlertType.INSUFFICIENT_PRIVILEGES;
            } else if (tidalErrorCode == TidalErrorCode.PLAYFI_TIDAL_SUBSCRIPTION_NOT_VALID_FOR_SOUND_QUALITY ||
                    tidalErrorCode == TidalErrorCode.PLAYFI_TIDAL_NOT_VALID_SUBSCRIPTION) {
                alertType = AlertDialogFragment.AlertType.INVALID_SUBSCRIPTION;
            } else if (tidalErrorCode == TidalErrorCode.PLAYFI_TIDAL_LOGGED_OUT_SESSIONID_NOT_VALID) {
                alertType = AlertDialogFragment.AlertType.INVALID_SESSION;
            } else {
                finalTidalErrorMessage = errorCodeName;
            }
            dialogArgs.putString("alert_dialog_message", finalTidalErrorMessage);
            dialogArgs.putString("alert_dialog_positive_button_text", getString(R.string.OK));

            dialogArgs.putSerializable("alert_dialog_taskenum", alertType);
            dialogFragment.setArguments(dialogArgs);
            // Not cancelable, so back or an outside touch does not close it; only its button does.
            dialogFragment.setCancelable(false);
            dialogFragment.show(fragmentManager, "ErrorDialog" + tidalErrorCode);
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // This reads the intent last set by the launch or by onNewIntent. Both flags checked here
        // are written back as false after use, so the same request does not fire again on a later
        // resume.
        Intent intent = getIntent();

        // Check if Error Dialog has been requested to be displayed
        boolean launchErrorDialog = intent.getBooleanExtra("TidalLaunchedErrorDialogExternally", false);
        if (launchErrorDialog) {
            TidalErrorCode tidalErrorCode = (TidalErrorCode) intent.getSerializableExtra("com.solrovia.playfi.sdk.tidal.error_enum");
            String tidalErrorMessage = intent.getStringExtra("com.solrovia.playfi.sdk.tidal.error_message");
            intent.putExtra("TidalLaunchedErrorDialogExternally", false);
            // The shared TidalStatus is cleared before the dialog appears, in the same step that
            // turns off the request flag.
            TidalStatus.getInstance().clearStatus();
            showTidalErrorDialog(tidalErrorCode, tidalErrorMessage);
        }

        // Check if the activity was launched externally.  If so, show Now Playing when needed.
        boolean externalLaunch = intent.getBooleanExtra("com.solrovia.playfi.extra.launched_externally", false);
        if (externalLaunch) {
            // An external launch goes to Now Playing through onPermissionsGranted, which skips it
            // when TIDAL Now Playing is already on top. This also covers the logged-out external
            // start, where onCreate showed no screen.
            onPermissionsGranted();
            intent.putExtra("com.solrovia.playfi.extra.launched_externally", false);
        }
    }

    /**
     * Show Now Playing, unless TIDAL is already playing and Now Playing is the current screen.
     */
    private void onPermissionsGranted() {
        Fragment currentFragment = fragmentStack.getTopFragment();

        // Example: a top tag of NowPlayingFragment while the active zone plays TIDAL media means
        // no new screen. The same tag while other media plays, any other tag, or an empty stack
        // all lead to showNowPlaying, which first removes any earlier Now Playing entries.
        boolean needsNowPlaying = true;

        if (currentFragment != null) {
            String tagID = null;
            Bundle args = currentFragment.getArguments();
            if (args != null) {
                tagID = args.getString("BACKSTACK_TAG");
            }

            /* If we are currently playing TIDAL music and the Now Playing fragment is already showing,
            * there is no need to show it again. */
            if (PlayerManager.getInstance().getMediaType(playFiApp.getActiveZone()) == MusicService.TIDAL_MEDIA &&
                    tagID != null && tagID.equals("NowPlayingFragment")) {
                needsNowPlaying = false;
            }
        }

        if (needsNowPlaying) {
            showNowPlaying();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // isResumed turns true before the queued intents are sent again, so when they come back
        // through the receiver they are handled instead of being queued a second time.
        isResumed = true;

        for (Intent intent : pendingIntents) {
            // LocalBroadcastManager.sendBroadcast delivers later on the main thread, not inside
            // this loop. The receiver therefore does not touch pendingIntents while it is being
            // iterated, and the clear below runs before any resent intent arrives.
            localBroadcastManager.sendBroadcast(intent);
        }
        pendingIntents.clear();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // From here until the next onResume, received broadcasts are queued instead of changing
        // fragments or opening dialogs.
        isResumed = false;
    }

    /**
     * Show the loading progress fragment.
     */
    private void onPermissionsDenied() {
        showLoadingProgress();
    }

    /**
     * Remove the loading progress fragment and pop back to the previous screen.
     */
    private void onRationaleDeclined() {
        // The loading entry is removed by tag wherever it sits, and then the stack's new top is
        // shown again.
        fragmentStack.removeFragments("LoadingProgressFragment");
        fragmentStack.showTopFragment(fragmentManager, false);
    }

    /**
     * Handle the login response after a user has successfully logged in.
     *
     * @param username Username of the account needing to be validated.
     * @param password Password for the account needing to be validated.
     * @param isExpired The validated TIDAL account's expiration status.
     * @param isSuspended The validated TIDAL account's suspension status.
     * @param cannotStream The validated TIDAL account's stream connection status.
     */
    private void handleLoginSuccess(String username, String password, boolean isExpired, boolean isSuspended, boolean cannotStream) {
        // The loading spinner is dropped in both outcomes. A restricted account goes to Renew
        // Subscription and keeps LoginFragment on the stack, which the RenewSubscriptionFragment
        // case in onBackPressed looks for. A valid account removes login before the main menu
        // appears. Example: isExpired=false, isSuspended=true, cannotStream=false shows Renew
        // Subscription.
        fragmentStack.removeFragments("LoadingProgressFragment");

        /* If the account status is valid, check subscription status and display Main Menu or Renew Subscription. */
        if (isExpired || isSuspended || cannotStream) {
            showRenewSubscription();
        } else {
            fragmentStack.removeFragments("LoginFragment");
            showMainMenu();
        }
    }

    /**
     * Remove the Renew Subscription fragment and present the Login screen.
     */
    private void showChangeLogin() {
        // Reuses the LoginFragment already on the stack when there is one and clears its
        // credentials; otherwise a new one is made. In both cases saved login is suppressed before
        // the screen is shown.
        LoginFragment loginFragment = (LoginFragment) fragmentStack.popFragment("LoginFragment");

        if (loginFragment != null) {
            loginFragment.suppressSavedLogin();
            loginFragment.clearCredentials();
        } else {
            loginFragment = new LoginFragment();
            loginFragment.suppressSavedLogin();
        }

        // The renew screen is removed before login is pushed, so it is not left on the stack under
        // the login screen.
        fragmentStack.removeFragments("RenewSubscriptionFragment");
        showFragment(loginFragment, "LoginFragment");
    }

    /**
     * Remove the SettingsFragment and MainMenuFragment and present the Login screen.
     */
    private void showLogoutSuccess() {
        // After a successful logout, the settings and main menu entries are removed before login
        // is pushed. showLogin also closes the logout spinner.
        fragmentStack.removeFragments("SettingsFragment");
        fragmentStack.removeFragments("MainMenuFragment");
        showLogin();
    }

    /**
     * Display the Search fragment
     */
    private void showSearchScreen() {
        // Most broadcast-facing show methods from here down forward to a builder further on. Each
        // builder creates the fragment, fills its arguments and goes through showFragment.
        showSearchFragment();
    }

    /**
     * Display the Track Search Results fragment
     *
     * @param query Search term that was querying in search fragment.
     */

    private void showTrackSearchResults(String query) {
        showSearchTrackResults(query);
    }

    /**
     * Display the  Artist Search Results fragment
     *
     * @param query Search term that was querying in search fragment.
     */

    private void showArtistSearchResults(String query) {
        showSearchArtistResults(query);
    }

    /**
     * Display the Album Result fragment
     *
     * @param query Search term that was querying in search fragment.
     */

    private void showAlbumSearchResults(String query) {
        showSearchAlbumResults(query);
    }

    /**
     * Display the Playlist Result fragment
     *
     * @param query Search term that was querying in search fragment.
     */

    private void showPlaylistSearchResults(String query) {
        showSearchPlaylistResults(query);
    }

    /**
     * My Music fragment
     */
    private void showMyMusic() {
        showMyMusicFragment();
    }


    /**
     * Rising fragment
     */
    private void showRising() {
        showRisingFragment();
    }

    /**
     * Discovery fragment
     */
    private void showDiscovery() {
        showDiscoveryFragment();
    }

    /**
     * What's New fragment
     */
    private void showWhatsNew() {
        showWhatsNewFragment();
    }

    /**
     * Show What's New playlists fragment
     */
    private void showWhatsNewPlaylists() {
        showWhatsNewPlaylistsFragment();
    }

    /**
     * Show What's New albums fragment
     */
    private void showWhatsNewAlbums() {
        showWhatsNewAlbumsFragment();
    }

    /**
     * Show What's New tracks fragment
     */
    private void showWhatsNewTracks() {
        showWhatsNewTracksFragment();
    }

    /**
     * Playlists Main fragment
     */
    private void showPlaylistsMain() {
        showPlaylistsMainFragment();
    }

    /**
     * Playlists fragment
     */
    private void showPlaylistsForGenre(Genre genre) {
        showPlaylistsFragment(genre);
    }

    /**
     * Genres Main fragment
     */
    private void showGenresMain() {
        showGenresMainFragment();
    }

    /**
     * Home for a specified genre fragment
     *
     * @param genre that user selected.
     */
    private void showGenreHome(Genre genre) {
        openGenreHome(genre);
    }

    /**
     * Genre Playlists Main fragment
     * @param genre that user selected.
     */
    private void showGenrePlaylists(Genre genre) {
        openGenrePlaylists(genre);
    }

    private void showGenreAlbums(Genre genre) {
        openGenreAlbums(genre);
    }

    private void showGenreTracks(Genre genre) {
        openGenreTracks(genre);
    }

    /**
     * Display the Add to Playlist fragment
     *
     * @param trackId   The provider track ID of the track to be added to playlist
     * @param trackName The track name of the track to be added to playlist
     * @param isAlbum   The album status of the track to be added to playlist
     *
     */
    private void showAddToPlaylistDialog(String trackId, String trackName, int isAlbum) {
        // Dialogs are shown with DialogFragment.show, not showFragment, so they are never pushed
        // on the fragment stack and never become its top screen.
        AddToPlaylistDialogFragment dialogFragment = new AddToPlaylistDialogFragment();

        Bundle dialogArgs = new Bundle();
        dialogArgs.putString("com.solrovia.playfi.tidal.extra.track_id", trackId);
        dialogArgs.putString("com.solrovia.playfi.tidal.extra.track_name", trackName);
        dialogArgs.putInt("com.solrovia.playfi.tidal.extra.is_album", isAlbum);
        dialogFragment.setArguments(dialogArgs);
        dialogFragment.show(fragmentManager, "addToPlaylist");
    }

    /**
     * Display the Track Info dialog fragment
     *
     * @param trackId   The provider track ID of the track that contains the info of
     * @param trackName The track name of the track that contains the info of
     */
    private void showTrackInfoDialog(String trackId, String trackName) {
        TrackInfoDialogFragment dialogFragment = new TrackInfoDialogFragment();

        Bundle dialogArgs = new Bundle();
        dialogArgs.putString("com.solrovia.playfi.tidal.extra.track_id", trackId);
        dialogArgs.putString("com.solrovia.playfi.tidal.extra.track_name", trackName);
        dialogFragment.setArguments(dialogArgs);
        dialogFragment.show(fragmentManager, "showTrackInfo");
    }

    /**
     * Display the Streaming Quality dialog fragment
     */
    private void showStreamQualityDialog() {
        StreamQualityDialogFragment dialogFragment = new StreamQualityDialogFragment();
        // The dialog targets the fragment tagged SettingsFragment with request code 1. If settings
        // is not attached, findFragmentByTag returns null and the dialog has no target.
        dialogFragment.setTargetFragment(getSupportFragmentManager().findFragmentByTag("SettingsFragment"), 1);
        dialogFragment.show(getSupportFragmentManager(), "SettingsStreamQualityDialogFragment");
    }

    /**
     * Launch the appropriate edit playlist fragment for the given playlist
     *
     * @param title playlist name
     */
    private void showPlaylistEditScreen(String uuid, String title, String imageUrl) {
        showPlaylistEditFragment(uuid, title, imageUrl);
    }

    /**
     *  Confirmation toast that a track has been added to a playlist
     *
     * @param trackName The track name of the track that was added to a playlist
     * @param playlistName The playlist name of the playlist that received the added track
     */
    private void showAddedToPlaylistToast(String trackName, String playlistName) {
        // The text is the track name, the localized added-to phrase and the playlist name joined
        // by spaces. In Java string concatenation a null name appears as the word null.
        Toast.makeText(getApplicationContext(), trackName + " " + getResources().getString(R.string.Tidal_Added_To) + " " + playlistName, Toast.LENGTH_LONG).show();
    }

    /**
     *  Show the playlist task dialog
     *
     * @param taskType  The playlist task type
     * @param title     The task title
     * @param uuid      The UUID of the playlist
     * @param name      The name of the playlist
     * @param trackId   The provider track ID of the track
     * @param trackName The track name of the track
     * @param trackPosition The position of this track within a playlist (0 = top row of playlist)
     * @param eTag      The etag for the specified playlist to handle concurrency locking
     */
    private void showPlaylistTasksDialog(int taskType, String title, String uuid, String name, String trackId, String trackName, int trackPosition, String eTag) {
        // The dialog receives the same keys the receiver read these values from, so it sees what
        // the original broadcast carried.
        PlaylistActionDialog dialogFragment = new PlaylistActionDialog();

        Bundle dialogArgs = new Bundle();
        dialogArgs.putInt("com.solrovia.playfi.tidal.extra.playlist_task_type", taskType);
        dialogArgs.putString("com.solrovia.playfi.tidal.extra.playlist_task_title", title);
        dialogArgs.putString("com.solrovia.playfi.tidal.extra.playlist_name", name);
        dialogArgs.putString("com.solrovia.playfi.tidal.extra.playlist_uuid", uuid);
        dialogArgs.putString("com.solrovia.playfi.tidal.extra.playlist_e_tag", eTag);
        dialogArgs.putString("com.solrovia.playfi.tidal.extra.track_id", trackId);
        dialogArgs.putString("com.solrovia.playfi.tidal.extra.track_name", trackName);
        dialogArgs.putInt("com.solrovia.playfi.tidal.extra.playlist_track_position", trackPosition);
        dialogFragment.setArguments(dialogArgs);
        dialogFragment.show(fragmentManager, "PlaylistTasksFragment");
    }

    /**
     * Leave the deleted playlist's screens
     */
    private void onPlaylistDeleted() {
        // Acts only when the playlist contents screen is on top. popPlaylistEdit then removes both
        // playlist entries and lets the screen below refresh. From any other screen the broadcast
        // does nothing.
        Fragment currentFragment = fragmentStack.getTopFragment();
        if (currentFragment instanceof PlaylistContentsFragment2) {
            popPlaylistEdit();
        }
    }

    /**
     * Refresh the current screen after a concurrent delete failure
     */
    private void onDeletePlaylistConcurrentFail() {
        // The top screen reloads only if it implements RefreshListener; any other screen ignores
        // the failure.
        Fragment currentFragment = fragmentStack.getTopFragment();

        if (currentFragment != null) {
            if (currentFragment instanceof RefreshListener) {
                ((RefreshListener) currentFragment).onRefresh();
            }
        }
    }

    private void onPlaylistNotFound() {

        // Unwinds up to two levels. Example: the edit screen is on top of the contents screen,
        // which sits over a list screen. The edit entry is removed and the contents screen shown,
        // and executePendingTransactions applies the pending transaction so the next
        // getTopFragment reads the screen now displayed. The contents entry is then removed the
        // same way, and the list screen, if refreshable, is told the playlist is invalid. With the
        // contents screen on top, only the second step runs.
        Fragment currentFragment = fragmentStack.getTopFragment();
        if (currentFragment != null) {
            if (currentFragment instanceof PlaylistContentsEditFragment) {
                fragmentStack.removeFragments("PlaylistContentsEditFragment");
                fragmentStack.showTopFragment(fragmentManager, false);
                fragmentManager.executePendingTransactions();
                currentFragment = fragmentStack.getTopFragment();
            }

            if (currentFragment instanceof PlaylistContentsFragment2) {
                fragmentStack.removeFragments("PlaylistContentsFragment");
                fragmentStack.showTopFragment(fragmentManager, false);
                fragmentManager.executePendingTransactions();
                currentFragment = fragmentStack.getTopFragment();
                if (currentFragment instanceof RefreshableFragment) {
                    ((RefreshableFragment) currentFragment).onPlaylistInvalidated();
                }
            }
        }
    }

    /**
     * Remove a track that has been successfully deleted from the playlist
     *
     * @param trackPosition The position of this track within a playlist (0 = top row of playlist)
     * @param eTag          The etag for the specified playlist to handle concurrency locking
     */
    private void onPlaylistTrackDeleted(int trackPosition, String eTag) {
        Fragment currentFragment = fragmentStack.getTopFragment();
        // Only the edit screen on top removes the row. If another screen is on top, the deletion
        // result is dropped here.
        if (currentFragment instanceof PlaylistContentsEditFragment) {
            PlaylistContentsEditFragment psfragment = (PlaylistContentsEditFragment) currentFragment;
            psfragment.removeTrack(trackPosition, eTag);
        }
    }

    /**
     * Apply the new track order after a playlist has been successfully reordered
     *
     * @param trackOrder The playlist order (track IDs) reconstructed after being modified from drag & drop
     */
    private void onPlaylistTracksReordered(String[] trackOrder) {
        // Found through the fragment manager by tag, not through the stack top, so the order is
        // applied whenever that fragment is in the manager. If it is missing, the new order is
        // dropped.
        PlaylistContentsEditFragment psfragment = (PlaylistContentsEditFragment) fragmentManager.findFragmentByTag("PlaylistContentsEditFragment");
        if (psfragment != null) {
            psfragment.reorderTracks(trackOrder);
        }
    }

    /**
     * Playlist Contents
     */
    private void showPlaylistContents(String uuid, String playlistTitle, String imageUrl, boolean isUserPlaylist) {
        showPlaylistContentsFragment(uuid, playlistTitle, imageUrl, isUserPlaylist);
    }

    /**
     * Album Contents
     */
    private void showAlbumContents(long albumID, String albumImageUrl, String albumTitle, String artistName, boolean forceShowNowPlayingFooter) {
        showAlbumContentsFragment(albumID, albumImageUrl, albumTitle, artistName, forceShowNowPlayingFooter);
    }

    /**
     * Artist Contents
     */
    private void showArtistContents(long artistID, String artistImageUrl, String artistTitle, boolean forceShowNowPlayingFooter) {
        showArtistContentsFragment(artistID, artistImageUrl, artistTitle, forceShowNowPlayingFooter);
    }

    /**
     * Artist Tracks Contents
     */
    private void showArtistTracks(long artistId, String artistImage, String artistName) {
        showArtistTracksFragment(artistId, artistImage, artistName);
    }

    private void showArtistAlbums(long artistId, String artistImage, String artistName, AlbumSort filter) {
        showArtistAlbumsFragment(artistId, artistImage, artistName, filter);

    }

    /**
     * Settings
     */
    private void showSettings() {
        showSettingsFragment();
    }

    /**
     * Both playlist screens are removed by tag in one step. The new top is then shown and applied
     * at once, so the refreshable check below sees the screen that is now displayed.
     */
    private void popPlaylistEdit() {
        fragmentStack.removeFragments("PlaylistContentsEditFragment");
        fragmentStack.removeFragments("PlaylistContentsFragment");
        fragmentStack.showTopFragment(fragmentManager, false);
        fragmentManager.executePendingTransactions();
        Fragment currentFragment = fragmentStack.getTopFragment();
        if (currentFragment instanceof RefreshableFragment) {
            ((RefreshableFragment) currentFragment).onPlaylistInvalidated();
        }
    }

    /**
     * Start logging out in the background.
     */
    private void logOut() {
        // The call returns at once. The outcome arrives later as the log_out_success or
        // log_out_fail broadcast.
        new LogoutTask().execute(new Void[0]);
    }

    /**
     * Now Playing Progress
     */
    private void showNowPlayingProgress() {
        showNowPlayingLoading();
    }

    /**
     * Now Playing
     */
    private void showNowPlaying() {
        showNowPlayingFragment();
    }

    /**
     * Now Playing Queue
     */
    private void showNowPlayingQueue() {
        showNowPlayingQueueFragment();
    }

    /**
     * Now Playing, go back to previous screen
     */
    private void popNowPlaying() {
        popNowPlayingFragment();
    }

    /**
     * Queue, go back to previous screen
     */
    private void popNowPlayingQueue() {
        popNowPlayingQueueFragment();
    }

    /**
     * Now Playing and queue, go back to previous screen
     */
    private void popNowPlayingAndQueue() {
        popNowPlayingAll();
    }

    /**
     * Display Now Playing error and dismiss now playing screen.
     */
    private void showNowPlayingError(int code, TidalException exception) {
        // The loading screen that came before Now Playing is removed and the previous screen shown
        // before the message is chosen. This happens even when the connection check below returns
        // without a toast.
        fragmentStack.removeFragments("NowPlayingLoadingFragment");
        fragmentStack.showTopFragment(fragmentManager, false);

        String error;

        if (exception != null && exception.getErrorEnum() != null) {
            // Connection errors go to TidalManager first; when it reports them as handled, no
            // toast is shown here.
            if (TidalManager.handleConnectionError(exception.getErrorEnum())) {
                return;
            }

            // Only the invalid-track and not-available-in-location codes with an attached error
            // object show that object's user message; other enum errors get the generic playback
            // string. Example: PLAYFI_TIDAL_TRACK_IS_NOT_VALID with getError() returning null
            // falls to the generic string.
            if (exception.getError() != null &&
                    (exception.getErrorEnum() == TidalErrorCode.PLAYFI_TIDAL_TRACK_IS_NOT_VALID ||
                            exception.getErrorEnum() == TidalErrorCode.PLAYFI_TIDAL_TRACK_IS_NOT_AVAILABLE_IN_GEO_LOCATION)) {
                error = exception.getError().getUserMessage();
            } else {
                error = getResources().getString(R.string.Rhapsody_Playback_Error_String);
            }
        } else {
            // With no exception, or an exception without an enum, the int code is used as a string
            // resource ID, so it must be a valid one.
            error = getString(code);
        }
        Toast.makeText(this, error, Toast.LENGTH_SHORT).show();

    }

    /**
     * Brings the user back to the Subscription screen.
     */
    private void navigateBackToSubscription() {
        // pop drops the current top before Renew Subscription is pushed, so the screen that sent
        // the request is not left under it.
        fragmentStack.pop();
        showRenewSubscription();
    }

    /**
     * Brings the user back to the LoginFragment screen.
     */
    private void navigateBackToLogin() {
        // As with the subscription path, the current top is popped before login is pushed.
        fragmentStack.pop();
        showLogin();
    }

    /*
     * Fragment creation and show
     */

    /**
     * Show the Main Menu.
     */
    private void showMainMenu() {
        // The tag MainMenuFragment is what onBackPressed matches to close the activity, and what
        // showLogoutSuccess removes.
        showFragment(new MainMenuFragment(), "MainMenuFragment");
    }

    /**
     * Show the Login screen.
     */
    private void showLogin() {
        // Closing any logout spinner here covers the logout success path, which ends in this
        // method.
        if (logoutDialog != null) {
            hideLogoutProgress();
        }
        LoginFragment loginFragment = new LoginFragment();
        showFragment(loginFragment, "LoginFragment");
    }

    /**
     * Show the Settings fragment.
     */
    private void showSettingsFragment() {
        SettingsFragment settingsFragment = new SettingsFragment();
        showFragment(settingsFragment, "SettingsFragment");
    }

    /**
     * Show the Renew Subscription Fragment.
     */
    private void showRenewSubscription() {
        RenewSubscriptionFragment renewSubFragment = new RenewSubscriptionFragment();
        showFragment(renewSubFragment, "RenewSubscriptionFragment");
    }

    /**
     * Show the Search fragment
     */
    private void showSearchFragment() {
        // Search and its four result screens each use a distinct tag, so each can have its own
        // saved state and be removed on its own.
        SearchFragment2 fragment = new SearchFragment2();
        showFragment(fragment, "SearchFragment");
    }

    /**
     * Show the Track Search Results fragment
     */
    private void showSearchTrackResults(String query) {
        SearchTracksFragment fragment = new SearchTracksFragment();
        Bundle bundle = new Bundle();
        bundle.putString("com.solrovia.playfi.tidal.extra.search_query", query);
        fragment.setArguments(bundle);
        showFragment(fragment, "SearchTrackResultFragment");
    }

    /**
     * Show the Artist Search Results fragment
     */
    private void showSearchArtistResults(String query) {
        SearchArtistsResultFragment fragment = new SearchArtistsResultFragment();
        Bundle bundle = new Bundle();
        bundle.putString("com.solrovia.playfi.tidal.extra.search_query", query);
        fragment.setArguments(bundle);
        showFragment(fragment, "SearchArtistResultFragment");
    }

    /**
     * Show the Album Search Results fragment
     */
    private void showSearchAlbumResults(String query) {
        SearchAlbumsResultFragment fragment = new SearchAlbumsResultFragment();
        Bundle bundle = new Bundle();
        bundle.putString("com.solrovia.playfi.tidal.extra.search_query", query);
        fragment.setArguments(bundle);
        showFragment(fragment, "SearchAlbumResultFragment");
    }

    /**
     * Show the Playlist Search Results fragment
     *
     * @param query Search term that was querying in search fragment.
     */

    private void showSearchPlaylistResults(String query) {
        SearchPlaylistsFragment playlistFragment = new SearchPlaylistsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("com.solrovia.playfi.tidal.extra.search_query", query);
        playlistFragment.setArguments(bundle);
        showFragment(playlistFragment, "SearchPlaylistResultFragment");
    }

    /**
     * Show MyMusicFragment
     */
    private void showMyMusicFragment() {
        MyMusicFragment fragment = new MyMusicFragment();
        showFragment(fragment, "MyMusicFragment");
    }

    /**
     * Show RisingFragment
     */
    private void showRisingFragment() {
        RisingFragment fragment = new RisingFragment();
        showFragment(fragment, "RisingFragment");
    }

    /**
     * Show DiscoveryFragment
     */
    private void showDiscoveryFragment() {
        DiscoveryFragment fragment = new DiscoveryFragment();
        showFragment(fragment, "DiscoveryFragment");
    }

    /**
     * Show WhatsNewFragment
     */
    private void showWhatsNewFragment() {
        WhatsNewFragment fragment = new WhatsNewFragment();
        showFragment(fragment, "WhatsNewFragment");
    }

    /**
     * Show WhatsNewPlaylistsFragment
     */
    private void showWhatsNewPlaylistsFragment() {
        // The three What's New sub-screens use the tab fragment classes from the genres package
        // and differ here only in their tags.
        PlaylistSlidingTabFragment fragment = new PlaylistSlidingTabFragment();
        showFragment(fragment, "WhatsNewPlaylistsFragment");
    }

    /**
     * Show WhatsNewAlbumsFragment
     */
    private void showWhatsNewAlbumsFragment() {
        AlbumSlidingTabFragment fragment = new AlbumSlidingTabFragment();
        showFragment(fragment, "WhatsNewAlbumsFragment");
    }

    /**
     * Show WhatsNewTracksFragment
     */
    private void showWhatsNewTracksFragment() {
        GenreTracksTabFragment fragment = new GenreTracksTabFragment();
        showFragment(fragment, "WhatsNewTracksFragment");
    }

    /**
     * Show PlaylistsMainFragment
     */
    private void showPlaylistsMainFragment() {
        PlaylistsMainFragment fragment = new PlaylistsMainFragment();
        showFragment(fragment, "PlaylistsMainFragment");
    }

    /**
     * Show PlaylistsFragment
     */
    private void showPlaylistsFragment(Genre genre) {
        // The genre read from the playlists_fragment broadcast is passed in under genre_object,
        // and the screen is tagged PlaylistsFragment.
        MoodPlaylistsFragment fragment = new MoodPlaylistsFragment();
        Bundle args = new Bundle();
        args.putSerializable("com.solrovia.playfi.tidal.extra.genre_object", genre);
        fragment.setArguments(args);
        showFragment(fragment, "PlaylistsFragment");
    }

    /**
     * Show PlaylistContentsFragment
     */
    private void showPlaylistContentsFragment(String uuid, String title, String imageUrl, boolean isUserPlaylist) {
        // Declared as Fragment, but it is recognised as PlaylistContentsFragment2 in showFragment,
        // onPlaylistDeleted and onPlaylistNotFound. Its tag PlaylistContentsFragment is what
        // popPlaylistEdit and onPlaylistNotFound remove.
        Fragment fragment = new PlaylistContentsFragment2();
        Bundle args = new Bundle();
        args.putString("com.solrovia.playfi.tidal.extra.playlist_uuid", uuid);
        args.putString("com.solrovia.playfi.tidal.extra.playlist_name", title);
        args.putString("com.solrovia.playfi.tidal.extra.playlist_image_url", imageUrl);
        args.putBoolean("com.solrovia.playfi.tidal.extra.IS_USER_PLAYLIST", isUserPlaylist);
        fragment.setArguments(args);
        showFragment(fragment, "PlaylistContentsFragment");
    }

    /**
     * Show PlaylistEditFragment
     */
    private void showPlaylistEditFragment(String uuid, String title, String imageUrl) {
        // The tag PlaylistContentsEditFragment is shared by onPlaylistNotFound, popPlaylistEdit
        // and the reorder lookup, so all three find this screen.
        Fragment fragment = new PlaylistContentsEditFragment();
        Bundle args = new Bundle();
        args.putString("com.solrovia.playfi.tidal.extra.playlist_uuid", uuid);
        args.putString("com.solrovia.playfi.tidal.extra.playlist_name", title);
        args.putString("com.solrovia.playfi.tidal.extra.playlist_image_url", imageUrl);
        fragment.setArguments(args);
        showFragment(fragment, "PlaylistContentsEditFragment");
    }

    /**
     * Show Genres Main Fragment
     */
    private void showGenresMainFragment() {
        GenresMainFragment fragment = new GenresMainFragment();
        showFragment(fragment, "GenresMainFragment");
    }

    /**
     * Show a Genre's information
     */
    private void openGenreHome(Genre genre) {
        Fragment fragment = new GenreDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.solrovia.playfi.tidal.extra.genre_object", genre);
        fragment.setArguments(bundle);
        showFragment(fragment, "GenresMainFragment");
    }

    /**
     * Show a particular Genre's playlists
     */
    private void openGenrePlaylists(Genre genre) {
        Fragment fragment = new GenresPlaylistsFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.solrovia.playfi.tidal.extra.genre_object", genre);
        fragment.setArguments(bundle);
        showFragment(fragment, "GenresPlaylistsFragment");
    }

    /**
     * Show a particular Genre's albums
     */
    private void openGenreAlbums(Genre genre) {
        Fragment fragment = new GenresAlbumsFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.solrovia.playfi.tidal.extra.genre_object", genre);
        fragment.setArguments(bundle);
        showFragment(fragment, "GenresAlbumsFragment");
    }

    /**
     * Show a particular Genre's tracks
     */
    private void openGenreTracks(Genre genre) {
        Fragment fragment = new GenresTracksFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.solrovia.playfi.tidal.extra.genre_object", genre);
        fragment.setArguments(bundle);
        showFragment(fragment, "GenresTracksFragment");
    }

    /**
     * Show AlbumContentsFragment
     */

    private void showAlbumContentsFragment(long albumID, String albumImageUrl, String albumTitle, String artistName, boolean forceShowNowPlayingFooter) {
        // With forceShowNowPlayingFooter set, refreshState is called before the album is
        // shown.
        if (forceShowNowPlayingFooter) {
            refreshState();
        }

        // Any Now Playing loading entry is dropped before the album screen is pushed, so it does
        // not remain under the album on the stack.
        fragmentStack.removeFragments("NowPlayingLoadingFragment");
        AlbumContentsFragment fragment = new AlbumContentsFragment();
        Bundle args = new Bundle();
        args.putLong("com.solrovia.playfi.tidal.extra.album_id", albumID);
        args.putString("com.solrovia.playfi.tidal.extra.album_image_url", albumImageUrl);
        args.putString("com.solrovia.playfi.tidal.extra.album_name", albumTitle);
        args.putString("com.solrovia.playfi.tidal.extra.artist_name", artistName);
        fragment.setArguments(args);
        showFragment(fragment, "AlbumContentsFragment");
    }

    /**
     * Show ArtistContentsFragment
     */

    private void showArtistContentsFragment(long artistID, String artistImageUrl, String artistTitle, boolean forceShowNowPlayingFooter) {
        // Same footer handling as for albums: refreshState runs before the artist screen is pushed
        // when the flag is set.
        if (forceShowNowPlayingFooter) {
            refreshState();
        }

        ArtistContentsFragment fragment = new ArtistContentsFragment();
        Bundle args = new Bundle();
        args.putLong("com.solrovia.playfi.tidal.extra.artist_id", artistID);
        args.putString("com.solrovia.playfi.tidal.extra.artist_image_url", artistImageUrl);
        args.putString("com.solrovia.playfi.tidal.extra.artist_name", artistTitle);
        fragment.setArguments(args);

        showFragment(fragment, "ArtistContentsFragment");
    }

    /**
     * Show ArtistTracksContentsFragment
     */
    private void showArtistTracksFragment(long artistId, String artistImage, String artistName) {
        ArtistTracksContentsFragment fragment = new ArtistTracksContentsFragment();
        Bundle args = new Bundle();
        args.putLong("com.solrovia.playfi.tidal.extra.artist_id", artistId);
        args.putString("com.solrovia.playfi.tidal.extra.artist_image_url", artistImage);
        args.putString("com.solrovia.playfi.tidal.extra.artist_name", artistName);
        fragment.setArguments(args);

        showFragment(fragment, "ArtistTracksContentsFragment");
    }

    /**
     * Show ArtistAlbumsContentsFragment
     */
    private void showArtistAlbumsFragment(long artistId, String imageUrl, String artistName, AlbumSort filter) {
        ArtistAlbumsContentsFragment fragment = new ArtistAlbumsContentsFragment();
        Bundle args = new Bundle();
        args.putLong("com.solrovia.playfi.tidal.extra.artist_id", artistId);
        args.putString("com.solrovia.playfi.tidal.extra.artist_image_url", imageUrl);
        args.putString("com.solrovia.playfi.tidal.extra.artist_name", artistName);
        // The sort is stored under artist_filter_url, the key the receiver read it from.
        args.putSerializable("com.solrovia.playfi.tidal.extra.artist_filter_url", filter);
        fragment.setArguments(args);

        showFragment(fragment, "ArtistAlbumsContentsFragment");
    }

    /**
     * Show the loading progress fragment.
     */
    private void showLoadingProgress() {
        // The tag LoadingProgressFragment is removed by onRationaleDeclined and
        // handleLoginSuccess, and onBackPressed treats it the same way it treats login.
        LoadingIconFragment loadingFragment = new LoadingIconFragment();
        showFragment(loadingFragment, "LoadingProgressFragment");
    }

    /**
     * Show the NowPlaying progress fragment.
     */
    private void showNowPlayingLoading() {
        LoadingFragment loadingFragment = new LoadingFragment();
        showFragment(loadingFragment, "NowPlayingLoadingFragment");
        // The now playing button is hidden here, as it is after showNowPlayingFragment.
        hideNowPlayingButton();
    }

    /**
     * Launch the TIDAL Now Playing screen
     */
    private void showNowPlayingFragment() {

        // Earlier loading, Now Playing and queue entries are removed first, so the stack holds a
        // single Now Playing screen above the screen where playback was requested.
        fragmentStack.removeFragments("NowPlayingLoadingFragment");
        fragmentStack.removeFragments("NowPlayingFragment");
        fragmentStack.removeFragments("NowPlayingQueueFragment");

        NowPlayingFragment fragment = new NowPlayingFragment();
        showFragment(fragment, "NowPlayingFragment");
        hideNowPlayingButton();
    }

    /**
     * Launch the TIDAL Queue screen
     */
    private void showNowPlayingQueueFragment() {

        // refreshState is called before the queue is shown, while showNowPlayingFragment
        // calls hideNowPlayingButton after showing Now Playing.
        refreshState();

        NowPlayingQueueFragment2 fragment = new NowPlayingQueueFragment2();
        showFragment(fragment, "NowPlayingQueueFragment");
    }

    /**
     * Show a toast for a player load failure, unless the error is one that is not reported here.
     */
    private void showLoadFailureAlert(Bundle extras) {
        if (extras != null) {
            TidalErrorCode tidalError = (TidalErrorCode) extras.getSerializable("error_code_enum");

            // Example: extras whose error_code_enum is NETWORK_TIMEOUT return with no toast.
            // Another enum with an Error object under error_code toasts that object's user
            // message. Null extras, or extras without an Error object, fall back to the fixed text
            // below.
            if (tidalError == TidalErrorCode.PLAYFI_TIDAL_USER_PLAYING_ON_ANOTHER_CLIENT || tidalError == TidalErrorCode.NETWORK_TIMEOUT) {
                return;
            }

            com.solrovia.playfi.sdk.tidal.Error errorCodeObject =
                    (com.solrovia.playfi.sdk.tidal.Error) extras.getSerializable("error_code");
            if (errorCodeObject != null) {
                Toast.makeText(getApplicationContext(), errorCodeObject.getUserMessage(), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        Toast.makeText(getApplicationContext(), "Load failure...", Toast.LENGTH_SHORT).show();
    }

    /**
     * Launch an Error Dialog box built from the given extras.
     *
     * @param extras A bundle with values necessary to create the AlertDialogFragment.
     */
    private void showAlertDialog(Bundle extras) {

        AlertDialogFragment dialogFragment = new AlertDialogFragment();

        if (extras != null) {
            // With null extras the dialog gets no arguments. It is shown under the fixed tag
            // AlertDialogFragment and is not cancelable.
            dialogFragment.setArguments(extras);
        }
        dialogFragment.setCancelable(false);
        dialogFragment.show(getSupportFragmentManager(), "AlertDialogFragment");
    }

    /**
     * Remove the NowPlaying and go back to previous screen
     */
    private void popNowPlayingFragment() {
        // Both Now Playing and its loading entry are removed. The screen below is then shown and,
        // if refreshable, told its playlist data is invalid.
        fragmentStack.removeFragments("NowPlayingFragment");
        fragmentStack.removeFragments("NowPlayingLoadingFragment");
        fragmentStack.showTopFragment(fragmentManager, false);

        Fragment currentFragment = fragmentStack.getTopFragment();
        if (currentFragment instanceof RefreshableFragment) {
            ((RefreshableFragment) currentFragment).onPlaylistInvalidated();
        }
    }

    /**
     * Remove the Queue and go back to previous screen
     */
    private void popNowPlayingQueueFragment() {
        // Only the queue entry is removed, and whatever lies below it on the stack is shown again.
        fragmentStack.removeFragments("NowPlayingQueueFragment");
        fragmentStack.showTopFragment(fragmentManager, false);
    }

    /**
     * Remove both the NowPlaying and NowPlaying Queue screen and go back to previous screen
     */
    private void popNowPlayingAll() {
        fragmentStack.removeFragments("NowPlayingQueueFragment");
        fragmentStack.removeFragments("NowPlayingFragment");
        fragmentStack.removeFragments("NowPlayingLoadingFragment");
        // This is the only pop here that passes true to showTopFragment; the single-screen pops
        // pass false.
        fragmentStack.showTopFragment(fragmentManager, true);
    }

    @Override
    public void onBackPressed() {

        // showFragment never adds its transactions to the manager's back stack, so back is handled
        // through the fragment stack. The default handling runs only when the stack is empty, the
        // top has no BACKSTACK_TAG, popFragment yields null, or the stack is empty after the pop.
        Fragment currentFragment = fragmentStack.getTopFragment();

        String tagID = null;

        // If no currentFragment, just call the super method to handle
        if (currentFragment != null) {

            Bundle args = currentFragment.getArguments();
            if (args != null) {
                tagID = args.getString("BACKSTACK_TAG");
            }

            // If no tagID, just call the super method to handle
            if (TextUtils.isEmpty(tagID)) {
                super.onBackPressed();
                return;
            }

            // The tag comes from the top fragment's own arguments, and the fragment popped for
            // that tag decides which special case applies below.
            Fragment f = fragmentStack.popFragment(tagID);

            // If no fragment, just call the super method to handle
            if (f == null) {
                super.onBackPressed();
                return;
            }

            // If f is a SearchableViewFragment in search mode, clear focus and hide the Custom View;
            // otherwise handle the screens that need special back navigation.
            if (f instanceof SearchableFragment) {
                // A popped searchable screen skips the tag switch entirely; only its search view
                // is closed when it reports isPaused.
                if (((SearchableFragment) f).isPaused()) {
                    ActionBar ab = getSupportActionBar();
                    if (ab != null) {
                        View v = ab.getCustomView();

                        if (v instanceof SearchView) {
                            v.clearFocus();
                        }
                        ab.setDisplayShowCustomEnabled(false);
                    }
                }
            } else {

                switch (tagID) {
                    // Leaving the loading or login screen shows nothing beneath it:
                    // returnToMainMenu runs, and the method returns before showTopFragment.
                    case "LoadingProgressFragment":
                    case "LoginFragment":
                        returnToMainMenu();
                        return;

                    case "RenewSubscriptionFragment":
                        // When a LoginFragment entry exists under the renew screen, popFragment
                        // takes it off the stack and its saved login and credentials are cleared.
                        // Any remaining renew entry is then removed, and the common path below
                        // shows the stack's top.
                        if (fragmentStack.hasFragment("LoginFragment")) {
                            Fragment fragment = fragmentStack.popFragment("LoginFragment");
                            if (fragment != null) {
                                LoginFragment loginFragment = (LoginFragment) fragment;
                                loginFragment.suppressSavedLogin();
                                loginFragment.clearCredentials();
                                fragmentStack.removeFragments("RenewSubscriptionFragment");
                            }
                        }
                        break;

                    case "MainMenuFragment":
                        // Back on the main menu pops it, calls returnToMainMenu and finishes this
                        // activity instead of showing anything below it.
                        fragmentStack.pop();
                        returnToMainMenu();
                        finish();
                        return;

                    default:
                        break;
                }
            }

            // Pop the current fragment
            fragmentStack.showTopFragment(fragmentManager, false);
            // executePendingTransactions applies the switch at once, so the refresh and now
            // playing checks below read the screen that is now displayed.
            fragmentManager.executePendingTransactions();

            currentFragment = fragmentStack.getTopFragment();
            if (currentFragment instanceof RefreshableFragment) {
                ((RefreshableFragment) currentFragment).onPlaylistInvalidated();
            }

            // Adjust the now playing UI depending on the screen that was left and the one reached.
            if (currentFragment != null) {

                String backstackFragmentTag = null;
                args = currentFragment.getArguments();
                if (args != null) {
                    backstackFragmentTag = args.getString("BACKSTACK_TAG");
                }

                if (backstackFragmentTag != null) {

                    // Leaving a Now Playing screen calls refreshState, and reaching one
                    // calls hideNowPlayingButton. When both hold, only the first applies.
                    if (tagID.equals("NowPlayingFragment") ||
                            tagID.equals("NowPlayingRadioFragment")) {
                        refreshState();

                    } else if (backstackFragmentTag.equals("NowPlayingFragment") ||
                            backstackFragmentTag.equals("NowPlayingRadioFragment")) {
                        hideNowPlayingButton();
                    }
                }
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        if (logoutDialog != null) {
            // The flag is written only when a dialog object exists. onCreate reads it on
            // recreation, and a missing key reads as false.
            outState.putBoolean("com.solrovia.playfi.tidal.extra.logout_progress_dialog", logoutDialog.isShowing());
        }

        // The queued broadcasts go into the bundle as one serializable list, which
        // onRestoreInstanceState reads back.
        outState.putSerializable("com.solrovia.playfi.tidal.pending_intent_key", pendingIntents);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        ArrayList<Intent> newPendingIntents = new ArrayList<>();

        // Rebuilds the queue from the saved list and keeps only Intent elements. A missing key, or
        // a value of another type, leaves an empty queue. In every case the result replaces
        // whatever pendingIntents held before.
        Serializable saved = savedInstanceState.getSerializable("com.solrovia.playfi.tidal.pending_intent_key");
        if (saved instanceof ArrayList) {
            for (int i = 0; i < ((List) saved).size(); i++) {
                Object element = ((List) saved).get(i);
                if (element instanceof Intent) {
                    newPendingIntents.add((Intent) element);
                }
            }
        }
        pendingIntents = newPendingIntents;

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After unregistering, broadcasts no longer reach this instance and are not queued either.
        localBroadcastManager.unregisterReceiver(broadcastReceiver);

        /* Avoid Window Leak. */
        if (logoutDialog != null) {
            logoutDialog.dismiss();
            logoutDialog = null;
        }

        if (retainFragment != null) {
            // The stack's saved states and tags are stored in the retained fragment, so a
            // recreated activity can hand them to its new stack in onCreate.
            retainFragment.setSavedStates(fragmentStack.getSavedStates());
            retainFragment.setSavedTags(fragmentStack.getSavedTags());
        }

    }

    /**
     * Shows a progress dialog while the Tidal SDK is logging out.
     */
    private void showLogoutProgress() {
        // Any earlier spinner is dismissed first, so logoutDialog refers to at most one dialog. A
        // finishing activity gets no new dialog.
        if (logoutDialog != null) {
            logoutDialog.dismiss();
            logoutDialog = null;
        }

        if (!isFinishing()) {
            logoutDialog = new ProgressDialog(this);
            logoutDialog.setMessage(getString(R.string.Please_Wait));
            logoutDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            logoutDialog.setCancelable(false);
            logoutDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Returning true consumes the search and back keys, so together with
                    // setCancelable(false) the user cannot close the spinner. It closes through
                    // hideLogoutProgress, showLogin or onDestroy.
                    boolean intercept = (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK);
                    return intercept;
                }
            });
            logoutDialog.show();
        }
    }

    /**
     * Hides the progress dialog spawned initially to wait for the Tidal SDK to log out.
     */
    private void hideLogoutProgress() {
        if (logoutDialog != null) {
            logoutDialog.dismiss();
            logoutDialog = null;
        }
    }

    /**
     * LogoutTask class that performs log out task on the background thread.
     */
    private class LogoutTask extends DefaultPriorityAsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // onPreExecute runs on the main thread before the background work starts, so the
            // spinner is up before logout begins.
            showLogoutProgress();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs on a worker thread. The Object array is cast back to Void[], and the
            // TidalErrorCode result is returned as Object for onPostExecute.
            return logOutInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onLogOutResult((TidalErrorCode) result);
        }

        protected TidalErrorCode logOutInBackground(Void... params) {
            // SUCCESS is the default. Only a TidalException from logout changes it, to that
            // exception's error enum; other exceptions are not caught here.
            TidalErrorCode ret = TidalErrorCode.SUCCESS;

            try {
                tidalSdk.logout();
            } catch (TidalException e) {
                ret = e.getErrorEnum();
            }
            return ret;
        }

        protected void onLogOutResult(TidalErrorCode result) {
            // Runs on the main thread after the work. On success, the stored TIDAL username,
            // password and two My Music view choices are overwritten with null before the success
            // broadcast goes out.
            if (result == TidalErrorCode.SUCCESS) {
                PreferenceStore storage = PreferenceStore.getInstance(
                        getApplicationContext());
                storage.putString("tidal_username", null);
                storage.putString("tidal_password", null);
                storage.putString("MyMusicSelectedTab", null);
                storage.putString("MyMusicIsOwnPlaylists", null);

                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.tidal.log_out_success");
                // The result reaches the activity as a broadcast, so if the activity is paused at
                // that moment the message is queued and handled on resume.
                localBroadcastManager.sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.tidal.log_out_fail");
                localBroadcastManager.sendBroadcast(intent);
            }

        }
    }
}
