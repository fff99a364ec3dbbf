/*
 * Now-playing screen for Deezer radio: the action bar shows the radio title read from
 * DeezerService at creation, and the screen has no seek bar, no options menu and only play/pause
 * and next controls.
 */
package com.solrovia.playfi.deezer.ui.nowplaying;

import android.os.Bundle;

import com.solrovia.playfi.sdk.deezer.DeezerService;
import com.solrovia.playfi.sdk.player.PlayerTypes.MusicService;

import java.util.ArrayList;

public class DeezerRadioNowPlayingFragment extends AbsDeezerNowPlayingFragment{

    private String  radioTitle;

    @Override
    protected void onNowPlayingCreated(Bundle savedInstanceState) {
        super.onNowPlayingCreated(savedInstanceState);
        // Read once, after the base setup; a later radio change does not update the title.
        radioTitle = DeezerService.getInstance().getCurrentRadio().getRadioTitle();
    }

    @Override
    protected MusicService getAudioSource() {
        return MusicService.DEEZER_RADIO;
    }

    @Override
    protected CharSequence getActionBarTitle() {
        return radioTitle;
    }

    @Override
    protected boolean hasSeekBar() {
        return false;
    }

    @Override
    protected ArrayList<PlaybackControl> getPlaybackControls() {
        ArrayList<PlaybackControl> controls = new ArrayList<>();
        controls.add(PlaybackControl.PLAY_PAUSE);
        controls.add(PlaybackControl.NEXT_TRACK);
        return controls;
    }

    @Override
    protected int getMenuResId() {
        return -1;
    }
}
