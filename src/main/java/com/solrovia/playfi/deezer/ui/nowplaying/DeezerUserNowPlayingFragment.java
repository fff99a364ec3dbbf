/*
 * Now-playing screen for a Deezer user's stream: the action bar shows the user name read from
 * DeezerService at creation, and the screen has no seek bar, no options menu and only play/pause
 * and next controls.
 */
package com.solrovia.playfi.deezer.ui.nowplaying;

import android.os.Bundle;

import com.solrovia.playfi.sdk.deezer.DeezerService;
import com.solrovia.playfi.sdk.player.PlayerTypes.MusicService;

import java.util.ArrayList;

public class DeezerUserNowPlayingFragment extends AbsDeezerNowPlayingFragment {

    private String userName;

    @Override
    protected void onNowPlayingCreated(Bundle savedInstanceState) {
        super.onNowPlayingCreated(savedInstanceState);
        // Read once, after the base setup; the title does not follow later account changes.
        userName = DeezerService.getInstance().getUserName();
    }

    @Override
    protected boolean hasSeekBar() {
        return false;
    }

    @Override
    protected MusicService getAudioSource() {
        return MusicService.DEEZER_USER;
    }

    @Override
    protected int getMenuResId() {
        return -1;
    }

    @Override
    protected CharSequence getActionBarTitle() {
        return userName;
    }

    @Override
    protected ArrayList<PlaybackControl> getPlaybackControls() {
        ArrayList<PlaybackControl> controls = new ArrayList<>();
        controls.add(PlaybackControl.PLAY_PAUSE);
        controls.add(PlaybackControl.NEXT_TRACK);
        return controls;
    }
}
