/*
 * Adapts the shared now-playing screen to SiriusXM episode playback by overriding the hooks of
 * NowPlayingFragment. Every text, art and title value comes from the SiriusXmService singleton,
 * which is fetched in onAttach and read only when its metadata is a SiriusXmEpisode. A true
 * new-playback-request flag in the arguments opens a progress dialog when the activity is created.
 * PLAY_STARTED or END_OF_TRACK clears that flag and closes the dialog. Seek and time displays use
 * the service's queue count as the position instead of the position passed in.
 */
package com.solrovia.playfi.siriusxm.nowplaying;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.PlaybackConstants;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmEpisode;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmService;
import com.solrovia.playfi.widget.NowPlayingFragment;
import com.polk.playfi.R;

import java.util.ArrayList;
import org.apache.commons.lang3.StringUtils;

/**
 * This Fragment class displays the current streaming episode's information such as
 * its title and album art.
 */
public class NowPlayingEpisodeFragment extends NowPlayingFragment {

    /**
     * Assigned in onAttach; every method that reads it runs only after attach, or it would throw a
     * NullPointerException.
     */
    private SiriusXmService siriusXmManager;

    @Override
    protected boolean isTrackInfoAvailable() {
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The singleton is shared with channel playback, so its metadata may be a Channel; this is
        // why every reader checks for SiriusXmEpisode.
        siriusXmManager = SiriusXmService.getInstance();
    }

    @Override
    protected CharSequence getActionBarTitle() {
        // A Channel or any other metadata type gives an empty title instead of a failed cast.
        if(siriusXmManager.getMetadata() != null && siriusXmManager.getMetadata() instanceof SiriusXmEpisode) {
            return (((SiriusXmEpisode) siriusXmManager.getMetadata()).getName());
        }
        return "";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The flag stays true until clearNewPlaybackRequest writes false, so reading the same
        // arguments later does not reopen the dialog.
        if (getArguments() != null && getArguments().getBoolean(
                "com.solrovia.playfi.siriusxm.extra.is_new_playback_request")) {
            showProgressDialog();
        }
    }

    @Override
    protected boolean shouldUpdateAlbumArt() {
        return true;
    }

    @Override
    protected PlayerTypes.MusicService getAudioSource() {
        return PlayerTypes.MusicService.SIRIUSXM_EPISODE;
    }

    @Override
    protected SpeakerEnums.ZoneLayout getZone() {
        return playFiManager.getActiveZone();
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_SiriusXM_NowPlayingChannel;
    }

    @Override
    protected int getServiceIconResId() {
        return R.drawable.sirusxm_list_icon;
    }

    @Override
    protected int getStatusBarColorResId() {
        return R.color.siriusxm_material_colorPrimaryDark;
    }

    @Override
    protected int getDefaultStatusBarColorResId() {
        return R.color.siriusxm_material_colorPrimaryDark;
    }

    @Override
    protected int getActionBarColorResId() {
        return R.color.generic_noskin_material_now_playing_colorPrimary;
    }

    @Override
    protected int getDefaultActionBarColorResId() {
        return R.color.siriusxm_material_colorPrimary;
    }

    @Override
    protected boolean hasSeekBar() {
        return false;
    }

    @Override
    protected void saveViewState(Bundle outState) {

    }

    @Override
    protected void restoreViewState(Bundle savedInstanceState) {

    }

    @Override
    protected void updateNowPlayingViews(ImageView nowPlayingArt,
                                         TextView program, TextView service, TextView metadata,
                                         boolean shouldUpdateAlbumArt) {
        // With non-episode metadata the views keep whatever they showed before.
        if(siriusXmManager.getMetadata() != null && siriusXmManager.getMetadata() instanceof SiriusXmEpisode) {
            // Episode
            SiriusXmEpisode episode = (SiriusXmEpisode) siriusXmManager.getMetadata();

            // When the playing cut's artist passes the check, it replaces the episode title on the
            // program line; the service line shows the cut's title.
            String programText = !StringUtils.isBlank(siriusXmManager.getLastArtist()) ? siriusXmManager.getLastArtist(
                    ) : episode.getName();
            // StringUtils.isBlank treats null, empty and whitespace-only strings alike, so a title
            // of "  " gives an empty service line, and a blank artist puts the episode name on the
            // program line.
            String serviceText = !StringUtils.isBlank(siriusXmManager.getLastTitle()) ? siriusXmManager.getLastTitle() : "";

            program.setText(programText);
            service.setText(serviceText);

            // try to get the album art (if it exists) on the Episode
            Bitmap nowPlayingArtBitmap = playbackController.getAlbumArt(false, playFiManager.getActiveZone());

            // With no album art bitmap for the active zone, the view falls back to the default art
            // resource.
            if (nowPlayingArtBitmap == null) {
                nowPlayingArt.setImageResource(getNowPlayingArtResId());
            }
            else {
                nowPlayingArt.setImageBitmap(nowPlayingArtBitmap);
            }
        }
    }

    @Override
    protected ArrayList<PlaybackControl> getPlaybackControls() {
        ArrayList<PlaybackControl> playbackControls = new ArrayList<PlaybackControl>();
        // Play/pause is the only control; there are no previous or next buttons for episodes.
        playbackControls.add(PlaybackControl.PLAY_PAUSE);

        return playbackControls;
    }

    @Override
    protected void onPlaybackStatusChanged(SpeakerEnums.ZoneLayout zone,
                                           PlayerTypes.MusicService
                                           mediaProvider,
                                           PlaybackConstants.PlaybackEvent
                                           systemEvent) {
        super.onPlaybackStatusChanged(zone, mediaProvider, systemEvent);

        switch(systemEvent) {
            case PLAY_STARTED:
                clearNewPlaybackRequest();
                break;
            // The end of the track also clears the request, so the dialog does not stay open when
            // playback ends without a start event.
            case END_OF_TRACK:
                clearNewPlaybackRequest();
                AppLog.log(logTag, "onSystemStateChanged - End of Playlist "
                        + "(1)");
                Toast.makeText(getActivity().getApplicationContext(),
                        R.string.Reached_the_end_of_the_playlist,
                        Toast.LENGTH_SHORT).show();
                break;
        }

    }

    @Override
    protected void updateSeekControls(SeekBar seekBar, ProgressBar progressBar,
                                      SpeakerEnums.ZoneLayout zone, PlayerTypes.MusicService mediaProvider,
                                      long currPositionMs, long durationMs) {
        super.updateSeekControls(seekBar, progressBar, zone, mediaProvider,
                currPositionMs, durationMs);

        // On the case of streaming 'non-live' episodes, the currPosition needs
        // to be updated based on the episode's queue
        int currPosition = siriusXmManager.getQueueCount();

        // Example: durationMs 1000 and a queue count of 250 pass 250 and 750.
        updateTimeDisplay(currPosition, durationMs - currPosition);

        // Compute progress of the seek bar
        int progress = (int) ((float) currPosition / durationMs * 100.0);
        seekBar.setProgress(progress);
        progressBar.setProgress(progress);
    }

    /**
     * Called on PLAY_STARTED and END_OF_TRACK. It writes false into the arguments and then
     * dismisses the progress dialog.
     */
    private void clearNewPlaybackRequest() {
        if(getArguments() != null) {
            getArguments().putBoolean("com.solrovia.playfi.siriusxm.extra.is_new_playback_request",
                    false);
        }

        dismissProgressDialog();
    }
}
