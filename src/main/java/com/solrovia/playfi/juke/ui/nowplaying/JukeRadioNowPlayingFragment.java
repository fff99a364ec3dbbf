/*
 * Now-playing screen for JukeService radio playback. It has no seek bar and only the previous,
 * play/pause and next controls, hides the queue menu item, and titles the action bar with the
 * current radio's name. The radio is read once, after the base class has set up jukeManager.
 */
package com.solrovia.playfi.juke.ui.nowplaying;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.solrovia.playfi.sdk.juke.Radio;
import com.solrovia.playfi.sdk.player.PlayerTypes.MusicService;
import com.polk.playfi.R;

import java.util.ArrayList;

public class JukeRadioNowPlayingFragment extends AbsJukeNowPlayingFragment {

    private Radio radio;

    @Override
    protected void onNowPlayingCreated(Bundle savedInstanceState) {
        // super must run first because it assigns jukeManager, which the next line uses.
        super.onNowPlayingCreated(savedInstanceState);
        radio = jukeManager.getCurrentRadio();
    }

    @Override
    protected MusicService getAudioSource() {
        return MusicService.JUKE_RADIO;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // getAudioSource here always returns JUKE_RADIO, so the queue item is hidden on every
        // prepare; findItem needs the inflated menu to contain action_queue.
        if(getAudioSource() == MusicService.JUKE_RADIO) {
            MenuItem menuItem = menu.findItem(R.id.action_queue);
            menuItem.setVisible(false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean hasSeekBar() {
        return false;
    }

    @Override
    protected CharSequence getActionBarTitle() {
        // Returns null when no radio was current when the fragment was created.
        return radio != null ? radio.getName() : null;
    }

    @Override
    protected ArrayList<PlaybackControl> getPlaybackControls() {
        ArrayList<PlaybackControl> supportedControls = new ArrayList<>();
        supportedControls.add(PlaybackControl.PREVIOUS_TRACK);
        supportedControls.add(PlaybackControl.PLAY_PAUSE);
        supportedControls.add(PlaybackControl.NEXT_TRACK);
        return supportedControls;
    }
}
