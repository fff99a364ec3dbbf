/*
 * Shows an artist page with a header and an options menu for favouriting the artist and playing
 * its radio. A local receiver, registered in createContentView and removed in onDestroyView,
 * listens for the delete-artist task action and toggles the favourite through the shared
 * MenuFavoriteController. Playing radio either reopens now-playing, when the active zone already
 * plays this artist, or starts one PlayRadioTask held in loadTask until refresh() clears it. Each
 * page load invalidates the options menu so its items are recomputed once data arrive.
 */
package com.solrovia.playfi.deezer.ui.artist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.deezer.tasks.PlayRadioTask;
import com.solrovia.playfi.deezer.ui.AlertDialogFragment;
import com.solrovia.playfi.deezer.ui.DeezerMainController;
import com.solrovia.playfi.deezer.ui.favorites.MenuFavoriteController;
import com.solrovia.playfi.deezer.ui.widgets.DeezerArtistContentFragment;
import com.solrovia.playfi.sdk.deezer.Artist;
import com.solrovia.playfi.sdk.deezer.DeezerErrorCode;
import com.solrovia.playfi.sdk.deezer.DeezerException;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.polk.playfi.R;

public class ArtistTracksFragment2 extends DeezerArtistContentFragment {

    /**
     * The running radio task; while it is non-null further radio requests are ignored, so
     * refresh() has to clear it.
     */
    private PlayRadioTask loadTask;

    /**
     * The favourite menu item from the last onPrepareOptionsMenu, kept so the receiver can pass it
     * to the toggle; it is null until the menu has been prepared.
     */
    private MenuItem favoriteItem;

    /**
     * Holds the application singleton, not a player; used for the active zone and set in onAttach.
     */
    private ApplicationSingleton playerManager;

    private MenuFavoriteController favoriteHelper;

    /**
     * A new receiver is made in each createContentView and unregistered in onDestroyView, so the
     * two calls must stay paired per view.
     */
    private BroadcastReceiver receiver;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        favoriteHelper = DeezerMainController.getInstance().getMenuFavoriteController(context);
        playerManager = ApplicationSingleton.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        // Registration happens on the same broadcast manager that onOptionsItemSelected uses to
        // send the confirmation dialog request.
        View content = super.createContentView(context, container, savedInstanceState);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.playfi.deezer.launch_delete_artist_task");

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                switch (action) {
                    case "com.solrovia.playfi.deezer.launch_delete_artist_task":
                        // Uses the cached favoriteItem, which is still null if the menu was never
                        // prepared.
                        favoriteHelper.toggleFavorite(artistId, artistName, false, favoriteItem, MenuFavoriteController.FavoriteType.ARTIST, getActivity());
                        break;
                }
            }
        };

        getBroadcastManager().registerReceiver(receiver, filter);

        return content;
    }

    @Override
    protected String getHeaderText1() {
        return artistName;
    }

    @Override
    protected String getHeaderText2() {
        // albumCount both chooses the plural form and fills the format argument, so a count of 1
        // gives the singular wording with the number in it.
        return getResources().getQuantityString(R.plurals.Albums, albumCount, albumCount);
    }

    @Override
    protected boolean shouldShowSingleTab() {
        return true;
    }

    @Override
    protected String getOffscreenLimit() {
        // Artists use the same image URL for the background and the header.
        return artistImageUrl;
    }

    @Override
    protected String getHeaderBackgroundArtUrl() {
        // Artists use the same image URL for the background and the header.
        return artistImageUrl;
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        return artistName;
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.deezer.artist_tracks_load_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.deezer.artist_tracks_load_fail";
    }

    @Override
    protected String getLogTag() {
        return "DeezerArtistContentFragment";
    }

    @Override
    protected boolean shouldHideArtistLink() {
        return true;
    }

    @Override
    protected int getOptionsMenuResId() {
        return R.menu.deezer_tracks_option_menu;
    }

    /**
     * Invalidating the menu makes onPrepareOptionsMenu run again, so the favourite and radio items
     * reflect the newly loaded resultSet and artist; the count itself comes unchanged from the
     * base class.
     */
    @Override
    protected int readItemCount(Intent moreData) {
        int itemCount;

        FragmentActivity fa = getActivity();
        if (fa != null) {
            fa.supportInvalidateOptionsMenu();
        }

        itemCount = super.readItemCount(moreData);

        return itemCount;
    }

    /**
     * Returns the drawable id the theme's now_playing_art attribute resolves to as the default
     * header art; without that attribute the id stays 0.
     */
    @Override
    protected int getHeaderDefaultArtResId() {
        int artResId;

        TypedValue typedValue = new TypedValue();

        Resources.Theme theme;

        theme = getThemedContext().getTheme();

        theme.resolveAttribute(R.attr.now_playing_art, typedValue, true);

        artResId = typedValue.resourceId;

        return artResId;

    }

    /**
     * The favourite item stays hidden until both resultSet and artist exist, after which the
     * favourite controller sets its state; the radio item is hidden only while artist is null.
     * Either item may be absent from the menu, hence the null checks.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem playItem = menu.findItem(R.id.addToFavorite);

        if (playItem != null) {
            this.favoriteItem = playItem;
            if (resultSet == null || artist == null) {
                playItem.setVisible(false);
            } else {
                favoriteHelper.setFavoriteForArtistRadio(artistId, playItem, MenuFavoriteController.FavoriteType.ARTIST, getActivity(), artist, getBroadcastManager());
            }
        }

        playItem = menu.findItem(R.id.playArtistRadio);

        if (playItem != null) {
            if (artist == null) {
                playItem.setVisible(false);
            }
        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * For the favourite item, a title equal to the Remove_From_Favorites string sends a
     * confirmation dialog broadcast, and any other title toggles at once. With no artist, or
     * artist radio unavailable, a now-playing failure carrying PLAYFI_DEEZER_ARTIST_NO_RADIO is
     * broadcast instead. Both items report handled even when nothing happened.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuId = item.getItemId();

        boolean handled;

        switch (menuId) {
            case R.id.addToFavorite:
                if (artist != null && artist.isArtistRadioAvailable()) {

                    if (item.getTitle().toString().equals(getString(R.string.Remove_From_Favorites))) {
                        Intent i = new Intent("com.solrovia.playfi.deezer.launch_alert_dialog");
                        i.putExtra("alert_dialog_title", getResources().getString(R.string.Delete_Artist));
                        i.putExtra("alert_dialog_message", String.format(getString(R.string.Artist_Delete_Message), artistName));
                        i.putExtra("alert_dialog_positive_button_text", getResources().getString(R.string.Yes).toUpperCase());
                        i.putExtra("alert_dialog_negative_button_text", getResources().getString(R.string.No));
                        i.putExtra("alert_dialog_task_enum", AlertDialogFragment.AlertTask.DELETE_ARTIST_CONTENT);
                        getBroadcastManager().sendBroadcast(i);
                    } else {
                        favoriteHelper.toggleFavorite(artistId, artistName, false, item, MenuFavoriteController.FavoriteType.ARTIST, getActivity());
                    }
                    handled = true;
                } else {
                    // Artist radio is not available
                    Intent i = new Intent();
                    i.setAction("com.solrovia.playfi.deezer.now_playing_failure");
                    i.putExtra("error_code_enum", new DeezerException(DeezerErrorCode.PLAYFI_DEEZER_ARTIST_NO_RADIO));
                    getBroadcastManager().sendBroadcast(i);
                    handled = true;
                }
                break;
            case R.id.playArtistRadio:
                if (artist != null) {
                    startRadio(artist);
                }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Reopens now-playing only when the active zone is active or prepared, its media type is
     * DEEZER_ARTIST, the service has a current artist and that artist's id equals the requested
     * one. The current-artist null check inside the first block is what guards the second
     * getCurrentArtist call. Any other case, such as the same artist under another media type,
     * loads a new radio.
     */
    private void startRadio(Artist artistToPlay) {
        boolean selectingAlreadyPlayingArtist = false;

        // find out if already playing
        PlayerManager playerManager = PlayerManager.getInstance();

        boolean hasAlreadyPlayingMusicService = false;

        if (playerManager.isActive(this.playerManager.getActiveZone())
                || playerManager.isPrepared(this.playerManager.getActiveZone())) {
            // The local playerManager shadows the field, so this.playerManager gives the zone and
            // playerManager the player instance.
            PlayerTypes.MusicService musicService = playerManager.getMediaType(this.playerManager.getActiveZone());

            if (musicService == PlayerTypes.MusicService.DEEZER_ARTIST && deezerService.getCurrentArtist() != null) {
                hasAlreadyPlayingMusicService = true;
            }
        }

        //If there's already an active music service, check if it has the same data as the current one
        if (hasAlreadyPlayingMusicService && (deezerService.getCurrentArtist().getArtistId() == artistToPlay.getArtistId())) {
            selectingAlreadyPlayingArtist = true;
        }
        AppLog.log(logTag, "startRadio - selectingAlreadyPlayingTrack: " + selectingAlreadyPlayingArtist + ", mPlayTrackTask: " + loadTask);
        if (!selectingAlreadyPlayingArtist) {
            // fire off a task
            loadRadio(artistToPlay);
        } else {
            // open now playing
            openNowPlayingTracks();
        }
    }

    /**
     * Passes the artist as the task's second argument and this fragment as the Refreshable
     * callback; the null check keeps one task at a time.
     */
    private void loadRadio(Artist artist) {
        if (loadTask == null) {
            loadTask = new PlayRadioTask(null, artist, getBroadcastManager(), this);
            loadTask.execute(new Integer[0]);
        }
    }

    private void openNowPlayingTracks() {
        Intent nowPlayingIntent = new Intent();
        nowPlayingIntent.setAction("com.solrovia.playfi.deezer.now_playing_artist_fragment");
        getBroadcastManager().sendBroadcast(nowPlayingIntent);
    }

    /**
     * Clears both the base class's playTrackTask and this class's loadTask so that either kind of
     * request can start again.
     */
    @Override
    public void refresh() {
        if (playTrackTask != null) {
            playTrackTask = null;
        }
        if (loadTask != null) {
            loadTask = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // receiver is non-null here only if createContentView ran for this view.
        getBroadcastManager().unregisterReceiver(receiver);
    }

}
