/*
 * Specializes the shared TuneIn now-playing screen for radio stations. It supplies the station
 * source and content type, its own tooltip id, no seek bar or overlay, a single play/stop control,
 * and an action bar title taken from the station's metadata.
 */
package com.solrovia.playfi.tunein.ui.nowplaying;

import com.solrovia.playfi.sdk.player.PlayerTypes.MusicService;
import com.solrovia.playfi.widget.NowPlayingFragment;

import java.util.ArrayList;
import org.apache.commons.lang3.StringUtils;

/**
 * A {@link NowPlayingFragment} for a TuneIn radio station.
 */
public class NowPlayingStationsFragment extends NowPlayingBaseFragment {

    @Override
    protected MusicService getAudioSource() {
        return MusicService.TUNEIN_STATION;
    }

    @Override
    protected ContentType showOverlay() {
        return ContentType.STATION;
    }

    @Override
    protected int hideOverlay() {
        return 109;
    }

    @Override
    protected boolean hasSeekBar() {
        return false;
    }

    @Override
    protected boolean hasOverlay() {
        return false;
    }

    @Override
    protected CharSequence getActionBarTitle() {
        // Uses the station's primary title when present and StringUtils.isNotEmpty accepts it. Otherwise it
        // falls back to "Now Playing".
        return tuneInService.getNowPlaying() != null
                && tuneInService.getNowPlaying().getPrimary() != null
                && StringUtils.isNotEmpty(tuneInService.getNowPlaying().getPrimary().getTitle()) ?
                tuneInService.getNowPlaying().getPrimary().getTitle() : super.getActionBarTitle();
    }

    @Override
    protected ArrayList<PlaybackControl> getPlaybackControls() {
        ArrayList<PlaybackControl> controls = new ArrayList<>();
        // Only play/stop is offered, so there are no next or previous buttons, and the base
        // class's next-button broadcast handling does not apply to stations.
        controls.add(PlaybackControl.PLAY_STOP);
        return controls;
    }
}
