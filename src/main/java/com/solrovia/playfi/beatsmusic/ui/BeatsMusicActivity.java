package com.solrovia.playfi.beatsmusic.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.controller.MediaItem;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.PlayFiAppCompatActivityWithMasterVolume;
import com.solrovia.playfi.beatsmusic.BeatsManager;
import com.solrovia.playfi.beatsmusic.ui.browse.ActivityContentsFragment;
import com.solrovia.playfi.beatsmusic.ui.browse.CuratorContentsFragment;
import com.solrovia.playfi.beatsmusic.ui.browse.FindItFragment;
import com.solrovia.playfi.beatsmusic.ui.highlights.HighlightsFragment;
import com.solrovia.playfi.beatsmusic.ui.justforyou.JustForYouFragment;
import com.solrovia.playfi.beatsmusic.ui.library.MyLibraryFragment;
import com.solrovia.playfi.beatsmusic.ui.library.UserLibAlbumContentsFragment;
import com.solrovia.playfi.beatsmusic.ui.library.UserLibArtistContentsFragment;
import com.solrovia.playfi.beatsmusic.ui.login.BeatsIconLoadingFragment;
import com.solrovia.playfi.beatsmusic.ui.login.LoginFragment;
import com.solrovia.playfi.beatsmusic.ui.login.RenewSubscriptionFragment;
import com.solrovia.playfi.beatsmusic.ui.playback.BeatsTrackPlaybackFragment;
import com.solrovia.playfi.beatsmusic.ui.playlists.MyPlaylistsFragment;
import com.solrovia.playfi.beatsmusic.ui.search.BeatsAlbumsSearchFragment;
import com.solrovia.playfi.beatsmusic.ui.search.BeatsArtistContentsFragment;
import com.solrovia.playfi.beatsmusic.ui.search.BeatsArtistsSearchFragment;
import com.solrovia.playfi.beatsmusic.ui.search.BeatsGenresSearchFragment;
import com.solrovia.playfi.beatsmusic.ui.search.BeatsPlaylistsSearchFragment;
import com.solrovia.playfi.beatsmusic.ui.search.SearchFragment2;
import com.solrovia.playfi.beatsmusic.ui.settings.BeatsSettingsFragment;
import com.solrovia.playfi.sdk.beatsmusic.BeatsException;
import com.solrovia.playfi.sdk.beatsmusic.BeatsMusicManager;
import com.solrovia.playfi.sdk.beatsmusic.BeatsResult;
import com.solrovia.playfi.sdk.controller.PreferenceStore;
import com.solrovia.playfi.widget.SearchableFragment;
import com.polk.playfi.R;

import java.util.ArrayList;

/**
 * This activity is responsible for replacing fragments.
 */
public class BeatsMusicActivity extends PlayFiAppCompatActivityWithMasterVolume {

    // Stores a pointer to the fragment manager so that we don't have to obtain it repeatedly
    private FragmentManager fragmentManager;

    // Stores a pointer to the BeatsMusicManager so that we don't have to obtain it repeatedly
    private BeatsMusicManager beatsSdk;

    /**
     * The single receiver that handles every navigation and login action. It is registered at the
     * end of onCreate and unregistered in onDestroy, so it lives exactly as long as the activity.
     */
    private BroadcastReceiver actionReceiver;
    /**
     * Used both to register actionReceiver and to re-send queued intents from onResume, so
     * replayed intents come back through the same receiver.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * True only between onResume and onPause. While it is false, actionReceiver queues intents
     * instead of acting on them, so no fragment transaction is started while the activity is not
     * resumed.
     */
    private boolean resumed;
    /**
     * Intents held back while paused, kept in arrival order and with duplicates. onResume re-sends
     * them in that order and then empties the list.
     */
    private ArrayList<Intent> pendingIntents = new ArrayList<>();

    @Override
    protected boolean isServiceRootActivated() {
        return true;
    }

    @Override
    protected String getServiceRootActivityKey() {
        // The key is whatever class name ApplicationSingleton has registered for
        // ServiceType.BEATS, so it always matches the service type returned by getCurrentService
        // below.
        return ApplicationSingleton.getInstance().getActivityClassName(ApplicationSingleton.ServiceType.BEATS);
    }

    @Override
    protected ApplicationSingleton.ServiceType getCurrentService() {
        return ApplicationSingleton.ServiceType.BEATS;
    }

    @Override
    protected void closeNowPlayingUIIfNeeded() {
        super.closeNowPlayingUIIfNeeded();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_activity);

        beatsSdk = BeatsMusicManager.getInstance();
        // Failing to initialize the SDK is fatal. The checked BeatsException becomes a
        // RuntimeException, so onCreate never goes on to build the UI or register the receiver
        // with an uninitialized SDK.
        try {
            beatsSdk.init(getApplicationContext());
        } catch (BeatsException e) {
            throw new RuntimeException("Failed to initialize Beats Music SDK");
        }

        // Set the Beats Music icon in the Action Bar and remove the activity name
        getSupportActionBar().setIcon(R.drawable.beats_ab_main_icon);
        getSupportActionBar().setTitle("");

        // This must be cached before onPermissionsGranted runs below, because showFragment reads
        // fragmentManager straight away.
        fragmentManager = getSupportFragmentManager();

        // If this activity is being created for the first time and is not launched externally then we should present
        // the Beats login screen
        if (savedInstanceState == null && !getIntent().getBooleanExtra("com.solrovia.playfi.extra.launched_externally", false)) {
            // Pushes LoginFragment as the first back-stack entry. When the activity is recreated
            // (savedInstanceState is non-null), the FragmentManager restores its own back stack,
            // so pushing again would stack a second login screen. An external launch skips this
            // step; onResumeFragments shows playback instead.
            onPermissionsGranted();
        }

        // Register for local broadcast actions so that Fragments can perform actions in this Activity
        IntentFilter broadcastFilter = new IntentFilter();
        // This list must stay in step with the branches in onReceive. An action listed here
        // without a branch is received and ignored, and a branch whose action is missing here is
        // never reached.
        broadcastFilter.addAction("com.solrovia.playfi.beatsmusic.login_fail");
        broadcastFilter.addAction("com.solrovia.playfi.beatsmusic.login_progress");
        broadcastFilter.addAction("com.solrovia.playfi.beatsmusic.login_success");
        broadcastFilter.addAction("com.solrovia.playfi.beatsmusic.change_login");
        broadcastFilter.addAction("com.solrovia.playfi.beatsmusic.settings_fragment");
        broadcastFilter.addAction("com.solrovia.playfi.beatsmusic.log_out");
        broadcastFilter.addAction("com.solrovia.playfi.beatsmusic.my_playlists_fragment");
        broadcastFilter.addAction("com.solrovia.playfi.beatsmusic.playlist_contents_fragment");
        broadcastFilter.addAction("com.solrovia.playfi.beatsmusic.my_library_fragment");
        broadcastFilter.addAction("com.solrovia.playfi.beatsmusic.album_contents_fragment");
        broadcastFilter.addAction("com.solrovia.playfi.beatsmusic.find_it_fragment");
        broadcastFilter.addAction("com.solrovia.playfi.beatsmusic.activity_playlists_fragment");
        broadcastFilter.addAction("com.solrovia.playfi.beatsmusic.curator_playlists_fragment");
        broadcastFilter.addAction("com.solrovia.playfi.beatsmusic.genre_playlists_fragment");
        broadcastFilter.addAction("com.solrovia.playfi.beatsmusic.highlights_fragment");
        broadcastFilter.addAction("com.solrovia.playfi.beatsmusic.just_for_you_fragment");
        broadcastFilter.addAction("com.solrovia.playfi.beatsmusic.user_library_artist_contents_fragment");
        broadcastFilter.addAction("com.solrovia.playfi.beatsmusic.search_fragment");
        broadcastFilter.addAction("com.solrovia.playfi.beatsmusic.artist_contents_fragment");
        broadcastFilter.addAction("com.solrovia.playfi.beatsmusic.search_genres_fragment");
        broadcastFilter.addAction("com.solrovia.playfi.beatsmusic.search_artists_fragment");
        broadcastFilter.addAction("com.solrovia.playfi.beatsmusic.search_albums_fragment");
        broadcastFilter.addAction("com.solrovia.playfi.beatsmusic.search_playlists_fragment");
        broadcastFilter.addAction("com.solrovia.playfi.beatsmusic.user_library_album_contents_fragment");
        broadcastFilter.addAction("com.solrovia.playfi.beatsmusic.track_playback_fragment");

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Dispatches on the action string through one if/else chain. Each branch reads its extras
        // and calls the matching activity method, which in most cases pushes a new fragment.
        actionReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // Queue broadcasts received while paused; they are re-sent in onResume
                if (!resumed) {
                    // The same Intent object is stored and later re-sent unchanged, so it is
                    // handled exactly as if it had arrived while resumed.
                    pendingIntents.add(intent);
                    return;
                }
                // The action is never null here, because the filter only delivers intents whose
                // action is one of the registered strings.
                String action = intent.getAction();
                if (action.equals("com.solrovia.playfi.beatsmusic.login_fail")) {
                    // If the extra is absent, result is null. onLoginFailed then takes its toast
                    // branch, because null never equals PLAYFI_BEATS_INVALID_CREDENTIAL.
                    BeatsResult result = (BeatsResult)intent.getSerializableExtra("login_fail_error_code");
                    BeatsMusicActivity.this.onLoginFailed(result);
                } else if (action.equals("com.solrovia.playfi.beatsmusic.login_progress")) {
                    // Despite the method name, this only pushes the loading fragment.
                    // onLoginSuccess or onLoginFailed later pops that entry first.
                    BeatsMusicActivity.this.startSpeakerSearch();
                } else if (action.equals("com.solrovia.playfi.beatsmusic.login_success")) {
                    String username = intent.getStringExtra("com.solrovia.playfi.beatsmusic.extra.username");
                    String password = intent.getStringExtra("com.solrovia.playfi.beatsmusic.extra.password");
                    // The credentials go to onLoginSuccess, which persists them before deciding
                    // which screen comes next.
                    BeatsMusicActivity.this.onLoginSuccess(username, password);
                } else if (action.equals("com.solrovia.playfi.beatsmusic.change_login")) {
                    BeatsMusicActivity.this.resetLoginFragment();
                } else if (action.equals("com.solrovia.playfi.beatsmusic.settings_fragment")) {
                    BeatsMusicActivity.this.openSettings();
                } else if (action.equals("com.solrovia.playfi.beatsmusic.log_out")) {
                    BeatsMusicActivity.this.logOut();
                } else if (action.equals("com.solrovia.playfi.beatsmusic.my_playlists_fragment")) {
                    BeatsMusicActivity.this.openMyPlaylists();
                } else if (action.equals("com.solrovia.playfi.beatsmusic.playlist_contents_fragment")) {
                    // Missing extras fall back to defaults: the strings become null, totalTracks
                    // and totalSubscribers become 0, and searchDisabled becomes false.
                    String playlistId = intent.getStringExtra("com.solrovia.playfi.beatsmusic.extra.playlist_id");
                    String playlistName = intent.getStringExtra("com.solrovia.playfi.beatsmusic.extra.playlist_name");
                    String durationHhmmss = intent.getStringExtra("com.solrovia.playfi.beatsmusic.extra.duration_hhmmss");
                    boolean searchDisabled = intent.getBooleanExtra("com.solrovia.playfi.beatsmusic.extra.search_disabled", false);
                    int totalTracks = intent.getIntExtra("com.solrovia.playfi.beatsmusic.extra.total_tracks", 0);
                    int totalSubscribers = intent.getIntExtra("com.solrovia.playfi.beatsmusic.extra.total_subscribers", 0);
                    BeatsMusicActivity.this.openPlaylistContents(playlistId, playlistName, durationHhmmss, totalTracks, totalSubscribers, searchDisabled);
                } else if (action.equals("com.solrovia.playfi.beatsmusic.my_library_fragment")) {
                    BeatsMusicActivity.this.openMyLibrary();
                } else if (action.equals("com.solrovia.playfi.beatsmusic.album_contents_fragment") || action.equals("com.solrovia.playfi.beatsmusic.user_library_album_contents_fragment")) {
                    // One branch serves both album actions, and this flag picks the fragment
                    // class. For example, user_library_album_contents_fragment gives true, which
                    // yields UserLibAlbumContentsFragment tagged "UserLibAlbumContentsFragment".
                    // album_contents_fragment gives false and a BeatsAlbumContentsFragment tagged
                    // "AlbumContentsFragment".
                    boolean userLibrary = action.equals("com.solrovia.playfi.beatsmusic.user_library_album_contents_fragment");
                    String albumId = intent.getStringExtra("com.solrovia.playfi.beatsmusic.extra.album_id");
                    String albumName = intent.getStringExtra("com.solrovia.playfi.beatsmusic.extra.album_name");
                    String durationHhmmss = intent.getStringExtra("com.solrovia.playfi.beatsmusic.extra.duration_hhmmss");
                    String labelName = intent.getStringExtra("com.solrovia.playfi.beatsmusic.extra.album_label_name");
                    boolean searchDisabled = intent.getBooleanExtra("com.solrovia.playfi.beatsmusic.extra.search_disabled", false);
                    int totalTracks = intent.getIntExtra("com.solrovia.playfi.beatsmusic.extra.total_tracks", 0);
                    BeatsMusicActivity.this.openAlbumContents(albumId, albumName, durationHhmmss, labelName, totalTracks, userLibrary, searchDisabled);
                } else if (action.equals("com.solrovia.playfi.beatsmusic.user_library_artist_contents_fragment") || action.equals("com.solrovia.playfi.beatsmusic.artist_contents_fragment")) {
                    // The artist branch works the same way: the user-library action selects
                    // UserLibArtistContentsFragment, and any other artist action selects
                    // BeatsArtistContentsFragment.
                    boolean userLibrary = action.equals("com.solrovia.playfi.beatsmusic.user_library_artist_contents_fragment");
                    String artistId = intent.getStringExtra("com.solrovia.playfi.beatsmusic.extra.artist_id");
                    String artistName = intent.getStringExtra("com.solrovia.playfi.beatsmusic.extra.artist_name");
                    boolean searchDisabled = intent.getBooleanExtra("com.solrovia.playfi.beatsmusic.extra.search_disabled", false);
                    BeatsMusicActivity.this.openArtistContents(artistId, artistName, userLibrary, searchDisabled);
                } else if (action.equals("com.solrovia.playfi.beatsmusic.find_it_fragment")) {
                    BeatsMusicActivity.this.openFindIt();
                } else if (action.equals("com.solrovia.playfi.beatsmusic.activity_playlists_fragment")) {
                    String activityId = intent.getStringExtra("com.solrovia.playfi.beatsmusic.extra.activity_id");
                    String activityName = intent.getStringExtra("com.solrovia.playfi.beatsmusic.extra.activity_name");
                    BeatsMusicActivity.this.openActivityContents(activityId, activityName);
                } else if (action.equals("com.solrovia.playfi.beatsmusic.curator_playlists_fragment")) {
                    String curatorId = intent.getStringExtra("com.solrovia.playfi.beatsmusic.extra.curator_id");
                    String curatorName = intent.getStringExtra("com.solrovia.playfi.beatsmusic.extra.curator_name");
                    // The counts default to 0 when the sender leaves them out, and that 0 is
                    // passed on unchanged into the fragment arguments.
                    int playlistCount = intent.getIntExtra("com.solrovia.playfi.beatsmusic.extra.playlist_count", 0);
                    int totalSubscribers = intent.getIntExtra("com.solrovia.playfi.beatsmusic.extra.total_subscribers", 0);
                    BeatsMusicActivity.this.openCuratorContents(curatorId, curatorName, playlistCount, totalSubscribers);
                } else if (action.equals("com.solrovia.playfi.beatsmusic.genre_playlists_fragment")) {
                    String genreId = intent.getStringExtra("com.solrovia.playfi.beatsmusic.extra.genre_id");
                    String genreName = intent.getStringExtra("com.solrovia.playfi.beatsmusic.extra.genre_name");
                    int playlistCount = intent.getIntExtra("com.solrovia.playfi.beatsmusic.extra.playlist_count", 0);
                    int totalSubscribers = intent.getIntExtra("com.solrovia.playfi.beatsmusic.extra.total_subscribers", 0);
                    boolean searchDisabled = intent.getBooleanExtra("com.solrovia.playfi.beatsmusic.extra.search_disabled", false);
                    // This is the only browse branch besides playlists, albums and artists that
                    // also forwards the search_disabled flag.
                    BeatsMusicActivity.this.openGenreContents(genreId, genreName, playlistCount, totalSubscribers, searchDisabled);
                } else if (action.equals("com.solrovia.playfi.beatsmusic.highlights_fragment")) {
                    BeatsMusicActivity.this.openHighlights();
                } else if (action.equals("com.solrovia.playfi.beatsmusic.just_for_you_fragment")) {
                    BeatsMusicActivity.this.openJustForYou();
                } else if (action.equals("com.solrovia.playfi.beatsmusic.search_fragment")) {
                    BeatsMusicActivity.this.openSearch();
                } else if (action.equals("com.solrovia.playfi.beatsmusic.search_genres_fragment")) {
                    // The query may be null if the extra is absent; it is passed through to the
                    // search-result fragment as is.
                    String query = intent.getStringExtra("com.solrovia.playfi.beatsmusic.extra.search_query");
                    BeatsMusicActivity.this.openSearchGenres(query);
                } else if (action.equals("com.solrovia.playfi.beatsmusic.search_artists_fragment")) {
                    String query = intent.getStringExtra("com.solrovia.playfi.beatsmusic.extra.search_query");
                    BeatsMusicActivity.this.openSearchArtists(query);
                } else if (action.equals("com.solrovia.playfi.beatsmusic.search_albums_fragment")) {
                    String query = intent.getStringExtra("com.solrovia.playfi.beatsmusic.extra.search_query");
                    BeatsMusicActivity.this.openSearchAlbums(query);
                } else if (action.equals("com.solrovia.playfi.beatsmusic.search_playlists_fragment")) {
                    String query = intent.getStringExtra("com.solrovia.playfi.beatsmusic.extra.search_query");
                    BeatsMusicActivity.this.openSearchPlaylists(query);
                } else if (action.equals("com.solrovia.playfi.beatsmusic.track_playback_fragment")) {
                    // The track id, name and artist are forwarded to openTrackPlayback, which also
                    // hides the now-playing button before pushing the playback screen.
                    String trackId = intent.getStringExtra("com.solrovia.playfi.beatsmusic.extra.track_id");
                    String trackName = intent.getStringExtra("com.solrovia.playfi.beatsmusic.extra.track_name");
                    String artistName = intent.getStringExtra("com.solrovia.playfi.beatsmusic.extra.artist_name");
                    BeatsMusicActivity.this.openTrackPlayback(trackId, trackName, artistName);
                }
            }
        };
        // Registered only after the receiver object exists. From here on, any of the filtered
        // actions sent inside this process reaches onReceive.
        localBroadcastManager.registerReceiver(actionReceiver, broadcastFilter);

    }

    /**
     * Every screen change goes through here, and each call adds exactly one back-stack entry named
     * by tag. Before the replace it looks up the fragment being covered. If that fragment is a
     * SearchableFragment reporting isPaused, its search view is removed from the action bar so the
     * field does not stay visible over the new screen.
     */
    private void showFragment(Fragment fragment, String tag) {
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        if (backStackEntryCount > 0) {
            // This relies on each entry's name equalling its fragment tag, which holds because
            // addToBackStack below uses the same tag as replace.
            String previousFragmentTag = fragmentManager.getBackStackEntryAt(backStackEntryCount - 1).getName();
            Fragment previousFragment = fragmentManager.findFragmentByTag(previousFragmentTag);
            // Hide the search view of the fragment being replaced from the action bar
            if ((previousFragment instanceof SearchableFragment) && ((SearchableFragment)previousFragment).isPaused()) {
                View customView = getSupportActionBar().getCustomView();
                if (customView instanceof SearchView) {
                    ((SearchView)customView).clearFocus();
                }
                getSupportActionBar().setDisplayShowCustomEnabled(false);
            }
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // replace removes the fragment currently in the container; popping the back-stack entry
        // brings it back.
        transaction.replace(R.id.fragment_container, fragment, tag);
        transaction.addToBackStack(tag);
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        // commit is asynchronous, and the support library throws if it is called after state has
        // been saved. This is why the receiver queues intents while the activity is not resumed.
        transaction.commit();
    }

    private void onPermissionsGranted() {
        // The tag "LoginFragment" is looked up by exact string in onBackPressed and
        // resetLoginFragment, so it must not change.
        showFragment(new LoginFragment(), "LoginFragment");
    }

    private void onPermissionsDenied() {
        // Pushed from onLoginSuccess once the SDK reports availability; it becomes the screen
        // shown after a successful login.
        showFragment(new MainMenuFragment(), "MainMenuFragment");
    }

    private void onRationaleDeclined() {
        // The tag "LoadingProgressFragment" differs from the class name, and onBackPressed matches
        // this exact string to cancel an in-progress login.
        showFragment(new BeatsIconLoadingFragment(), "LoadingProgressFragment");
    }

    private void openRenewSubscription() {
        // The tag "RenewSubscriptionFragment" is matched in onBackPressed, which resets the login
        // form when this screen is left.
        showFragment(new RenewSubscriptionFragment(), "RenewSubscriptionFragment");
    }

    private void showSettingsFragment() {
        showFragment(new BeatsSettingsFragment(), "SettingsFragment");
    }

    private void showMyPlaylistsFragment() {
        showFragment(new MyPlaylistsFragment(), "MyPlaylistsFragment");
    }

    private void showMyLibraryFragment() {
        showFragment(new MyLibraryFragment(), "MyLibraryFragment");
    }

    private void showFindItFragment() {
        showFragment(new FindItFragment(), "FindItFragment");
    }

    /**
     * Repacks the broadcast extras into fragment arguments under the same keys, so the fragment
     * reads the same names the sender used. The arguments survive fragment recreation, unlike
     * constructor parameters.
     */
    private void showPlaylistContents(String playlistId, String playlistName, String durationHhmmss, int totalTracks, int totalSubscribers, boolean searchDisabled) {
        PlaylistContentsFragment2 playlistContentsFragment = new PlaylistContentsFragment2();
        Bundle args = new Bundle();
        args.putString("com.solrovia.playfi.beatsmusic.extra.playlist_id", playlistId);
        args.putString("com.solrovia.playfi.beatsmusic.extra.playlist_name", playlistName);
        args.putString("com.solrovia.playfi.beatsmusic.extra.duration_hhmmss", durationHhmmss);
        args.putInt("com.solrovia.playfi.beatsmusic.extra.total_tracks", totalTracks);
        args.putInt("com.solrovia.playfi.beatsmusic.extra.total_subscribers", totalSubscribers);
        args.putBoolean("com.solrovia.playfi.beatsmusic.extra.search_disabled", searchDisabled);
        playlistContentsFragment.setArguments(args);
        showFragment(playlistContentsFragment, "PlaylistContentsFragment");
    }

    /**
     * Both album variants get an identical argument bundle; only the class and the back-stack tag
     * depend on userLibrary.
     */
    private void showAlbumContents(String albumId, String albumName, String durationHhmmss, String albumLabelName, int totalTracks, boolean userLibrary, boolean searchDisabled) {
        Fragment albumContentsFragment;
        String tag;
        if (userLibrary) {
            albumContentsFragment = new UserLibAlbumContentsFragment();
            tag = "UserLibAlbumContentsFragment";
        } else {
            albumContentsFragment = new BeatsAlbumContentsFragment();
            tag = "AlbumContentsFragment";
        }
        Bundle args = new Bundle();
        args.putString("com.solrovia.playfi.beatsmusic.extra.album_id", albumId);
        args.putString("com.solrovia.playfi.beatsmusic.extra.album_name", albumName);
        args.putString("com.solrovia.playfi.beatsmusic.extra.duration_hhmmss", durationHhmmss);
        args.putString("com.solrovia.playfi.beatsmusic.extra.album_label_name", albumLabelName);
        args.putInt("com.solrovia.playfi.beatsmusic.extra.total_tracks", totalTracks);
        args.putBoolean("com.solrovia.playfi.beatsmusic.extra.search_disabled", searchDisabled);
        albumContentsFragment.setArguments(args);
        showFragment(albumContentsFragment, tag);
    }

    /**
     * Mirrors showAlbumContents: userLibrary selects the class and the tag, and both variants
     * receive the id, name and search_disabled arguments.
     */
    private void showArtistContents(String artistId, String artistName, boolean userLibrary, boolean searchDisabled) {
        Fragment artistContentsFragment;
        String tag;
        if (userLibrary) {
            artistContentsFragment = new UserLibArtistContentsFragment();
            tag = "UserLibArtistContentsFragment";
        } else {
            artistContentsFragment = new BeatsArtistContentsFragment();
            tag = "ArtistContentsFragment";
        }
        Bundle args = new Bundle();
        args.putString("com.solrovia.playfi.beatsmusic.extra.artist_id", artistId);
        args.putString("com.solrovia.playfi.beatsmusic.extra.artist_name", artistName);
        args.putBoolean("com.solrovia.playfi.beatsmusic.extra.search_disabled", searchDisabled);
        artistContentsFragment.setArguments(args);
        showFragment(artistContentsFragment, tag);
    }

    /**
     * This fragment gets only the id and the name; there are no counts or search flag.
     */
    private void showActivityContents(String activityId, String activityName) {
        ActivityContentsFragment activityContentsFragment = new ActivityContentsFragment();
        Bundle args = new Bundle();
        args.putString("com.solrovia.playfi.beatsmusic.extra.activity_id", activityId);
        args.putString("com.solrovia.playfi.beatsmusic.extra.activity_name", activityName);
        activityContentsFragment.setArguments(args);
        showFragment(activityContentsFragment, "ActivityContentsFragment");
    }

    /**
     * Receives both counts as int arguments. The receiver has already turned missing counts into
     * 0.
     */
    private void showCuratorContents(String curatorId, String curatorName, int playlistCount, int totalSubscribers) {
        CuratorContentsFragment curatorContentsFragment = new CuratorContentsFragment();
        Bundle args = new Bundle();
        args.putString("com.solrovia.playfi.beatsmusic.extra.curator_id", curatorId);
        args.putString("com.solrovia.playfi.beatsmusic.extra.curator_name", curatorName);
        args.putInt("com.solrovia.playfi.beatsmusic.extra.total_subscribers", totalSubscribers);
        args.putInt("com.solrovia.playfi.beatsmusic.extra.playlist_count", playlistCount);
        curatorContentsFragment.setArguments(args);
        showFragment(curatorContentsFragment, "CuratorContentsFragment");
    }

    /**
     * Shares the curator argument keys and adds search_disabled; it is tagged
     * "GenreContentsFragment".
     */
    private void showGenreContents(String genreId, String genreName, int playlistCount, int totalSubscribers, boolean searchDisabled) {
        BeatsGenreContentsFragment genreContentsFragment = new BeatsGenreContentsFragment();
        Bundle args = new Bundle();
        args.putString("com.solrovia.playfi.beatsmusic.extra.genre_id", genreId);
        args.putString("com.solrovia.playfi.beatsmusic.extra.genre_name", genreName);
        args.putInt("com.solrovia.playfi.beatsmusic.extra.total_subscribers", totalSubscribers);
        args.putInt("com.solrovia.playfi.beatsmusic.extra.playlist_count", playlistCount);
        args.putBoolean("com.solrovia.playfi.beatsmusic.extra.search_disabled", searchDisabled);
        genreContentsFragment.setArguments(args);
        showFragment(genreContentsFragment, "GenreContentsFragment");
    }

    /**
     * The screens with no arguments are pushed directly, with no separate show* step.
     */
    private void openHighlights() {
        showFragment(new HighlightsFragment(), "HighlightsFragment");
    }

    private void openJustForYou() {
        showFragment(new JustForYouFragment(), "JustForYouFragment");
    }

    private void openSearch() {
        showFragment(new SearchFragment2(), "SearchFragment");
    }

    /**
     * Each search-result fragment gets the same single query argument. Each uses its own tag, so
     * several result screens can sit on the back stack at once.
     */
    private void showSearchGenreResults(String query) {
        BeatsGenresSearchFragment searchResultsFragment = new BeatsGenresSearchFragment();
        Bundle args = new Bundle();
        args.putString("com.solrovia.playfi.beatsmusic.extra.search_query", query);
        searchResultsFragment.setArguments(args);
        showFragment(searchResultsFragment, "SearchGenreResultFragment");
    }

    private void showSearchArtistResults(String query) {
        BeatsArtistsSearchFragment searchResultsFragment = new BeatsArtistsSearchFragment();
        Bundle args = new Bundle();
        args.putString("com.solrovia.playfi.beatsmusic.extra.search_query", query);
        searchResultsFragment.setArguments(args);
        showFragment(searchResultsFragment, "SearchArtistResultFragment");
    }

    private void showSearchAlbumResults(String query) {
        BeatsAlbumsSearchFragment searchResultsFragment = new BeatsAlbumsSearchFragment();
        Bundle args = new Bundle();
        args.putString("com.solrovia.playfi.beatsmusic.extra.search_query", query);
        searchResultsFragment.setArguments(args);
        showFragment(searchResultsFragment, "SearchAlbumResultFragment");
    }

    private void showSearchPlaylistResults(String query) {
        BeatsPlaylistsSearchFragment searchResultsFragment = new BeatsPlaylistsSearchFragment();
        Bundle args = new Bundle();
        args.putString("com.solrovia.playfi.beatsmusic.extra.search_query", query);
        searchResultsFragment.setArguments(args);
        showFragment(searchResultsFragment, "SearchPlaylistResultFragment");
    }

    /**
     * Hides the now-playing button before the playback screen is pushed. onBackPressed calls
     * refreshState when this "TrackPlaybackFragment" entry is popped.
     */
    private void showTrackPlayback(String trackId, String trackName, String artistName) {
        hideNowPlayingButton();
        BeatsTrackPlaybackFragment trackPlaybackFragment = new BeatsTrackPlaybackFragment();
        Bundle args = new Bundle();
        args.putString("com.solrovia.playfi.beatsmusic.extra.track_id", trackId);
        args.putString("com.solrovia.playfi.beatsmusic.extra.track_name", trackName);
        args.putString("com.solrovia.playfi.beatsmusic.extra.artist_name", artistName);
        trackPlaybackFragment.setArguments(args);
        showFragment(trackPlaybackFragment, "TrackPlaybackFragment");
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes onResumeFragments read the new intent's
        // launched_externally flag; otherwise getIntent would still return the original launch
        // intent.
        setIntent(intent);
    }

    /**
     * Pops one screen per press while the stack holds more than one entry; with one or none, the
     * press goes to the base class. The top entry's tag decides any extra work done before the
     * pop.
     */
    @Override
    public void onBackPressed() {
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        if (backStackEntryCount > 1) {
            String tag = fragmentManager.getBackStackEntryAt(backStackEntryCount - 1).getName();
            Fragment fragment = fragmentManager.findFragmentByTag(tag);
            if (fragment instanceof SearchableFragment) {
                SearchableFragment fragmentWithSearchSupport = (SearchableFragment)fragment;
                // A searchable fragment that is not ready swallows the press entirely, and nothing
                // is popped.
                if (!fragmentWithSearchSupport.isReady()) {
                    return;
                }
                if (fragmentWithSearchSupport.isPaused()) {
                    getSupportActionBar().setDisplayShowCustomEnabled(false);
                }
                // The immediate pop updates the stack synchronously, so the next press sees the
                // new top entry.
                fragmentManager.popBackStackImmediate();
            } else if (tag.equals("LoadingProgressFragment")) {
                // Precondition: a "LoginFragment" entry is below the loading screen, which holds
                // when the loading screen was pushed during a login. The login in progress is
                // cancelled before its loading screen is removed.
                LoginFragment loginFragment = (LoginFragment)fragmentManager.findFragmentByTag("LoginFragment");
                loginFragment.cancelLogin();
                fragmentManager.popBackStackImmediate();
                // For an automatic login, backing out of the loading screen also leaves this activity
                if (loginFragment.isAutoLogin()) {
                    // For an automatic login, the second pop removes the login entry as well and
                    // the activity finishes, so the user never lands on the login form.
                    fragmentManager.popBackStackImmediate();
                    finish();
                }
            } else if (tag.equals("RenewSubscriptionFragment")) {
                LoginFragment loginFragment = (LoginFragment)fragmentManager.findFragmentByTag("LoginFragment");
                // Leaving the renew screen returns to a login form that ignores saved credentials
                // and has empty fields.
                loginFragment.setIgnoreSavedLogin();
                loginFragment.clearFields();
                fragmentManager.popBackStackImmediate();
            } else if (tag.equals("TrackPlaybackFragment")) {
                // refreshState runs before the playback entry is removed, while that fragment is
                // still on top.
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

    /**
     * Runs once fragments are resumed, so the playback fragment can be committed here. For
     * example, on an external launch onCreate skips login, this pushes playback, and the flag is
     * then cleared on the held intent so later resumes do not push it again.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        Intent intent = getIntent();
        if (intent.getBooleanExtra("com.solrovia.playfi.extra.launched_externally", false)) {
            showTrackPlaybackIfNeeded();
            // Clearing the flag on the same Intent object that getIntent returns is what stops the
            // next onResumeFragments from repeating the navigation.
            intent.putExtra("com.solrovia.playfi.extra.launched_externally", false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // resumed is set before the replay, so re-sent intents reach the dispatch branches instead
        // of being queued again.
        resumed = true;
        // Deliver the broadcasts that arrived while paused
        for (Intent intent : pendingIntents) {
            localBroadcastManager.sendBroadcast(intent);
        }
        // Clearing after the loop keeps each queued intent delivered once.
        // LocalBroadcastManager.sendBroadcast posts delivery for later rather than calling the
        // receiver inside the loop.
        pendingIntents.clear();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // From this point until the next onResume, incoming broadcasts are queued.
        resumed = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate, so the receiver cannot act on this activity after
        // it is destroyed.
        localBroadcastManager.unregisterReceiver(actionReceiver);
    }

    /**
     * Persists the credentials under "beats_username" and "beats_password", the keys that logOut
     * clears, then pops the loading entry. If isAvailable returns true, the login entry is popped
     * as well and MainMenuFragment is pushed: [Login, Loading] becomes [MainMenuFragment].
     * Otherwise RenewSubscriptionFragment goes on top of the login screen: [Login,
     * RenewSubscriptionFragment]. The pops are asynchronous but are queued ahead of the following
     * commit, so they run in order.
     */
    public void onLoginSuccess(String username, String password) {
        // Store the username and password upon successful login
        PreferenceStore preferences = PreferenceStore.getInstance(this);
        preferences.putString("beats_username", username);
        preferences.putString("beats_password", password);

        // Dismiss the loading icon fragment
        fragmentManager.popBackStack();

        boolean hasStreamingPermission = false;
        try {
            hasStreamingPermission = beatsSdk.isAvailable();
        } catch (BeatsException e) {
            e.printStackTrace();
        }
        if(hasStreamingPermission) {
            fragmentManager.popBackStack();
            onPermissionsDenied();
        } else {
            openRenewSubscription();
        }
    }

    /**
     * Reached through the login_progress broadcast. The loading entry it pushes is the one that
     * onLoginSuccess and onLoginFailed pop first.
     */
    public void startSpeakerSearch() {
        // always go to loading screen
        onRationaleDeclined();
    }

    /**
     * Pops the loading entry, which leaves the login form on top. Only
     * PLAYFI_BEATS_INVALID_CREDENTIAL shows the dialog; any other result, including null, shows a
     * generic toast.
     */
    public void onLoginFailed(BeatsResult result) {

        // Dismiss the loading icon fragment
        fragmentManager.popBackStack();

        if (result == BeatsResult.PLAYFI_BEATS_INVALID_CREDENTIAL) {
            showLoginFailedDialog();
        } else {
            Toast.makeText(this, "Internal Failure, Login Failed", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Pushes the playback screen for the active zone's current track unless playback is already
     * the top entry, so repeated external launches do not stack duplicate playback screens. The
     * track name and artist come from the MediaItem returned by PlayerManager.
     */
    private void showTrackPlaybackIfNeeded() {
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        boolean needToNavigate;
        // The count check comes first, so getBackStackEntryAt is never called with -1. For
        // example, an empty stack gives count 0 and needToNavigate becomes true.
        if (backStackEntryCount <= 0 || !fragmentManager.getBackStackEntryAt(backStackEntryCount - 1).getName().equals("TrackPlaybackFragment")) {
            needToNavigate = true;
        } else {
            needToNavigate = false;
        }

        if (needToNavigate) {
            MediaItem playing = PlayerManager.getInstance().getCurrentTrack(ApplicationSingleton.getInstance().getActiveZone());
            showTrackPlayback("trackId", playing.getSongName(), playing.getArtistName());
        }
    }

    /**
     * The dialog cannot be cancelled by touching outside it. The key listener swallows the search
     * key and dismisses on back, and the OK button's empty listener still closes the dialog,
     * because AlertDialog buttons dismiss it by default.
     */
    private void showLoginFailedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface di, int i, KeyEvent ke) {
                int keyCode = i;
                boolean keyHandled = false;
                switch (keyCode) {
                    // Consuming the search key keeps the key from being handled anywhere else
                    // while the dialog is open.
                    case KeyEvent.KEYCODE_SEARCH:
                        keyHandled = true;
                        break;
                    case KeyEvent.KEYCODE_BACK:
                        di.dismiss();
                        keyHandled = true;
                        break;
                    default:
                        break;
                }
                return keyHandled;
            }

        });
        builder.setTitle(R.string.Beats_Login_Failed_Title);
        builder.setMessage(R.string.Beats_Login_Failed_Message);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void resetLoginFragment() {
        // Reached through change_login. Precondition: a "LoginFragment" entry exists. The saved
        // login is ignored and the fields are cleared, while the asynchronous pop removes the
        // current top entry.
        LoginFragment loginFragment = (LoginFragment)fragmentManager.findFragmentByTag("LoginFragment");
        loginFragment.setIgnoreSavedLogin();
        fragmentManager.popBackStack();
        loginFragment.clearFields();
    }

    private void openSettings() {
        showSettingsFragment();
    }

    /**
     * Writes null to both credential keys, logs the SDK out and resets BeatsManager. It then pops
     * two entries and pushes the login screen. For example, [MainMenuFragment, SettingsFragment]
     * is emptied and becomes [LoginFragment].
     */
    private void logOut() {
        // Clear all persistent state related to the logged-in user
        PreferenceStore preferenceStore = PreferenceStore.getInstance(this);
        preferenceStore.putString("beats_username", null);
        preferenceStore.putString("beats_password", null);

        beatsSdk.logout();
        BeatsManager.getInstance().reset();

        // Remove the two topmost fragments and return to the login screen
        fragmentManager.popBackStack();
        fragmentManager.popBackStack();
        onPermissionsGranted();
    }

    /**
     * The open* methods are the entry points the receiver calls, and each forwards its arguments
     * unchanged to the matching show* method.
     */
    private void openMyPlaylists() {
        showMyPlaylistsFragment();
    }

    /**
     * The parameter order matches the receiver's call and the extras it read, including the
     * search_disabled flag.
     */
    private void openPlaylistContents(String playlistId, String playlistName, String durationHhmmss, int totalTracks, int totalSubscribers, boolean searchDisabled) {
        showPlaylistContents(playlistId, playlistName, durationHhmmss, totalTracks, totalSubscribers, searchDisabled);
    }

    private void openMyLibrary() {
        showMyLibraryFragment();
    }

    /**
     * userLibrary is passed through, so the album class and tag are chosen in showAlbumContents,
     * not here.
     */
    private void openAlbumContents(String albumId, String albumName, String durationHhmmss, String albumLabelName, int totalTracks, boolean userLibrary, boolean searchDisabled) {
        showAlbumContents(albumId, albumName, durationHhmmss, albumLabelName, totalTracks, userLibrary, searchDisabled);
    }

    /**
     * userLibrary is passed through to showArtistContents, which picks the user-library or catalog
     * artist fragment.
     */
    private void openArtistContents(String artistId, String artistName, boolean userLibrary, boolean searchDisabled) {
        showArtistContents(artistId, artistName, userLibrary, searchDisabled);
    }

    private void openFindIt() {
        showFindItFragment();
    }

    private void openActivityContents(String activityId, String activityName) {
        showActivityContents(activityId, activityName);
    }

    private void openCuratorContents(String curatorId, String curatorName, int playlistCount, int totalSubscribers) {
        showCuratorContents(curatorId, curatorName, playlistCount, totalSubscribers);
    }

    /**
     * The counts are forwarded exactly as the receiver read them, so a missing extra arrives here
     * as 0.
     */
    private void openGenreContents(String genreId, String genreName, int playlistCount, int totalSubscribers, boolean searchDisabled) {
        showGenreContents(genreId, genreName, playlistCount, totalSubscribers, searchDisabled);
    }

    private void openSearchGenres(String query) {
        showSearchGenreResults(query);
    }

    private void openSearchArtists(String query) {
        showSearchArtistResults(query);
    }

    private void openSearchAlbums(String query) {
        showSearchAlbumResults(query);
    }

    /**
     * The query is forwarded unchanged, including a null query when the extra was missing.
     */
    private void openSearchPlaylists(String query) {
        showSearchPlaylistResults(query);
    }

    /**
     * Going through showTrackPlayback means the now-playing button is hidden whenever playback is
     * opened from a broadcast.
     */
    private void openTrackPlayback(String trackId, String trackName, String artistName) {
        showTrackPlayback(trackId, trackName, artistName);
    }

}
