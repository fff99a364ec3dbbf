/*
 * Configures the now-playing screen for on-demand Rhapsody tracks: its own menu, a seek bar, the
 * full service icon, an empty action bar title, and five controls from repeat to shuffle. Shuffle
 * and repeat state are read from the service. Their clicks call the service before the parent's
 * click handling runs.
 */
package com.solrovia.playfi.rhapsody.ui.nowplaying;

import android.view.View;

import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.polk.playfi.R;

import java.util.ArrayList;

public class RhapsodyNowPlayingTrackFragment extends AbsRhapsodyNowPlayingFragment {

    @Override
    protected int getMenuResource() {
        return R.menu.rhapsody_now_playing_track_menu;
    }

    @Override
    protected PlayerTypes.MusicService getAudioSource() {
        return PlayerTypes.MusicService.RHAPSODY_TRACK;
    }

    @Override
    protected boolean hasSeekBar() {
        return true;
    }

    @Override
    protected int getServiceIconResId() {
        return R.drawable.rhapsody_ab_main_icon_full;
    }

    @Override
    protected CharSequence getActionBarTitle() {
        return "";
    }

    @Override
    protected ArrayList<PlaybackControl> getPlaybackControls() {
        // Five controls, added in this order for the parent.
        ArrayList<PlaybackControl> result = new ArrayList<>();

        result.add(PlaybackControl.REPEAT);
        result.add(PlaybackControl.PREVIOUS_TRACK);
        result.add(PlaybackControl.PLAY_PAUSE);
        result.add(PlaybackControl.NEXT_TRACK);
        result.add(PlaybackControl.SHUFFLE);

        return result;
    }

    @Override
    protected boolean isControlEnabled(PlaybackControl control) {
        return false;
    }

    @Override
    protected boolean isShuffleOn() {
        // The shuffle state shown is the service's isPlaying value.
        return rhapsodyManager.isPlaying();
    }

    @Override
    protected RepeatMode getRepeatMode() {
        return rhapsodyManager.getSessionState();
    }

    /**
     * The service call comes before the parent's handling, so the parent runs after the service
     * has been updated.
     */
    @Override
    protected void onShuffleClicked(View shuffleBtn) {
        // Passes the negation of the current isPlaying value.
        rhapsodyManager.setRepeat(!rhapsodyManager.isPlaying());
        super.onShuffleClicked(shuffleBtn);
    }

    @Override
    protected void onRepeatClicked(View repeatBtn) {
        // Calls the service's reset before the parent handles the repeat click.
        rhapsodyManager.reset();
        super.onRepeatClicked(repeatBtn);
    }

}
