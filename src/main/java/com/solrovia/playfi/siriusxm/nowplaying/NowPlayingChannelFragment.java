package com.solrovia.playfi.siriusxm.nowplaying;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.StateSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.PlaybackConstants;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.sdk.siriusxm.ApiConstants;
import com.solrovia.playfi.sdk.siriusxm.Channel;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmService;
import com.solrovia.playfi.siriusxm.SiriusXMSessionState;
import com.solrovia.playfi.siriusxm.tasks.PlayLiveTask;
import com.solrovia.playfi.widget.ImageLoader;
import com.solrovia.playfi.widget.NowPlayingFragment;
import com.polk.playfi.R;

import java.util.ArrayList;
import org.apache.commons.lang3.StringUtils;

/**
 * This Fragment class displays the current streaming channel's information such as the:
 * <ul>
 *     <li> Channel Name </li>
 *     <li> Channel Logo </li>
 *     <li> "Go to live" button when the stream is not live </li>
 *     <li> Play / Pause button </li>
 * </ul>
 */
public class NowPlayingChannelFragment extends NowPlayingFragment {

    /**
     * Holds the receiver from the latest onResume. onStop unregisters that same instance.
     */
    private BroadcastReceiver playbackReceiver;
    /**
     * Set in onAttach. Every other method reads it, so none of them may run before the fragment is
     * attached.
     */
    private SiriusXmService siriusXmManager;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        siriusXmManager = SiriusXmService.getInstance();
    }

    @Override
    protected CharSequence getActionBarTitle() {
        // The title is empty unless the current metadata is a Channel, for example while an
        // episode is playing.
        if(siriusXmManager.getMetadata() != null && siriusXmManager.getMetadata() instanceof Channel) {
            return (((Channel) siriusXmManager.getMetadata()).getName());
        }
        return "";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The progress dialog stays up until PLAY_STARTED or RESUMED calls
        // clearNewPlaybackRequest.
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
        return PlayerTypes.MusicService.SIRIUSXM_RADIO;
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
        // When the metadata is not a Channel, the views keep whatever they showed before.
        if(siriusXmManager.getMetadata() != null &&
                siriusXmManager.getMetadata() instanceof Channel) {
            // Channel
            Channel channel = (Channel) siriusXmManager.getMetadata();

            // When the playing cut's artist passes the check, it replaces the channel name on the
            // program line; the service line shows the cut's title.
            String programText = !StringUtils.isBlank(
                    siriusXmManager.getLastArtist()) ? siriusXmManager.getLastArtist(
                    ) : channel.getName();
            String serviceText = !StringUtils.isBlank(
                    siriusXmManager.getLastTitle()) ? siriusXmManager.getLastTitle() : "";

            program.setText(programText);
            service.setText(serviceText);

            // Display the brand logo if it is available and tag it with its url so that the
            // brand logo can be correlated with the correct channel.
            ImageButton brandLogoButton = (ImageButton) getControlView(
                    PlaybackControl.PREVIOUS_TRACK);
            brandLogoButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

             // try to get the album art (if it exists) on the Channel
            Bitmap nowPlayingArtBitmap = playbackController.getAlbumArt(
                    false, playFiManager.getActiveZone());
            String albumArtUrl = channel.getImageUrl();

            // With no album art for the zone, the placeholder is shown and the logo button is left
            // as it was. It can still show the previous channel's logo.
            if (nowPlayingArtBitmap == null) {
                nowPlayingArt.setImageResource(getNowPlayingArtResId());
            } else {
                nowPlayingArt.setImageBitmap(nowPlayingArtBitmap);
                if(albumArtUrl != null && !StringUtils.isEmpty(albumArtUrl)) {
                    // set the channel logo as the "previous track" control in the:
                    // 1. current url's text tag (to correlate with appropriate
                    // channel)
                    // 2. image button (to display)
                    ImageLoader imageLoader = ImageLoader.getInstance();
                    brandLogoButton.setTag(albumArtUrl);
                    imageLoader.displayImage(albumArtUrl,
                            brandLogoButton, R.drawable.siriusxm_logo_small);

                }
            }
        }
    }

    @Override
    protected void onPlaybackStatusChanged(SpeakerEnums.ZoneLayout zone,
                                           PlayerTypes.MusicService mediaProvider,
                                           PlaybackConstants.PlaybackEvent systemEvent) {
        super.onPlaybackStatusChanged(zone, mediaProvider, systemEvent);

        ImageButton nextTrackBtn;

        // Other events are handled only by the superclass.
        switch(systemEvent) {
            case PLAY_STARTED:
            case RESUMED:
                clearNewPlaybackRequest();
                // Play or resume can follow a switch between live and non-live, so the go-to-live
                // button is shown or hidden again from the current mode.
                updateLiveButtonVisibility();
                break;
            case PAUSED:
            case EXTERNAL_PAUSE:
                // Playback events can arrive after the view is destroyed, so controls are looked
                // up only while a view exists.
                if (getView() != null) {
                    nextTrackBtn = (ImageButton) getControlView(PlaybackControl.NEXT_TRACK);
                    // On any pause the go-to-live button is shown without checking the mode. The
                    // next play or resume recomputes it.
                    nextTrackBtn.setVisibility(View.VISIBLE);
                }
                break;
        }

    }

    /**
     * Clearing the flag in the arguments keeps a recreated fragment from showing the dialog again.
     * The dialog is then dismissed.
     */
    public void clearNewPlaybackRequest() {
        if(getArguments() != null) {
            getArguments().putBoolean("com.solrovia.playfi.siriusxm.extra.is_new_playback_request",
                    false);
        }

        dismissProgressDialog();
    }

    @Override
    protected boolean isTrackInfoAvailable() {
        return false;
    }

    @Override
    protected void onPreviousClicked(View v) {

    }

    /**
     * NEXT_TRACK serves as the go-to-live button on this screen.
     */
    @Override
    protected void onNextClicked(View v) {
        // bring us to "live"
        startPlayLiveTask();
    }

    @Override
    protected ArrayList<PlaybackControl> getPlaybackControls() {
        // PREVIOUS_TRACK holds the channel logo and NEXT_TRACK the go-to-live button. Other
        // methods here fetch them by these keys, so all three must stay in the list.
        ArrayList<PlaybackControl> playbackControls = new ArrayList<>();
        playbackControls.add(PlaybackControl.PREVIOUS_TRACK);
        playbackControls.add(PlaybackControl.PLAY_PAUSE);
        playbackControls.add(PlaybackControl.NEXT_TRACK);

        return playbackControls;
    }

    @Override
    protected boolean hasTimeDisplay() {
        return false;
    }

    @Override
    protected boolean isLiveStream() {
        return siriusXmManager.getPlaybackMode() == ApiConstants.StreamType.LIVE;
    }

    @Override
    protected int getLiveTotalTextResId() {
        return R.string.Live;
    }

    @Override
    protected void onControlViewUpdated(PlaybackControl playbackControl, View view) {
        // Only NEXT_TRACK gets a custom image: the live icon with a "Live" label drawn under it,
        // one version per state.
        if(playbackControl == PlaybackControl.NEXT_TRACK) {
            ImageButton skipNext = (ImageButton) view;

            Resources res = getResources();

            BitmapDrawable statePressedDrawable = combineIconWithLabel(res,
                    R.drawable.sirius_now_playing_live_down,
                    createLabelBitmap(R.color.siriusxm_goto_live_text_down_color,
                            getString(R.string.Live)));

            BitmapDrawable stateDefaultDrawable = combineIconWithLabel(res,
                    R.drawable.sirius_now_playing_live_up,
                    createLabelBitmap(R.color.siriusxm_goto_live_text_up_color,
                            getString(R.string.Live)));

            // A StateListDrawable picks the first matching state. The wildcard must come last, or
            // it would hide the pressed and focused images.
            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(
                    new int[]{android.R.attr.state_pressed}, statePressedDrawable
            );
            stateListDrawable.addState(
                    new int[]{android.R.attr.state_focused}, statePressedDrawable
            );
            stateListDrawable.addState(StateSet.WILD_CARD, stateDefaultDrawable);

            skipNext.setImageDrawable(stateListDrawable);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new receiver is built on every resume and onStop unregisters it. A receiver left from
        // a resume without a stop is unregistered first.
        if (playbackReceiver != null) {
            getLocalBroadcastManager().unregisterReceiver(playbackReceiver);
        }
        playbackReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the two actions added to the filter below are delivered here.
                if(intent.getAction().contentEquals("com.solrovia.playfi" +
                        ".siriusxm.now_playing_channel_update_elapsed_time")) {
                    // The position grows as the buffer shrinks. A buffer of 6000 gives 12000, and
                    // a buffer of 18000 or more gives 0 or less.
                    int currPosition = 18000 -
                            siriusXmManager.getBufferSize();

                    onProgress(
                            playFiManager.getActiveZone(),
                            PlayerTypes.MusicService.SIRIUSXM_RADIO,
                            currPosition, 0L);
                } else if(intent.getAction().contentEquals(
                        "on_live_playback_started")) {
                    onLivePlaybackStarted();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.playfi.siriusxm" +
                ".now_playing_channel_update_elapsed_time");
        filter.addAction("on_live_playback_started");

        getLocalBroadcastManager().registerReceiver(playbackReceiver, filter);

        // The time display and the button are set right away instead of waiting for the first
        // broadcast.
        int bufferSize = siriusXmManager.getBufferSize();

        int currPosition  = 18000 - siriusXmManager.getBufferSize();

        updateTimeDisplay(
                currPosition,
                bufferSize);
        updateLiveButtonVisibility();
    }

    private void updateLiveButtonVisibility() {
        // check if this is "live" or "preview" streaming content
        // I.e. if the current stream is live, then hide the button
        // if the current stream is a preview, then show the button
        if(getView() != null) {
            ImageButton nextTrack;
            nextTrack = (ImageButton) getControlView(PlaybackControl.NEXT_TRACK);
            // INVISIBLE rather than GONE keeps the button's space, so the other controls do not
            // shift when it hides.
            int nextTrackVisibility = (siriusXmManager.getPlaybackMode() ==
                    ApiConstants.StreamType.LIVE) ? View.INVISIBLE : View.VISIBLE;
            nextTrack.setVisibility(nextTrackVisibility);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        getLocalBroadcastManager().unregisterReceiver(playbackReceiver);
    }

    /*
     * Live playback has started: re-enable the controls and hide the "go to live" button
     */
    private void onLivePlaybackStarted() {
        // The broadcast can arrive after the view is gone.
        if(getView() != null) {
            ImageButton pause = (ImageButton) getControlView(PlaybackControl.PLAY_PAUSE);
            pause.setEnabled(true);
            refreshControls();

            // the stream is live now, so hide the "go to live" button
            ImageButton nextTrack = (ImageButton) getControlView(PlaybackControl.NEXT_TRACK);

            nextTrack.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void updateSeekControls(SeekBar seekBar, ProgressBar progressBar,
                                      SpeakerEnums.ZoneLayout zone, PlayerTypes.MusicService mediaProvider,
                                      long currPositionMs, long durationMs) {
        super.updateSeekControls(seekBar, progressBar, zone, mediaProvider,
                currPositionMs, durationMs);

        int totalBufferMs = siriusXmManager.getBufferSize();

        // On the case of streaming radio, the currPosition needs to be updated based on the
        // track's buffer
        int currPosition = 18000 -
                siriusXmManager.getBufferSize();

        updateTimeDisplay(currPosition, totalBufferMs);

        // Percent of 18000. A buffer of 4500 gives a position of 13500, and 13500 / 18000 * 100 =
        // 75.
        int progress = (int) (currPosition / 18000.0F * 100.0);

        seekBar.setProgress(progress);
        progressBar.setProgress(progress);
    }

    private void startPlayLiveTask() {
        //start the task that will handle all of the work for us.
        if(SiriusXMSessionState.getInstance().getSession() == null) {
            PlayLiveTask _session = new PlayLiveTask(
                    getLocalBroadcastManager(), SiriusXMSessionState.getInstance()
            );
            // The session is stored before execute so that a tap arriving during the task is
            // already blocked.
            SiriusXMSessionState.getInstance().setSession(_session);

            _session.execute();
        }
    }

    @Override
    protected void onShuffleClicked(View v) {
        // if we were "Live", then we need to flip it to "non-live"
        if (siriusXmManager.getPlaybackMode() ==
                ApiConstants.StreamType.LIVE) {
            siriusXmManager.setPlaybackMode(
                    ApiConstants.StreamType.NON_LIVE
            );
        }
        super.onShuffleClicked(v);
    }

    /**
     * Combines an icon with a label at the bottom in order to spawn our "go to live" button
     * @param resources the resources used to decode the icon
     * @param drawable the drawable resource id of the icon
     * @param text the label bitmap drawn below the icon
     * @return the combined drawable
     */
    private BitmapDrawable combineIconWithLabel(Resources resources, int drawable, Bitmap text) {
        // an extra padding/space between the drawable/text for whitespace
        final int padding = 0;

        // prepare the drawable
        Bitmap icon = BitmapFactory.decodeResource(resources, drawable);

        // Example: an icon 40 wide with a label 60 wide gives width 60 with the icon at x 10. An
        // icon 60 wide with a label 40 wide puts the label at x 10. The halves use integer
        // division, so an odd difference loses half a pixel.
        int width = icon.getWidth();
        int paddedX = 0, paddedY=0;
        if(width < text.getWidth()) {
            width = text.getWidth();
            paddedX = Math.round((width/2) - Math.round(icon.getWidth()/2));
        } else if(width > text.getWidth()) {
            paddedY = Math.round((width/2) - Math.round(text.getWidth()/2));
        }

        // create the composite bitmap, of both the drawable and text
        Bitmap combo = Bitmap.createBitmap(width, icon.getHeight() +
                text.getHeight(), Bitmap.Config.ARGB_8888);

        // create a canvas to be used to create the composite drawable
        Canvas cv = new Canvas(combo);

        // draw the icon to the canvas
        cv.drawBitmap(icon, paddedX, 0, null);

        // draw the text to the canvas
        cv.drawBitmap(text, paddedY, icon.getHeight()+padding, null);

        // return a composite drawable
        // containing the "upper"
        // and "lower"
        return new BitmapDrawable(resources, combo);
    }

    /**
     * Creates a bitmap of the text, to be used in the "go to live" state list button
     * @param id - the id of the color resource
     * @param text - the text to be displayed
     * @return - a bitmap to be used to display the composite drawable/text
     */
    private Bitmap createLabelBitmap(int id, String text) {
        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(getResources().getDimension(
                R.dimen.siriusxm_goto_live_text_size));
        textPaint.setColor(ContextCompat.getColor(getThemedContext(), id));
        textPaint.setTextAlign(Paint.Align.LEFT);
        float baseline = -textPaint.ascent(); // ascent() is negative
        int width = (int) (textPaint.measureText(text) + 0.5f); // round
        // The height spans ascent plus descent, so letters below the baseline are not clipped.
        int height = (int) (baseline + textPaint.descent() + 0.5f);
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawText(text, 0, baseline, textPaint);

        return image;
    }
}
