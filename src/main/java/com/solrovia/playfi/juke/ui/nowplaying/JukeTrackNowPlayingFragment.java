/*
 * Now-playing screen for single JukeService tracks, with a seek bar, a fixed "Now Playing" title
 * and five controls from repeat to shuffle. The shuffle state is read from jukeManager.isActive
 * and toggled through setPlaybackEnabled, and the repeat mode comes from getPlayerController. Both
 * click handlers act on the service before passing the click to NowPlayingFragment.
 */
package com.solrovia.playfi.juke.ui.nowplaying;

import android.view.View;

import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.player.PlayerTypes.MusicService;
import com.polk.playfi.R;

import java.util.ArrayList;

public class JukeTrackNowPlayingFragment extends AbsJukeNowPlayingFragment {

    @Override
    protected MusicService getAudioSource() {
        return MusicService.JUKE_TRACK;
    }

    @Override
    protected boolean hasSeekBar() {
        return true;
    }

    @Override
    protected CharSequence getActionBarTitle() {
        return getString(R.string.Now_Playing);
    }

    @Override
    protected ArrayList<PlaybackControl> getPlaybackControls() {
        // Insertion order is the order handed to the base class: repeat, previous, play/pause,
        // next, shuffle.
        ArrayList<PlaybackControl> supportedControls = new ArrayList<>();
        supportedControls.add(PlaybackControl.REPEAT);
        supportedControls.add(PlaybackControl.PREVIOUS_TRACK);
        supportedControls.add(PlaybackControl.PLAY_PAUSE);
        supportedControls.add(PlaybackControl.NEXT_TRACK);
        supportedControls.add(PlaybackControl.SHUFFLE);
        return supportedControls;
    }

    @Override
    protected boolean isShuffleOn() {
        return jukeManager.isActive();
    }

    @Override
    protected RepeatMode getRepeatMode() {
        return jukeManager.getPlayerController();
    }

    @Override
    protected void onShuffleClicked(View shuffle) {
        // Toggles against the current isActive value: true leads to setPlaybackEnabled(false), and
        // false leads to setPlaybackEnabled(true).
        jukeManager.setPlaybackEnabled(!jukeManager.isActive());

        super.onShuffleClicked(shuffle);
    }

    @Override
    protected void onRepeatClicked(View repeat) {
        // The service call comes before super, so the player is stopped before the base class
        // handles the repeat click.
        jukeManager.stopPlayer();

        super.onRepeatClicked(repeat);
    }
}
