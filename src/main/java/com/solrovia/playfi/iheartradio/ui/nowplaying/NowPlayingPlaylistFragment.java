/*
 * Shows now-playing details for playlist playback. The title, track metadata and art come from the
 * radio manager's streaming URL info, read at the manager's playlist position. Shuffle and repeat
 * clicks change the manager's state first and then call the base handlers. updateNowPlayingViews
 * caches the item at the current position in currentItem, and shouldUpdateAlbumArt returns true
 * only when that cache equals the item now at that position.
 */
package com.solrovia.playfi.iheartradio.ui.nowplaying;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioManager2;
import com.solrovia.playfi.sdk.iheartradio.ItemContent;
import com.solrovia.playfi.sdk.iheartradio.StreamItems;
import com.solrovia.playfi.sdk.iheartradio.StreamingUrlInfo;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.widget.NowPlayingFragment;
import com.polk.playfi.R;

import java.util.ArrayList;

public class NowPlayingPlaylistFragment extends NowPlayingFragment {
    /**
     * Fetched in onNowPlayingCreated. The getters below assume that this step has already run.
     */
    private IHeartRadioManager2 radioManager;

    /**
     * The last item that had content at the current position. It is kept when a later position has
     * no item content, so the views keep showing the previous track's metadata.
     */
    private ItemContent currentItem;

    @Override
    protected void onNowPlayingCreated(Bundle savedInstanceState) {
        super.onNowPlayingCreated(savedInstanceState);
        radioManager = IHeartRadioManager2.getInstance();
    }

    @Override
    protected PlayerTypes.MusicService getAudioSource() {
        return PlayerTypes.MusicService.IHEARTRADIO_PLAYLIST;
    }

    @Override
    protected CharSequence getActionBarTitle() {
        // Returns an empty title when there is no streaming info or no playlist name.
        return (radioManager.getStreamingUrlInfo() != null && radioManager.getStreamingUrlInfo().getPlaylistName() != null)
                ? radioManager.getStreamingUrlInfo().getPlaylistName()
                : "";
    }

    @Override
    protected SpeakerEnums.ZoneLayout getZone() {
        return playFiManager.getActiveZone();
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_IHeartRadio_NowPlaying;
    }

    @Override
    protected int getServiceIconResId() {
        return R.drawable.iheartradio_ab_main_icon;
    }

    @Override
    protected int getStatusBarColorResId() {
        return R.color.iheartradio_material_now_playing_colorPrimaryDark;
    }

    @Override
    protected int getDefaultStatusBarColorResId() {
        return R.color.iheartradio_material_colorPrimaryDark;
    }

    @Override
    protected int getActionBarColorResId() {
        return R.color.iheartradio_material_now_playing_colorPrimary;
    }

    @Override
    protected int getUpIndicatorSmallResId() {
        return R.drawable.generic_noskin_ic_arrow_back_small;
    }

    @Override
    protected int getDefaultActionBarColorResId() {
        return R.color.iheartradio_material_colorPrimary;
    }

    @Override
    protected boolean hasSeekBar() {
        return true;
    }

    @Override
    protected void saveViewState(Bundle bundle) {
        // Nothing to save.
    }

    @Override
    protected void restoreViewState(Bundle savedInstanceState) {
        // Nothing to restore.
    }

    @Override
    protected boolean isShuffleOn() {
        return radioManager.isShuffleEnabled();
    }

    @Override
    protected void onShuffleClicked(View view) {
        // Toggle shuffle.
        radioManager.setShuffle(!radioManager.isShuffleEnabled());
        // The flag is flipped on the manager before the base handler runs, so isShuffleOn already
        // reports the new state by then.
        super.onShuffleClicked(view);
    }

    @Override
    protected RepeatMode getRepeatMode() {
        return radioManager.getRepeatMode();
    }

    @Override
    protected void onRepeatClicked(View view) {
        radioManager.cycleRepeatMode();
        // The repeat mode is cycled on the manager first, so getRepeatMode returns the new mode
        // while the base handler runs.
        super.onRepeatClicked(view);
    }

    @Override
    protected boolean isControlEnabled(PlaybackControl control) {
        // Every control gets false from this check, whatever control is passed in.
        return false;
    }

    @Override
    protected ArrayList<PlaybackControl> getPlaybackControls() {
        ArrayList<PlaybackControl> controls = new ArrayList<>();
        controls.add(PlaybackControl.REPEAT);
        controls.add(PlaybackControl.PREVIOUS_TRACK);
        controls.add(PlaybackControl.PLAY_PAUSE);
        controls.add(PlaybackControl.NEXT_TRACK);
        controls.add(PlaybackControl.SHUFFLE);
        return controls;
    }

    @Override
    protected boolean shouldUpdateAlbumArt() {
        // Check whether the stream item at the current index holds the item being shown.
        StreamItems currentStreamItems = null;
        // A position of -1 means nothing is playing. Example: at position 2 with items [a, b, c],
        // c's content is compared with currentItem, and the method returns true only if they are
        // equal.
        if(currentItem != null
                && radioManager.getPlaylistPosition() != -1
                && radioManager.getStreamingUrlInfo() != null
                && radioManager.getStreamingUrlInfo().getStreamItems() != null
                && radioManager.getStreamingUrlInfo().getStreamItems().length > 0) {
            // The position is used directly as the array index.
            currentStreamItems = radioManager.getStreamingUrlInfo().getStreamItems()[radioManager.getPlaylistPosition()];

            if (currentStreamItems != null && currentStreamItems.getItemContent() != null
                    && currentItem.equals(currentStreamItems.getItemContent())) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected void updateNowPlayingViews(ImageView albumArtView, TextView titleTextView, TextView artistTextView, TextView albumTextView, boolean playingTrack) {
        // Look up the stream item at the current index.
        StreamItems currentStreamItem = null;
        StreamingUrlInfo streamingInfo = radioManager.getStreamingUrlInfo();
        // A position of -1 skips the lookup. currentItem then keeps whatever item was shown last.
        if(streamingInfo != null && radioManager.getPlaylistPosition() != -1) {
            StreamItems[] streamItems = streamingInfo.getStreamItems();
            if(streamItems != null) {
                currentStreamItem = streamItems[radioManager.getPlaylistPosition()];

                // Set a reference to the current item.
                if(currentStreamItem != null && currentStreamItem.getItemContent() != null)
                    currentItem = currentStreamItem.getItemContent();
            }
        }

        View mainMenuView = getView();
        // Views are written only while the fragment has a root view. With no item cached yet, a
        // log line is written and the views are left unchanged.
        if(mainMenuView != null) {
            if (currentItem != null) {
                // Update title/artist/album TextViews with current track metadata.
                titleTextView.setText(currentItem.getTitle());
                artistTextView.setText(currentItem.getArtistName());
                artistTextView.setSelected(true);
                // Some layouts pass no album view, so a null one is skipped.
                if(albumTextView != null) {
                    albumTextView.setText(currentItem.getAlbumName());
                }

                // Update the album art bitmap.
                Bitmap albumArt = playbackController.getAlbumArt(false, playFiManager.getActiveZone());
                if (albumArt != null)
                    albumArtView.setImageBitmap(albumArt);
                else
                    albumArtView.setImageResource(getNowPlayingArtResId());
            } else {
                AppLog.log(logTag, "onPlaylistTrackStarted - metadata was null");
            }
        }
    }
}
