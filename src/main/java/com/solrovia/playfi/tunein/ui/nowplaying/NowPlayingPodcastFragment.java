/*
 * Specializes the shared TuneIn now-playing screen for podcasts. It supplies the podcast source,
 * content type and tooltip id, and adds previous, play/pause and next controls. Next and previous
 * become 30-second forward and 10-second backward skips. The seek bar is shown only when the
 * controller's invoke check allows it and the zone is ungrouped or the group master; a skip or a
 * disable hides the bar again and re-enables both skip buttons.
 */
package com.solrovia.playfi.tunein.ui.nowplaying;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.PlayerTypes.MusicService;
import com.solrovia.playfi.widget.NowPlayingFragment;

import java.util.ArrayList;

/**
 * A {@link NowPlayingFragment} for a TuneIn podcast.
 */
public class NowPlayingPodcastFragment extends NowPlayingBaseFragment {

    @Override
    protected MusicService getAudioSource() {
        return MusicService.TUNEIN_PODCAST;
    }

    @Override
    protected ContentType showOverlay() {
        return ContentType.PODCAST;
    }

    @Override
    protected int hideOverlay() {
        return 110;
    }

    @Override
    protected boolean hasSeekBar() {
        return true;
    }

    @Override
    protected ArrayList<PlaybackControl> getPlaybackControls() {
        ArrayList<PlaybackControl> controls = new ArrayList<>();
        controls.add(PlaybackControl.PREVIOUS_TRACK);
        controls.add(PlaybackControl.PLAY_PAUSE);
        controls.add(PlaybackControl.NEXT_TRACK);
        return controls;
    }

    @Override
    protected void onNextClicked(View v) {
        // skip 30 seconds ahead if that is still within the podcast
        int playDuration = playbackController.getPlayDuration(getZone());
        // A skip that would reach or pass the end is ignored. For example, position 1180 of 1200
        // gives 1210, which is not below 1200, so no seek happens and the controls stay as they
        // are.
        int seekPosition = playbackController.getSeekPosition(getZone()) + 30;

        if (seekPosition < playDuration) {
            // if the seekbar is available, hide it
            SeekBar seekBar = (SeekBar) getControlView(PlaybackControl.SEEK_BAR);
            // Skipping takes the screen out of seek-bar mode: the bar is hidden and disabled, and
            // both skip buttons are enabled.
            if ((seekBar != null) && seekBar.isEnabled()) {
                // hide the seek bar
                seekBar.setVisibility(View.INVISIBLE);
                seekBar.setEnabled(false);
                updateSeekBarVisibility();
            }

            // enable the buttons
            setControlEnabled(getControlView(PlaybackControl.NEXT_TRACK), true, false);
            setControlEnabled(getControlView(PlaybackControl.PREVIOUS_TRACK), true, false);

            playbackController.seekTo(seekPosition, getZone());
        }
    }

    @Override
    protected void onPreviousClicked(View v) {
        // skip 10 seconds back
        int seekPosition = playbackController.getSeekPosition(getZone()) - 10;

        // Position 25 seeks to 15. Position 10 or less gives 0 or below, which seeks to the start
        // without touching the seek bar or buttons.
        if (seekPosition > 0) {
            // if the seekbar is available, hide it
            SeekBar seekBar = (SeekBar) getControlView(PlaybackControl.SEEK_BAR);
            if ((seekBar != null) && seekBar.isEnabled()) {
                // hide the seek bar
                seekBar.setVisibility(View.INVISIBLE);
                seekBar.setEnabled(false);
                updateSeekBarVisibility();
            }

            // enable the next and previous buttons
            setControlEnabled(getControlView(PlaybackControl.NEXT_TRACK), true, false);
            setControlEnabled(getControlView(PlaybackControl.PREVIOUS_TRACK), true, false);

            playbackController.seekTo(seekPosition, getZone());
        } else {
            // start the podcast over from the beginning
            // this is the same as seeking to 0
            playbackController.seekTo(0, getZone());
        }
    }

    @Override
    protected void updateSeekControls(SeekBar seekBar, ProgressBar timingSpinner, SpeakerEnums.ZoneLayout zone,
                                      MusicService source, long playDuration, long seekPosition) {

        // The controller's generic invoke, with an opaque command id, decides whether seeking is
        // available; a false result hides an enabled seek bar.
        if (!(Boolean) playbackController.invoke(391806, new Object[]{"fe23ht2207d99r74oif169a5fwz035h634g65q64"})) {
            if (seekBar.isEnabled()) {
                // hide the previously available seekbar
                seekBar.setVisibility(View.INVISIBLE);
                seekBar.setEnabled(false);
                updateSeekBarVisibility();
            }
        } else if (!seekBar.isEnabled()
                && (playbackController.isUngrouped(zone) || playbackController.isGroupMaster(zone))) {
            seekBar.setVisibility(View.VISIBLE);
            seekBar.setEnabled(true);
            updateSeekBarVisibility();

            if (isSeekRestricted()) {
                setControlEnabled(getControlView(PlaybackControl.NEXT_TRACK), false, true);
            } else {
                setControlEnabled(getControlView(PlaybackControl.NEXT_TRACK), true, false);
            }
            setControlEnabled(getControlView(PlaybackControl.PREVIOUS_TRACK), false, true);
        }
    }

    @Override
    protected boolean disableSeekBar(SeekBar seekBar) {
        if (seekBar.isEnabled()) {
            seekBar.setVisibility(View.INVISIBLE);

            seekBar.setEnabled(false);
            updateSeekBarVisibility();

            // enable the next and previous controls
            setControlEnabled(getControlView(PlaybackControl.NEXT_TRACK), true, false);
            setControlEnabled(getControlView(PlaybackControl.PREVIOUS_TRACK), true, false);
        }
        // Returns false in every case; the bar is hidden and both skip buttons re-enabled only if
        // the bar was enabled.
        return false;
    }
}
