/*
 * Builds the radio now playing screen: one play/stop control, no seek bar, no overlay, and a radio
 * theme and icon. Before handing view setup to the base class, it hides the album art overlay
 * holder and removes the loading spinner's top margin.
 */
package com.solrovia.playfi.vtuner.ui.nowplaying;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.solrovia.playfi.sdk.player.PlayerTypes.MusicService;
import com.solrovia.playfi.widget.NowPlayingFragment.PlaybackControl;
import com.polk.playfi.R;

import java.util.ArrayList;

/**
 * <code>RadioNowPlayingFragment</code> provides the now playing screen for Vtuner radio stations.
 */
public class RadioNowPlayingFragment extends VTunerNowPlayingFragment {

    private final String logTag = "VtunerRadioNowPlayingFragment - ";

    @Override
    protected void onNowPlayingViewCreated(Context context, View root, Bundle savedInstanceState) {
        RelativeLayout overlayArt = (RelativeLayout) root.findViewById(R.id.albumArtOverlayHolder);
        if (overlayArt != null) {
            overlayArt.setVisibility(View.INVISIBLE);
        }

        ProgressBar loadingSpinner = (ProgressBar) root.findViewById(R.id.progressBar);
        if (loadingSpinner != null) {
            // The cast expects the spinner's layout params to be MarginLayoutParams. requestLayout
            // makes the zeroed margin take effect.
            android.view.ViewGroup.MarginLayoutParams p = (android.view.ViewGroup.MarginLayoutParams) loadingSpinner
                    .getLayoutParams();
            p.topMargin = 0;
            loadingSpinner.requestLayout();
        }

        // The base class runs after the overlay and spinner changes, so it sees the views already
        // adjusted.
        super.onNowPlayingViewCreated(context, root, savedInstanceState);
    }

    @Override
    protected MusicService getAudioSource() {
        return MusicService.VTUNER_RADIO;
    }

    @Override
    protected boolean hasOverlay() {
        return false;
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
    protected int getServiceIconResId() {
        return R.drawable.internet_radio_list_icon;
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_Vtuner_RadioNowPlaying;
    }

    @Override
    protected ArrayList<PlaybackControl> getPlaybackControls() {
        ArrayList<PlaybackControl> mPlaybackControls = new ArrayList<PlaybackControl>();
        // Only play/stop is offered, with no previous or next, in line with hasSeekBar returning
        // false.
        mPlaybackControls.add(PlaybackControl.PLAY_STOP);

        return mPlaybackControls;
    }

    @Override
    protected MediaType isSeekRestricted() {
        return MediaType.RADIO;
    }
}
