/*
 * Drives the now-playing screen for Amazon tracks by filling NowPlayingFragment's hooks from the
 * AmazonService instance fetched in onActivityCreated. updateNowPlayingViews caches the service's
 * current track, and the seek handlers and shouldUpdateAlbumArt read that cached track, so both
 * skip their work while it is null. Shuffle and repeat commands run on worker threads and end with
 * a local broadcast. The receiver registered in onActivityCreated turns that broadcast into
 * closing the progress dialog and refreshing the controls. A seek gesture is reported as a stop at
 * touch start and a start at release, each through an AmazonSeekTask.
 */
package com.solrovia.playfi.amazon.ui.nowplaying;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.amazon.playback.PlaybackListener;
import com.solrovia.playfi.amazon.playback.PlaybackStatusTask;
import com.solrovia.playfi.sdk.amazon.AmazonErrorCode;
import com.solrovia.playfi.sdk.amazon.AmazonPlaylistRef;
import com.solrovia.playfi.sdk.amazon.AmazonService;
import com.solrovia.playfi.sdk.amazon.AmazonTrackRef;
import com.solrovia.playfi.sdk.amazon.TrackDefinition;
import com.solrovia.playfi.sdk.amazon.TrackInstance;
import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.NowPlayingFragment;
import com.polk.playfi.R;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * This class represents the Now Playing user interface for Amazon tracks.
 */
public class AmazonNowPlayingFragment extends NowPlayingFragment implements PlaybackListener {


    /**
     * Assigned only in updateNowPlayingViews, so it is null before the first view update and can
     * lag behind the service's current track.
     */
    private TrackInstance currentTrack;        // The track currently playing
    /**
     * Set in onActivityCreated; the shuffle, repeat, seek and album-art checks all read it, so
     * none of them may run before that call.
     */
    private AmazonService playerManager;

    /**
     * Released in onComplete when the playback listener reports completion.
     */
    private PlaybackStatusTask pendingCallback;
    /**
     * The same instance must be kept from registration in onActivityCreated to the unregister in
     * onNowPlayingDestroyed, or the unregister would miss it.
     */
    private BroadcastReceiver updateReceiver;

    /**
     * Used as the AppLog tag for the seek debug messages.
     */
    private final String packageName = "com.solrovia.playfi";
    private final String logPrefix = "NowPlayingFragment - ";

    public AmazonNowPlayingFragment() {
        // required empty constructor
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);        // Override options menu

        playerManager = AmazonService.getInstance();

        //BroadcastReceiver to hide the progress dialog and update the play controls
        IntentFilter intentFilter = new IntentFilter();
        // The shuffle and repeat threads and onShuffleRequestFinish all send this same action, so
        // every one of them ends in this receiver.
        intentFilter.addAction("com.solrovia.playfi.amazon.hide_progress_dialog_and_update_play_controls");
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action =  intent.getAction();

                // Dismissing and then refreshing redraws the controls with the shuffle or repeat
                // state the service holds once the command has returned.
                if (action.equals("com.solrovia.playfi.amazon.hide_progress_dialog_and_update_play_controls")){
                    dismissProgressDialog();
                    refreshControls();
                }
            }
        };
        // Must be balanced by the unregister in onNowPlayingDestroyed, or the receiver would stay
        // registered after the fragment is gone.
        getLocalBroadcastManager().registerReceiver(updateReceiver, intentFilter);
    }


    @Override
    protected SpeakerEnums.ZoneLayout getZone() {
        // The zone also selects whose album art and track duration AlbumArtLoader returns in the
        // view update and seek code.
        return NowPlayingManager.getCurrentZone();
    }

    @Override
    protected PlayerTypes.MusicService getAudioSource() {
        return PlayerTypes.MusicService.AMAZON_TRACK;
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_Amazon_NowPlaying;
    }

    @Override
    protected boolean hasSeekBar() {
        return true;
    }

    /**
     * Returns false for every control passed in.
     */
    @Override
    protected boolean isControlEnabled(PlaybackControl control) {
        return false;
    }

    @Override
    protected int getDefaultActionBarColorResId() {
        return R.color.amazon_material_colorPrimary;
    }

    @Override
    protected int getDefaultStatusBarColorResId() {
        return R.color.amazon_material_colorPrimaryDark;
    }

    @Override
    protected int getActionBarColorResId() {
        return R.color.generic_noskin_material_now_playing_colorPrimary;
    }

    @Override
    protected int getStatusBarColorResId() {
        return R.color.generic_noskin_material_now_playing_colorPrimaryDark;
    }

    @Override
    protected int getUpIndicatorResId(){
        return R.drawable.generic_noskin_ic_arrow_back;
    }

    @Override
    protected int getUpIndicatorSmallResId(){
        return R.drawable.generic_noskin_ic_arrow_back_small;
    }

    @Override
    protected int getServiceIconResId(){
            return R.drawable.amazon_ab_icon;
    }

    @Override
    protected CharSequence getActionBarTitle() {
        // The title is whatever source name the service reports at the moment it is asked.
        return AmazonService.getInstance().getCurrentSource();
    }

    /**
     * Both view-state hooks are empty, so nothing is saved or restored across recreation.
     */
    @Override
    protected void restoreViewState(Bundle savedState) {}

    @Override
    protected void saveViewState(Bundle outState) {}

    @Override
    protected void onNowPlayingDestroyed() {
        // Unregistering before super means a broadcast from a shuffle or repeat thread that
        // finishes later no longer reaches this fragment.
        getLocalBroadcastManager().unregisterReceiver(updateReceiver);

        super.onNowPlayingDestroyed();
    }

    @Override
    protected void updateNowPlayingViews(ImageView artwork, TextView mainGroup, TextView subGroup,
                                         TextView tertiaryGroup, boolean endOfPlaylist) {
        // The track is re-read from the service on each update; when it or its definition is null,
        // every view keeps its previous content.
        currentTrack = AmazonService.getInstance().getCurrentTrack();
        if (null != currentTrack && currentTrack.getTrackDefinition() != null) {
            TrackDefinition trackDef = currentTrack.getTrackDefinition();

            // Without a tertiary view, artist and album share the sub view.
            if (null == tertiaryGroup) {
                // Example: artist "A" and album "B" give "A - B"; album only gives "B"; neither
                // gives an empty line, because the separator is added only after existing text.
                String bottom = "";
                if (null != trackDef.getArtistName() && !StringUtils.isEmpty(trackDef.getArtistName())) {
                    bottom = trackDef.getArtistName();
                }
                if (null != trackDef.getAlbumName() && !StringUtils.isEmpty(trackDef.getAlbumName())) {
                    if (!StringUtils.isEmpty(bottom)) {
                        bottom += " - ";
                    }
                    bottom += trackDef.getAlbumName();
                }
                subGroup.setText(bottom);
                // Selecting the view lets a marquee-ellipsized TextView scroll the joined text
                // when it doesn't fit.
                subGroup.setSelected(true);
            } else {
                // With a tertiary view, artist and album get a view each.
                subGroup.setText(trackDef.getArtistName());
                tertiaryGroup.setText(trackDef.getAlbumName());
            }

            mainGroup.setText(trackDef.getTitle());

            // When the loader has no bitmap for this zone, the fragment's default now-playing art
            // resource fills the view instead.
            Bitmap bitmap = AlbumArtLoader.getAlbumArt(false, getZone());
            if (bitmap != null) {
                artwork.setImageBitmap(bitmap);
            } else {
                artwork.setImageResource(getNowPlayingArtResId());
            }
        }
    }

    @Override
    protected ArrayList<PlaybackControl> getPlaybackControls() {
        ArrayList<PlaybackControl> playControls = new ArrayList<>();
        playControls.add(PlaybackControl.REPEAT);
        playControls.add(PlaybackControl.PREVIOUS_TRACK);
        playControls.add(PlaybackControl.PLAY_PAUSE);
        playControls.add(PlaybackControl.NEXT_TRACK);
        playControls.add(PlaybackControl.SHUFFLE);

        return playControls;
    }


    @Override
    protected boolean isShuffleOn() {
        // The shuffle state shown comes from the service's canShuffle result.
        return playerManager.canShuffle();
    }

    @Override
    protected RepeatMode getRepeatMode() {
        return playerManager.getRepeatMode();
    }

    @Override
    protected void onShuffleClicked(View v) {
        // The dialog opens before the worker starts, so it covers the whole time toggleShuffle
        // blocks; the receiver closes it when the broadcast arrives.
        showProgressDialog();

        // toggleShuffle runs off the UI thread, and the view work that follows is handed back
        // through the broadcast instead of being done on this thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                playerManager.toggleShuffle();

                //Update the UI once the command has returned.

                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.amazon.hide_progress_dialog_and_update_play_controls");
                getLocalBroadcastManager().sendBroadcast(intent);
            }
        }).start();
        // The base handler runs as soon as the thread has started, without waiting for the command
        // to return.
        super.onShuffleClicked(v);
    }

    @Override
    protected void onRepeatClicked(View v) {
        // Same pattern as shuffle: the dialog opens, cycleRepeatMode runs on a worker, and the
        // broadcast dismisses the dialog and refreshes the controls.
        showProgressDialog();

        new Thread(new Runnable() {
            @Override
            public void run() {
                playerManager.cycleRepeatMode();

                //Update the UI once the command has returned.

                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.amazon.hide_progress_dialog_and_update_play_controls");
                getLocalBroadcastManager().sendBroadcast(intent);
            }
        }).start();
        super.onRepeatClicked(v);
    }

    @Override
    protected void onShuffleRequestStart() {
        // Paired with onShuffleRequestFinish, whose broadcast closes this dialog and refreshes the
        // controls.
        showProgressDialog();
    }

    @Override
    protected void onShuffleRequestFinish() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.amazon.hide_progress_dialog_and_update_play_controls");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected boolean onSeekStarted(SeekBar seekBar) {
        super.onSeekStarted(seekBar);

        AppLog.debug(packageName, logPrefix + "AMAZON reporting  onStartTrackingTouch");
        // Nothing is reported until updateNowPlayingViews has cached a track, since the report
        // needs its playback event collector.
        if (currentTrack == null) {
            return false;
        }
        // Report the stop of playback at the seek bar position to Amazon.
        int progress = seekBar.getProgress();
        // Progress is taken as a percentage of the zone's track duration, truncated to a whole
        // number, then multiplied by 1000: duration 240 at progress 50 gives 120, so 120000;
        // duration 201 at progress 33 gives 66.33, truncated to 66, so 66000.
        long seekPosition = (int) (AlbumArtLoader.getTrackDuration(getZone()) * (progress * 0.01)) * 1000;
        // Touch start is reported as a STOP with reason USER_SEEK_STOP at the position the bar
        // held when touched.
        new AmazonSeekTask(AmazonPlaylistRef.STOP,
                AmazonTrackRef.USER_SEEK_STOP,
                currentTrack.getPlaybackEventCollector(),
                seekPosition)
                .execute();
        // Returns false whether or not a report was sent.
        return false;
    }


    @Override
    protected boolean disableSeekBar(SeekBar seekBar) {
        super.disableSeekBar(seekBar);

        AppLog.debug(packageName, logPrefix + "AMAZON reporting  onStopTrackingTouch");
        if (currentTrack == null) {
            return false;
        }
        // Report the start of playback at the seek bar position to Amazon.
        int progress = seekBar.getProgress();
        // The same formula, read at release, gives the position the user moved the bar to.
        long seekPosition = (int) (AlbumArtLoader.getTrackDuration(getZone()) * (progress * 0.01)) * 1000;
        // Release is reported as a START with reason USER_SEEK, the counterpart of the STOP sent
        // at touch start.
        new AmazonSeekTask(AmazonPlaylistRef.START,
                AmazonTrackRef.USER_SEEK,
                currentTrack.getPlaybackEventCollector(),
                seekPosition)
                .execute();

        return false;
    }

    @Override
    public void onComplete() {
        if (pendingCallback != null) {
            pendingCallback = null;
        }
    }


    /**
     * Whether the album art may be updated, i.e. the shown track is still the current one.
     */
    @Override
    protected boolean shouldUpdateAlbumArt() {
        // Returns false before the first view update, and whenever the service's current track no
        // longer equals the cached one.
        return (currentTrack != null) && (currentTrack.equals(playerManager.getCurrentTrack()));
    }


    /**
     * Sends one seek event to the service in the background while a progress dialog stays open
     * around the call.
     */
    private class AmazonSeekTask extends DefaultPriorityAsyncTask<Void, Void, AmazonErrorCode> {

        private final AmazonPlaylistRef action;
        private final AmazonTrackRef reason;
        private final String playbackEventCollector;
        /**
         * Passed unchanged to addPlaylistTrack, already multiplied by 1000 by the seek handlers.
         */
        private final long positionMs;

        AmazonSeekTask(final AmazonPlaylistRef action,
                       final AmazonTrackRef reason,
                       final String playbackEventCollector,
                       final long positionMs) {
            this.action = action;
            this.reason = reason;
            this.playbackEventCollector = playbackEventCollector;
            this.positionMs = positionMs;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog opens before doInBackground runs and is closed in onPostExecute.
            showProgressDialog();
        }

        @Override
        protected AmazonErrorCode doInBackground(Void... params) {

                // The outcome of addPlaylistTrack is not read; the task always finishes with
                // SUCCESS.
                playerManager.addPlaylistTrack(action, reason, playbackEventCollector, positionMs);
                return AmazonErrorCode.SUCCESS;
        }


        @Override
        protected void onPostExecute(AmazonErrorCode result) {
            super.onPostExecute(result);

            // Dismissed whatever the result, closing the dialog opened in onPreExecute.
            dismissProgressDialog();
        }
    }
}
