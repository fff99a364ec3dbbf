/*
 * Now-playing screen for artist playback: the action bar shows the artist name read from
 * DeezerService at creation, and the screen has no seek bar, no options menu and only play/pause
 * and next controls.
 */
package com.solrovia.playfi.deezer.ui.nowplaying;

import android.os.Bundle;

import com.solrovia.playfi.sdk.deezer.DeezerService;
import com.solrovia.playfi.sdk.player.PlayerTypes.MusicService;

import java.util.ArrayList;

public class DeezerArtistNowPlayingFragment extends AbsDeezerNowPlayingFragment {

    private String artistName;

    @Override
    protected void onNowPlayingCreated(Bundle savedInstanceState) {
        super.onNowPlayingCreated(savedInstanceState);
        // Read once, after the base setup, so the title keeps this name even if the current artist
        // changes later.
        artistName = DeezerService.getInstance().getCurrentArtist().getArtistName();
    }

    @Override
    protected boolean hasSeekBar() {
        return false;
    }

    @Override
    protected MusicService getAudioSource() {
        return MusicService.DEEZER_ARTIST;
    }

    @Override
    protected int getMenuResId() {
        return -1;
    }

    @Override
    protected CharSequence getActionBarTitle() {
        return artistName;
    }

    @Override
    protected ArrayList<PlaybackControl> getPlaybackControls() {
        ArrayList<PlaybackControl> controls = new ArrayList<>();
        controls.add(PlaybackControl.PLAY_PAUSE);
        controls.add(PlaybackControl.NEXT_TRACK);
        return controls;
    }
}
