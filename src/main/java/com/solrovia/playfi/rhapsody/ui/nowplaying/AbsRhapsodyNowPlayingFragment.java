/*
 * Shared base for the Rhapsody now-playing screens. Subclasses supply the menu resource and
 * playback controls. This class fetches the service and helper singletons on creation, fills the
 * title, artist, album and art views from the service's current track, and routes options-menu
 * picks to the helpers. updateNowPlayingViews caches that track in currentTrack, and the menu
 * handler, the album-art check and teardown all read the cached value, so they act on the track
 * last drawn. Menu actions run only while the zone's playback is active or prepared; otherwise a
 * short toast is shown instead.
 */
package com.solrovia.playfi.rhapsody.ui.nowplaying;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.rhapsody.ui.RhapsodyActionManager;
import com.solrovia.playfi.rhapsody.ui.RhapsodyManager;
import com.solrovia.playfi.rhapsody.ui.TrackPlaybackManager;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyAlbum;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyArtist;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyService;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyTrack;
import com.solrovia.playfi.widget.NowPlayingFragment;
import com.polk.playfi.R;
import org.apache.commons.lang3.StringUtils;

public abstract class AbsRhapsodyNowPlayingFragment extends NowPlayingFragment {
    /**
     * Used as the log tag for every AppLog call here; logPrefix is added only in
     * onCreateOptionsMenu.
     */
    private final String packageName = "com.solrovia.playfi";
    private final String logPrefix = "AbsRhapsodyNowPlayingFragment - ";

    /**
     * Set in onNowPlayingCreated; package-private so the track and radio subclasses can call the
     * service through it.
     */
    RhapsodyService rhapsodyManager;

    private RhapsodyActionManager menuHelper;
    private TrackPlaybackManager playbackHelper;
    /**
     * Last track drawn by updateNowPlayingViews. It is null before the first draw or when the
     * service reports no track, and then each menu action that needs it does nothing.
     */
    RhapsodyTrack currentTrack;

    /**
     * A negative value skips inflation, but the parent's onCreateOptionsMenu still runs.
     */
    protected abstract int getMenuResource();

    @Override
    protected void onNowPlayingCreated(Bundle savedInstanceState) {
        // Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);

        rhapsodyManager = RhapsodyService.getInstance();

        // Helper behind the playlist, library, favorite and artist or album navigation actions
        // below.
        menuHelper = RhapsodyManager.getInstance().getStationMenu(getActivity().getApplicationContext());

        playbackHelper = RhapsodyManager.getInstance().getPlaybackManager();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        AppLog.d(packageName, logPrefix + " onCreateOptionsMenu [" + this + "]");

        int menuResource = getMenuResource();

        if (menuResource >= 0) {
            inflater.inflate(menuResource, menu);
        }

        // The parent runs after this menu is inflated, so it sees these items too.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected boolean shouldUpdateAlbumArt() {
        // Art is refreshed only while the drawn track is still the service's current one; a null
        // currentTrack, before the first draw, gives false.
        return currentTrack != null && currentTrack.equals(rhapsodyManager.getCurrentTrack());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true, so the queue, radio and toast paths report the event handled even when they
        // did nothing.
        boolean result = true;

        // Outside an active or prepared zone no item is dispatched at all, not even to the parent.
        if (playbackController.isActive(getZone()) || playbackController.isPrepared(getZone())) {
            switch (item.getItemId()) {
                case R.id.addToPlaylist:
                    // Items that need the current track start as unhandled and become handled only
                    // once the helper is called.
                    result = false;
                    if (getLocalBroadcastManager() != null && currentTrack != null) {
                        menuHelper.showAddToPlaylistDialog(currentTrack.getId(), currentTrack.getName(), getLocalBroadcastManager());
                        result = true;
                    }
                    break;
                case R.id.addToLibrary:
                    result = false;
                    if (currentTrack != null) {
                        // Album and artist ids go through as null when the track lacks them.
                        menuHelper.onLibraryMenuItem(currentTrack.getId(), currentTrack.getName(), item, null,
                                currentTrack.getAlbum() != null ? currentTrack.getAlbum().getId() : null,
                                currentTrack.getArtist() != null ? currentTrack.getArtist().getId() : null);
                        result = true;
                    }
                    break;
                case R.id.action_queue:
                    Intent intent = new Intent();
                    // Broadcasts the queue-fragment action with the search_disabled extra set to
                    // true.
                    intent.putExtra("com.solrovia.playfi.rhapsody.extra.search_disabled", true);
                    intent.setAction("com.solrovia.playfi.rhapsody.nowplaying_queue_fragment");
                    getLocalBroadcastManager().sendBroadcast(intent);
                    break;
                case R.id.playTrackRadio:
                    // Starts a station for the track's artist; result stays true even when the
                    // guard skips the call.
                    if (getLocalBroadcastManager() != null && currentTrack != null && currentTrack.getArtist() != null) {
                        RhapsodyArtist artist = currentTrack.getArtist();
                        playbackHelper.playArtistStation(artist.getId(), artist.getName(), getLocalBroadcastManager());
                    }
                    break;
                case R.id.addToFavoriteTracks:
                    result = false;
                    if (currentTrack != null) {
                        menuHelper.onFavoriteMenuItem(currentTrack.getId(), currentTrack.getName(), item, null);
                        result = true;
                    }
                    break;
                case R.id.moreFromThisArtist:
                    result = false;
                    if (getLocalBroadcastManager() != null && currentTrack != null && currentTrack.getArtist() != null) {
                        RhapsodyArtist artist = currentTrack.getArtist();
                        menuHelper.showArtistContents(artist.getId(), artist.getName(), getLocalBroadcastManager(), true);
                        result = true;
                    }
                    break;
                case R.id.moreFromThisAlbum:
                    result = false;
                    // Needs both album and artist, because the artist name is passed along with
                    // the album id and name.
                    if (getLocalBroadcastManager() != null && currentTrack != null && currentTrack.getAlbum() != null && currentTrack.getArtist() != null) {
                        RhapsodyAlbum album = currentTrack.getAlbum();
                        RhapsodyArtist artist = currentTrack.getArtist();

                        menuHelper.showAlbumContents(album.getId(), album.getName(), artist.getName(), getLocalBroadcastManager(), true);
                        result = true;
                    }
                    break;
                default:
                    // Any other item id goes to the parent's handler.
                    result = super.onOptionsItemSelected(item);
                    break;
            }
        } else {
            // Shown for any item while playback is neither active nor prepared.
            Toast.makeText(getActivity().getApplicationContext(), R.string.Reached_the_end_of_the_playlist, Toast.LENGTH_SHORT).show();
        }

        return result;
    }

    @Override
    protected SpeakerEnums.ZoneLayout getZone() {
        // Same zone call that updateNowPlayingViews uses for album art.
        return playFiManager.getActiveZone();
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_Rhapsody_NowPlaying;
    }

    @Override
    protected int getDefaultActionBarColorResId() {
        return R.color.rhapsody_material_colorPrimary;
    }

    @Override
    protected int getDefaultStatusBarColorResId() {
        return R.color.rhapsody_material_colorPrimaryDark;
    }

    @Override
    protected int getActionBarColorResId() {
        return R.color.rhapsody_material_now_playing_colorPrimary;
    }

    @Override
    protected int getStatusBarColorResId() {
        return R.color.rhapsody_material_now_playing_colorPrimaryDark;
    }

    @Override
    protected int getUpIndicatorResId() {
        return R.drawable.generic_noskin_ic_arrow_back;
    }

    @Override
    protected int getUpIndicatorSmallResId() {
        return R.drawable.generic_noskin_ic_arrow_back_small;
    }

    @Override
    protected void onNowPlayingDestroyed() {
        super.onNowPlayingDestroyed();
        // Cancels the helper's pending lookups for the last drawn track; skipped if no track was
        // drawn.
        if (menuHelper != null && currentTrack != null) {
            menuHelper.cancelLookups(currentTrack.getId());
        }
    }

    /**
     * Nothing is saved or restored, since each draw rebuilds the views from the service's current
     * track.
     */
    @Override
    protected void restoreViewState(Bundle savedState) {

    }

    @Override
    protected void saveViewState(Bundle outState) {

    }

    @Override
    protected void updateNowPlayingViews(ImageView albumArt, TextView trackTitleView, TextView artistNameView, TextView albumNameView, boolean isLiteLayout) {
        // Read from the service singleton and cached for the menu handler, shouldUpdateAlbumArt
        // and onNowPlayingDestroyed.
        currentTrack = RhapsodyService.getInstance().getCurrentTrack();

        if (currentTrack != null) {
            trackTitleView.setText(currentTrack.getName());

            // A null album view puts artist and album on one line. Artist "A" and album "B" give
            // "A - B"; with only the album the text is "B" with no separator; with neither it is
            // empty.
            if (albumNameView == null) {
                String titleValue = "";
                if (currentTrack.getArtist() != null && !StringUtils.isEmpty(currentTrack.getArtist().getName())) {
                    titleValue = currentTrack.getArtist().getName();
                }

                if (currentTrack.getAlbum() != null && !StringUtils.isEmpty(currentTrack.getAlbum().getName())) {
                    if (!StringUtils.isEmpty(titleValue)) {
                        titleValue += " - ";
                    }
                    titleValue += currentTrack.getAlbum().getName();
                }
                artistNameView.setText(titleValue);
                artistNameView.setSelected(true);
            } else {
                // Missing artist or album shows as empty text rather than leaving old text in
                // place.
                artistNameView.setText(currentTrack.getArtist() != null ? currentTrack.getArtist().getName() : "");
                albumNameView.setText(currentTrack.getAlbum() != null ? currentTrack.getAlbum().getName() : "");
            }

            // Falls back to the screen's default art resource when the controller has no bitmap
            // for the active zone.
            Bitmap art = playbackController.getAlbumArt(false, playFiManager.getActiveZone());
            if (art != null) {
                albumArt.setImageBitmap(art);
            } else {
                albumArt.setImageResource(getNowPlayingArtResId());
            }
        } else {
            // The views keep whatever they showed before.
            AppLog.w(packageName, "onTrackStarted - metadata was null");
        }
    }
}
