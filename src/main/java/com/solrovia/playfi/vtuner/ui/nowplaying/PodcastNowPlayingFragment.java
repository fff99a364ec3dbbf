/*
 * Builds the podcast now playing screen, where the next and previous buttons move the playback
 * position forward 30 or back 10 instead of changing tracks. onActivityCreated registers a local
 * receiver for the update action, and onNowPlayingDestroyed removes it. The receiver calls
 * updateFileFormatDescription, which sets the next button from startTimeAnimation.
 * updateSeekControls shows or hides the seek bar based on a flag returned by
 * AlbumArtLoader.dispatch. The skip handlers and disableSeekBar hide the bar again and give both
 * skip buttons the (true, false) arguments.
 */
package com.solrovia.playfi.vtuner.ui.nowplaying;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.player.PlayerTypes.MusicService;
import com.solrovia.playfi.widget.NowPlayingFragment.PlaybackControl;
import com.polk.playfi.R;

import java.util.ArrayList;

/**
 * <code>PodcastNowPlayingFragment</code> provides the {@link com.solrovia.playfi.widget.NowPlayingFragment}
 * implementation specific to Vtuner Podcasts.
 */
public class PodcastNowPlayingFragment extends VTunerNowPlayingFragment {

    /*
     * Receiver objects
     */
    private BroadcastReceiver updateNextButtonReceiver;

    @Override
    protected ArrayList<PlaybackControl> getPlaybackControls() {
        // There are three controls, and skip behavior comes from onNextClicked and
        // onPreviousClicked. The seek bar is switched on separately by hasSeekBar.
        ArrayList<PlaybackControl> mPlaybackControls = new ArrayList<PlaybackControl>();
        mPlaybackControls.add(PlaybackControl.PREVIOUS_TRACK);
        mPlaybackControls.add(PlaybackControl.PLAY_PAUSE);
        mPlaybackControls.add(PlaybackControl.NEXT_TRACK);

        return mPlaybackControls;

    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_Vtuner_PodcastNowPlaying;
    }

    @Override
    protected MusicService getAudioSource() {
        return MusicService.VTUNER_PODCAST;
    }

    @Override
    protected boolean hasSeekBar() {
        // Turns on the seek bar that updateSeekControls, disableSeekBar and both skip handlers
        // show and hide.
        return true;
    }

    @Override
    protected MediaType isSeekRestricted() {
        return MediaType.PODCAST;
    }

    @Override
    protected int hideOverlay() {
        return 110;
    }

    /**
     * Method that is invoked when the hosting <code>Activity</code> has been
     * created.
     * 
     * @param savedInstanceState
     *            A bundle containing the <code>Activity</code> state stored by
     *            a prior invocation of the method.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The filter holds only the update action, so the receiver's switch reaches its default
        // branch only if other actions are added here.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.playfi.vtuner.update_next_button");
        /*
         * create receiver
         */
        updateNextButtonReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();

                switch (action) {
                    case "com.solrovia.playfi.vtuner.update_next_button":
                        updateFileFormatDescription();
                        break;

                    default:
                        break;
                }
            }
        };
        // The receiver stays registered until onNowPlayingDestroyed, so each onActivityCreated
        // must be paired with that teardown.
        getLocalBroadcastManager().registerReceiver(updateNextButtonReceiver, filter);
    }

    @Override
    protected void onNowPlayingDestroyed() {
        // The null check covers a teardown before onActivityCreated ran. Clearing the field makes
        // a second teardown do nothing.
        if (updateNextButtonReceiver != null) {
            getLocalBroadcastManager().unregisterReceiver(updateNextButtonReceiver);
            updateNextButtonReceiver = null;
        }
        super.onNowPlayingDestroyed();
    }

    @Override
    protected void updateSeekControls(SeekBar seekBar, ProgressBar loadingSpinner, ZoneLayout zone,
                                      MusicService audioSource, long mediaLength, long currentTime) {
        /*
         * Retrieve flag from manager.
         */
        Boolean seekbus_state = (Boolean) AlbumArtLoader.dispatch(391806, new Object[] {"fe23ht2207d99r74oif169a5fwz035h634g65q64"});
        /*
         * If false, disable. Only disable once.
         */
        if (!seekbus_state) {
            // The enabled flag doubles as the record of whether the bar is shown, so repeated
            // updates with a false flag do the hide steps only on the first call.
            if (seekBar.isEnabled()) {
                seekBar.setVisibility(android.view.View.INVISIBLE);
                seekBar.setEnabled(false);
                updateSeekBarVisibility();
            }
        }
        /*
         * True, enable. Only enable once.
         */
        else {
            // Even with a true flag, the bar comes back only while the zone is playing or paused.
            // Reshowing it also refreshes the next button and gives previous the (false, true)
            // pair.
            if (!seekBar.isEnabled() && (AlbumArtLoader.isPlaying(zone) || AlbumArtLoader.isPaused(zone))) {
                seekBar.setVisibility(android.view.View.VISIBLE);
                seekBar.setEnabled(true);
                updateSeekBarVisibility();
                updateFileFormatDescription();
                setControlEnabled(getControlView(PlaybackControl.PREVIOUS_TRACK), false, true);
            }
        }
    }

    /**
     * Hides the seek bar once and resets both skip buttons with (true, false). When the bar is
     * already disabled, nothing changes.
     */
    @Override
    protected boolean disableSeekBar(SeekBar seekBar) {
        /*
         * Only disable once.
         */
        if (seekBar.isEnabled()) {
            seekBar.setVisibility(android.view.View.INVISIBLE);
            seekBar.setEnabled(false);
            updateSeekBarVisibility();
            setControlEnabled(getControlView(PlaybackControl.NEXT_TRACK), true, false);
            setControlEnabled(getControlView(PlaybackControl.PREVIOUS_TRACK), true, false);
        }
        // Returns false whether or not anything was hidden.
        return false;
    }

    public void updateFileFormatDescription() {
        /*
         * Update the next button according to the current state.
         */
        if (startTimeAnimation()) {
            setControlEnabled(getControlView(PlaybackControl.NEXT_TRACK), false, true);
        } else {
            setControlEnabled(getControlView(PlaybackControl.NEXT_TRACK), true, false);
        }
    }

    protected boolean startTimeAnimation() {
        // The dispatch result is cast and unboxed to a boolean. The call gets the current media
        // from NowPlayingManager plus Boolean true.
        return (Boolean) AlbumArtLoader.dispatch(391802, new Object[] {"fe23ht2207d99r74oif169a5fwz035h634g65q64", NowPlayingManager.getCurrentMedia(),
                Boolean.valueOf(true)});
    }

    /**
     * Handle the event when the next track button is clicked.
     * 
     */
    @Override
    protected void onNextClicked(View view) {
        // Example: position 50 with duration 120 gives 80, which is below 120, so the player seeks
        // to 80. Position 100 gives 130, so nothing happens and the controls stay as they are.
        int mediaLength = AlbumArtLoader.getDuration(getZone());
        int advancePosition = AlbumArtLoader.getPosition(getZone())
                + 30;
        /*
         * Only skip ahead while the new position stays within the media length.
         */
        if (advancePosition < mediaLength) {
            SeekBar seekBar = (SeekBar) getControlView(PlaybackControl.SEEK_BAR);
            if (seekBar != null) {
                /*
                 * Hide the seek bar after seeking forward.
                 */
                if (seekBar.isEnabled()) {
                    seekBar.setVisibility(android.view.View.INVISIBLE);
                    seekBar.setEnabled(false);
                    updateSeekBarVisibility();
                }
            }
            // Both skip buttons are reset before the seek is issued, as disableSeekBar does.
            setControlEnabled(getControlView(PlaybackControl.NEXT_TRACK), true, false);
            setControlEnabled(getControlView(PlaybackControl.PREVIOUS_TRACK), true, false);
            AlbumArtLoader.seekTo(advancePosition, getZone());
        }
    }

    /**
     * Handle the event when the previous track button is clicked.
     * 
     */
    @Override
    protected void onPreviousClicked(View view) {
        // Example: position 25 gives 15, which is above 0, so the player seeks to 15. Position 10
        // gives 0 and position 8 gives -2, and both fall to the else branch.
        int newTimestamp = AlbumArtLoader.getPosition(getZone())
                - 10;
        /*
         * Skip back while the new position is past the start.
         */
        if (newTimestamp > 0) {
            SeekBar seekBar = (SeekBar) getControlView(PlaybackControl.SEEK_BAR);
            if (seekBar != null) {
                /*
                 * Hide the seek bar after seeking backward.
                 */
                if (seekBar.isEnabled()) {
                    seekBar.setVisibility(android.view.View.INVISIBLE);
                    seekBar.setEnabled(false);
                    updateSeekBarVisibility();
                }
            }
            setControlEnabled(getControlView(PlaybackControl.NEXT_TRACK), true, false);
            setControlEnabled(getControlView(PlaybackControl.PREVIOUS_TRACK), true, false);
            AlbumArtLoader.seekTo(newTimestamp, getZone());
        }
        /*
         * Otherwise, just seek to the beginning.
         */
        else {
            // This path seeks to 0 but leaves the seek bar and both skip buttons untouched.
            AlbumArtLoader.seekTo(0, getZone());
        }
    }
}
