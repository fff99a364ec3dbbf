/*
 * Now-playing screen for single Deezer tracks, the only variant here with a seek bar and the full
 * set of transport controls (repeat, previous, play/pause, next, shuffle). Shuffle and repeat
 * state are read from deezerManager, and each of those clicks acts on the service before the base
 * class handles it. Tapping the description stops this fragment's volume, event, progress and
 * artwork listeners, broadcasts a Deezer log-out and opens the service's current stream URL.
 */
package com.solrovia.playfi.deezer.ui.nowplaying;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.deezer.DeezerService;
import com.solrovia.playfi.sdk.player.ArtworkListener;
import com.solrovia.playfi.sdk.player.EventListener;
import com.solrovia.playfi.sdk.player.ProgressListener;
import com.solrovia.playfi.sdk.player.PlayerTypes.MusicService;
import com.polk.playfi.R;

import java.util.ArrayList;

public class DeezerTrackNowPlayingFragment extends AbsDeezerNowPlayingFragment {

    @Override
    protected boolean hasSeekBar() {
        return true;
    }

    @Override
    protected MusicService getAudioSource() {
        return MusicService.DEEZER_TRACK;
    }

    @Override
    protected CharSequence getActionBarTitle() {
        return getString(R.string.Now_Playing);
    }

    @Override
    protected ArrayList<PlaybackControl> getPlaybackControls() {
        ArrayList<PlaybackControl> controls = new ArrayList<>();
        controls.add(PlaybackControl.REPEAT);
        controls.add(PlaybackControl.PREVIOUS_TRACK);
        controls.add(PlaybackControl.PLAY_PAUSE);
        controls.add(PlaybackControl.NEXT_TRACK);
        controls.add(PlaybackControl.SHUFFLE);
        return controls;
    }

    @Override
    protected boolean isShuffleOn() {
        return deezerManager.isStreaming();
    }

    @Override
    protected RepeatMode getRepeatMode() {
        return deezerManager.getPlaybackState();
    }

    @Override
    protected void onShuffleClicked(View v) {
        // Toggle the shuffle
        deezerManager.setOffline(!deezerManager.isStreaming());
        super.onShuffleClicked(v);
    }

    @Override
    protected void onRepeatClicked(View view) {
        deezerManager.release();
        super.onRepeatClicked(view);
    }

    @Override
    protected boolean isControlEnabled(PlaybackControl control) {
        return false;
    }

    @Override
    protected boolean isDescriptionEnabled() {
        // The premium description appears for every session state other than 2.
        return DeezerService.getInstance().getSessionState() != 2;
    }

    @Override
    protected void onDescriptionClicked(View v) {
        // Stop listening for playback updates
        zoneController.removeVolumeListener(this);
        // The listeners are removed before the log-out, so no further playback callbacks reach
        // this screen while the session ends; each cast picks which listener role of this fragment
        // that call removes.
        playbackController.removeEventListener((EventListener) this, getZone());
        playbackController.removeStateCallback((ProgressListener) this, getZone());
        playbackController.removeUpdateListener((ArtworkListener) this, getZone());

        // Signal app to log out of Deezer
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.deezer.log_out");
        getLocalBroadcastManager().sendBroadcast(intent);

        // Open the URL given by the Deezer service
        ApplicationSingleton.getInstance()
                .openUri(getActivity(), Uri.parse(deezerManager.getCurrentStreamUrl()));
    }
}
