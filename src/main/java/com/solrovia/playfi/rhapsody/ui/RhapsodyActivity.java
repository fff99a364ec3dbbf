/*
 * An Android activity that hosts every Rhapsody screen in one fragment container and switches
 * between screens in response to local broadcasts. Each broadcast action is mapped in the receiver
 * to a method that fills an argument bundle from the intent extras and passes a new fragment to
 * showFragment. showFragment replaces the container and pushes the fragment onto a
 * FragmentBackStack, which onBackPressed and the various pop methods unwind instead of the
 * framework back stack. A RetainFragment carries the stack contents across activity recreation.
 * Broadcasts that arrive while the activity is not resumed are queued, saved with the instance
 * state, and re-sent in onResume.
 */
package com.solrovia.playfi.rhapsody.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.DefaultModelHolder;
import com.solrovia.playfi.PlayFiAppCompatActivityWithMasterVolume;
import com.solrovia.playfi.rhapsody.ui.artist.ArtistTracksFragment;
import com.solrovia.playfi.rhapsody.ui.artist.ArtistAllAlbumsFragment;
import com.solrovia.playfi.rhapsody.ui.artist.ArtistContentsFragment;
import com.solrovia.playfi.rhapsody.ui.artist.ArtistFeaturedPostsFragment;
import com.solrovia.playfi.rhapsody.ui.artist.ArtistSimilarArtistsFragment;
import com.solrovia.playfi.rhapsody.ui.browse.BrowseGenreAlbumsFragment;
import com.solrovia.playfi.rhapsody.ui.browse.BrowseGenreArtistsFragment;
import com.solrovia.playfi.rhapsody.ui.browse.BrowseGenreContentsFragment;
import com.solrovia.playfi.rhapsody.ui.browse.BrowseGenreNewReleasesFragment;
import com.solrovia.playfi.rhapsody.ui.browse.BrowseGenrePostsFragment;
import com.solrovia.playfi.rhapsody.ui.browse.BrowseGenreStationsFragment;
import com.solrovia.playfi.rhapsody.ui.browse.BrowseGenreTracksFragment;
import com.solrovia.playfi.rhapsody.ui.browse.GenreListFragment;
import com.solrovia.playfi.rhapsody.ui.account.LoadingFragment;
import com.solrovia.playfi.rhapsody.ui.account.LoginFragment;
import com.solrovia.playfi.rhapsody.ui.account.RenewSubscriptionFragment;
import com.solrovia.playfi.rhapsody.ui.featured.FeaturedPostsFragment;
import com.solrovia.playfi.rhapsody.ui.mymusic.RhapsodyMyMusicFragment;
import com.solrovia.playfi.rhapsody.ui.mymusic.RhapsodyUserLibraryAlbumsFragment;
import com.solrovia.playfi.rhapsody.ui.mymusic.RhapsodyUserLibraryArtistAlbumsFragment;
import com.solrovia.playfi.rhapsody.ui.mymusic.RhapsodyUserLibraryArtistsFragment;
import com.solrovia.playfi.rhapsody.ui.mymusic.UserLibraryFavoriteTracksFragment;
import com.solrovia.playfi.rhapsody.ui.mymusic.UserLibraryStationsFragment;
import com.solrovia.playfi.rhapsody.ui.mymusic.UserLibraryTracksFragment;
import com.solrovia.playfi.rhapsody.ui.myplaylist.AddToPlaylistDialog;
import com.solrovia.playfi.rhapsody.ui.myplaylist.MyPlaylistsFragment;
import com.solrovia.playfi.rhapsody.ui.myplaylist.PlaylistContentsEditFragment;
import com.solrovia.playfi.rhapsody.ui.myplaylist.PlaylistContentsFragment;
import com.solrovia.playfi.rhapsody.ui.myplaylist.PlaylistDialogFragment;
import com.solrovia.playfi.rhapsody.ui.nowplaying.NowPlayingLoadingFragment;
import com.solrovia.playfi.rhapsody.ui.nowplaying.NowPlayingQueueFragment;
import com.solrovia.playfi.rhapsody.ui.nowplaying.RhapsodyNowPlayingTrackFragment;
import com.solrovia.playfi.rhapsody.ui.nowplaying.RhapsodyRadioNowPlayingFragment;
import com.solrovia.playfi.rhapsody.ui.podcast.PostDetailFragment;
import com.solrovia.playfi.rhapsody.ui.podcast.PostTracksFragment;
import com.solrovia.playfi.rhapsody.ui.popular.PopularFragment;
import com.solrovia.playfi.rhapsody.ui.radio.RhapsodyRadioFragment;
import com.solrovia.playfi.rhapsody.ui.newreleases.RhapsodyNewReleasesFragment;
import com.solrovia.playfi.rhapsody.ui.search.SearchFragment2;
import com.solrovia.playfi.rhapsody.ui.settings.RhapsodySettingsFragment;
import com.solrovia.playfi.sdk.controller.PreferenceStore;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyErrorCode;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyErrorHandler;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyException;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyGenre;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyPosts;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyService;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.SearchableFragment;
import com.solrovia.playfi.widget.SlidingTabFragment;
import com.polk.playfi.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The three overrides that follow tie this activity to the RHAPSODY service type used by the base
 * class.
 */
public class RhapsodyActivity extends PlayFiAppCompatActivityWithMasterVolume {

    /**
     * Despite its name, this receiver handles every action in the filter built in onCreate, not
     * only login events. It is registered in onCreate and unregistered in onDestroy, so it also
     * receives broadcasts while the activity is paused.
     */
    private BroadcastReceiver loginReceiver;
    /**
     * Records the screens shown through showFragment, with their saved states. It is filled from
     * retainFragment on recreation, handed back to it in onDestroy, and set to null after that.
     */
    private FragmentBackStack fragmentStack;
    private FragmentManager fragmentManager;
    /**
     * A fragment found or added under the tag "RetainFragment". It carries the stack's fragments
     * and saved states from onDestroy of one activity instance to onCreate of the next.
     */
    private RetainFragment retainFragment;
    private ApplicationSingleton playFiManager;
    private RhapsodyService rhapsodyController;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * True only between onResume and onPause. The receiver checks it to decide whether to handle a
     * broadcast now or queue it.
     */
    private boolean resumed;
    /**
     * Broadcasts received while not resumed. The list is replaced in onRestoreInstanceState and
     * emptied after being re-sent in onResume.
     */
    private ArrayList<Intent> pendingIntents = new ArrayList<>();

    @Override
    protected boolean isServiceRootActivated() {
        return true;
    }

    @Override
    protected String getServiceRootActivityKey() {
        return ApplicationSingleton.getInstance().getActivityClassName(ApplicationSingleton.ServiceType.RHAPSODY);
    }

    @Override
    protected ApplicationSingleton.ServiceType getCurrentService() {
        return ApplicationSingleton.ServiceType.RHAPSODY;
    }

    @Override
    protected void closeNowPlayingUIIfNeeded() {
        // The base behaviour runs first. The now-playing queue is then closed by broadcasting to
        // this activity's own receiver.
        super.closeNowPlayingUIIfNeeded();

        // Close Now Playing Queue
        if (localBroadcastManager != null) {
            Intent intent = new Intent();
            // This action is handled by onPopNowPlayingQueue in the receiver. If the activity is
            // not resumed, the intent is queued and handled on the next onResume.
            intent.setAction("com.solrovia.playfi.rhapsody.pop_now_playing_queue_fragment");
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must supply R.id.fragment_container, which showFragment replaces on every
        // navigation.
        setContentView(R.layout.generic_activity);

        rhapsodyController = RhapsodyService.getInstance();
        playFiManager = ApplicationSingleton.getInstance();
        // Initialisation happens here, before the isSubscribed and isSignedIn checks further down
        // that choose the first screen.
        rhapsodyController.initialize(getApplicationContext(), DefaultModelHolder.defaultModel);

        // Action bar icon from the theme, no title
        TypedValue typeValue = new TypedValue();
        // Passing true resolves references, so resourceId holds the drawable that the theme's
        // ab_main_icon attribute points to.
        getTheme().resolveAttribute(R.attr.ab_main_icon, typeValue, true);
        int resId = typeValue.resourceId;
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setIcon(resId);
            actionBar.setTitle("");
        }

        fragmentManager = getSupportFragmentManager();
        fragmentStack = new FragmentBackStack();
        // A RetainFragment already exists only when this activity is being recreated. In that case
        // its stored fragments and saved states seed the new stack. Otherwise an empty one is
        // added for onDestroy to fill.
        retainFragment = (RetainFragment) fragmentManager.findFragmentByTag("RetainFragment");
        if (retainFragment == null) {
            retainFragment = new RetainFragment();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(retainFragment, "RetainFragment");
            transaction.commit();
        } else {
            ArrayList fragments = retainFragment.getFragments();
            ArrayList savedStates = retainFragment.getSavedStates();
            fragmentStack.setFragments(fragments);
            fragmentStack.setSavedStates(savedStates);
        }

        // The first screen is pushed only on a fresh start. After recreation, the restored stack
        // and the FragmentManager's own restored fragments are relied on instead.
        if (savedInstanceState == null) {
            // Fresh launch: open the main menu or the login screen
            boolean launchedExternally = getIntent().getBooleanExtra("com.solrovia.playfi.extra.launched_externally", false);
            // When isSubscribed is true and isSignedIn is false, the main menu opens directly. In
            // any other combination the login screen opens, unless the launched_externally extra
            // is true. In that case no screen is pushed here, and onResumeFragments may open now
            // playing instead.
            if (rhapsodyController.isSubscribed() && !rhapsodyController.isSignedIn()) {
                onPermissionsGranted();
            } else {
                if (!launchedExternally) {
                    startSpeakerSearch();
                }
            }
        }

        // Each action added here reaches loginReceiver. Only actions with a case in its switch
        // lead to a screen change.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.playfi.rhapsody.login_fail");
        filter.addAction("com.solrovia.playfi.rhapsody.login_progress");
        filter.addAction("com.solrovia.playfi.rhapsody.login_success");
        filter.addAction("com.solrovia.playfi.rhapsody.change_login");
        filter.addAction("com.solrovia.playfi.rhapsody.settings_fragment");
        filter.addAction("com.solrovia.playfi.rhapsody.now_playing_loading_fragment");
        filter.addAction("com.solrovia.playfi.rhapsody.now_playing_failure");
        filter.addAction("com.solrovia.playfi.rhapsody.pop_now_playing_fragment");
        filter.addAction("com.solrovia.playfi.rhapsody.pop_now_playing_queue_fragment");
        filter.addAction("com.solrovia.playfi.rhapsody.now_playing_fragment");
        filter.addAction("com.solrovia.playfi.rhapsody.radio_now_playing_fragment");
        filter.addAction("com.solrovia.playfi.rhapsody.my_music_fragment");
        filter.addAction("com.solrovia.playfi.rhapsody.featured_fragment");
        filter.addAction("com.solrovia.playfi.rhapsody.new_releases_fragment");
        filter.addAction("com.solrovia.playfi.rhapsody.popular_fragment");
        filter.addAction("com.solrovia.playfi.rhapsody.browse_fragment");
        filter.addAction("com.solrovia.playfi.rhapsody.radio_fragment");
        filter.addAction("com.solrovia.playfi.rhapsody.my_music_favorites_tracks_fragment");
        filter.addAction("com.solrovia.playfi.rhapsody.my_music_playlists_fragment");
        filter.addAction("com.solrovia.playfi.rhapsody.my_music_artists_fragment");
        filter.addAction("com.solrovia.playfi.rhapsody.my_music_albums_fragment");
        filter.addAction("com.solrovia.playfi.rhapsody.my_music_tracks_fragment");
        filter.addAction("com.solrovia.playfi.rhapsody.my_music_stations_fragment");
        filter.addAction("com.solrovia.playfi.rhapsody.my_music_add_to_playlist_dialogfragment");
        filter.addAction("com.solrovia.playfi.rhapsody.pop_playlist_edit_fragment");
        filter.addAction("com.solrovia.playfi.rhapsody.pop_playlist_contents_fragment");
        filter.addAction("com.solrovia.playfi.rhapsody.artist_contents_fragment");
        filter.addAction("com.solrovia.playfi.rhapsody.artists_all_albums_fragment");
        filter.addAction("com.solrovia.playfi.rhapsody.artists_top_tracks_fragment");
        filter.addAction("com.solrovia.playfi.rhapsody.artists_similar_artist_fragment");
        filter.addAction("com.solrovia.playfi.rhapsody.artists_featured_post_fragment");
        filter.addAction("com.solrovia.playfi.rhapsody.playlist_contents_fragment");
        filter.addAction("com.solrovia.playfi.rhapsody.playlist_contents_edit_fragment");
        filter.addAction("com.solrovia.playfi.rhapsody.playlist_contents_delete_success");
        filter.addAction("com.solrovia.playfi.rhapsody.album_contents_fragment");
        filter.addAction("com.solrovia.playfi.rhapsody.browse_contents_fragment");
        filter.addAction("com.solrovia.playfi.rhapsody.browse_stations_fragment");
        filter.addAction("com.solrovia.playfi.rhapsody.browse_artists_fragment");
        filter.addAction("com.solrovia.playfi.rhapsody.browse_albums_fragment");
        filter.addAction("com.solrovia.playfi.rhapsody.browse_new_releases_fragment");
        filter.addAction("com.solrovia.playfi.rhapsody.browse_tracks_fragment");
        filter.addAction("com.solrovia.playfi.rhapsody.browse_featured_posts_fragment");
        filter.addAction("com.solrovia.playfi.rhapsody.browse_sub_genres_fragment");
        filter.addAction("com.solrovia.playfi.rhapsody.posts_contents_fragment");
        filter.addAction("com.solrovia.playfi.rhapsody.posts_tracks_contents_fragment");
        filter.addAction("com.solrovia.playfi.rhapsody.nowplaying_queue_fragment");
        filter.addAction("com.solrovia.playfi.rhapsody.activity_playlists_fragment");
        filter.addAction("com.solrovia.playfi.rhapsody.curator_playlists_fragment");
        filter.addAction("com.solrovia.playfi.rhapsody.genre_playlists_fragment");
        filter.addAction("com.solrovia.playfi.rhapsody.user_library_artist_contents_fragment");
        filter.addAction("com.solrovia.playfi.rhapsody.search_fragment");
        filter.addAction("com.solrovia.playfi.rhapsody.search_genres_fragment");
        filter.addAction("com.solrovia.playfi.rhapsody.search_artists_fragment");
        filter.addAction("com.solrovia.playfi.rhapsody.search_albums_fragment");
        filter.addAction("com.solrovia.playfi.rhapsody.search_playlists_fragment");
        filter.addAction("com.solrovia.playfi.rhapsody.user_library_album_contents_fragment");
        filter.addAction("com.solrovia.playfi.rhapsody.track_playback_fragment");
        filter.addAction("com.solrovia.playfi.rhapsody.log_out");
        filter.addAction("com.solrovia.playfi.rhapsody.add_to_playlist_success");
        filter.addAction("com.solrovia.playfi.rhapsody.my_music_playlist_task_dialogfragment");
        filter.addAction("com.solrovia.playfi.rhapsody.delete_playlist_success");
        filter.addAction("com.solrovia.playfi.rhapsody.delete_playlist_track_success");
        filter.addAction("com.solrovia.playfi.rhapsody.reorder_playlist_success");
        filter.addAction("com.solrovia.playfi.rhapsody.skip_limit_dialog_fragment");
        filter.addAction("com.solrovia.playfi.rhapsody.logout_completed_launch_login_fragment");
        filter.addAction("com.solrovia.playfi.sdk.rhapsody.launch_now_playing_tracks");
        // LocalBroadcastManager delivers only within this process. Its sendBroadcast posts
        // delivery to the main thread instead of calling receivers immediately.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        loginReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // While paused, a broadcast is kept unchanged and re-sent from onResume. No
                // fragment transaction is started while the activity may have saved its state.
                if (!resumed) {
                    pendingIntents.add(intent);
                } else {
                    String action = intent.getAction();
                    // Each case reads the extras its target method needs and calls that method.
                    // The methods build bundles under matching keys for the new fragment.
                    switch (action) {
                        case "com.solrovia.playfi.rhapsody.login_fail":
                            showLoginFailure();
                            break;
                        case "com.solrovia.playfi.rhapsody.login_progress":
                            showLoginProgress();
                            break;
                        case "com.solrovia.playfi.rhapsody.login_success":
                            String username = intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.username");
                            String password = intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.password");
                            boolean isExpired = intent.getBooleanExtra("com.solrovia.playfi.rhapsody.extra.is_expired", false);
                            boolean isSuspended = intent.getBooleanExtra("com.solrovia.playfi.rhapsody.extra.is_suspended", false);
                            boolean cannotStream = intent.getBooleanExtra("com.solrovia.playfi.rhapsody.extra.cannot_stream", false);
                            onLoginSuccess(username, password, isExpired, isSuspended, cannotStream);
                            break;
                        case "com.solrovia.playfi.rhapsody.change_login":
                            showChangeLogin();
                            break;
                        case "com.solrovia.playfi.rhapsody.settings_fragment":
                            openSettings();
                            break;
                        case "com.solrovia.playfi.rhapsody.now_playing_loading_fragment":
                            openNowPlayingLoadingFragment();
                            break;
                        case "com.solrovia.playfi.rhapsody.now_playing_failure":
                            // error_code is used as a string resource id when no RhapsodyException
                            // accompanies it. For example, a playback failure carrying only a
                            // string id shows that string as a toast.
                            int temp = intent.getIntExtra("error_code", 0);
                            RhapsodyException sdkErrorEnum = (RhapsodyException) intent.getSerializableExtra("error_code_enum");
                            // The serialized RhapsodyException is reduced to its
                            // RhapsodyErrorCode. A missing exception gives null, which makes
                            // showPlaybackError use the numeric code.
                            RhapsodyErrorCode error = sdkErrorEnum != null ? sdkErrorEnum.getErrorEnum() : null;
                            showPlaybackError(temp, error);
                            break;
                        case "com.solrovia.playfi.rhapsody.pop_now_playing_fragment":
                            int code = intent.getIntExtra("error_code", 0);
                            // Here error_code is also a string resource id, passed to the int
                            // overload of Toast.makeText. A value of 0, the default, shows no
                            // toast.
                            if (!isFinishing() && code > 0) {
                                Toast.makeText(getApplicationContext(), code, Toast.LENGTH_SHORT).show();
                            }
                            onPopNowPlayingWrapper();
                            break;
                        case "com.solrovia.playfi.rhapsody.pop_now_playing_queue_fragment":
                            int num = intent.getIntExtra("error_code", 0);
                            if (!isFinishing() && num > 0) {
                                Toast.makeText(getApplicationContext(), num, Toast.LENGTH_SHORT).show();
                            }
                            onPopNowPlayingQueueWrapper();
                            break;
                        case "com.solrovia.playfi.rhapsody.now_playing_fragment":
                            openNowPlayingTrack();
                            break;
                        case "com.solrovia.playfi.rhapsody.radio_now_playing_fragment":
                            openNowPlayingRadio();
                            break;
                        case "com.solrovia.playfi.rhapsody.my_music_fragment":
                            openMyMusic();
                            break;
                        case "com.solrovia.playfi.rhapsody.featured_fragment":
                            openFeatured();
                            break;
                        case "com.solrovia.playfi.rhapsody.new_releases_fragment":
                            openNewReleases();
                            break;
                        case "com.solrovia.playfi.rhapsody.popular_fragment":
                            openPopular();
                            break;
                        case "com.solrovia.playfi.rhapsody.browse_fragment":
                            openBrowse();
                            break;
                        case "com.solrovia.playfi.rhapsody.radio_fragment":
                            openRadio();
                            break;
                        case "com.solrovia.playfi.rhapsody.my_music_favorites_tracks_fragment":
                            openMyMusicFavorites();
                            break;
                        case "com.solrovia.playfi.rhapsody.my_music_playlists_fragment":
                            openMyMusicPlaylists();
                            break;
                        case "com.solrovia.playfi.rhapsody.my_music_artists_fragment":
                            openMyMusicArtists();
                            break;
                        case "com.solrovia.playfi.rhapsody.my_music_albums_fragment":
                            openMyMusicAlbums();
                            break;
                        case "com.solrovia.playfi.rhapsody.my_music_tracks_fragment":
                            openMyMusicTracks();
                            break;
                        case "com.solrovia.playfi.rhapsody.my_music_stations_fragment":
                            openMyMusicStations();
                            break;
                        case "com.solrovia.playfi.rhapsody.my_music_add_to_playlist_dialogfragment":
                            String trackId = intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.track_id");
                            String trackName = intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.track_name");
                            boolean isAlbum = intent.getBooleanExtra("com.solrovia.playfi.rhapsody.extra.is_album", false);
                            openAddToPlaylist(trackId, trackName, isAlbum);
                            break;
                        case "com.solrovia.playfi.rhapsody.pop_playlist_edit_fragment":
                            popPlaylistEditFragment();
                            break;
                        case "com.solrovia.playfi.rhapsody.pop_playlist_contents_fragment":
                            popPlaylistContentsFragment();
                            break;
                        case "com.solrovia.playfi.rhapsody.my_music_playlist_task_dialogfragment":
                            String playlistTaskPlaylistId = intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.playlist_id");
                            String playlistTaskPlaylistName = intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.playlist_name");
                            String playlistTaskTrackName = intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.track_name");
                            String playlistTaskTrackId = intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.track_id");
                            String playlistTaskDialogTitle = intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.playlist_task_title");
                            int playlistTaskDialogMode = intent.getIntExtra("com.solrovia.playfi.rhapsody.extra.playlist_task_type", 0);
                            int trackPosition = intent.getIntExtra("com.solrovia.playfi.rhapsody.extra.playlist_track_position", 0);
                            boolean isPlaylistSizeButOne = intent.getBooleanExtra("com.solrovia.playfi.rhapsody.extra.is_playlist_size_one", false);
                            openPlaylistTasks(playlistTaskDialogMode, playlistTaskDialogTitle, playlistTaskPlaylistId, playlistTaskPlaylistName, playlistTaskTrackId, playlistTaskTrackName, trackPosition, isPlaylistSizeButOne);
                            break;
                        case "com.solrovia.playfi.rhapsody.delete_playlist_success":
                            onPlaylistDeleted();
                            break;
                        case "com.solrovia.playfi.rhapsody.delete_playlist_track_success":
                            String id = intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.track_id");
                            removeTrackFromPlaylist(id);
                            break;
                        case "com.solrovia.playfi.rhapsody.reorder_playlist_success":
                            String[] trackIds = intent.getStringArrayExtra("com.solrovia.playfi.rhapsody.extra.playlist_track_order");
                            refreshPlaylistOrder(trackIds);
                            break;
                        case "com.solrovia.playfi.rhapsody.artist_contents_fragment":
                        case "com.solrovia.playfi.rhapsody.user_library_artist_contents_fragment":
                            // Two actions share this branch. For example,
                            // user_library_artist_contents_fragment sets the flag to true, and
                            // openArtistContents then shows the user-library artist screen under
                            // "UserLibArtistContentsFragment".
                            boolean isUserLibraryArtists = action.equals("com.solrovia.playfi.rhapsody.user_library_artist_contents_fragment");
                            String artistId = intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.artist_id");
                            String artistName = intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.artist_name");
                            boolean artistSearchDisabled = intent.getBooleanExtra("com.solrovia.playfi.rhapsody.extra.search_disabled", false);
                            // The extra named force_show_now_playing_footer becomes
                            // forceShowNowPlayingFooter. When true, openArtistContents calls
                            // refreshState before navigating.
                            boolean artistsHideFooter = intent.getBooleanExtra("com.solrovia.playfi.rhapsody.extra.force_show_now_playing_footer", false);
                            openArtistContentsWrapper(artistId, artistName, isUserLibraryArtists, artistSearchDisabled, artistsHideFooter);
                            break;
                        case "com.solrovia.playfi.rhapsody.artists_all_albums_fragment":
                            String allAlbumsArtistId = intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.artist_id");
                            String allAlbumsArtistName = intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.artist_name");
                            openArtistAllAlbumsWrapper(allAlbumsArtistId, allAlbumsArtistName);
                            break;
                        case "com.solrovia.playfi.rhapsody.artists_top_tracks_fragment":
                            String topTracksartistId = intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.artist_id");
                            String topTracksartistName = intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.artist_name");
                            openArtistTopTracksWrapper(topTracksartistId, topTracksartistName);
                            break;
                        case "com.solrovia.playfi.rhapsody.artists_similar_artist_fragment":
                            String similartracksArtistId = intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.artist_id");
                            String similarTrackArtistName = intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.artist_name");
                            openArtistSimilarWrapper(similartracksArtistId, similarTrackArtistName);
                            break;
                        case "com.solrovia.playfi.rhapsody.artists_featured_post_fragment":
                            String featuredpostsArtistId = intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.artist_id");
                            String featuredPostsArtistName = intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.artist_name");
                            openArtistFeaturedPostsWrapper(featuredpostsArtistId, featuredPostsArtistName);
                            break;
                        case "com.solrovia.playfi.rhapsody.album_contents_fragment":
                        case "com.solrovia.playfi.rhapsody.user_library_album_contents_fragment":
                            // As with artists, the action chooses the user-library variant. Both
                            // variants use the same fragment class, distinguished only by tag and
                            // the is_user_library argument.
                            boolean albumIsUserLibrary = action.equals("com.solrovia.playfi.rhapsody.user_library_album_contents_fragment");
                            String albumId = intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.album_id");
                            String albumImageUrl = intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.album_image_url");
                            String albumTitle = intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.album_name");
                            String albumArtistName = intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.artist_name");
                            String albumArtistId = intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.artist_id");
                            String albumDuration = intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.duration_hhmmss");
                            String albumLabelName = intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.album_label_name");
                            boolean albumSearchDisabled = intent.getBooleanExtra("com.solrovia.playfi.rhapsody.extra.search_disabled", false);
                            int albumTotalTracks = intent.getIntExtra("com.solrovia.playfi.rhapsody.extra.total_tracks", 0);
                            boolean hideFooter = intent.getBooleanExtra("com.solrovia.playfi.rhapsody.extra.force_show_now_playing_footer", false);
                            openAlbumContentsWrapper(albumId, albumImageUrl, albumTitle, albumArtistName, albumArtistId, albumDuration, albumLabelName, albumTotalTracks, albumIsUserLibrary, albumSearchDisabled, hideFooter);
                            break;
                        case "com.solrovia.playfi.rhapsody.browse_stations_fragment":
                            String browsestationsGenreId = intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.genre_id");
                            String browseStationsGenreName = intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.genre_name");
                            openBrowseStationsWrapper(browsestationsGenreId, browseStationsGenreName);
                            break;
                        case "com.solrovia.playfi.rhapsody.browse_artists_fragment":
                            String genreId = intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.genre_id");
                            String genreName = intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.genre_name");
                            openBrowseArtistsWrapper(genreId, genreName);
                            break;
                        case "com.solrovia.playfi.rhapsody.browse_albums_fragment":
                            String browseAlbumsGenreId = intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.genre_id");
                            String browseAlbumsGenreName = intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.genre_name");
                            openBrowseAlbumsWrapper(browseAlbumsGenreId, browseAlbumsGenreName);
                            break;
                        case "com.solrovia.playfi.rhapsody.browse_new_releases_fragment":
                            String browseNewReleaseGenreId = intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.genre_id");
                            String browseNewReleaseGenreName = intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.genre_name");
                            openBrowseNewReleasesWrapper(browseNewReleaseGenreId, browseNewReleaseGenreName);
                            break;
                        case "com.solrovia.playfi.rhapsody.browse_tracks_fragment":
                            String browseTrackGenreId = intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.genre_id");
                            String browseTrackyGenreName = intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.genre_name");
                            openBrowseTracksWrapper(browseTrackGenreId, browseTrackyGenreName);
                            break;
                        case "com.solrovia.playfi.rhapsody.browse_featured_posts_fragment":
                            String browseFeaturedGenreId = intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.genre_id");
                            String browseFeaturedGenreName = intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.genre_name");
                            openBrowseFeaturedWrapper(browseFeaturedGenreId, browseFeaturedGenreName);
                            break;
                        case "com.solrovia.playfi.rhapsody.browse_contents_fragment":
                            String browseContentsGenreId = intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.genre_id");
                            String browseContentsGenreName = intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.genre_name");
                            // The parent genre travels as a Serializable extra and is put back
                            // into the bundle unchanged by openBrowseContents.
                            RhapsodyGenre browseContentsGenre = (RhapsodyGenre) intent.getSerializableExtra("com.solrovia.playfi.rhapsody.extra.genre");
                            openBrowseContentsWrapper(browseContentsGenreId, browseContentsGenreName, browseContentsGenre);
                            break;
                        case "com.solrovia.playfi.rhapsody.posts_contents_fragment":
                            String postsContentsId = intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.posts_id");
                            String postsContentsPostName = intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.posts_name");
                            openPostDetailsWrapper(postsContentsId, postsContentsPostName);
                            break;
                        case "com.solrovia.playfi.rhapsody.playlist_contents_fragment":
                            String searchPlaylistsId = intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.playlist_id");
                            String searchPlaylistsName = intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.playlist_name");
                            boolean searchPlaylistsSearchDisabled = intent.getBooleanExtra("com.solrovia.playfi.rhapsody.extra.search_disabled", false);
                            boolean searchPlaylistsDelete = intent.getBooleanExtra("com.solrovia.playfi.rhapsody.extra.editorial_playlist", false);
                            openPlaylistContentsWrapper(searchPlaylistsId, searchPlaylistsName, searchPlaylistsSearchDisabled, searchPlaylistsDelete);
                            break;
                        case "com.solrovia.playfi.rhapsody.playlist_contents_edit_fragment":
                            String playlistId = intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.playlist_id");
                            String playlistName = intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.playlist_name");
                            boolean playlistSearchDisabled = intent.getBooleanExtra("com.solrovia.playfi.rhapsody.extra.search_disabled", false);
                            openPlaylistEditWrapper(playlistId, playlistName, playlistSearchDisabled);
                            break;
                        case "com.solrovia.playfi.rhapsody.playlist_contents_delete_success":
                            // Unlike the rest of the activity, this case consults the
                            // FragmentManager's own back stack, not fragmentStack. It acts only
                            // when the top entry's name is "PlaylistContentsFragment".
                            int count = fragmentManager.getBackStackEntryCount();
                            if (count > 0) {
                                if (fragmentManager.getBackStackEntryAt(count - 1).getName().equals("PlaylistContentsFragment")) {
                                    // The pop is immediate, so the next lines see the reduced
                                    // count. For example, with 3 entries, one pop leaves 2,
                                    // newCount is 1, and entry 1 names the fragment now on top.
                                    fragmentManager.popBackStackImmediate();
                                    int newCount = fragmentManager.getBackStackEntryCount() - 1;
                                    String tag = fragmentManager.getBackStackEntryAt(newCount).getName();
                                    Fragment topFragment = fragmentManager.findFragmentByTag(tag);
                                    // The screen uncovered by the pop is told to refresh, since
                                    // its library content may have changed.
                                    if (topFragment instanceof LibraryUpdateListener) {
                                        ((LibraryUpdateListener) topFragment).onLibraryUpdated();
                                    }
                                }
                            }
                            break;
                        case "com.solrovia.playfi.rhapsody.posts_tracks_contents_fragment":
                            String playableId = intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.posts_id");
                            String playableName = intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.posts_name");
                            // Unlike the other cases, a missing search_disabled extra defaults to
                            // true here, so post track lists disable search unless told otherwise.
                            boolean searchDisabled = intent.getBooleanExtra("com.solrovia.playfi.rhapsody.extra.search_disabled", true);
                            RhapsodyPosts postDetails = (RhapsodyPosts) intent.getSerializableExtra("com.solrovia.playfi.rhapsody.extra.post_details");
                            openPostTracksWrapper(playableId, playableName, searchDisabled, postDetails);
                            break;
                        case "com.solrovia.playfi.rhapsody.nowplaying_queue_fragment":
                            int nowPlayingCounter = intent.getIntExtra("com.solrovia.playfi.rhapsody.extra.now_playing_counter", 0);
                            // The counter extra is forwarded into the queue fragment's arguments
                            // under the same key. A missing extra gives 0.
                            openNowPlayingQueueWrapper(nowPlayingCounter);
                            break;
                        case "com.solrovia.playfi.rhapsody.track_playback_fragment":
                            openTrackPlayback();
                            break;
                        case "com.solrovia.playfi.rhapsody.log_out":
                            logout();
                            break;
                        case "com.solrovia.playfi.rhapsody.add_to_playlist_success":
                            String trackNamed = intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.track_name");
                            String playlistNamed = intent.getStringExtra("com.solrovia.playfi.rhapsody.extra.playlist_name");
                            showAddedToPlaylistToast(trackNamed, playlistNamed);
                            break;
                        case "com.solrovia.playfi.rhapsody.search_fragment":
                            openSearch();
                            break;
                        case "com.solrovia.playfi.rhapsody.skip_limit_dialog_fragment":
                            showSkipLimitDialog();
                            break;
                        case "com.solrovia.playfi.rhapsody.logout_completed_launch_login_fragment":
                            onLogoutCompleted();
                            break;
                        case "com.solrovia.playfi.sdk.rhapsody.launch_now_playing_tracks":
                            openNowPlayingTrack();
                            break;
                    }
                }
            }
        };
        // The receiver stays registered from here until onDestroy. That is why the resumed flag,
        // not registration, decides when broadcasts act.
        localBroadcastManager.registerReceiver(loginReceiver, filter);
    }

    private void removeTrackFromPlaylist(String id) {
        // A track is removed only when the edit screen is on top of fragmentStack. Otherwise the
        // success broadcast has no visible effect.
        Fragment top = fragmentStack.peek();
        if (top instanceof PlaylistContentsEditFragment) {
            ((PlaylistContentsEditFragment) top).removeTrackById(id);
        }
    }

    /**
     * All navigation that pushes a screen passes through this method. It saves the outgoing
     * screen's state where needed, stamps the new fragment with its tag, replaces the container,
     * and records the fragment on fragmentStack.
     */
    private void showFragment(Fragment fragment, String tag) {
        Fragment last = fragmentStack.peek();
        // A paused searchable screen may still own the action bar's SearchView. Its focus is
        // cleared and the custom view is hidden before another screen takes over.
        if (last instanceof SearchableFragment && ((SearchableFragment) last).isPaused()) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                View view = actionBar.getCustomView();
                if (view instanceof SearchView)
                    view.clearFocus();
                actionBar.setDisplayShowCustomEnabled(false);
            }
        }

        // Only these four kinds of screens have their instance state saved when they are covered.
        // The state is stored under the covered screen's own tag, for use when the stack shows it
        // again.
        if (last instanceof SlidingTabFragment || last instanceof SearchableFragment || last instanceof PlaylistContentsFragment || last instanceof MyPlaylistsFragment) {
            String previousTag = null;
            if (last.getArguments() != null) {
                previousTag = last.getArguments().getString("BACKSTACK_TAG");
            }
            // The instance held on the stack may not be attached, for example after recreation
            // when the stack was restored from RetainFragment. In that case the attached fragment
            // is looked up by the tag stored in its arguments.
            if (!last.isAdded()) {
                last = fragmentManager.findFragmentByTag(previousTag);
            }
            if (last != null) {
                // saveFragmentInstanceState throws IllegalStateException for a fragment not held
                // by this FragmentManager. The exception is printed and navigation continues
                // without a saved state.
                try {
                    Fragment.SavedState savedState = fragmentManager.saveFragmentInstanceState(last);
                    fragmentStack.pushSavedState(savedState, previousTag);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }

        Bundle bundle = fragment.getArguments();
        if (bundle == null) {
            bundle = new Bundle();
        }
        // BACKSTACK_TAG is how onBackPressed, resumeNowPlayingIfNeeded and this method later learn
        // a stacked fragment's tag. Existing arguments are kept, and only this key is added or
        // overwritten.
        bundle.putString("BACKSTACK_TAG", tag);
        fragment.setArguments(bundle);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The container's fragment is replaced without addToBackStack. Back navigation is handled
        // by onBackPressed through fragmentStack instead.
        transaction.replace(R.id.fragment_container, fragment, tag);
        fragmentStack.push(fragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        // Besides onCreate, callers reach this through the receiver, which only acts while
        // resumed. So the commit happens before instance state is saved.
        transaction.commit();
    }

    /**
     * Shows the login screen under "LoginFragment". This happens on a fresh start without a
     * sign-in shortcut, and again after logout completes.
     */
    private void startSpeakerSearch() {
        Fragment login = new LoginFragment();
        showFragment(login, "LoginFragment");
    }

    /**
     * Opens the main menu under "MainMenuFragment". Pressing back from it leaves the activity
     * through exitToRoot and finish.
     */
    private void onPermissionsGranted() {
        Fragment main = new RhapsodyMainMenuFragment();
        showFragment(main, "MainMenuFragment");
    }

    /**
     * Shows LoadingFragment under "LoadingProgressFragment". showLoginProgress uses this while a
     * login is in progress.
     */
    private void onPermissionsDenied() {
        Fragment loading = new LoadingFragment();
        showFragment(loading, "LoadingProgressFragment");
    }

    /**
     * Shows RenewSubscriptionFragment. onLoginSuccess uses this when the account is expired,
     * suspended or cannot stream.
     */
    private void onRationaleDeclined() {
        Fragment renew = new RenewSubscriptionFragment();
        showFragment(renew, "RenewSubscriptionFragment");
    }

    private void showSettingsFragment() {
        Fragment settings = new RhapsodySettingsFragment();
        showFragment(settings, "SettingsFragment");
    }

    private void showNewReleasesFragment() {
        Fragment newReleases = new RhapsodyNewReleasesFragment();
        showFragment(newReleases, "NewReleasesFragment");
    }

    private void showPopularFragment() {
        Fragment popular = new PopularFragment();
        showFragment(popular, "PopularFragment");
    }

    private void showBrowseFragment() {
        Fragment browse = new GenreListFragment();
        showFragment(browse, "BrowseFragment");
    }

    private void showRadioFragment() {
        Fragment radio = new RhapsodyRadioFragment();
        showFragment(radio, "RadioFragment");
    }

    private void showMyMusicFragment() {
        Fragment myMusic = new RhapsodyMyMusicFragment();
        showFragment(myMusic, "MyMusicFragment");
    }

    private void showFeaturedFragment() {
        Fragment featured = new FeaturedPostsFragment();
        showFragment(featured, "FeaturedFragment");
    }

    private void showMyMusicFavoritesFragment() {
        Fragment favorites = new UserLibraryFavoriteTracksFragment();
        showFragment(favorites, "MyMusicFavoriteTrackSFragment");
    }

    private void showMyMusicPlaylistsFragment() {
        Fragment playlists = new MyPlaylistsFragment();
        showFragment(playlists, "MyMusicPlaylistsFragment");
    }

    private void showMyMusicArtistsFragment() {
        Fragment artists = new RhapsodyUserLibraryArtistsFragment();
        showFragment(artists, "MyMusicArtistsFragment");
    }

    private void showMyMusicAlbumsFragment() {
        Fragment allAlbums = new RhapsodyUserLibraryAlbumsFragment();
        showFragment(allAlbums, "MyMusicAlbumsFragment");
    }

    private void showMyMusicTracksFragment() {
        Fragment music = new UserLibraryTracksFragment();
        showFragment(music, "MyMusicTracksFragment");
    }

    private void showMyMusicStationsFragment() {
        Fragment stations = new UserLibraryStationsFragment();
        showFragment(stations, "MyMusicStationsFragment");
    }

    private void openArtistContents(String artistId, String artistName, boolean isUserLibrary, boolean searchDisabled, boolean forceShowNowPlayingFooter) {
        // When the flag is set, refreshState runs before the new screen is shown.
        if (forceShowNowPlayingFooter) {
            refreshState();
        }
        // Any now-playing loading entry is dropped before pushing, so it is not left beneath the
        // artist screen.
        fragmentStack.removeByTag("NowPlayingLoadingFragment");
        String fragmentTag;
        Fragment f;
        if (isUserLibrary) {
            f = new RhapsodyUserLibraryArtistAlbumsFragment();
            fragmentTag = "UserLibArtistContentsFragment";
        } else {
            f = new ArtistContentsFragment();
            fragmentTag = "ArtistContentsFragment";
        }
        Bundle b = new Bundle();
        b.putString("com.solrovia.playfi.rhapsody.extra.artist_id", artistId);
        b.putString("com.solrovia.playfi.rhapsody.extra.artist_name", artistName);
        b.putBoolean("com.solrovia.playfi.rhapsody.extra.search_disabled", searchDisabled);
        f.setArguments(b);
        showFragment(f, fragmentTag);
    }

    private void openPostDetails(String playableId, String playableName) {
        Fragment postDetails = new PostDetailFragment();
        Bundle b = new Bundle();
        // The intent extras posts_id and posts_name arrive here as playableId and playableName,
        // and are stored under post_id and post_name.
        b.putString("com.solrovia.playfi.rhapsody.extra.post_id", playableId);
        b.putString("com.solrovia.playfi.rhapsody.extra.post_name", playableName);
        postDetails.setArguments(b);
        showFragment(postDetails, "PostDetailsFragment");
    }

    private void openPostTracks(String playableId, String playableName, boolean searchDisabled, RhapsodyPosts postDetails) {
        Fragment postTracks = new PostTracksFragment();
        Bundle b = new Bundle();
        b.putString("com.solrovia.playfi.rhapsody.extra.post_id", playableId);
        b.putString("com.solrovia.playfi.rhapsody.extra.post_name", playableName);
        b.putBoolean("com.solrovia.playfi.rhapsody.extra.search_disabled", searchDisabled);
        // The post details travel to PostTracksFragment as the same Serializable that arrived in
        // the broadcast.
        b.putSerializable("com.solrovia.playfi.rhapsody.extra.post_details", postDetails);
        postTracks.setArguments(b);
        showFragment(postTracks, "PostTracksFragment");
    }

    private void openNowPlayingLoading() {
        Fragment nowPlayingLoading = new NowPlayingLoadingFragment();
        showFragment(nowPlayingLoading, "NowPlayingLoadingFragment");
        // The now-playing button is hidden after the loading screen is pushed, because a
        // now-playing view is taking over.
        hideNowPlayingButton();
    }

    private void openNowPlayingQueue(int counter) {
        Fragment queue = new NowPlayingQueueFragment();
        Bundle b = new Bundle();
        b.putInt("com.solrovia.playfi.rhapsody.extra.now_playing_counter", counter);
        queue.setArguments(b);
        showFragment(queue, "NowPlayingQueueFragment");
    }

    /**
     * All three now-playing tags are removed before showTop, so the screen shown is the one that
     * was beneath now playing. That screen is then told to refresh its library content.
     */
    private void onPopNowPlaying() {
        fragmentStack.removeByTag("NowPlayingFragment");
        fragmentStack.removeByTag("NowPlayingRadioFragment");
        fragmentStack.removeByTag("NowPlayingLoadingFragment");
        fragmentStack.showTop(fragmentManager, false);
        Fragment current = fragmentStack.peek();
        if (current instanceof LibraryUpdateListener) {
            ((LibraryUpdateListener) current).onLibraryUpdated();
        }
    }

    /**
     * The track now-playing and loading entries go together with the queue, and showTop is called
     * with true. Unlike onPopNowPlaying, the radio now-playing tag is left in place.
     */
    private void onPopNowPlayingQueue() {
        fragmentStack.removeByTag("NowPlayingQueueFragment");
        fragmentStack.removeByTag("NowPlayingFragment");
        fragmentStack.removeByTag("NowPlayingLoadingFragment");
        fragmentStack.showTop(fragmentManager, true);
    }

    private void popPlaylistEditFragment() {
        fragmentStack.removeByTag("PlaylistContentsEditFragment");
        fragmentStack.removeByTag("PlaylistContentsFragment");
        fragmentStack.showTop(fragmentManager, false);
        // Pending transactions from showTop run synchronously, so the fragment returned by peek
        // has been through its transaction before onLibraryUpdated is called on it.
        fragmentManager.executePendingTransactions();
        Fragment top = fragmentStack.peek();
        if (top instanceof LibraryUpdateListener) {
            ((LibraryUpdateListener) top).onLibraryUpdated();
        }
    }

    private void popPlaylistContentsFragment() {
        fragmentStack.removeByTag("PlaylistContentsFragment");
        fragmentStack.showTop(fragmentManager, false);
        fragmentManager.executePendingTransactions();
        Fragment top = fragmentStack.peek();
        if (top instanceof LibraryUpdateListener) {
            ((LibraryUpdateListener) top).onLibraryUpdated();
        }
    }

    /**
     * Earlier now-playing, queue and loading entries are cleared before pushing, so repeated opens
     * do not stack several now-playing screens. The broadcasts for now_playing_fragment,
     * track_playback_fragment and launch_now_playing_tracks all end here.
     */
    private void showNowPlayingTrackFragment() {
        fragmentStack.removeByTag("NowPlayingLoadingFragment");
        fragmentStack.removeByTag("NowPlayingFragment");
        fragmentStack.removeByTag("NowPlayingQueueFragment");
        fragmentStack.removeByTag("NowPlayingRadioFragment");
        Fragment nowPlayingTrack = new RhapsodyNowPlayingTrackFragment();
        showFragment(nowPlayingTrack, "NowPlayingFragment");
        hideNowPlayingButton();
    }

    /**
     * The same clearing as for the track screen, followed by the radio now-playing fragment under
     * "NowPlayingRadioFragment".
     */
    private void showNowPlayingRadioFragment() {
        fragmentStack.removeByTag("NowPlayingLoadingFragment");
        fragmentStack.removeByTag("NowPlayingFragment");
        fragmentStack.removeByTag("NowPlayingQueueFragment");
        fragmentStack.removeByTag("NowPlayingRadioFragment");
        Fragment nowPlayingRadio = new RhapsodyRadioNowPlayingFragment();
        showFragment(nowPlayingRadio, "NowPlayingRadioFragment");
        hideNowPlayingButton();
    }

    /**
     * The four artist sub-screens share this pattern. Artist id and name go into the bundle under
     * the same keys read from the broadcast, and only the fragment class and tag differ.
     */
    private void openArtistAllAlbums(String artistId, String artistName) {
        Fragment allAlbums = new ArtistAllAlbumsFragment();
        Bundle b = new Bundle();
        b.putString("com.solrovia.playfi.rhapsody.extra.artist_id", artistId);
        b.putString("com.solrovia.playfi.rhapsody.extra.artist_name", artistName);
        allAlbums.setArguments(b);
        showFragment(allAlbums, "ArtistsAllAlbumsFragment");
    }

    private void openArtistTopTracks(String artistId, String artistName) {
        Fragment topTracks = new ArtistTracksFragment();
        Bundle b = new Bundle();
        b.putString("com.solrovia.playfi.rhapsody.extra.artist_id", artistId);
        b.putString("com.solrovia.playfi.rhapsody.extra.artist_name", artistName);
        topTracks.setArguments(b);
        showFragment(topTracks, "ArtistsTopTracksFragment");
    }

    private void openArtistSimilar(String artistId, String artistName) {
        Fragment similar = new ArtistSimilarArtistsFragment();
        Bundle b = new Bundle();
        b.putString("com.solrovia.playfi.rhapsody.extra.artist_id", artistId);
        b.putString("com.solrovia.playfi.rhapsody.extra.artist_name", artistName);
        similar.setArguments(b);
        showFragment(similar, "ArtistsSimilarArtistFragment");
    }

    private void openArtistFeaturedPosts(String artistId, String artistName) {
        Fragment featuredPost = new ArtistFeaturedPostsFragment();
        Bundle b = new Bundle();
        b.putString("com.solrovia.playfi.rhapsody.extra.artist_id", artistId);
        b.putString("com.solrovia.playfi.rhapsody.extra.artist_name", artistName);
        featuredPost.setArguments(b);
        showFragment(featuredPost, "ArtistsFeaturedPostFragment");
    }

    private void openAlbumContents(String albumId, String albumImageUrl,
                                   String albumTitle, String artistName,
                                   String artistId, String albumDuration,
                                   String albumLabelName, int totalTracks,
                                   boolean isUserLibrary, boolean searchDisabled,
                                   boolean hideFooter) {
        // hideFooter comes from the force_show_now_playing_footer extra. When true, refreshState
        // runs first, as in openArtistContents.
        if (hideFooter) {
            refreshState();
        }
        fragmentStack.removeByTag("NowPlayingLoadingFragment");
        Fragment content = new AlbumContentsFragment();
        // The same AlbumContentsFragment class serves both sources. The tag, and the
        // is_user_library argument added below, tell them apart.
        String fragmentTag = isUserLibrary ? "UserLibAlbumContentsFragment" : "AlbumContentsFragment";
        Bundle b = new Bundle();
        b.putString("com.solrovia.playfi.rhapsody.extra.album_id", albumId);
        b.putString("com.solrovia.playfi.rhapsody.extra.artist_id", artistId);
        b.putString("com.solrovia.playfi.rhapsody.extra.album_image_url", albumImageUrl);
        b.putString("com.solrovia.playfi.rhapsody.extra.album_name", albumTitle);
        b.putString("com.solrovia.playfi.rhapsody.extra.artist_name", artistName);
        b.putString("com.solrovia.playfi.rhapsody.extra.duration_hhmmss", albumDuration);
        b.putString("com.solrovia.playfi.rhapsody.extra.album_label_name", albumLabelName);
        b.putInt("com.solrovia.playfi.rhapsody.extra.total_tracks", totalTracks);
        b.putBoolean("com.solrovia.playfi.rhapsody.extra.search_disabled", searchDisabled);
        b.putBoolean("com.solrovia.playfi.rhapsody.extra.is_user_library", isUserLibrary);
        content.setArguments(b);
        showFragment(content, fragmentTag);
    }

    /**
     * The browse screens take the genre id and name under the same keys the broadcast used. Only
     * the fragment class and stack tag differ between them.
     */
    private void openBrowseArtists(String genreId, String genreName) {
        Fragment artists = new BrowseGenreArtistsFragment();
        Bundle b = new Bundle();
        b.putString("com.solrovia.playfi.rhapsody.extra.genre_id", genreId);
        b.putString("com.solrovia.playfi.rhapsody.extra.genre_name", genreName);
        artists.setArguments(b);
        showFragment(artists, "BrowseArtistsFragment");
    }

    private void openBrowseAlbums(String genreId, String genreName) {
        Fragment allAlbums = new BrowseGenreAlbumsFragment();
        Bundle b = new Bundle();
        b.putString("com.solrovia.playfi.rhapsody.extra.genre_id", genreId);
        b.putString("com.solrovia.playfi.rhapsody.extra.genre_name", genreName);
        allAlbums.setArguments(b);
        showFragment(allAlbums, "BrowseAlbumsFragment");
    }

    private void openBrowseNewReleases(String genreId, String genreName) {
        Fragment newReleases = new BrowseGenreNewReleasesFragment();
        Bundle b = new Bundle();
        b.putString("com.solrovia.playfi.rhapsody.extra.genre_id", genreId);
        b.putString("com.solrovia.playfi.rhapsody.extra.genre_name", genreName);
        newReleases.setArguments(b);
        showFragment(newReleases, "BrowseNewReleasesFragment");
    }

    private void openBrowseTracks(String genreId, String genreName) {
        Fragment music = new BrowseGenreTracksFragment();
        Bundle b = new Bundle();
        b.putString("com.solrovia.playfi.rhapsody.extra.genre_id", genreId);
        b.putString("com.solrovia.playfi.rhapsody.extra.genre_name", genreName);
        music.setArguments(b);
        showFragment(music, "BrowseTracksFragment");
    }

    private void openBrowseStations(String genreId, String genreName) {
        Fragment stations = new BrowseGenreStationsFragment();
        Bundle b = new Bundle();
        b.putString("com.solrovia.playfi.rhapsody.extra.genre_id", genreId);
        b.putString("com.solrovia.playfi.rhapsody.extra.genre_name", genreName);
        stations.setArguments(b);
        showFragment(stations, "BrowseStationsFragment");
    }

    private void openBrowseFeatured(String genreId, String genreName) {
        Fragment featured = new BrowseGenrePostsFragment();
        Bundle b = new Bundle();
        b.putString("com.solrovia.playfi.rhapsody.extra.genre_id", genreId);
        b.putString("com.solrovia.playfi.rhapsody.extra.genre_name", genreName);
        featured.setArguments(b);
        showFragment(featured, "BrowseFeaturedFragment");
    }

    private void openBrowseContents(String genreId, String genreName, RhapsodyGenre parentGenre) {
        // Sub-genre contents additionally carry the parent RhapsodyGenre in the bundle.
        Fragment subGenres = new BrowseGenreContentsFragment();
        Bundle b = new Bundle();
        b.putString("com.solrovia.playfi.rhapsody.extra.genre_id", genreId);
        b.putString("com.solrovia.playfi.rhapsody.extra.genre_name", genreName);
        b.putSerializable("com.solrovia.playfi.rhapsody.extra.genre", parentGenre);
        subGenres.setArguments(b);
        showFragment(subGenres, "BrowseContentsFragment");
    }

    private void openPlaylistContents(String playlistId, String playlistName, boolean searchDisabled, boolean editorialPlaylist) {
        PlaylistContentsFragment contents = new PlaylistContentsFragment();
        Bundle b = new Bundle();
        b.putString("com.solrovia.playfi.rhapsody.extra.playlist_id", playlistId);
        b.putString("com.solrovia.playfi.rhapsody.extra.playlist_name", playlistName);
        b.putBoolean("com.solrovia.playfi.rhapsody.extra.search_disabled", searchDisabled);
        // editorial_playlist is copied from the broadcast extra of the same name unchanged.
        b.putBoolean("com.solrovia.playfi.rhapsody.extra.editorial_playlist", editorialPlaylist);
        contents.setArguments(b);
        // This tag is what the delete-success case in the receiver and popPlaylistContentsFragment
        // look for.
        showFragment(contents, "PlaylistContentsFragment");
    }

    private void openPlaylistEdit(String playlistId, String playlistName, boolean searchDisabled) {
        PlaylistContentsEditFragment contents = new PlaylistContentsEditFragment();
        Bundle b = new Bundle();
        b.putString("com.solrovia.playfi.rhapsody.extra.playlist_id", playlistId);
        b.putString("com.solrovia.playfi.rhapsody.extra.playlist_name", playlistName);
        b.putBoolean("com.solrovia.playfi.rhapsody.extra.search_disabled", searchDisabled);
        contents.setArguments(b);
        // refreshPlaylistOrder finds the edit screen by this exact tag through the
        // FragmentManager.
        showFragment(contents, "PlaylistContentsEditFragment");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent replaces the old one, so onResumeFragments reads the error-dialog and
        // launched-externally extras from it.
        setIntent(intent);
        // Point the controller at the active zone.
        rhapsodyController.setDevice(playFiManager.getActiveZone());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Queued broadcasts survive recreation under this key and are restored in
        // onRestoreInstanceState.
        outState.putSerializable("com.solrovia.playfi.tidal.pending_intent_key", pendingIntents);
        super.onSaveInstanceState(outState);
    }

    /**
     * This runs after onStart and before onResume, so the restored intents are in place when
     * onResume re-sends them.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        ArrayList<Intent> intents = new ArrayList<>();
        Serializable list = savedInstanceState.getSerializable("com.solrovia.playfi.tidal.pending_intent_key");
        // Only elements that are Intents are kept. A missing or differently typed value leaves an
        // empty list.
        if (list instanceof ArrayList) {
            for (int x = 0; x < ((List<?>) list).size(); x++) {
                Object o = ((List<?>) list).get(x);
                if (o instanceof Intent) {
                    intents.add((Intent) o);
                }
            }
        }
        pendingIntents = intents;
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void showErrorDialog(RhapsodyErrorCode errorCodeEnum) {
        // The dialog tag includes the error code, so the same code shows only one dialog at a
        // time. A different code can still open a second one.
        boolean hideAlert = fragmentManager.findFragmentByTag("ErrorDialog" + errorCodeEnum) != null;
        if (!hideAlert) {
            MultiLoginErrorDialogFragment errorDialog = new MultiLoginErrorDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("error_code_enum", errorCodeEnum);
            errorDialog.setArguments(bundle);
            // The dialog cannot be dismissed by back or an outside touch. It must be closed from
            // within the dialog.
            errorDialog.setCancelable(false);
            errorDialog.show(fragmentManager, "ErrorDialog" + errorCodeEnum);
        }
    }

    /**
     * Maps a player error to a string resource. File-size-too-small and duration-too-short share
     * one message.
     */
    public static int getErrorStringRes(PlayerTypes.PlayerError error) {
        // Get error message about playback failure based on error code
        switch (error) {
            case SAMPLE_RATE_NOT_SUPPORTED:
                return R.string.File_Format_Error_Sample_Rate;
            case BIT_DEPTH_NOT_SUPPORTED:
                return R.string.File_Format_Error_Bit_Depth;
            case NUMBER_OF_CHANNELS_NOT_SUPPORTED:
                return R.string.File_Format_Error_Channels;
            case FILE_SIZE_TOO_SMALL:
            case AUDIO_DURATION_TOO_SHORT:
                return R.string.File_Format_Error_Too_Short;
            case UNKNOWN_FILE_FORMAT:
                return R.string.File_Format_Error_Unknown;
            case UNSUPPORTED_FILE_FORMAT:
                return R.string.File_Format_Error_Unsupported;
            case COULD_NOT_CONNECT_TO_STREAMING_SERVER:
                return R.string.File_Format_Error_Server_Issue;
            // Any error not listed above, including future enum values, falls back to the
            // server-unavailable message.
            default:
                return R.string.Server_Temporarily_Unavailable;
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onBackPressed() {
        // Back navigation is driven by fragmentStack rather than the framework back stack. The
        // screen's tag from its arguments decides what happens.
        String last = null;
        Fragment top = fragmentStack.peek();
        if (top != null) {
            String currentTag = null;
            if (top.getArguments() != null) {
                currentTag = top.getArguments().getString("BACKSTACK_TAG");
            }
            // The top entry is popped by its own tag. If either the fragment or its tag is
            // missing, default back handling runs instead.
            Fragment fragment = fragmentStack.popByTag(currentTag);
            if (fragment != null && currentTag != null) {
                // Leaving this labelled block early with break handled skips the auto-login exit
                // check. Control goes straight to showing the new top.
                handled:
                {
                    // Leaving a searchable screen only tidies the action bar search view. Then the
                    // next screen is shown.
                    if (fragment instanceof SearchableFragment) {
                        if (((SearchableFragment) fragment).isPaused()) {
                            ActionBar actionBar = getSupportActionBar();
                            if (actionBar != null) {
                                View view = actionBar.getCustomView();
                                if (view instanceof SearchView)
                                    view.clearFocus();
                                actionBar.setDisplayShowCustomEnabled(false);
                            }
                        }
                    } else {
                        switch (currentTag) {
                            case "LoadingProgressFragment":
                                // Going back from the loading screen also pops the login screen
                                // under it, when one is on the stack. That popped login fragment
                                // is what the auto-login check below examines.
                                if (fragmentStack.hasLoginFragment()) {
                                    fragment = fragmentStack.popByTag("LoginFragment");
                                }
                                break;
                            case "LoginFragment":
                                break;
                            // Going back from the renew screen returns to a fresh login screen.
                            // The stacked login is popped, told to skip its saved login, has its
                            // credentials cleared, and the renew entry is removed.
                            case "RenewSubscriptionFragment":
                                if (fragmentStack.hasLoginFragment()) {
                                    Fragment loginTop = fragmentStack.popByTag("LoginFragment");
                                    if (loginTop != null) {
                                        LoginFragment loginFragment = (LoginFragment) loginTop;
                                        loginFragment.skipSavedLogin();
                                        loginFragment.clearCredentials();
                                        fragmentStack.removeByTag("RenewSubscriptionFragment");
                                    }
                                }
                                break handled;
                            // Back from the main menu clears the stack, returns to the app's main
                            // menu, and finishes this activity.
                            case "MainMenuFragment":
                                exitToRoot();
                                finish();
                                return;
                            // Every other screen simply reveals whatever lies beneath it on the
                            // stack.
                            default:
                                break handled;
                        }

                        // Leaving the login screens: exit when logged in automatically
                        LoginFragment login = fragment instanceof LoginFragment ? (LoginFragment) fragment : null;
                        // If the login just left had logged in automatically, backing out of it
                        // leaves the whole activity instead of showing an older screen.
                        if (login != null && login.isAutoLogin()) {
                            exitToRoot();
                            finish();
                            return;
                        }
                    }
                }

                // The new top is shown, and pending transactions are run synchronously, before
                // notifying it. That way it has been through its transaction when onLibraryUpdated
                // is called.
                fragmentStack.showTop(fragmentManager, false);
                fragmentManager.executePendingTransactions();
                Fragment top2 = fragmentStack.peek();
                if (top2 instanceof LibraryUpdateListener) {
                    ((LibraryUpdateListener) top2).onLibraryUpdated();
                }

                // If nothing is left on the stack, default back handling runs, which finishes the
                // activity.
                if (top2 != null) {
                    if (top2.getArguments() != null) {
                        last = top2.getArguments().getString("BACKSTACK_TAG");
                    }
                    // Example: with now playing above Browse, backing out sets currentTag to
                    // NowPlayingFragment and refreshState is called. Backing out of the queue onto
                    // NowPlayingFragment instead hides the now-playing button.
                    if (last != null)
                        if (currentTag.equals("NowPlayingFragment") || currentTag.equals("NowPlayingRadioFragment")) {
                            refreshState();
                        } else if (last.equals("NowPlayingFragment") || last.equals("NowPlayingRadioFragment")) {
                            hideNowPlayingButton();
                        }
                } else {
                    super.onBackPressed();
                }
            } else {
                // The popped entry or its tag was missing, so the platform handles the back press.
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        Intent intent = getIntent();
        // An error dialog requested by the launching intent is shown once. The flag is reset on
        // the intent and the shared error handler is cleared before the dialog appears.
        if (intent.getBooleanExtra("RhapsodyLaunchedErrorDialogExternally", false)) {
            RhapsodyErrorCode errorCodeEnum = (RhapsodyErrorCode) intent.getSerializableExtra("com.solrovia.playfi.sdk.rhapsody.error_enum");
            intent.putExtra("RhapsodyLaunchedErrorDialogExternally", false);
            RhapsodyErrorHandler.getInstance().clear();
            showErrorDialog(errorCodeEnum);
        }

        // For an external launch, the matching now-playing screen is opened once and the flag is
        // reset. A later resume with the same intent does nothing.
        if (getIntent().getBooleanExtra("com.solrovia.playfi.extra.launched_externally", false)) {
            resumeNowPlayingIfNeeded();
            getIntent().putExtra("com.solrovia.playfi.extra.launched_externally", false);
        }
    }

    /**
     * Decides whether to open a now-playing screen for the active zone's current playback source.
     */
    private void resumeNowPlayingIfNeeded() {
        boolean resume;
        Fragment top = fragmentStack.peek();
        String tag = null;
        // With an empty stack, the now-playing screen for the current source is always considered.
        if (top == null) {
            resume = true;
        } else {
            if (top.getArguments() != null) {
                tag = top.getArguments().getString("BACKSTACK_TAG");
            }
            // Resuming is skipped only when the top already matches the source. For example,
            // source RHAPSODY_RADIO with top "NowPlayingFragment" gives resume true, and the radio
            // screen opens. Source RHAPSODY_TRACK with top "NowPlayingFragment" gives resume
            // false.
            resume = !((playerManager.getPlaybackSource(playFiManager.getActiveZone()) == PlayerTypes.MusicService.RHAPSODY_TRACK && tag != null && tag.equals("NowPlayingFragment")) || (playerManager.getPlaybackSource(playFiManager.getActiveZone()) == PlayerTypes.MusicService.RHAPSODY_RADIO && tag != null && tag.equals("NowPlayingRadioFragment")));
        }
        // A playback source other than the two Rhapsody types opens nothing, even when resume is
        // true.
        if (resume) {
            if (playerManager.getPlaybackSource(playFiManager.getActiveZone()) == PlayerTypes.MusicService.RHAPSODY_TRACK) {
                openNowPlayingTrack();
            }
            if (playerManager.getPlaybackSource(playFiManager.getActiveZone()) == PlayerTypes.MusicService.RHAPSODY_RADIO) {
                openNowPlayingRadio();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is set before re-sending, so the replayed broadcasts are handled rather than
        // queued again.
        resumed = true;
        // LocalBroadcastManager delivers these after this method returns. Clearing the list right
        // after the loop therefore cannot drop them, and it does not race with the receiver adding
        // to it.
        for (Intent intent : pendingIntents) {
            localBroadcastManager.sendBroadcast(intent);
        }
        pendingIntents.clear();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // From here until the next onResume, the receiver queues broadcasts instead of navigating.
        resumed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered first, so no broadcast can touch the stack while it is
        // handed over and cleared.
        localBroadcastManager.unregisterReceiver(loginReceiver);
        if (retainFragment != null) {
            // The stack contents are handed to retainFragment before being cleared, so a recreated
            // activity can restore them in onCreate.
            retainFragment.setFragments(fragmentStack.getFragments());
            retainFragment.setSavedStates(fragmentStack.getSavedStates());
            if (fragmentStack != null) {
                fragmentStack.clear();
                // fragmentStack is null from here on. exitToRoot checks for that.
                fragmentStack = null;
            }
        }
    }

    /**
     * Logs out off the main thread. On success it broadcasts
     * logout_completed_launch_login_fragment, which the receiver turns into onLogoutCompleted.
     */
    private class LogoutTask extends DefaultPriorityAsyncTask<Void, Void, RhapsodyErrorCode> {

        @Override
        protected RhapsodyErrorCode doInBackground(Void... voids) {
            RhapsodyErrorCode errorType = RhapsodyErrorCode.SUCCESS;
            try {
                // The stored username and password are cleared before the service logout. A
                // failure in either step is reported as the same error code.
                PreferenceStore store = PreferenceStore.getInstance(RhapsodyActivity.this.getApplicationContext());
                // Clear local store of credentials
                store.putString("rhapsody_username", null);
                store.putString("rhapsody_password", null);
                // Log out
                rhapsodyController.logout();

            } catch (Exception e) {
                // Any exception is turned into PLAYFI_RHAPSODY_RESPONSE_ERROR. onPostExecute then
                // sends no broadcast and the current screen stays.
                errorType = RhapsodyErrorCode.PLAYFI_RHAPSODY_RESPONSE_ERROR;
            }

            return errorType;
        }

        @Override
        protected void onPostExecute(RhapsodyErrorCode errorTypeEnum) {
            // Runs on the main thread. Only SUCCESS leads on to the login screen.
            if (errorTypeEnum == RhapsodyErrorCode.SUCCESS) {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.rhapsody.logout_completed_launch_login_fragment");
                localBroadcastManager.sendBroadcast(intent);
            }
        }
    }

    /**
     * Empties the stack, then hands over to the base class's returnToMainMenu. Callers follow this
     * with finish.
     */
    private void exitToRoot() {
        if (fragmentStack != null) {
            fragmentStack.clear();
        }
        returnToMainMenu();
    }

    private void onLoginSuccess(String username, String password, boolean isExpired, boolean isSuspended, boolean cannotStream) {
        // The loading screen is removed whatever the account state. The outcome then decides
        // between the main menu and the renew screen.
        fragmentStack.removeByTag("LoadingProgressFragment");
        // All three flags must be false to enter the main menu. For example, isExpired true shows
        // the renew screen with the login screen still beneath it, which the renew case in
        // onBackPressed relies on.
        if (!isExpired && !isSuspended && !cannotStream) {
            fragmentStack.removeByTag("LoginFragment");
            PreferenceStore store = PreferenceStore.getInstance(this);
            String history = store.getString("rhapsody_username", null);
            String historyP = store.getString("rhapsody_password", null);
            // Credentials are stored only when neither value is saved yet. Later successful logins
            // leave the stored pair unchanged.
            if (history == null && historyP == null) {
                store.putString("rhapsody_username", username);
                store.putString("rhapsody_password", password);
            }
            onPermissionsGranted();
        } else {
            onRationaleDeclined();
        }
    }

    /**
     * Login progress is shown as the loading screen pushed by onPermissionsDenied.
     */
    private void showLoginProgress() {
        onPermissionsDenied();
    }

    private void showLoginFailure() {
        // The loading screen is removed and the stack's new top is shown again, normally the login
        // screen it covered.
        fragmentStack.removeByTag("LoadingProgressFragment");
        fragmentStack.showTop(fragmentManager, false);
    }

    private void showChangeLogin() {
        // An existing login screen is reused after clearing its saved login and credentials. A new
        // one is created only if none was stacked. Either way, the renew entry is dropped and the
        // login screen is pushed again.
        LoginFragment loginFragment = (LoginFragment) fragmentStack.popByTag("LoginFragment");
        if (loginFragment != null) {
            loginFragment.skipSavedLogin();
            loginFragment.clearCredentials();
        } else {
            loginFragment = new LoginFragment();
        }
        fragmentStack.removeByTag("RenewSubscriptionFragment");
        showFragment(loginFragment, "LoginFragment");
    }

    private void openSettings() {
        showSettingsFragment();
    }

    private void openNowPlayingLoadingFragment() {
        openNowPlayingLoading();
    }

    private void onPopNowPlayingWrapper() {
        onPopNowPlaying();
    }

    private void onPopNowPlayingQueueWrapper() {
        onPopNowPlayingQueue();
    }

    private void showPlaybackError(int numericErrorCode, RhapsodyErrorCode sdkErrorEnum) {
        // The loading screen is removed and the previous screen restored before any message is
        // shown.
        fragmentStack.removeByTag("NowPlayingLoadingFragment");
        fragmentStack.showTop(fragmentManager, false);

        String errorString;
        if (sdkErrorEnum != null) {
            // When the SDK error is a network error handled by RhapsodyManager, no toast is shown
            // here. Any other SDK error shows the generic playback error string.
            if (RhapsodyManager.handleNetworkError(sdkErrorEnum)) {
                return;
            } else {
                errorString = getResources().getString(R.string.Rhapsody_Playback_Error_String);
            }
        } else {
            // fall back on the string resource passed as the error code
            errorString = getString(numericErrorCode);
        }

        // Shown with the activity context, unlike the receiver's toasts, which use the application
        // context.
        Toast.makeText(this, errorString, Toast.LENGTH_SHORT).show();
    }

    private void openNowPlayingTrack() {
        showNowPlayingTrackFragment();
    }

    private void openNowPlayingRadio() {
        showNowPlayingRadioFragment();
    }

    private void openNewReleases() {
        showNewReleasesFragment();
    }

    private void openPopular() {
        showPopularFragment();
    }

    private void openBrowse() {
        showBrowseFragment();
    }

    private void openRadio() {
        showRadioFragment();
    }

    private void openMyMusic() {
        showMyMusicFragment();
    }

    private void openFeatured() {
        showFeaturedFragment();
    }

    private void openMyMusicFavorites() {
        showMyMusicFavoritesFragment();
    }

    private void openMyMusicPlaylists() {
        showMyMusicPlaylistsFragment();
    }

    private void openMyMusicArtists() {
        showMyMusicArtistsFragment();
    }

    private void openMyMusicAlbums() {
        showMyMusicAlbumsFragment();
    }

    private void openMyMusicTracks() {
        showMyMusicTracksFragment();
    }

    private void openMyMusicStations() {
        showMyMusicStationsFragment();
    }

    /**
     * The dialog is shown directly through the FragmentManager and is not pushed onto
     * fragmentStack, so onBackPressed does not see it. The same holds for the playlist task
     * dialog.
     */
    private void openAddToPlaylist(String trackId, String trackName, boolean isAlbum) {
        AddToPlaylistDialog dialog = new AddToPlaylistDialog();
        Bundle b = new Bundle();
        b.putString("com.solrovia.playfi.rhapsody.extra.track_id", trackId);
        b.putString("com.solrovia.playfi.rhapsody.extra.track_name", trackName);
        b.putBoolean("com.solrovia.playfi.rhapsody.extra.is_album", isAlbum);
        dialog.setArguments(b);
        // No duplicate check is made, unlike the skip-limit and error dialogs, so each broadcast
        // opens another instance.
        dialog.show(fragmentManager, "addToPlaylist");
    }

    private void openPlaylistTasks(int type, String dialogTitle, String playlistId, String playlistName, String trackId, String trackName, int trackPosition, boolean isPlaylistButOneTrack) {
        PlaylistDialogFragment dialog = new PlaylistDialogFragment();
        Bundle b = new Bundle();
        // The task type, track position and single-track flag pass through unchanged. Each
        // defaults to 0 or false when the broadcast omitted it.
        b.putInt("com.solrovia.playfi.rhapsody.extra.playlist_task_type", type);
        b.putString("com.solrovia.playfi.rhapsody.extra.playlist_task_title", dialogTitle);
        b.putString("com.solrovia.playfi.rhapsody.extra.playlist_name", playlistName);
        b.putString("com.solrovia.playfi.rhapsody.extra.playlist_id", playlistId);
        b.putString("com.solrovia.playfi.rhapsody.extra.track_id", trackId);
        b.putString("com.solrovia.playfi.rhapsody.extra.track_name", trackName);
        b.putInt("com.solrovia.playfi.rhapsody.extra.playlist_track_position", trackPosition);
        b.putBoolean("com.solrovia.playfi.rhapsody.extra.is_playlist_size_one", isPlaylistButOneTrack);
        dialog.setArguments(b);
        dialog.show(fragmentManager, "PlaylistTasksFragment");
    }

    private void onPlaylistDeleted() {
        Fragment fragment = fragmentStack.peek();
        // Only when playlist contents are on top does deletion pop back out of both the edit and
        // contents screens.
        if (fragment != null && fragment instanceof PlaylistContentsFragment) {
            popPlaylistEditFragment();
        }
    }

    private void refreshPlaylistOrder(String[] trackIds) {
        // Found by tag through the FragmentManager rather than by peeking the stack, so the
        // reorder applies even when the edit screen is not on top of fragmentStack.
        PlaylistContentsEditFragment fragment = (PlaylistContentsEditFragment) fragmentManager.findFragmentByTag("PlaylistContentsEditFragment");
        if (fragment != null) {
            fragment.reorderTracks(trackIds);
        }
    }

    private void openSearch() {
        Fragment search = new SearchFragment2();
        showFragment(search, "SearchFragment");
    }

    private void showSkipLimitDialog() {
        // At most one skip-limit dialog exists at a time. The dialog is not cancelable, so it must
        // be dismissed from within.
        boolean display = fragmentManager.findFragmentByTag("SkipLimitDialogFragment") == null;
        if (display) {
            SkipLimitDialogFragment dialog = new SkipLimitDialogFragment();
            dialog.setCancelable(false);
            dialog.show(fragmentManager, "SkipLimitDialogFragment");
        }
    }

    private void onLogoutCompleted() {
        // The settings and main menu entries are removed before the login screen is pushed, so
        // back from login cannot return to them.
        fragmentStack.removeByTag("SettingsFragment");
        fragmentStack.removeByTag("MainMenuFragment");
        startSpeakerSearch();
    }

    //
    //  Wrappers
    //

    private void openArtistContentsWrapper(String artistId, String artistName, boolean isUserLibrary, boolean searchDisabled, boolean forceShowNowPlayingFooter) {
        // These wrappers forward their arguments unchanged to the matching open method.
        openArtistContents(artistId, artistName, isUserLibrary, searchDisabled, forceShowNowPlayingFooter);
    }

    private void openPostDetailsWrapper(String playableId, String playableName) {
        openPostDetails(playableId, playableName);
    }

    private void openPostTracksWrapper(String playableId, String playableName, boolean searchDisabled, RhapsodyPosts postDetails) {
        openPostTracks(playableId, playableName, searchDisabled, postDetails);
    }

    private void openNowPlayingQueueWrapper(int counter) {
        openNowPlayingQueue(counter);
    }

    private void openArtistAllAlbumsWrapper(String artistId, String artistName) {
        openArtistAllAlbums(artistId, artistName);
    }

    /**
     * Opens the same track now-playing screen as openNowPlayingTrack.
     */
    private void openTrackPlayback() {
        showNowPlayingTrackFragment();
    }

    private void logout() {
        // A new task instance is created per logout, because an AsyncTask can be executed only
        // once.
        new LogoutTask().execute();
    }

    private void showAddedToPlaylistToast(String trackName, String playlistName) {
        // Example: track "Song" and playlist "Mix" give "Song", the localized Rhapsody_Added_To
        // text and "Mix", joined by single spaces.
        Toast.makeText(getApplicationContext(), trackName + " " + getResources().getString(R.string.Rhapsody_Added_To) + " " + playlistName, Toast.LENGTH_LONG).show();
    }

    private void openArtistTopTracksWrapper(String artistId, String artistName) {
        openArtistTopTracks(artistId, artistName);
    }

    private void openArtistSimilarWrapper(String artistId, String artistName) {
        openArtistSimilar(artistId, artistName);
    }

    private void openArtistFeaturedPostsWrapper(String artistId, String artistName) {
        openArtistFeaturedPosts(artistId, artistName);
    }

    private void openBrowseFeaturedWrapper(String genreId, String genreName) {
        openBrowseFeatured(genreId, genreName);
    }

    private void openAlbumContentsWrapper(String albumId, String albumImageUrl, String albumTitle, String artistName, String artistId, String albumDuration, String albumLabelName, int totalTracks, boolean isUserLibrary, boolean searchDisabled, boolean hideFooter) {
        openAlbumContents(albumId, albumImageUrl, albumTitle, artistName, artistId, albumDuration, albumLabelName, totalTracks, isUserLibrary, searchDisabled, hideFooter);
    }

    private void openBrowseContentsWrapper(String genreId, String genreName, RhapsodyGenre parentGenre) {
        openBrowseContents(genreId, genreName, parentGenre);
    }

    private void openPlaylistContentsWrapper(String playlistId, String playlistName, boolean searchDisabled, boolean editorialPlaylist) {
        openPlaylistContents(playlistId, playlistName, searchDisabled, editorialPlaylist);
    }

    private void openPlaylistEditWrapper(String playlistId, String playlistName, boolean searchDisabled) {
        openPlaylistEdit(playlistId, playlistName, searchDisabled);
    }

    private void openBrowseTracksWrapper(String genreId, String genreName) {
        openBrowseTracks(genreId, genreName);
    }

    private void openBrowseNewReleasesWrapper(String genreId, String genreName) {
        openBrowseNewReleases(genreId, genreName);
    }

    private void openBrowseAlbumsWrapper(String genreId, String genreName) {
        openBrowseAlbums(genreId, genreName);
    }

    private void openBrowseArtistsWrapper(String genreId, String genreName) {
        openBrowseArtists(genreId, genreName);
    }

    private void openBrowseStationsWrapper(String genreId, String genreName) {
        openBrowseStations(genreId, genreName);
    }
}
