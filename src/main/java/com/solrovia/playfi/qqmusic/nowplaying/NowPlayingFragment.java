/*
 * Now-playing screen for a player driven by LibraryManager: it fills the title, artist and album
 * text and the album art from the current song, drives shuffle and repeat through LibraryManager,
 * and offers a favorites menu item. The base class calls updateNowPlayingViews, which first
 * refreshes currentTrack, so the text, the art and the menu handlers all work from the same song.
 * Favorite, sign-in and removal requests leave the fragment as local broadcasts that carry dialog
 * text and track data. A local receiver, registered in onActivityCreated and removed in
 * onNowPlayingDestroyed, shows the playback overlay when the update-play-controls action arrives.
 */
package com.solrovia.playfi.qqmusic.nowplaying;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.qqmusic.ui.QQMusicUiManager;
import com.solrovia.playfi.qqmusic.ui.QQMusicAlertDialogFragment;
import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.playback.LibraryManager;
import com.solrovia.playfi.sdk.playback.Song;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.polk.playfi.R;

import java.util.ArrayList;
import org.apache.commons.lang3.StringUtils;

public class NowPlayingFragment extends com.solrovia.playfi.widget.NowPlayingFragment {
    private final String logTag = "com.solrovia.playfi";
    private final String logPrefix = "NowPlayingActivityFragment - ";
    /**
     * Last song read from LibraryManager during a view update. It stays null until the first
     * update, and while it is null the favorite item stays disabled and no track text is bound.
     */
    private Song currentTrack;
    /**
     * LibraryManager singleton, set in onActivityCreated. The shuffle, repeat and connection
     * checks below all use it, so they depend on that call having run first.
     */
    private LibraryManager playerManager;
    private BroadcastReceiver trackReceiver;


    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // Without this call the options-menu callbacks below are never invoked for this fragment.
        setHasOptionsMenu(true);
        playerManager = LibraryManager.getInstance();
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("com.solrovia.playfi.qqmusic.update_play_controls");
        trackReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.solrovia.playfi.qqmusic.update_play_controls")) {
                setOverlayVisible(true);
                }
            }
        };
        // Registered here and unregistered in onNowPlayingDestroyed; these two calls must stay paired.
        getLocalBroadcastManager().registerReceiver(trackReceiver, iFilter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        AppLog.log(logTag, "onCreateOptionsMenu [" + this + "]");
        // Inflated before the base call, so the favorites item already exists when
        // onPrepareOptionsMenu looks it up.
        inflater.inflate(R.menu.qqmusic_track_list_item_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem addToFavorites = menu.findItem(R.id.addToFavorites);
        if (addToFavorites != null) {
            // The item defaults to the remove title and is disabled. Only checkFavorite, which
            // runs when a track is known, can change that, so with no track the item stays
            // unusable.
            addToFavorites.setTitle(R.string.QQMusic_Remove_From_Favorite);
            addToFavorites.setEnabled(false);
            if (currentTrack != null) {
                // checkFavorite receives the item so it can set its title and enabled
                // state for this track.
                QQMusicUiManager.getInstance().getFavoritesManager(getActivity()).checkFavorite(currentTrack.getId(), addToFavorites);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Menu actions run only while the zone is playing or paused. In any other state a toast is
        // shown and the click is still reported as handled.
        if (playbackController.isActive(getZone()) || playbackController.isPaused(getZone())) {
            switch (item.getItemId()) {
                case R.id.addToFavorites:
                    if (playerManager.isConnected() && currentTrack != null) {
                        // The item's current title picks the action. A case-insensitive match with
                        // the Add_To_Favorites string adds the track. Any other title, such as the
                        // remove title set in onPrepareOptionsMenu, asks for confirmation first.
                        if (item.getTitle().toString().equalsIgnoreCase(getResources().getString(R.string.Add_To_Favorites))) {
                            QQMusicUiManager.getInstance().getFavoritesManager(getActivity()).updateFavorite(currentTrack.getId(), currentTrack.getName(), item.getTitle().toString());
                        } else {
                            showRemoveFavoriteDialog(currentTrack.getName(), currentTrack.getId(), item.getTitle().toString());
                        }
                    } else if (currentTrack != null) {
                        // Reached when not connected while there is a current track.
                        showSignInDialog(currentTrack.getName(), currentTrack.getId(), item.getTitle().toString());
                    }
                    // Reported as handled even when no track is known and nothing was done, so the
                    // base handler never receives this item.
                    handled = true;
                    break;
                default:
                    handled = super.onOptionsItemSelected(item);
            }
        } else {
            Toast.makeText(getActivity().getApplicationContext(), R.string.Reached_the_end_of_the_playlist, Toast.LENGTH_SHORT).show();
            handled = true;
        }
        return handled;
    }

    private void showSignInDialog(String trackName, String trackId, String contextMenuTitle) {
        // Requests a dialog by local broadcast. The intent carries the title, message, button
        // labels and the SIGNIN action enum, plus the track id, track name and current menu title
        // for the dialog's action.
        Intent i = new Intent();
        i.putExtra("alert_dialog_title", getResources().getString(R.string.Sign_In));
        i.putExtra("alert_dialog_message", getResources().getString(R.string.QQMusic_You_Must_Sign_In));
        i.putExtra("alert_dialog_positive_button_text", getResources().getString(R.string.Sign_In));
        i.putExtra("alert_dialog_negative_button_text", getResources().getString(R.string.Cancel));
        i.putExtra("alert_dialog_taskenum", QQMusicAlertDialogFragment.AlertDialogAction.SIGNIN);
        i.putExtra("com.solrovia.playfi.qqmusic.extra.track_name", trackName);
        i.putExtra("com.solrovia.playfi.qqmusic.extra.track_id", trackId);
        i.putExtra("com.solrovia.playfi.qqmusic.extra.context_menu_title", contextMenuTitle);
        i.setAction("com.solrovia.playfi.qqmusic.alert_dialog_fragment");
        getLocalBroadcastManager().sendBroadcast(i);
    }

    private void showRemoveFavoriteDialog(String trackName, String trackId, String contextMenuTitle) {
        Intent i = new Intent();
        i.putExtra("alert_dialog_title", getResources().getString(R.string.QQMusic_Remove_Favorite));
        // The track name is substituted into the confirmation text. Apart from its strings and the
        // REMOVE_FROM_FAVORITE enum, this request is built the same way as the sign-in request.
        i.putExtra("alert_dialog_message", String.format(getString(R.string.QQMusic_Are_You_Sure_Remove_From_Favorites), trackName));
        i.putExtra("alert_dialog_positive_button_text", getResources().getString(R.string.OK));
        i.putExtra("alert_dialog_negative_button_text", getResources().getString(R.string.Cancel));
        i.putExtra("alert_dialog_taskenum", QQMusicAlertDialogFragment.AlertDialogAction.REMOVE_FROM_FAVORITE);
        i.putExtra("com.solrovia.playfi.qqmusic.extra.track_name", trackName);
        i.putExtra("com.solrovia.playfi.qqmusic.extra.track_id", trackId);
        i.putExtra("com.solrovia.playfi.qqmusic.extra.context_menu_title", contextMenuTitle);
        i.setAction("com.solrovia.playfi.qqmusic.alert_dialog_fragment");
        getLocalBroadcastManager().sendBroadcast(i);
    }

    @Override
    protected PlayerTypes.MusicService getAudioSource() {
        return PlayerTypes.MusicService.QQMUSIC_MEDIA;
    }

    @Override
    protected SpeakerEnums.ZoneLayout getZone() {
        // Read from playFiManager on every call rather than cached, so each check uses whatever
        // zone is active at that moment.
        return playFiManager.getActiveZone();
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_QQMusic_NowPlaying;
    }

    @Override
    protected int getServiceIconResId() {
        return R.drawable.qq_music_list_icon;
    }

    @Override
    protected int getStatusBarColorResId() {
        return R.color.generic_noskin_material_now_playing_colorPrimaryDark;
    }

    @Override
    protected int getDefaultStatusBarColorResId() {
        return R.color.qqmusic_material_colorPrimaryDark;
    }

    @Override
    protected int getActionBarColorResId() {
        return R.color.generic_noskin_material_now_playing_colorPrimary;
    }

    @Override
    protected int getDefaultActionBarColorResId() {
        return R.color.qqmusic_material_colorPrimary;
    }

    @Override
    protected CharSequence getActionBarTitle() {
        return getResources().getString(R.string.Now_Playing);
    }

    @Override
    protected boolean hasSeekBar() {
        return false;
    }

    /**
     * Nothing needs saving: currentTrack is re-read from LibraryManager on each view update, and
     * the other fields are rebuilt in onActivityCreated.
     */
    @Override
    protected void saveViewState(Bundle outState) {

    }

    @Override
    protected void restoreViewState(Bundle inState) {

    }

    @Override
    protected boolean isShuffleOn() {
        return playerManager.isShuffle();
    }

    @Override
    protected RepeatMode getRepeatMode() {
        return playerManager.getRepeatMode();
    }

    @Override
    protected void onShuffleClicked(View v) {
        // Toggled before the base call, so anything the base handler reads through isShuffleOn
        // already sees the new value.
        playerManager.setShuffle(!playerManager.isShuffle());
        super.onShuffleClicked(v);
    }

    @Override
    protected void onRepeatClicked(View v) {
        // Moves to the next repeat mode before the base call, so getRepeatMode returns the new
        // mode from then on.
        playerManager.cycleRepeatMode();
        super.onRepeatClicked(v);
    }

    @Override
    protected void updateNowPlayingViews(ImageView albumArt, TextView col1, TextView col2, TextView col3, boolean isOverlayShowing) {
        // Must run first: it refreshes currentTrack, which both helpers below read, and it may
        // finish the activity.
        isSeekRestricted();
        bindTrackText(col1, col2, col3);
        loadAlbumArt(albumArt);
    }

    @Override
    protected ArrayList<PlaybackControl> getPlaybackControls() {
        // This screen's control set has no seek control. The list order here is the order the base
        // class receives.
        ArrayList<PlaybackControl> qqMusicControls = new ArrayList<>();
        qqMusicControls.add(PlaybackControl.REPEAT);
        qqMusicControls.add(PlaybackControl.PREVIOUS_TRACK);
        qqMusicControls.add(PlaybackControl.PLAY_PAUSE);
        qqMusicControls.add(PlaybackControl.NEXT_TRACK);
        qqMusicControls.add(PlaybackControl.SHUFFLE);

        return qqMusicControls;
    }

    // Refreshes the current track and closes the screen when there is no playback controller.
    private void isSeekRestricted() {
        currentTrack = LibraryManager.getInstance().getCurrentSong();

        // The isFinishing check stops finish from being requested again on later updates while the
        // activity is already closing.
        if (playbackController == null && !getActivity().isFinishing()) {
            getActivity().finish();
        }
    }

    private void bindTrackText(TextView col1, TextView col2, TextView col3) {
        if (currentTrack != null) {
            col1.setText(currentTrack.getName());

            // With no third column, artist and album share col2 joined by " - ": artist "A" and
            // album "B" give "A - B". Parts that are null or fail the StringUtils.isEmpty check are left
            // out.
            if (col3 == null) {
                String col2Text = "";
                if (currentTrack != null) {
                    if (currentTrack.getArtist() != null && !StringUtils.isEmpty(currentTrack.getArtist()))  {
                        col2Text = currentTrack.getArtist();
                    }

                    if (currentTrack.getAlbum() != null && !StringUtils.isEmpty(currentTrack.getAlbum())) {
                        if (!StringUtils.isEmpty(col2Text)) {
                            col2Text += " - ";
                        }

                        col2Text += currentTrack.getAlbum();
                    }
                }
                col2.setText(col2Text);
                // Selecting the view lets a TextView set to marquee ellipsizing scroll the joined
                // text when it is too long to fit.
                col2.setSelected(true);
            } else {
                // With three columns, artist and album are set as they are, without the empty
                // checks used in the two-column branch above.
                col2.setText(currentTrack.getArtist());
                col3.setText(currentTrack.getAlbum());
            }
        }
    }

    /**
     * Does nothing without a track, an image view or a playback controller. Otherwise it shows the
     * zone's album-art bitmap and falls back to getNowPlayingArtResId when that bitmap is null.
     */
    void loadAlbumArt(ImageView albumArt) {
        if (currentTrack != null) {
            if (albumArt != null && playbackController != null) {
                Bitmap albumArtBitmap = playbackController.getAlbumArt(false, playFiManager.getActiveZone());
                if (albumArtBitmap != null) {
                    albumArt.setImageBitmap(albumArtBitmap);
                } else {
                    albumArt.setImageResource(getNowPlayingArtResId());
                }
            }
        }
    }

    @Override
    protected void onNowPlayingDestroyed() {
        // Unregistered before super.onNowPlayingDestroyed, matching the registration in onActivityCreated.
        getLocalBroadcastManager().unregisterReceiver(trackReceiver);
        super.onNowPlayingDestroyed();
    }
}
