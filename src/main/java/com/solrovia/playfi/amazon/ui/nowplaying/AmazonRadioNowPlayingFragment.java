/*
 * Drives the now-playing screen for Amazon stations from the AmazonService instance, with
 * thumbs-up and thumbs-down rating added. updateNowPlayingViews caches the service's current
 * track, which the seek handlers, rating clicks and shouldUpdateAlbumArt then use; when the
 * service has no track metadata, it broadcasts a request to pop this screen. A rating click starts
 * an AmazonRadioRatingTask that sets the rating locally, sends it, and then keeps or re-derives
 * it. Throughout, the ratingInProgress flag reports the thumbs as disabled. Local broadcasts to
 * the receiver registered in onActivityCreated refresh the controls and close the progress dialog.
 */
package com.solrovia.playfi.amazon.ui.nowplaying;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.amazon.AmazonAccount;
import com.solrovia.playfi.sdk.amazon.AmazonErrorCode;
import com.solrovia.playfi.sdk.amazon.AmazonException;
import com.solrovia.playfi.sdk.amazon.AmazonPlaylistRef;
import com.solrovia.playfi.sdk.amazon.AmazonService;
import com.solrovia.playfi.sdk.amazon.AmazonTrackRating;
import com.solrovia.playfi.sdk.amazon.AmazonTrackRef;
import com.solrovia.playfi.sdk.amazon.TrackDefinition;
import com.solrovia.playfi.sdk.amazon.TrackInstance;
import com.solrovia.playfi.sdk.amazon.TrackRatingResponse;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.NowPlayingFragment;
import com.polk.playfi.R;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * This class represents the Now Playing user interface for Amazon streaming stations.
 */
public class AmazonRadioNowPlayingFragment extends NowPlayingFragment {


    /**
     * Assigned only in updateNowPlayingViews. The rating task's onPreExecute and onPostExecute
     * read it and its definition directly, so they rely on the click handlers having checked both.
     */
    private TrackInstance currentTrack;        // The track currently playing
    /**
     * Set in onActivityCreated; every seek, rating and thumb-state method reads it.
     */
    private AmazonService playerManager;
    /**
     * Replaced on each onActivityCreated call after the previous instance is unregistered, and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver updateReceiver;
    /**
     * Set by a rating task's onPreExecute and cleared once its result is handled or its request
     * throws; while it is true, isThumbsEnabled returns false and clicks start no new task.
     */
    private boolean ratingInProgress;

    /**
     * Log tag for the seek debug messages and the missing-metadata warning.
     */
    private final String packageName = "com.solrovia.playfi";
    private final String logPrefix = "NowPlayingRadioFragment - ";

    public AmazonRadioNowPlayingFragment() {
        // required empty constructor
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);        // Override options menu

        playerManager = AmazonService.getInstance();

        final AlphaAnimation stopAlpha = new AlphaAnimation(1.0f, 1.0f);
        stopAlpha.setDuration(0);
        stopAlpha.setFillAfter(true);
        final AlphaAnimation playPauseFadeAlpha = new AlphaAnimation(0.5f, 0.5f);
        playPauseFadeAlpha.setDuration(0);
        playPauseFadeAlpha.setFillAfter(true);

        //BroadcastReceiver to update the play controls and hide the progress dialog
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrovia.playfi.amazon.update_play_controls");
        intentFilter.addAction("com.solrovia.playfi.amazon.hide_progress_dialog");
        // Unregistering any receiver left by an earlier call keeps two receivers from both
        // reacting to the same broadcast.
        if (updateReceiver != null) {
            getLocalBroadcastManager().unregisterReceiver(updateReceiver);
        }
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action =  intent.getAction();

                // update_play_controls is sent by isSeekRestricted after each finished rating;
                // hide_progress_dialog only closes the dialog.
                if(action.equals("com.solrovia.playfi.amazon.update_play_controls")){

                    refreshControls();
                }else if (action.equals("com.solrovia.playfi.amazon.hide_progress_dialog")){

                    dismissProgressDialog();
                }
            }
        };
        getLocalBroadcastManager().registerReceiver(updateReceiver, intentFilter);
    }


    @Override
    protected SpeakerEnums.ZoneLayout getZone() {
        return NowPlayingManager.getCurrentZone();
    }

    @Override
    protected PlayerTypes.MusicService getAudioSource() {
        return PlayerTypes.MusicService.AMAZON_RADIO;
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_Amazon_NowPlaying;
    }

    @Override
    protected boolean hasSeekBar() {
        return true;
    }

    @Override
    protected boolean isControlEnabled(PlaybackControl control) {
        // Only the two thumbs controls are reported as enabled; every other control gets false.
        switch (control) {
            case THUMBS_UP:
            case THUMBS_DOWN:
                return true;
            default:
                return false;
        }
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
        // Falls back to an empty title when the service has no account.
        AmazonAccount account = AmazonService.getInstance().getAccount();
        return null != account ? account.getTitle() : "";
    }

    @Override
    protected void restoreViewState(Bundle savedState) {}

    @Override
    protected void saveViewState(Bundle outState) {}

    @Override
    protected boolean onSeekStarted(SeekBar seekBar) {
        super.onSeekStarted(seekBar);

        AppLog.debug(packageName, logPrefix + "AMAZON reporting onStartTrackingTouch");
        // Report the stop of playback at the seek bar position to Amazon.
        int progress = seekBar.getProgress();
        // Progress is taken as a percentage of the zone's track duration, truncated, then
        // multiplied by 1000: duration 180 at progress 25 gives 45, so 45000. The value is
        // computed even when no report follows.
        long seekPosition = (int) (AlbumArtLoader.getTrackDuration(getZone()) * (progress * 0.01)) * 1000;
        // Without a cached track there is no playback event collector, so the seek goes
        // unreported.
        if (currentTrack != null) {
            // Touch start is reported as a STOP with reason USER_SEEK_STOP at the position the bar
            // held when touched.
            new AmazonRadioSeekTask(AmazonPlaylistRef.STOP,
                    AmazonTrackRef.USER_SEEK_STOP,
                    currentTrack.getPlaybackEventCollector(),
                    seekPosition)
                    .execute();
        }
        return false;
    }


    @Override
    protected boolean disableSeekBar(SeekBar seekBar) {
        super.disableSeekBar(seekBar);

        AppLog.debug(packageName, logPrefix + "AMAZON reporting  onStopTrackingTouch");
        // Report the start of playback at the seek bar position to Amazon.
        int progress = seekBar.getProgress();
        // Read at release, this is the position the user moved the bar to.
        long seekPosition = (int) (AlbumArtLoader.getTrackDuration(getZone()) * (progress * 0.01)) * 1000;
        if (currentTrack != null) {
            // Release is reported as a START with reason USER_SEEK, pairing with the STOP sent at
            // touch start.
            new AmazonRadioSeekTask(AmazonPlaylistRef.START,
                    AmazonTrackRef.USER_SEEK,
                    currentTrack.getPlaybackEventCollector(),
                    seekPosition)
                    .execute();
        }

        return false;
    }

    @Override
    protected void updateNowPlayingViews(ImageView artwork, TextView mainGroup, TextView subGroup,
                                         TextView tertiaryGroup, boolean endOfPlaylist) {
        // The track is re-read on each update and this is the only place currentTrack is assigned,
        // so it becomes null here when the service has no track.
        currentTrack = AmazonService.getInstance().getCurrentTrack();
        if (null != currentTrack && currentTrack.getTrackDefinition() != null) {
            TrackDefinition trackDef = currentTrack.getTrackDefinition();

            // Without a tertiary view, artist and album share the sub view.
            if (null == tertiaryGroup) {
                // Example: artist "A" and album "B" give "A - B"; artist only gives "A"; neither
                // gives an empty line, since the separator needs text before it.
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
                // Selecting the view lets a marquee-ellipsized TextView scroll text that doesn't
                // fit.
                subGroup.setSelected(true);
            } else {
                // With a tertiary view, artist and album get a view each.
                subGroup.setText(trackDef.getArtistName());
                tertiaryGroup.setText(trackDef.getAlbumName());
            }

            mainGroup.setText(trackDef.getTitle());

            // Falls back to the default now-playing art resource when the loader has no bitmap for
            // this zone.
            Bitmap bitmap = AlbumArtLoader.getAlbumArt(false, getZone());
            if (bitmap != null) {
                artwork.setImageBitmap(bitmap);
            } else {
                artwork.setImageResource(getNowPlayingArtResId());
            }

        } else {
            // A missing track or definition is treated as the end of the playlist. The views are
            // left untouched, and the broadcast carries the message's string resource id under
            // error_code.
            AppLog.warn(packageName, "onTrackStarted - metadata was null");
            AppLog.warn("temp4", "End of Playlist (3)");
            Intent intent = new Intent();
            intent.putExtra("error_code", R.string.Reached_the_end_of_the_playlist);
            intent.setAction("com.solrovia.playfi.amazon.pop_now_playing_fragment");
            getLocalBroadcastManager().sendBroadcast(intent);
        }

    }

    @Override
    protected ArrayList<PlaybackControl> getPlaybackControls() {
        ArrayList<PlaybackControl> playControls = new ArrayList<>();
            playControls.add(PlaybackControl.THUMBS_DOWN);
            playControls.add(PlaybackControl.PREVIOUS_TRACK);
            playControls.add(PlaybackControl.PLAY_PAUSE);
            playControls.add(PlaybackControl.NEXT_TRACK);
            playControls.add(PlaybackControl.THUMBS_UP);

        return playControls;
    }


    @Override
    protected boolean isThumbsDownSelected() {
        // The thumbs-down selected state comes from the service's isStreaming result, and
        // thumbs-up from isBuffering.
        return playerManager.isStreaming();
    }

    @Override
    protected boolean isThumbsUpSelected() {
        return playerManager.isBuffering();
    }

    @Override
    protected boolean isThumbsEnabled() {
        // The thumbs report disabled from the moment a rating task sets ratingInProgress until it
        // clears it, so one rating task runs at a time.
        return !ratingInProgress;
    }

    @Override
    protected void onThumbsDownClicked(View v) {
        //Without a rating URI for the track, it can't be rated.
        if(null == currentTrack ||
                null == currentTrack.getTrackDefinition() ||
                null == currentTrack.getTrackDefinition().getRatingUri()) {
            // The toast replaces the request; no task starts, and the base click handler still
            // runs below.
            Toast.makeText(getThemedContext(), "Track rating not be performed ", Toast.LENGTH_SHORT).show();
        } else if(!ratingInProgress){
            // A click while a rating is pending is dropped. The null checks above guard the task's
            // onPreExecute, which reads the track's definition directly.
            new AmazonRadioRatingTask(AmazonTrackRating.THUMBS_DOWN).execute();
        }
        // The base handler runs on every path, including when no rating was sent.
        super.onThumbsDownClicked(v);
    }

    @Override
    protected void onThumbsUpClicked(View v) {
        // The same guard as thumbs down: a track, its definition and a rating URI are all needed
        // before a task starts.
        if(null == currentTrack ||
                null == currentTrack.getTrackDefinition() ||
                null == currentTrack.getTrackDefinition().getRatingUri()) {
            Toast.makeText(getThemedContext(), "Track rating not be performed ", Toast.LENGTH_SHORT).show();
        } else if(!ratingInProgress){
            new AmazonRadioRatingTask(AmazonTrackRating.THUMBS_UP).execute();
        }
        super.onThumbsUpClicked(v);
    }

    @Override
    public void onDestroy() {
        // Balances the registration from onActivityCreated; after this, no refresh or dialog
        // broadcast reaches the fragment.
        getLocalBroadcastManager().unregisterReceiver(updateReceiver);

        super.onDestroy();
    }

    //Asks the receiver to update the play controls.
    private void isSeekRestricted(){
        // Called after every finished rating, so the thumbs are redrawn enabled and showing their
        // final rating.
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.amazon.update_play_controls");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    /**
     * Whether the album art may be updated, i.e. the shown track is still the current one.
     */
    @Override
    protected boolean shouldUpdateAlbumArt() {
        // Returns false before the first view update, and once the service's current track no
        // longer equals the cached one.
        return (currentTrack != null) && (currentTrack.equals(playerManager.getCurrentTrack()));
    }

    /**
     * Rates the current track. onPreExecute applies the rating locally, doInBackground sends it,
     * and onPostExecute shows the message or re-derives the rating and reports failure.
     */
    private class AmazonRadioRatingTask extends DefaultPriorityAsyncTask<Void, Void, AmazonErrorCode> {
        /**
         * The pressed button; each phase switches on it, and any other value does nothing in that
         * phase.
         */
        private final AmazonTrackRating thumbRating;
        /**
         * Filled by doInBackground and read in onPostExecute. A SUCCESS result with a null
         * response takes the branch that re-derives the rating and reports failure.
         */
        private TrackRatingResponse response;
        /**
         * Set in onPreExecute: false sends the pressed rating, and true sends NEUTRAL to clear it.
         */
        private boolean toggled;

        public AmazonRadioRatingTask(AmazonTrackRating rating) {
            thumbRating = rating;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Example for thumbs up: if isAvailable(tag) is false, the track is marked THUMBS_UP
            // and toggled is false, so THUMBS_UP is sent; if it is true, the track is marked
            // NEUTRAL and NEUTRAL is sent. Thumbs down applies the same rule with isSupported.
            switch (thumbRating) {
                case THUMBS_UP:
                    ratingInProgress = true;
                    if(!playerManager.isAvailable(currentTrack.getTrackDefinition().getTrackTag())){
                        currentTrack.getTrackDefinition().setThumbRating(AmazonTrackRating.THUMBS_UP.name());
                        toggled = false;

                    } else {
                        currentTrack.getTrackDefinition().setThumbRating(AmazonTrackRating.NEUTRAL.name());
                        toggled = true;
                    }
                    // Refreshing here shows the new rating and the disabled thumbs before the
                    // request returns.
                    refreshControls();
                    break;
                case THUMBS_DOWN:
                    ratingInProgress = true;
                    if(!playerManager.isSupported(currentTrack.getTrackDefinition().getTrackTag())){
                        currentTrack.getTrackDefinition().setThumbRating(AmazonTrackRating.THUMBS_DOWN.name());
                        toggled = false;
                        // Only a new thumbs-down opens the progress dialog; onPostExecute
                        // dismisses it on every path.
                        showProgressDialog();

                    } else {
                        currentTrack.getTrackDefinition().setThumbRating(AmazonTrackRating.NEUTRAL.name());
                        toggled = true;
                    }
                    refreshControls();
                    break;
                 default:
                    break;
            }
        }


        @Override
        protected AmazonErrorCode doInBackground(Void... params) {
            // Starts as SUCCESS, so if the track has become null no request is sent and the result
            // is SUCCESS with no response.
            AmazonErrorCode result = AmazonErrorCode.SUCCESS;

            if (null != currentTrack) {
                try {

                    switch (thumbRating) {
                        case THUMBS_UP:
                            if(!toggled) {
                                response = playerManager.rateTrack(AmazonTrackRating.THUMBS_UP, currentTrack);
                            } else {
                                response = playerManager.rateTrack(AmazonTrackRating.NEUTRAL, currentTrack);
                            }
                            break;
                        case THUMBS_DOWN:
                            if(!toggled) {
                                response = playerManager.rateTrack(AmazonTrackRating.THUMBS_DOWN, currentTrack);
                            } else {
                                response = playerManager.rateTrack(AmazonTrackRating.NEUTRAL, currentTrack);
                            }
                            break;
                        default:
                            break;
                    }

                } catch (AmazonException ex) {
                    ex.printStackTrace();
                    // The exception's error enum becomes the result, which sends onPostExecute
                    // down the failure branch.
                    result = ex.getErrorEnum();
                    ratingInProgress = false;
                }
            }
            return result;
        }


        @Override
        protected void onPostExecute(AmazonErrorCode result) {
            super.onPostExecute(result);

            // There are three outcomes. SUCCESS with a response keeps the local rating and toasts
            // any message. SUCCESS without a response, and any error, both re-derive the rating
            // and broadcast a rating-failed event.
            if(result == AmazonErrorCode.SUCCESS) {
                if(response != null) {
                    dismissProgressDialog();
                    // A null message means no toast; the dialog is dismissed either way.
                    if (response.getMessage() != null) {
                        switch (thumbRating) {
                            case THUMBS_UP:
                            case THUMBS_DOWN:
                                // Appending an empty string turns the message into the text shown
                                // in the toast.
                                Toast.makeText(getThemedContext(), response.getMessage() + "", Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    // The rating is recomputed from the service's thumbed state by the same rule
                    // as in onPreExecute.
                    if (thumbRating == AmazonTrackRating.THUMBS_UP) {
                        if (!playerManager.isAvailable(currentTrack.getTrackDefinition().getTrackTag())) {
                            currentTrack.getTrackDefinition().setThumbRating(AmazonTrackRating.THUMBS_UP.name());
                        } else {
                            currentTrack.getTrackDefinition().setThumbRating(AmazonTrackRating.NEUTRAL.name());
                        }
                    } else if (thumbRating == AmazonTrackRating.THUMBS_DOWN) {
                        if (!playerManager.isSupported(currentTrack.getTrackDefinition().getTrackTag())) {
                            currentTrack.getTrackDefinition().setThumbRating(AmazonTrackRating.THUMBS_DOWN.name());
                        } else {
                            currentTrack.getTrackDefinition().setThumbRating(AmazonTrackRating.NEUTRAL.name());
                        }
                    }

                    dismissProgressDialog();

                    // The failure event carries the station title and the track title for
                    // whichever receiver reports it.
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.playfi.amazon.now_playing_radio_track_rating_failed");
                    intent.putExtra("com.solrovia.playfi.amazon.extra.station_name", playerManager.getAccount().getTitle());
                    intent.putExtra("com.solrovia.playfi.amazon.extra.track_name", currentTrack.getTrackDefinition().getTitle());
                    getLocalBroadcastManager().sendBroadcast(intent);
                }
                // Cleared only after the outcome is handled, so the refresh that follows shows the
                // thumbs enabled again.
                ratingInProgress = false;
                isSeekRestricted();

            } else {
                if (thumbRating == AmazonTrackRating.THUMBS_UP) {
                    if (!playerManager.isAvailable(currentTrack.getTrackDefinition().getTrackTag())) {
                        currentTrack.getTrackDefinition().setThumbRating(AmazonTrackRating.THUMBS_UP.name());
                    } else {
                        currentTrack.getTrackDefinition().setThumbRating(AmazonTrackRating.NEUTRAL.name());
                    }
                } else if (thumbRating == AmazonTrackRating.THUMBS_DOWN) {
                    if (!playerManager.isSupported(currentTrack.getTrackDefinition().getTrackTag())) {
                        currentTrack.getTrackDefinition().setThumbRating(AmazonTrackRating.THUMBS_DOWN.name());
                    } else {
                        currentTrack.getTrackDefinition().setThumbRating(AmazonTrackRating.NEUTRAL.name());
                    }
                }

                // Cleared before the refresh broadcast, so the redrawn thumbs are enabled again.
                ratingInProgress = false;
                isSeekRestricted();
                dismissProgressDialog();

                // This is the same event as in the null-response branch, so a receiver can't tell
                // the two failures apart.
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.amazon.now_playing_radio_track_rating_failed");
                intent.putExtra("com.solrovia.playfi.amazon.extra.station_name", playerManager.getAccount().getTitle());
                intent.putExtra("com.solrovia.playfi.amazon.extra.track_name", currentTrack.getTrackDefinition().getTitle());
                getLocalBroadcastManager().sendBroadcast(intent);
            }
        }
    }

    /**
     * Sends one seek event to the service in the background while a progress dialog stays open
     * around the call.
     */
    private class AmazonRadioSeekTask extends DefaultPriorityAsyncTask<Void, Void, AmazonErrorCode> {

        private final AmazonPlaylistRef action;
        private final AmazonTrackRef reason;
        private final String playbackEventCollector;
        /**
         * Passed unchanged to addPlaylistTrack, already multiplied by 1000 by the seek handlers.
         */
        private final long positionMs;

        AmazonRadioSeekTask(final AmazonPlaylistRef action,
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

            // The outcome of addPlaylistTrack is not read; the task always finishes with SUCCESS.
            playerManager.addPlaylistTrack(action, reason, playbackEventCollector, positionMs);
            return AmazonErrorCode.SUCCESS;
        }


        @Override
        protected void onPostExecute(AmazonErrorCode result) {
            super.onPostExecute(result);

            dismissProgressDialog();
        }
    }

}
