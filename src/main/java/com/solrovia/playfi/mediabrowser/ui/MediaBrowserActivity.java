/*
 * Hosts one fragment container for browsing on-device audio and for the now-playing screens, and
 * switches fragments when it receives local broadcasts. The receiver built in onCreate queues each
 * Intent while the activity is not resumed, and otherwise maps its action to a show or pop method.
 * onResume sends the queued Intents again. Every screen change goes through replaceFragment, which
 * names each back-stack entry with the fragment's tag. Back handling and the pop helpers read
 * those names to decide what to remove. Audio store changes are rebroadcast, and local-media
 * playback errors in the active zone are shown as toasts.
 */
package com.solrovia.playfi.mediabrowser.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.PlayFiAppCompatActivityWithMasterVolume;
import com.solrovia.playfi.mediabrowser.MediaBrowserContentListener;
import com.solrovia.playfi.mediabrowser.MediaStoreObserver;
import com.solrovia.playfi.mediabrowser.ui.album.AlbumsOfAnArtistFragment;
import com.solrovia.playfi.mediabrowser.ui.album.FolderSongsFragment;
import com.solrovia.playfi.mediabrowser.ui.album.GenreSongsFragment;
import com.solrovia.playfi.mediabrowser.ui.album.PlaylistEditFragment;
import com.solrovia.playfi.mediabrowser.ui.album.SongsOfAnAlbumFragment;
import com.solrovia.playfi.mediabrowser.ui.album.SongsOfAnArtistFragment;
import com.solrovia.playfi.mediabrowser.ui.album.SongsOfAPlaylistFragment;
import com.solrovia.playfi.mediabrowser.ui.category.MusicTabsFragment;
import com.solrovia.playfi.mediabrowser.ui.nowplaying.LoadingFragment;
import com.solrovia.playfi.mediabrowser.ui.nowplaying.NowPlayingFragment;
import com.solrovia.playfi.mediabrowser.ui.nowplaying.NowPlayingQueueFragment2;
import com.solrovia.playfi.mediabrowser.ui.search.SearchContainerFragment;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.core.MediaCategory;
import com.solrovia.playfi.sdk.core.Playlist2;
import com.solrovia.playfi.sdk.core.QueueManager;
import com.solrovia.playfi.sdk.player.ErrorListener;
import com.solrovia.playfi.sdk.player.PlaybackConstants;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.widget.Readiness;
import com.solrovia.playfi.widget.SearchableFragment;
import com.polk.playfi.R;

import java.util.ArrayList;

/**
 * This is an Activity used for PlayFi's Local Media Player.  It is a host for local media fragments such as
 * MusicTabsFragment, AlbumsOfAnArtistFragment, SongsOfAnAlbumFragment, or NowPlayingFragment.
 */
public class MediaBrowserActivity extends PlayFiAppCompatActivityWithMasterVolume implements MediaBrowserContentListener, ErrorListener {

    /**
     * Log tag passed to every AppLog call in this class.
     */
    private static String TAG = "MediaBrowserActivity";

    /**
     * Kept so onDestroy can unregister the same receiver instance that onCreate registered.
     */
    private BroadcastReceiver actionReceiver;
    private LocalBroadcastManager broadcastManager;
    private FragmentManager fragmentManager;
    private MediaStoreObserver mediaObserver;
    /**
     * Broadcasts that arrive while the activity is not resumed are held here. onResume resends and
     * clears them, so no fragment transaction is committed while paused, when FragmentManager may
     * reject a commit after state is saved.
     */
    private ArrayList<Intent> pendingIntents = new ArrayList<>();
    /**
     * True only between onResume and onPause. It decides whether the receiver acts or queues, and
     * whether onBackPressed does anything.
     */
    private boolean resumed;

    @Override
    protected boolean isServiceRootActivated() {
        return true;
    }

    /**
     * The key is looked up from the application singleton for the MUSIC service type, the same
     * type getCurrentService reports.
     */
    @Override
    protected String getServiceRootActivityKey() {
        return ApplicationSingleton.getInstance().getActivityClassName(ApplicationSingleton.ServiceType.MUSIC);

    }

    @Override
    protected ApplicationSingleton.ServiceType getCurrentService() {
        return ApplicationSingleton.ServiceType.MUSIC;
    }

    /**
     * After the base behaviour, sends pop_now_playing to this activity's own receiver, which runs
     * popToNowPlaying or queues the request if paused. The null check covers calls made before
     * onCreate assigns broadcastManager.
     */
    @Override
    protected void closeNowPlayingUIIfNeeded() {
        super.closeNowPlayingUIIfNeeded();

        if(broadcastManager != null) {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.mediabrowser.pop_now_playing");
            broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must contain R.id.fragment_container, which replaceFragment targets.
        setContentView(R.layout.generic_activity);

        //Clear queue
        QueueManager.getInstance().clear();

        // Must be assigned before the root fragment is pushed, because replaceFragment reads it.
        fragmentManager = getSupportFragmentManager();

        // Only a fresh start pushes the root MusicTabsFragment. On recreation FragmentManager
        // restores the saved back stack, and pushing again would add a second root entry.
        if (savedInstanceState == null) {
            onPermissionsDenied();
        }

        // Every action handled by the switch below must be added here, or the receiver never sees
        // it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrovia.playfi.mediabrowser.albums_of_an_artist_fragment");
        intentFilter.addAction("com.solrovia.playfi.mediabrowser.songs_of_an_album_fragment");
        intentFilter.addAction("com.solrovia.playfi.mediabrowser.songs_of_an_artist_fragment");
        intentFilter.addAction("com.solrovia.playfi.mediabrowser.songs_of_a_folder_fragment");
        intentFilter.addAction("com.solrovia.playfi.mediabrowser.songs_of_a_genre_fragment");
        intentFilter.addAction("com.solrovia.playfi.mediabrowser.songs_of_a_playlist_fragment");
        intentFilter.addAction("com.solrovia.playfi.mediabrowser.playlist_edit_fragment");
        intentFilter.addAction("com.solrovia.playfi.mediabrowser.now_playing_fragment");
        intentFilter.addAction("com.solrovia.playfi.mediabrowser.nowplaying_loading_fragment");
        intentFilter.addAction("com.solrovia.playfi.mediabrowser.nowplaying_failure");
        intentFilter.addAction("com.solrovia.playfi.mediabrowser.now_playing_queue_fragment");
        intentFilter.addAction("com.solrovia.playfi.mediabrowser.register_play_error_callback");
        intentFilter.addAction("com.solrovia.playfi.mediabrowser.pop_now_playing");
        intentFilter.addAction("com.solrovia.playfi.mediabrowser.pop_to_specified_tag");

        // Local broadcasts stay inside this process. Fragments use them to ask this activity to
        // navigate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        actionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A queued Intent comes back through this same method after onResume sets resumed,
                // so requests made while paused are handled later, in arrival order.
                if(!resumed) {
                    pendingIntents.add(intent);
                } else {
                    String action = intent.getAction();
                    switch (action) {
                        case "com.solrovia.playfi.mediabrowser.albums_of_an_artist_fragment":
                            String artistName = intent.getStringExtra("com.solrovia.playfi.mediabrowser.extra.name");
                            String artistId = intent.getStringExtra("com.solrovia.playfi.mediabrowser.extra.id");
                            // Each browse action reads the name, id and category extras and passes
                            // them unchanged to a show method, which stores them under the same
                            // keys in the fragment arguments.
                            MediaCategory artistCategory = (MediaCategory) intent.getSerializableExtra("com.solrovia.playfi.mediabrowser.extra.category");
                            showAlbumsOfAnArtist(artistName, artistId, artistCategory);
                            break;
                        case "com.solrovia.playfi.mediabrowser.songs_of_an_album_fragment":
                            String albumName = intent.getStringExtra("com.solrovia.playfi.mediabrowser.extra.name");
                            String albumId = intent.getStringExtra("com.solrovia.playfi.mediabrowser.extra.id");
                            MediaCategory albumCategory = (MediaCategory) intent.getSerializableExtra("com.solrovia.playfi.mediabrowser.extra.category");
                            showSongsOfAnAlbum(albumName, albumId, albumCategory);
                            break;
                        case "com.solrovia.playfi.mediabrowser.songs_of_an_artist_fragment":
                            String songsArtistName = intent.getStringExtra("com.solrovia.playfi.mediabrowser.extra.name");
                            String songsArtistId = intent.getStringExtra("com.solrovia.playfi.mediabrowser.extra.id");
                            MediaCategory songsArtistCategory = (MediaCategory) intent.getSerializableExtra("com.solrovia.playfi.mediabrowser.extra.category");
                            showSongsOfAnArtist(songsArtistName, songsArtistId, songsArtistCategory);
                            break;
                        case "com.solrovia.playfi.mediabrowser.songs_of_a_folder_fragment":
                            String folderName = intent.getStringExtra("com.solrovia.playfi.mediabrowser.extra.name");
                            String folderId = intent.getStringExtra("com.solrovia.playfi.mediabrowser.extra.id");
                            MediaCategory folderCategory = (MediaCategory) intent.getSerializableExtra("com.solrovia.playfi.mediabrowser.extra.category");
                            showSongsOfAFolder(folderName, folderId, folderCategory);
                            break;
                        case "com.solrovia.playfi.mediabrowser.songs_of_a_genre_fragment":
                            String genreName = intent.getStringExtra("com.solrovia.playfi.mediabrowser.extra.name");
                            String genreId = intent.getStringExtra("com.solrovia.playfi.mediabrowser.extra.id");
                            MediaCategory genreCategory = (MediaCategory) intent.getSerializableExtra("com.solrovia.playfi.mediabrowser.extra.category");
                            showSongsOfAGenre(genreName, genreId, genreCategory);
                            break;
                        case "com.solrovia.playfi.mediabrowser.songs_of_a_playlist_fragment":
                            // Playlist actions carry a serialized Playlist2 in place of a name and
                            // id.
                            Playlist2 playlist = (Playlist2) intent.getSerializableExtra("com.solrovia.playfi.mediabrowser.extra.playlist");
                            MediaCategory playlistCategory = (MediaCategory) intent.getSerializableExtra("com.solrovia.playfi.mediabrowser.extra.category");
                            showSongsOfAPlaylist(playlist, playlistCategory);
                            break;
                        case "com.solrovia.playfi.mediabrowser.playlist_edit_fragment":
                            Playlist2 playlist2 = (Playlist2) intent.getSerializableExtra("com.solrovia.playfi.mediabrowser.extra.playlist");
                            MediaCategory category = (MediaCategory) intent.getSerializableExtra("com.solrovia.playfi.mediabrowser.extra.category");
                            showPlaylistEdit(playlist2, category);
                            break;
                        case "com.solrovia.playfi.mediabrowser.now_playing_fragment":
                            showNowPlaying();
                            break;
                        case "com.solrovia.playfi.mediabrowser.now_playing_queue_fragment":
                            showNowPlayingQueue();
                            break;
                        case "com.solrovia.playfi.mediabrowser.nowplaying_loading_fragment":
                            showNowPlayingLoading();
                            break;
                        case "com.solrovia.playfi.mediabrowser.nowplaying_failure":
                            // getSerializableExtra returns null when the extra is absent, so a
                            // null error can reach handleNowPlayingFailure and the toaster.
                            PlayerTypes.PlayerError playerError = (PlayerTypes.PlayerError) intent.getSerializableExtra("com.solrovia.playfi.mediabrowser.file_format_error");

                            AppLog.debug(TAG, "NOW_PLAYING_FAILURE_INTENT_ACTION = " + playerError);
                            handleNowPlayingFailure(playerError);
                            break;
                        case "com.solrovia.playfi.mediabrowser.register_play_error_callback":
                            // Registers this activity as the ErrorListener for the current active
                            // zone, so onError below receives playback errors.
                            playerManager.addErrorListener(MediaBrowserActivity.this, ApplicationSingleton.getInstance().getActiveZone());
                            break;
                        case "com.solrovia.playfi.mediabrowser.pop_now_playing":
                            popToNowPlaying();
                            break;
                        case "com.solrovia.playfi.mediabrowser.pop_to_specified_tag":
                            // The tag names the back-stack entry to return to. popToTag leaves
                            // that entry on top.
                            String popToTag = intent.getStringExtra("com.solrovia.playfi.mediabrowser.pop_tag_arg");
                            AppLog.debug(TAG, "POP_TO_SPECIFIED_TAG_INTENT_ACTION - popToTag: " + popToTag);
                            popToTag(popToTag);
                            break;
                    }
                }
            }
        };

        // The receiver stays registered while paused, so broadcasts sent then are still caught and
        // queued instead of lost.
        broadcastManager.registerReceiver(actionReceiver, intentFilter);

        // The activity is passed as the MediaBrowserContentListener, whose onMediaContentChanged
        // is implemented below.
        mediaObserver = new MediaStoreObserver(null, this);

        // With notifyForDescendants true, changes to individual track URIs under the external
        // audio table also trigger the observer.
        getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                true, mediaObserver);
    }

    /**
     * Forwards the audio store change as a local broadcast. Its action is not in this activity's
     * filter, so only other registered receivers react to it.
     */
    @Override
    public void onMediaContentChanged(boolean selfChange) {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.mediabrowser.action.media_browser_content_changed");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Replaces the container content and pushes a back-stack entry whose name equals the fragment
     * tag. The other methods depend on this pairing when they read
     * getBackStackEntryAt(...).getName() or call findFragmentByTag. Every call adds one entry, so
     * one back press undoes one call.
     */
    private void replaceFragment(Fragment fragment, String backStackTag) {
        int count = fragmentManager.getBackStackEntryCount();
        if (count > 0) {
            Fragment currentFragment =
                    fragmentManager.findFragmentByTag(fragmentManager.getBackStackEntryAt(count - 1).getName());

            // A SearchableFragment on top that reports isPaused still has its search view in the
            // action bar. Focus is cleared and the custom view hidden so the incoming fragment
            // does not inherit it.
            if (currentFragment instanceof SearchableFragment && ((SearchableFragment) currentFragment).isPaused()) {
                // Current fragment is about to be paused, update our toolbar accordingly
                ActionBar actionBar = getSupportActionBar();

                if (actionBar != null) {
                    View customView = getSupportActionBar().getCustomView();
                    if (customView instanceof SearchView) {
                        customView.clearFocus();
                    }

                    actionBar.setDisplayShowCustomEnabled(false);
                }
            }
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, fragment, backStackTag);
        fragmentTransaction.addToBackStack(backStackTag);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        // commit is asynchronous, so the new entry and the back-stack count change only when the
        // transaction runs, not on return.
        fragmentTransaction.commit();
    }

    /**
     * setIntent makes onResumeFragments read the launched_externally flag from this newest Intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Update intent to most recent
        setIntent(intent);

        //Clear queue
        QueueManager.getInstance().clear();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // The search item is inflated only when the helper returns false. With stack [MusicTabs]
        // it returns false, so search shows. With [MusicTabs, SearchFragment] it returns true, so
        // there is no search item.
        if (!onPermissionsGranted()) {
            // Search and now playing screens on top get no search button
            inflater.inflate(R.menu.mediabrowser_search_menu, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;
        // The opus complexity item opens a dialog. Other ids go to the base class.
        switch (item.getItemId()) {
            case R.id.action_search:
                showSearch();
                returnValue = true;
                break;
            case R.id.action_opus_encoding_complexity:
                showOpusComplexityDialog();
                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }

    /**
     * Returns true only when there is more than one entry and the top entry's name is one of the
     * four tags listed. A lone root entry never matches.
     */
    private boolean onPermissionsGranted() {
        int count = fragmentManager.getBackStackEntryCount();
        if (count > 1) {
            String currentFragmentTag = fragmentManager.getBackStackEntryAt(count - 1).getName();

            switch(currentFragmentTag) {
                case "SearchFragment":
                case "NowPlayingFragment":
                case "NowPlayingQueueFragment":
                case "NowPlayingLoadingFragment":
                    return true;

            }
        }

        return false;
    }

    /**
     * From search, if a NowPlayingFragment still exists, back closes search and then popToTag
     * unwinds to it. Otherwise now playing is pushed. From the queue, one back press reveals the
     * now-playing screen underneath. Every other case is left to the base class.
     */
    @Override
    public void onGoToOtherMenuButtonClicked(View view) {
        int count = fragmentManager.getBackStackEntryCount();
        if (count > 1) {
            String currentFragmentTag = fragmentManager.getBackStackEntryAt(count - 1).getName();

            switch(currentFragmentTag) {
                case "SearchFragment":
                    Fragment nowPlaying = fragmentManager.findFragmentByTag("NowPlayingFragment");

                    if (nowPlaying != null) {
                        // Now playing fragment is already in the back stack
                        // Pop from search
                        onBackPressed();
                        popToTag("NowPlayingFragment");
                    } else {
                        // Now playing fragment not open yet, so open now playing
                        showNowPlayingIfNotShown();
                    }
                    return;
                case "NowPlayingQueueFragment":
                    onBackPressed();
                    return;
            }
        }

        super.onGoToOtherMenuButtonClicked(view);
    }

    /**
     * Pushes MusicTabsFragment as the bottom entry. Elsewhere, a count above one means something
     * sits above this root.
     */
    private void onPermissionsDenied() {
        replaceFragment(new MusicTabsFragment(), "MusicTabsFragment");
    }

    /**
     * Each show method copies its inputs into an argument Bundle under the Intent extra keys and
     * pushes the fragment with its fixed tag.
     */
    private void showAlbumsOfAnArtist(String artistName, String artistId, MediaCategory category) {
        AlbumsOfAnArtistFragment albumsOfAnArtistFragment = new AlbumsOfAnArtistFragment();

        Bundle bundle = new Bundle();
        bundle.putString("com.solrovia.playfi.mediabrowser.extra.name", artistName);
        bundle.putString("com.solrovia.playfi.mediabrowser.extra.id", artistId);
        bundle.putSerializable("com.solrovia.playfi.mediabrowser.extra.category", category);
        albumsOfAnArtistFragment.setArguments(bundle);

        replaceFragment(albumsOfAnArtistFragment,
                "AlbumsOfAnArtistFragment");
    }

    private void showSongsOfAnAlbum(String albumName, String albumId, MediaCategory category) {
        SongsOfAnAlbumFragment songsOfAnAlbumFragment = new SongsOfAnAlbumFragment();

        Bundle bundle = new Bundle();
        bundle.putString("com.solrovia.playfi.mediabrowser.extra.name", albumName);
        bundle.putString("com.solrovia.playfi.mediabrowser.extra.id", albumId);
        bundle.putSerializable("com.solrovia.playfi.mediabrowser.extra.category", category);
        songsOfAnAlbumFragment.setArguments(bundle);

        replaceFragment(songsOfAnAlbumFragment,
                "SongsOfAnAlbumFragment");
    }

    private void showSongsOfAnArtist(String name, String id, MediaCategory category) {
        SongsOfAnArtistFragment songsOfAnArtistFragment = new SongsOfAnArtistFragment();

        Bundle bundle = new Bundle();
        bundle.putString("com.solrovia.playfi.mediabrowser.extra.name", name);
        bundle.putString("com.solrovia.playfi.mediabrowser.extra.id", id);
        bundle.putSerializable("com.solrovia.playfi.mediabrowser.extra.category", category);
        songsOfAnArtistFragment.setArguments(bundle);

        replaceFragment(songsOfAnArtistFragment,
                "SongsOfAnArtistFragment");
    }

    private void showSongsOfAFolder(String name, String id, MediaCategory category) {
        FolderSongsFragment songsOfFolderFragment = new FolderSongsFragment();

        Bundle bundle = new Bundle();
        bundle.putString("com.solrovia.playfi.mediabrowser.extra.name", name);
        bundle.putString("com.solrovia.playfi.mediabrowser.extra.id", id);
        bundle.putSerializable("com.solrovia.playfi.mediabrowser.extra.category", category);
        songsOfFolderFragment.setArguments(bundle);

        replaceFragment(songsOfFolderFragment,
                "SongsOfAFolderFragment");
    }

    private void showSongsOfAGenre(String name, String id, MediaCategory category) {
        GenreSongsFragment songsOfGenreFragment = new GenreSongsFragment();

        Bundle bundle = new Bundle();
        bundle.putString("com.solrovia.playfi.mediabrowser.extra.name", name);
        bundle.putString("com.solrovia.playfi.mediabrowser.extra.id", id);
        bundle.putSerializable("com.solrovia.playfi.mediabrowser.extra.category", category);
        songsOfGenreFragment.setArguments(bundle);

        replaceFragment(songsOfGenreFragment,
                "SongsOfAGenreFragment");
    }

    private void showSongsOfAPlaylist(Playlist2 playlist, MediaCategory category) {
        SongsOfAPlaylistFragment songsOfAPlaylistFragment = new SongsOfAPlaylistFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("com.solrovia.playfi.mediabrowser.extra.playlist", playlist);
        bundle.putSerializable("com.solrovia.playfi.mediabrowser.extra.category", category);
        songsOfAPlaylistFragment.setArguments(bundle);

        replaceFragment(songsOfAPlaylistFragment,
                "SongsOfAPlaylistFragment");
    }

    private void showPlaylistEdit(Playlist2 playlist, MediaCategory category) {
        PlaylistEditFragment playlistEditFragment = new PlaylistEditFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("com.solrovia.playfi.mediabrowser.extra.playlist", playlist);
        bundle.putSerializable("com.solrovia.playfi.mediabrowser.extra.category", category);
        playlistEditFragment.setArguments(bundle);

        replaceFragment(playlistEditFragment, "PlaylistEditFragment");
    }

    /**
     * If the queue is on top, both the queue and the now-playing entry beneath it are popped
     * first, so now playing is never stacked twice. Example: [Tabs, NowPlaying, Queue] becomes
     * [Tabs], then the push gives [Tabs, NowPlaying].
     */
    private void showNowPlaying() {
        int count = fragmentManager.getBackStackEntryCount();
        if (count >= 1) {
            String currentFragmentTag = fragmentManager.getBackStackEntryAt(count - 1).getName();

            if (currentFragmentTag.equals("NowPlayingQueueFragment")) {
                fragmentManager.popBackStackImmediate(); // Close Now Playing Queue
                fragmentManager.popBackStackImmediate(); // Close Now Playing
            }
        }

        hideNowPlayingButton();
        replaceFragment(new NowPlayingFragment(), "NowPlayingFragment");
    }

    /**
     * The inherited refreshState runs before the queue fragment is pushed.
     */
    private void showNowPlayingQueue() {
        refreshState();
        replaceFragment(new NowPlayingQueueFragment2(), "NowPlayingQueueFragment");
    }

    /**
     * Invalidating the menu re-runs onCreateOptionsMenu, which leaves out the search item while
     * SearchFragment is on top.
     */
    private void showSearch() {
        replaceFragment(new SearchContainerFragment(), "SearchFragment");
        supportInvalidateOptionsMenu();
    }

    private void showNowPlayingLoading() {
        replaceFragment(new LoadingFragment(), "NowPlayingLoadingFragment");
        hideNowPlayingButton();
    }

    /**
     * A loading entry on top, above the root, is popped asynchronously. State is refreshed only if
     * the active zone is still playing or paused, and the error toast is always shown.
     */
    private void handleNowPlayingFailure(PlayerTypes.PlayerError playerError) {
        int count = fragmentManager.getBackStackEntryCount();
        if (count > 1) {
            String fragmentTag = fragmentManager.getBackStackEntryAt(count - 1).getName();

            if (fragmentTag.equals("NowPlayingLoadingFragment")) {
                fragmentManager.popBackStack();
            }
        }

        if (playerManager.isPlaying(ApplicationSingleton.getInstance().getActiveZone()) ||
                playerManager.isPaused(ApplicationSingleton.getInstance().getActiveZone())) {
            refreshState();
        }

        PlaybackErrorToaster.showPlayError(this, playerError);
    }

    /**
     * Back presses while not resumed are dropped, so no pop happens after state may have been
     * saved.
     */
    @Override
    public void onBackPressed() {
        if(!resumed) {
            AppLog.warn(TAG, "onBackPressed() - !mbResumed");
            return;
        }

        // With one entry or none, the base class decides what back does.
        int count = fragmentManager.getBackStackEntryCount();
        if (count > 1) {
            String currentFragmentTag = fragmentManager.getBackStackEntryAt(count - 1).getName();
            Fragment currentFragment = fragmentManager.findFragmentByTag(currentFragmentTag);

            // Evaluate if back pressed is valid or not - If the fragment is readiness sensitive for the back pressed, check ready state to determine
            boolean backReady = true;
            // A fragment that implements Readiness can block back while isReady is false. The
            // press is then ignored, not queued.
            if (currentFragment instanceof Readiness) {
                backReady = ((Readiness) currentFragment).isReady();
            }

            // If the back pressed is valid, proceed
            if (backReady) {
                // Closing a searchable fragment hides a leftover custom search view, pops it, and
                // rebuilds the menu so the search item returns.
                if (currentFragment instanceof SearchableFragment) {

                    // Current fragment being closed is a SearchView:
                    // 1. Apply actionbar changes back to search the previous fragment
                    // 2. Keep search action active

                    if (((SearchableFragment) currentFragment).isPaused()) {
                        ActionBar actionBar = getSupportActionBar();

                        if (actionBar != null) {
                            actionBar.setDisplayShowCustomEnabled(false);
                        }
                    }

                    fragmentManager.popBackStackImmediate();
                    supportInvalidateOptionsMenu();
                } else {
                    switch (currentFragmentTag) {
                        case "NowPlayingLoadingFragment":
                            refreshState();
                            fragmentManager.popBackStackImmediate();
                            break;
                        // Popping now playing also pops a loading entry directly beneath it,
                        // because loading is pushed before now playing. Example: [Tabs, Loading,
                        // NowPlaying] becomes [Tabs].
                        case "NowPlayingFragment":
                            refreshState();
                            fragmentManager.popBackStackImmediate();
                            int backStackCount = fragmentManager.getBackStackEntryCount();
                            if (fragmentManager.getBackStackEntryAt(backStackCount - 1).getName().equals("NowPlayingLoadingFragment")) {
                                fragmentManager.popBackStackImmediate();
                            }
                            break;
                        // Only the queue is popped, which reveals now playing, and the method
                        // returns before the cleanup loop.
                        case "NowPlayingQueueFragment":
                            hideNowPlayingButton();
                            fragmentManager.popBackStackImmediate();
                            return;
                        default:
                            fragmentManager.popBackStackImmediate();
                            break;
                    }

                    // After the pop, now-playing entries that end up on top keep being removed, so
                    // back lands on a browse screen. A queue entry removes two entries, itself and
                    // the now playing below it. Example: [Tabs, Albums, NowPlaying, Songs] pops
                    // Songs, then NowPlaying, and stops at Albums.
                    do {
                        int backStackCount = fragmentManager.getBackStackEntryCount();
                        String fragmentToPop = fragmentManager.getBackStackEntryAt(backStackCount - 1).getName();
                        switch (fragmentToPop) {
                            case "NowPlayingLoadingFragment":
                            case "NowPlayingFragment":
                                fragmentManager.popBackStackImmediate();
                                break;
                            case "NowPlayingQueueFragment":
                                fragmentManager.popBackStackImmediate();
                                fragmentManager.popBackStackImmediate();
                                break;
                            default:
                                return;
                        }
                    } while (fragmentManager.getBackStackEntryCount() > 0);
                }
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    /**
     * Runs after fragments are restored, so pushing now playing here is done on a ready
     * FragmentManager. Resetting the flag on the stored Intent stops later resumes from pushing it
     * again.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        Intent intent = getIntent();

        boolean isLaunchExternally = intent.getBooleanExtra("com.solrovia.playfi.extra.launched_externally", false);
        if (isLaunchExternally) {
            showNowPlayingIfNotShown();
            intent.putExtra("com.solrovia.playfi.extra.launched_externally", false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before the replay so the receiver handles the resent Intents instead of queueing
        // them again.
        resumed = true;

        // Send all pending requests
        for (Intent intent : pendingIntents) {
            // LocalBroadcastManager.sendBroadcast delivers later on the main thread, so the
            // receiver runs after this loop and the clear below. If the activity pauses before
            // delivery, the Intent is queued once more.
            broadcastManager.sendBroadcast(intent);
        }

        pendingIntents.clear();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // From here on, incoming broadcasts are queued and back presses are ignored.
        resumed = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes both registrations made in onCreate.
        broadcastManager.unregisterReceiver(actionReceiver);
        getContentResolver().unregisterContentObserver(mediaObserver);
    }

    /**
     * Does nothing if now playing is already on top. If the queue is on top, a back press pops it
     * to reveal now playing. Otherwise, including an empty stack, now playing is pushed.
     */
    private void showNowPlayingIfNotShown() {
        int count = fragmentManager.getBackStackEntryCount();
        boolean pushNowPlaying = false;
        if (count > 0) {
            String lastFragment =
                    fragmentManager.getBackStackEntryAt(count - 1).getName();
            if (!lastFragment.equals("NowPlayingFragment")) {

                if (lastFragment.equals("NowPlayingQueueFragment")) {
                    // Close the now playing queue, which lies above now playing
                    onBackPressed();
                } else {
                    // Now playing is not on top, so add it
                    pushNowPlaying = true;
                }
            }
        } else {
            //No back stack, so stack it!
            pushNowPlaying = true;
        }


        if (pushNowPlaying) {
            showNowPlaying();
        }
    }

    /**
     * Pops every entry above the named one and leaves it on top. If no entry has that name,
     * nothing is popped. With only the root entry, nothing is done.
     */
    private void popToTag(String tag) {
        if (fragmentManager.getBackStackEntryCount() > 1) {
            fragmentManager.popBackStackImmediate(tag, 0);
        }
    }

    /**
     * Removes the now-playing screens. The top name is read once, so the queue and now-playing
     * checks never both apply. Example: [Tabs, Loading, NowPlaying, Queue] pops two entries to
     * [Tabs, Loading], then pops the loading entry to [Tabs]. The final inclusive pop removes any
     * deeper loading entry and everything above it.
     */
    private void popToNowPlaying() {
        int count = fragmentManager.getBackStackEntryCount();
        if (count > 0) {
            String backStackEntryName = fragmentManager.getBackStackEntryAt(count - 1).getName();
            if (backStackEntryName.equals("NowPlayingQueueFragment")) {
                fragmentManager.popBackStackImmediate();
                fragmentManager.popBackStackImmediate();
            }
            if (backStackEntryName.equals("NowPlayingFragment")) {
                fragmentManager.popBackStackImmediate();
            }
            int backStackCount = fragmentManager.getBackStackEntryCount();
            if (backStackCount > 0 && fragmentManager.getBackStackEntryAt(backStackCount - 1).getName().equals("NowPlayingLoadingFragment")) {
                fragmentManager.popBackStackImmediate();
            }
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack("NowPlayingLoadingFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    }

    /**
     * Every error is logged. A toast appears only when the source is local media and the zone is
     * the current active zone.
     */
    @Override
    public void onError(SpeakerEnums.ZoneLayout zoneEnum, PlayerTypes.MusicService audioSourceEnum, PlaybackConstants.MediaError errorEnum) {
        AppLog.error(TAG, "errorOccurred - zoneEnum: " + zoneEnum + ", audioSourceEnum: " + audioSourceEnum + ", errorEnum: " + errorEnum);

        if (audioSourceEnum == PlayerTypes.MusicService.LOCAL_MEDIA && zoneEnum == ApplicationSingleton.getInstance().getActiveZone()) {
            Toast.makeText(getApplicationContext(), R.string.Playback_Failed, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Reads the current value for the dialog title. The chosen row is sent back through the setter
     * invoke.
     */
    private void showOpusComplexityDialog() {
        // 391812 reads and 391811 sets the Opus encoding complexity
        int complexity = (int) playerManager.invoke(391812, new Object[] {"fe23ht2207d99r74oif169a5fwz035h634g65q64"});

        // Row positions 0 to 9 map to values 1 to 10 through item + 1. Picking the third row sends
        // 3.
        final CharSequence[] items = {"1", "2", "3", "4", "5", "6", "7","8", "9", "10"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Current complexity: " + complexity);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                AppLog.info(TAG, "showOpusEncodingComplexityDialog() - " + (item + 1));
                playerManager.invoke(391811, new Object[]{"fe23ht2207d99r74oif169a5fwz035h634g65q64", (item + 1)});
            }
        });
        // Cancel only dismisses the dialog. No value is sent.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

}
