/*
 * Base activity that adds a master volume footer, a speaker bar and a now-playing bar to a screen,
 * and keeps them in step with the active zone as reported by controllerSdk and playerManager.
 * initViews looks up the views, wires the seek bar and the buttons, and then calls
 * onDevicesRefreshed. onDevicesRefreshed repaints visibility, track metadata, album art, the zone
 * label and the volume slider from the SDK state. Subclasses toggle the bars through the show and
 * hide methods, which set the flags that initViews and onDevicesRefreshed read. A speaker search
 * shows a spinner dialog and starts a PollingThread; its messages reach onRationaleDeclined
 * through VolumeHandler, which counts ticks and ends the search either by going to the main menu
 * or by showing the no-speakers dialog. The state of the dialogs and of the two bar flags is saved
 * in the instance state and re-shown on restore.
 */
package com.solrovia.playfi;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.ActivityLauncher.TransitionType;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.MediaItem;
import com.solrovia.playfi.sdk.controller.SortOrder;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.sdk.setup.DeviceManager;
import com.solrovia.playfi.sdk.update.UpdateManager;
import com.solrovia.playfi.speaker.SpeakerTintUtils;
import com.solrovia.playfi.speaker.musicservice.MusicService;
import com.solrovia.playfi.speaker.service.SpeakerCallbacks;
import com.solrovia.playfi.views.DebouncedClickListener;
import com.solrovia.playfi.widget.ImageAlphaHelper;
import com.solrovia.playfi.widget.TooltipHelper;
import com.solrovia.playfi.widget.TooltipListenerAdapter;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.List;
import org.apache.commons.lang3.StringUtils;

public class PlayFiAppCompatActivityWithMasterVolume
        extends PlayFiAppCompatActivityWithOptions
        implements SpeakerCallbacks {

    private final String logTag = "com.solrovia.playfi";
    private final String logPrefix = PlayFiAppCompatActivityWithMasterVolume.class.getSimpleName() + " - ";

    /**
     * Minimum gap in milliseconds between volume sends while the slider is dragged; it is compared
     * with differences of System.currentTimeMillis and is also used as the postDelayed delay for
     * the trailing send.
     */
    private static final int SEEKBAR_TIME_BETWEEN_UPDATES = 300;
    // Keys used to save/restore instance states
    private static final String SEARCHING_DIALOG_ID_KEY = "mSearchingForSpeakersDialog";
    private static final String SEARCHING_DIALOG_COUNTER_KEY = "mSearchingForSpeakersDialogCounter";
    private static final String NO_SPEAKERS_FOUND_DIALOG_ID_KEY = "mbNoSpeakersFoundDialogIsShowing";
    private static final String ENABLE_WIFI_DIALOG_ID_KEY = "isEnableBaseWifiDialogShowing";
    private static final String SHOW_NOW_PLAYING_BAR = "mbShowNowPlayingButton";
    private static final String SHOW_MASTER_VOLUME_FOOTER = "mbShowMasterVolumeFooter";

    /**
     * Number of polling ticks the searching dialog may stay up; onRationaleDeclined gives up once
     * the counter exceeds it, which with a counter starting at 0 happens on the 14th consecutive
     * tick with the dialog showing.
     */
    private static final int MAX_SEARCHING_DIALOG_TIMEOUT = 13;

    /**
     * Turns PollingThread messages into onRationaleDeclined calls; it is created once in onCreate
     * and handed to every PollingThread that startSpeakerSearch creates.
     */
    private VolumeHandler pollingHandler;
    /**
     * Replaced by a fresh instance on each startSpeakerSearch, stopped and cleared in onDestroy.
     */
    private PollingThread speakerPollingThread;

    private ApplicationSingleton zoneManager;

    private View masterVolumeFooter;
    private View masterVolumeHolder;
    private ImageView masterVolumeSpeakerIcon;
    private SeekBar masterVolumeSeekBar;
    private View masterVolumeBlocker;
    protected ImageButton muteButton;

    private ImageView speakerBarIcon;
    private TextView speakerBarText;

    private RelativeLayout nowPlayingButtonHolder;
    private ImageView albumArt;
    private TextView trackTitle;
    private TextView trackArtist;
    private ImageButton playPauseButton;
    private FrameLayout forwardButtonContainer;
    private ImageButton forwardButton;
    private ProgressBar nextTrackProgress;

    private View speakerBarHolder;

    protected AlertDialog enableWifiDialog;
    private ProgressDialog searchingDialog;
    private AlertDialog noPlayFiDevicesDialog;
    /**
     * True while the no-speakers dialog is meant to be up; showNoSpeakersDialog does nothing while
     * it is set, and the dialog buttons and onRationaleDeclined clear it again.
     */
    private boolean noSpeakersFoundDialogShowing;
    /**
     * Consecutive polling ticks seen with the searching dialog showing; reset to 0 when a tick
     * finds the dialog hidden or when the limit is passed, and carried across recreation through
     * the saved state.
     */
    private int searchingDialogCounter;

    /**
     * Read by initViews and onDevicesRefreshed; initViews forces this to false when the layout has
     * no now-playing holder.
     */
    private boolean showNowPlayingButton;
    /**
     * initViews forces this to true when the layout has no footer view.
     */
    private boolean showMasterVolumeFooter;
    /**
     * When true and the zone is neither playing nor paused, onDevicesRefreshed keeps the
     * now-playing bar visible with the progress spinner in place of the play/pause button.
     */
    private boolean nowPlayingLoading;
    /**
     * Metadata last painted into the now-playing bar; onDevicesRefreshed compares it with the
     * player session to decide whether to repaint, and initViews resets it to null so the next
     * refresh repaints.
     */
    private MediaItem currentMetadata;

    /**
     * Last now-playing name read from playerManager; a new non-null value also triggers a repaint
     * of the now-playing bar.
     */
    private String albumArtUrl;

    /**
     * True while the user drags the master volume slider; onDevicesRefreshed leaves the slider
     * untouched while it is set, so a refresh does not move the thumb under the finger.
     */
    private boolean seekBarTracking;

    /* update methods */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        zoneManager = ApplicationSingleton.getInstance();
        albumArtUrl = null;
        AppLog.e("MultiZone", "PlayFiAppCompatActivityWithMasterVolume - onCreate - About to setCurrentlyViewedZone to " + zoneManager.getActiveZone());
        // The viewed zone is set again in onResume, so the activity picks up the active zone as it
        // stands each time it comes to the front.
        setCurrentlyViewedZone(zoneManager.getActiveZone());
        showNowPlayingButton = true;
        showMasterVolumeFooter = true;

        // The searching dialog is built once here and only shown by startSpeakerSearch; onDestroy
        // dismisses and clears it.
        ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.Searching_ellipsis));
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        searchingDialog = pDialog;

        pollingHandler = new VolumeHandler(this);

        // Created but not started here; startSpeakerSearch stops it if running and replaces it
        // with a new started thread, and onDestroy stops whichever instance is current.
        speakerPollingThread = new PollingThread(pollingHandler, 2000L, "SpeakerPollingThread");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Views are re-read and repainted on every resume, and initViews ends in
        // onDevicesRefreshed, so the bars show state that changed while the activity was paused.
        initViews();
        AppLog.e("MultiZone", "onResume - About to setCurrentlyViewedZone to " + zoneManager.getActiveZone());
        setCurrentlyViewedZone(zoneManager.getActiveZone());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dialogs are dismissed before the activity goes away, since Android reports a leaked
        // window for a dialog still attached to a destroyed activity.
        if (enableWifiDialog != null) {
            enableWifiDialog.dismiss();
            enableWifiDialog = null;
        }

        if (noPlayFiDevicesDialog != null) {
            noPlayFiDevicesDialog.dismiss();
            noPlayFiDevicesDialog = null;
        }

        if (searchingDialog != null) {
            searchingDialog.dismiss();
            searchingDialog = null;
        }

        // Stopping the polling ends the ticks that VolumeHandler would otherwise keep delivering
        // for this activity.
        if (speakerPollingThread != null) {
            speakerPollingThread.stopPolling();
            speakerPollingThread = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        AppLog.i(logTag, logPrefix + "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        // This callback runs only for changes the activity handles itself, so its views are kept
        // rather than recreated and are repainted here instead.
        onDevicesRefreshed();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is killed and restarted.
        if (enableWifiDialog != null) {
            // Saved only when the dialog was ever built; a missing key reads back as false in
            // onRestoreInstanceState.
            savedInstanceState.putBoolean(ENABLE_WIFI_DIALOG_ID_KEY, enableWifiDialog.isShowing());
        }
        savedInstanceState.putBoolean(NO_SPEAKERS_FOUND_DIALOG_ID_KEY, noSpeakersFoundDialogShowing);
        savedInstanceState.putInt(SEARCHING_DIALOG_COUNTER_KEY, searchingDialogCounter);
        if (searchingDialog != null) {
            savedInstanceState.putBoolean(SEARCHING_DIALOG_ID_KEY, searchingDialog.isShowing());
        }
        savedInstanceState.putBoolean(SHOW_NOW_PLAYING_BAR, showNowPlayingButton);
        savedInstanceState.putBoolean(SHOW_MASTER_VOLUME_FOOTER, showMasterVolumeFooter);
        // Be sure to call the super class so that items such as EditText instances are saved.
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Bundle.getBoolean and getInt return false and 0 for keys that were never saved.
        boolean isEnableWifiDialogShowing = savedInstanceState.getBoolean(ENABLE_WIFI_DIALOG_ID_KEY);
        searchingDialogCounter = savedInstanceState.getInt(SEARCHING_DIALOG_COUNTER_KEY);
        noSpeakersFoundDialogShowing = savedInstanceState.getBoolean(NO_SPEAKERS_FOUND_DIALOG_ID_KEY);
        boolean isSearchingDialogShowing = savedInstanceState.getBoolean(SEARCHING_DIALOG_ID_KEY);
        showNowPlayingButton = savedInstanceState.getBoolean(SHOW_NOW_PLAYING_BAR);
        showMasterVolumeFooter = savedInstanceState.getBoolean(SHOW_MASTER_VOLUME_FOOTER);

        // At most one dialog is reopened, checked in the order Wi-Fi, no speakers, searching.
        if (isEnableWifiDialogShowing) {
            showWifiDialog();
        } else if (noSpeakersFoundDialogShowing) {
            // The flag is cleared first because showNoSpeakersDialog returns without showing
            // anything while it is true.
            noSpeakersFoundDialogShowing = false;
            showNoSpeakersDialog();
        } else if (isSearchingDialogShowing) {
            // This starts a new PollingThread along with the spinner, and the counter restored
            // above keeps counting from its saved value toward the timeout.
            startSpeakerSearch();
        }
    }

    @Override
    public void notifyPlaybackStarted() {
        AppLog.v(logTag, logPrefix + "showTooltip()");
        // Tooltip 101 is anchored to the mute button; it is marked shown only when the user closes
        // it, so a close by other means lets it appear again on a later playback start.
        if (!zoneManager.isToolTipShown(101)) {
            TooltipHelper.showTooltip(this,
                    muteButton,
                    101,
                    it.sephiroth.android.library.tooltip.Tooltip.Gravity.TOP, getString(R.string.Use_Triangular_PlayFi_To_Switch_Music_Services_Add_Remove_Speakers_Change_Volume),
                    new TooltipListenerAdapter() {
                        @Override
                        public void onTooltipClose(it.sephiroth.android.library.tooltip.Tooltip.TooltipView view,
                                boolean fromUser,
                                boolean containsTouch) {
                            super.onTooltipClose(view, fromUser, containsTouch);
                            if (fromUser) {
                                zoneManager.markToolTipShown(101);
                            }
                        }
                    });
        }
    }

    @Override
    public void unregisterCallbacks() {
        // Removes any tooltip shown by notifyPlaybackStarted.
        TooltipHelper.dismissTooltip(this);
    }

    private void startSpeakerSearch() {
        // A new PollingThread is created for each search rather than restarting the old one, and
        // any running one is stopped first so only one thread feeds pollingHandler.
        if (speakerPollingThread.isRunning()) {
            speakerPollingThread.stopPolling();
        }
        speakerPollingThread = new PollingThread(pollingHandler, 2000L, "SpeakerPollingThread");
        speakerPollingThread.start();
        searchingDialog.show();
    }

    protected void refreshState() {
        // Re-enables the bar flag; initViews drops it again if the layout lacks the now-playing
        // holder.
        showNowPlayingButton = true;
        initViews();
    }

    protected void hideNowPlayingButton() {
        showNowPlayingButton = false;
        initViews();
        // The views are hidden here directly because onDevicesRefreshed only touches the speaker
        // and now-playing bars while both flags are true.
        if (speakerBarHolder != null) {
            speakerBarHolder.setVisibility(View.GONE);
        }
        if (nowPlayingButtonHolder != null) {
            nowPlayingButtonHolder.setVisibility(View.GONE);
            if (albumArt != null) {
                // Clearing the art means a later show does not flash the previous track's image.
                albumArt.setImageDrawable(null);
            }
        }
    }

    protected void showMasterVolumeFooter() {
        showMasterVolumeFooter = true;
        initViews();
        // The footer is shown here directly as well as through the flag that onDevicesRefreshed
        // reads.
        if (masterVolumeFooter != null) {
            masterVolumeFooter.setVisibility(View.VISIBLE);
        }
    }

    protected void hideMasterVolumeFooter() {
        showMasterVolumeFooter = false;
        initViews();
        if (masterVolumeFooter != null) {
            masterVolumeFooter.setVisibility(View.GONE);
        }
    }

    public void updateBackground(Drawable image, boolean clearNowPlaying) {
        // clearNowPlaying picks between hiding the now-playing bar and re-enabling it; either way
        // the views are re-read before the background is applied.
        if (clearNowPlaying) {
            hideNowPlayingButton();
        } else {
            refreshState();
        }
        if (masterVolumeHolder != null) {
            // setBackground exists from API 16 on; older versions use the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                masterVolumeHolder.setBackground(image);
            } else {
                masterVolumeHolder.setBackgroundDrawable(image);
            }
        }
    }

    public void initViews() {
        masterVolumeFooter = findViewById(R.id.master_volume_footer);
        // Without a footer in the layout the flag is forced on, so that onDevicesRefreshed can
        // still paint the now-playing bar, which needs both flags.
        if (masterVolumeFooter == null) {
            showMasterVolumeFooter = true;
        }

        masterVolumeHolder = findViewById(R.id.masterVolumeHolder);
        masterVolumeSpeakerIcon = (ImageView) findViewById(R.id.masterVolumeSpeakerIcon);
        muteButton = (ImageButton) findViewById(R.id.masterVolumeButton);
        masterVolumeSeekBar = (SeekBar) findViewById(R.id.masterVolumeSeekBar);
        masterVolumeBlocker = findViewById(R.id.masterVolumeBlocker);
        // The blocker is shown by onDevicesRefreshed when no connected speaker has absolute
        // volume; tapping it shows a toast, and the debouncing listener drops rapid repeat taps.
        if (masterVolumeBlocker != null) {
            masterVolumeBlocker.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
                @Override
                public void doClick(View view) {
                    Toast.makeText(PlayFiAppCompatActivityWithMasterVolume.this.getApplicationContext(), R.string.Volume_Not_Supported_Message, Toast.LENGTH_SHORT).show();
                }
            });
        }

        speakerBarHolder = findViewById(R.id.speaker_bar_holder);
        speakerBarIcon = (ImageView) findViewById(R.id.speaker_bar_icon);
        speakerBarText = (TextView) findViewById(R.id.speaker_bar_text);

        nowPlayingButtonHolder = (RelativeLayout) findViewById(R.id.nowPlayingButtonHolder);

        // A layout without the holder disables the now-playing bar, which also keeps the block
        // below from dereferencing the missing holder.
        if (nowPlayingButtonHolder == null) {
            showNowPlayingButton = false;
        }

        // Child views are looked up inside the holder and the click listeners attached only while
        // the bar is enabled; otherwise these fields keep whatever they held before.
        if (showNowPlayingButton) {

            albumArt = (ImageView) nowPlayingButtonHolder.findViewById(R.id.album_art);
            trackTitle = (TextView) nowPlayingButtonHolder.findViewById(R.id.track_title);
            trackArtist = (TextView) nowPlayingButtonHolder.findViewById(R.id.track_artist);
            playPauseButton = (ImageButton) nowPlayingButtonHolder.findViewById(R.id.play_pause_button);
            forwardButtonContainer = (FrameLayout) nowPlayingButtonHolder.findViewById(R.id.foward_button_container);
            forwardButton = (ImageButton) nowPlayingButtonHolder.findViewById(R.id.forward_button);
            nextTrackProgress = (ProgressBar) nowPlayingButtonHolder.findViewById(R.id.next_track_progress);

            playPauseButton.setOnClickListener(playPauseListener);
            forwardButton.setOnClickListener(forwardListener);
        }

        // The listener setup, the control reset and the first repaint all run only when the layout
        // contains the master volume icon.
        if (masterVolumeSpeakerIcon != null) {
            masterVolumeSpeakerIcon.setEnabled(true);
            masterVolumeSpeakerIcon.setVisibility(View.VISIBLE);
            masterVolumeSeekBar.setEnabled(true);
            // Under the Solrovia override no listener is attached, so dragging the slider sends no
            // volume.
            if (!ApplicationSingleton.isSolroviaOverride()) {
                masterVolumeSeekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            // Time of the last volume send during a drag; 0 means nothing has been
                            // stamped yet. A new listener is built by each initViews call, so the
                            // stamp starts over then.
                            long lastSentTime;
                            Handler handler = new Handler();
                            int pendingProgress;

                            // Trailing send of the newest pendingProgress, posted only for changes
                            // that arrive within 300 ms of the last send; it does not update
                            // lastSentTime.
                            Runnable sendRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    controllerSdk.setGlobalVolume(pendingProgress, zoneManager.getActiveZone());
                                    onMasterVolumeChanged(pendingProgress);
                                }
                            };

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                                seekBarTracking = true;
                                // Seeds pendingProgress with the starting position so a trailing
                                // send has a value even before any change arrives.
                                pendingProgress = seekBar.getProgress();
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                // The release position is sent unconditionally, whatever the
                                // throttle state, so the speakers end at the value the thumb was
                                // let go on.
                                controllerSdk.setGlobalVolume(seekBar.getProgress(), zoneManager.getActiveZone());
                                // Level 0 is the unmuted icon; level 1 is set when the volume
                                // reads 255.
                                masterVolumeSpeakerIcon.setImageLevel(0);
                                seekBarTracking = false;
                                // onTrackingStopped runs only when the bar is a PlayFiSeekBar; any
                                // exception, including the ClassCastException from a plain
                                // SeekBar, is swallowed.
                                try {
                                    ((PlayFiSeekBar) seekBar).onTrackingStopped();
                                } catch (Exception e) {
                                    // Just in case, suppress any cast errors
                                }
                                onMasterVolumeChanged(seekBar.getProgress());
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only user drags are sent; setProgress calls from
                                // onDevicesRefreshed and the mute toggle happen with tracking off
                                // and are ignored.
                                if (seekBarTracking) {
                                    pendingProgress = progress;

                                    // Unpaired zones get no intermediate sends; only the send from
                                    // onStopTrackingTouch goes out.
                                    if (controllerSdk.isPaired(zoneManager.getActiveZone())) {
                                        long currentTime = System.currentTimeMillis();
                                        // Any queued trailing send is cancelled first, so at most
                                        // one is pending and it carries the newest value.
                                        handler.removeCallbacks(sendRunnable);
                                        // Example with changes at t=0, 100, 200 and 450 ms: t=0
                                        // only stamps the time, t=100 posts a send for t=400,
                                        // t=200 cancels that and posts for t=500, and t=450 is
                                        // over 300 ms past 0, so it cancels the pending send,
                                        // sends at once and stamps 450.
                                        if (lastSentTime == 0) {
                                            lastSentTime = currentTime;
                                        } else if (currentTime - lastSentTime > SEEKBAR_TIME_BETWEEN_UPDATES) {
                                            lastSentTime = currentTime;
                                            controllerSdk.setGlobalVolume(progress, zoneManager.getActiveZone());
                                            onMasterVolumeChanged(seekBar.getProgress());
                                        } else {
                                            handler.postDelayed(sendRunnable, SEEKBAR_TIME_BETWEEN_UPDATES);
                                        }
                                    }
                                }
                            }
                        }
                );
            }
            masterVolumeSeekBar.setVisibility(View.VISIBLE);
            muteButton.setEnabled(true);
            muteButton.setVisibility(View.VISIBLE);
            currentMetadata = null;
            onDevicesRefreshed();
        }
    }

    /**
     * Hook called after each volume send by the slider and by the mute toggle, with 255 when
     * muting and the restored level when unmuting.
     */
    protected void onMasterVolumeChanged(int volume) {
        /* intended to be overridden by listening components. does nothing otherwise */
    }

    @Override
    public void onDevicesRefreshed() {
        // Read once and used both for the zone label and for the volume blocker check below.
        List<Device> devices = controllerSdk.getDevices(zoneManager.getActiveZone(), SortOrder.CONNECTED_TO_ZONE);
        // The speaker and now-playing bars are repainted only when both flags are set; the footer
        // and volume parts below run regardless.
        if (showNowPlayingButton && showMasterVolumeFooter) {

            // Full controls show when the zone is paired and either playing or paused;
            // onPermissionsGranted then chooses the play/pause icon and the forward button state.
            if (controllerSdk.isPaired(zoneManager.getActiveZone()) && (playerManager.isPlaying(zoneManager.getActiveZone()) || playerManager.isPaused(zoneManager.getActiveZone()))) {
                nowPlayingLoading = false;
                speakerBarHolder.setVisibility(View.VISIBLE);
                nowPlayingButtonHolder.setVisibility(View.VISIBLE);
                // Selected state marks playing; a paused zone clears it.
                if (playerManager.isPlaying(zoneManager.getActiveZone())) {
                    playPauseButton.setSelected(true);
                } else if (playerManager.isPaused(zoneManager.getActiveZone())) {
                    playPauseButton.setSelected(false);
                }
                onPermissionsGranted();
            } else {
                // Loading keeps the bar up with the spinner; otherwise the bar is hidden and its
                // art cleared, while the speaker bar stays visible in both cases.
                if (nowPlayingLoading) {

                    speakerBarHolder.setVisibility(View.VISIBLE);
                    nowPlayingButtonHolder.setVisibility(View.VISIBLE);
                    nextTrackProgress.setVisibility(View.VISIBLE);
                    playPauseButton.setVisibility(View.GONE);

                } else {

                    speakerBarHolder.setVisibility(View.VISIBLE);
                    nowPlayingButtonHolder.setVisibility(View.GONE);
                    albumArt.setImageDrawable(null);
                }
            }

            // The player session for the active zone is compared with the metadata last painted to
            // decide whether the bar needs new text and art.
            MediaItem tempMeta = playerManager.getSession(zoneManager.getActiveZone());
            boolean updateNowPlaying = false;

            // The first session seen after initViews cleared currentMetadata is always painted.
            if (currentMetadata == null && tempMeta != null) {
                currentMetadata = tempMeta;
                updateNowPlaying = true;
                AppLog.v(logTag, logPrefix + "updateControls - mCurrentlyPlayingMetadata was null and so we updated");
            } else if (tempMeta != null && currentMetadata != null) {
                // A changed song name triggers a repaint only for SiriusXM episodes, SiriusXM
                // radio and iHeartRadio live radio; for any service a changed song URI does too,
                // provided both URIs are non-null.
                if (currentMetadata.getSongName() != null &&
                        !currentMetadata.getSongName().equals(tempMeta.getSongName()) &&
                        (playerManager.getMusicService(zoneManager.getActiveZone()) == PlayerTypes.MusicService.SIRIUSXM_EPISODE ||
                                playerManager.getMusicService(zoneManager.getActiveZone()) == PlayerTypes.MusicService.SIRIUSXM_RADIO ||
                                playerManager.getMusicService(zoneManager.getActiveZone()) == PlayerTypes.MusicService.IHEARTRADIO_LIVE_RADIO)) {
                    updateNowPlaying = true;
                    currentMetadata = tempMeta;
                    AppLog.v(logTag, logPrefix + "updateControls for SiriusXM - mCurrentlyPlayingMetadata was different from currentMetaData and so we updated");
                } else if (currentMetadata.getSongURI() != null &&
                        tempMeta.getSongURI() != null &&
                        !currentMetadata.getSongURI().contentEquals(tempMeta.getSongURI())) {
                    updateNowPlaying = true;
                    currentMetadata = tempMeta;
                    AppLog.v(logTag, logPrefix + "updateControls - mCurrentlyPlayingMetadata was different from currentMetaData and so we updated");
                }
            }
            // This local shadows the field; a new non-null now-playing name forces a repaint even
            // when the metadata checks above found no change.
            String albumArtUrl = playerManager.getNowPlayingName(zoneManager.getActiveZone());
            if (albumArtUrl != null && (this.albumArtUrl == null || !this.albumArtUrl.equals(albumArtUrl))) {
                this.albumArtUrl = albumArtUrl;
                updateNowPlaying = true;
                AppLog.v(logTag, logPrefix + "updateControls - mAlbumArtUrl [" + this.albumArtUrl + "] albumArtUrl [" + albumArtUrl + "]");
            }
            // Nothing is painted until some metadata has been captured, even if the now-playing
            // name changed.
            if (updateNowPlaying && currentMetadata != null) {
                Bitmap albumArtBitmap = playerManager.getAlbumArt(true, zoneManager.getActiveZone());

                if (albumArtBitmap != null) {
                    // The background fills the area around art that does not cover the whole view.
                    int backgroundColor = getAlbumArtBackgroundColor(albumArtBitmap);
                    albumArt.setImageBitmap(albumArtBitmap);
                    albumArt.setBackgroundColor(backgroundColor);
                } else {

                    // With no bitmap the default art for the current service is used instead.
                    int defaultArt = ApplicationSingleton.getDefaultArtResId(playerManager.getMusicService(zoneManager.getActiveZone()));

                    Drawable mDefaultArt = ContextCompat.getDrawable(this, defaultArt);
                    albumArt.setImageDrawable(mDefaultArt);
                }
                trackTitle.setText(currentMetadata.getSongName());
                trackArtist.setText(currentMetadata.getArtistName());
            }

            // The service maps to a MusicService whose icon goes in the speaker bar; a null from
            // either lookup leaves ms2 null and the bar falls back to a speaker icon.
            PlayerTypes.MusicService ms = playerManager.getMusicService(zoneManager.getActiveZone());
            MusicService ms2 = null;
            if (ms != null) {
                ApplicationSingleton.ServiceType rawService = ApplicationSingleton.getServiceType(ms);
                if (rawService != null) {
                    ms2 = zoneManager.buildServiceInfo(rawService);
                }
            }

            String zoneName = zoneManager.getZoneName(zoneManager.getActiveZoneIndex());

            boolean hadName = true;

            // Without a zone name the label joins the connected device names, so devices named
            // Kitchen and Den give "Kitchen / Den"; hadName false later selects the group icon.
            if (zoneName == null) {
                zoneName = "";
                hadName = false;

                if (devices != null && devices.size() > 0) {
                    for (Device s : devices) {
                        if (s != null) {
                            // " / " is inserted only when StringUtils.isNotEmpty accepts the name built so
                            // far.
                            if (StringUtils.isNotEmpty(zoneName)) {
                                zoneName += " / ";
                            }
                            zoneName += s.getName();
                        }
                    }
                }
            }
            speakerBarText.setText(zoneName);

            // The service icon shows only while the zone is playing or paused; otherwise a tinted
            // speaker icon is used.
            if ((ms2 != null && (playerManager.isPlaying(zoneManager.getActiveZone()) || playerManager.isPaused(zoneManager.getActiveZone())))) {
                speakerBarIcon.setImageResource(ms2.getIconResId());
            } else {

                // The tint is read from the theme attribute as a resource id and then resolved
                // with ContextCompat.getColor, so the attribute must reference a color resource
                // rather than hold a literal color.
                TypedValue typedValue = new TypedValue();
                getTheme().resolveAttribute(R.attr.footer_speaker_bar_text_color, typedValue, true);
                int color = typedValue.resourceId;

                int defaultDrawable;

                if (hadName) {
                    defaultDrawable = R.drawable.modular_icon_speaker_custom_name;
                } else {
                    defaultDrawable = R.drawable.modular_icon_speaker_group;
                }

                Drawable drawableWithColorApplied = ContextCompat.getDrawable(this, defaultDrawable);
                SpeakerTintUtils.tintDrawableWithColor(drawableWithColorApplied, ContextCompat.getColor(this, color));
                speakerBarIcon.setImageDrawable(drawableWithColorApplied);
            }
        }

        // Footer visibility follows the flag on every refresh, whatever the state of the
        // now-playing bar.
        if (masterVolumeFooter != null) {
            if (showMasterVolumeFooter) {
                masterVolumeFooter.setVisibility(View.VISIBLE);
            } else {
                masterVolumeFooter.setVisibility(View.GONE);
            }
        }

        // Volume is left alone during a drag so the refresh does not fight the user's thumb.
        if (!seekBarTracking) {
            if (masterVolumeSpeakerIcon != null && masterVolumeSeekBar != null) {
                int currentVolume = controllerSdk.getVolumeLevel(zoneManager.getActiveZone());
                // 255 is the value this code uses for mute: the icon switches to level 1 and the
                // slider shows the level saved before muting, disabled, so unmuting puts the thumb
                // back there.
                if (currentVolume == 255) {
                    masterVolumeSpeakerIcon.setImageLevel(1);
                    masterVolumeSeekBar.setProgress(controllerSdk.getPreviousVolumeLevel(zoneManager.getActiveZone()));
                    masterVolumeSeekBar.setEnabled(false);
                } else {
                    masterVolumeSpeakerIcon.setImageLevel(0);
                    masterVolumeSeekBar.setProgress(currentVolume);
                    masterVolumeSeekBar.setEnabled(true);
                }
            }
            // An empty device list leaves the controls enabled; a non-empty list with no ABSOLUTE
            // device shows the blocker and dims the icon and slider to a quarter of full opacity.
            if (masterVolumeBlocker != null && devices != null) {


                // Volume is blocked unless at least one speaker in the group uses VolumeType.ABSOLUTE
                boolean volumeNotSupported = false;
                if (devices.size() > 0) {
                    volumeNotSupported = true;
                    for (Device s : devices) {
                        if (s.getVolumeType() == Device.VolumeType.ABSOLUTE) {
                            volumeNotSupported = false;
                            break;
                        }
                    }
                }

                if (volumeNotSupported) {
                    masterVolumeBlocker.setVisibility(View.VISIBLE);
                    masterVolumeSpeakerIcon.setAlpha(0.25f);
                    masterVolumeSeekBar.setAlpha(0.25f);
                } else {
                    masterVolumeBlocker.setVisibility(View.GONE);
                    masterVolumeSpeakerIcon.setAlpha(1f);
                    masterVolumeSeekBar.setAlpha(1f);
                }
            }
        }
    }

    /**
     * vTuner radio and TuneIn station use a fixed color resource; every other service takes the
     * color of the bitmap's top-left pixel.
     */
    private int getAlbumArtBackgroundColor(Bitmap albumArtBitmap) {

        PlayerTypes.MusicService psrv = playerManager.getMusicService(zoneManager.getActiveZone());
        int backgroundColor;
        switch (psrv) {
            case VTUNER_RADIO:
            case TUNEIN_STATION:
                backgroundColor = ContextCompat.getColor(getApplicationContext(), R.color.pandora_now_playing_info_header_background_color);
                break;
            default:

                // Set the background color to the first pixel.
                backgroundColor = albumArtBitmap.getPixel(0, 0);
                break;
        }
        return backgroundColor;
    }

    // Updates the play/pause and forward buttons for the current music service
    private void onPermissionsGranted() {

        // Display playPause when applicable
        PlayerTypes.MusicService psrv = playerManager.getMusicService(zoneManager.getActiveZone());

        // vTuner radio, TuneIn station and iHeartRadio live radio get the play/stop icon and the
        // other services the play/pause icon; the button is made visible in every case, undoing
        // the GONE set by the loading branch of onDevicesRefreshed.
        switch (psrv) {
            case VTUNER_RADIO:
            case TUNEIN_STATION:
                playPauseButton.setImageResource(R.drawable.modular_ic_now_playing_play_stop);
                playPauseButton.setVisibility(View.VISIBLE);
                break;
            case IHEARTRADIO_LIVE_RADIO:
                playPauseButton.setImageResource(R.drawable.modular_ic_now_playing_play_stop);
                playPauseButton.setVisibility(View.VISIBLE);
                break;
            default:
                playPauseButton.setImageResource(R.drawable.modular_ic_now_playing_play_pause);
                playPauseButton.setVisibility(View.VISIBLE);
                break;
        }

        // Hide forward button (based on service)
        boolean hideFwdBtn;
        // vTuner radio, TuneIn station, both SiriusXM types and vTuner podcast have no forward
        // control, so the button, its spinner and its container are all hidden.
        switch (psrv) {
            case VTUNER_RADIO:
            case TUNEIN_STATION:
            case SIRIUSXM_EPISODE:
            case SIRIUSXM_RADIO:
            case VTUNER_PODCAST:
                hideFwdBtn = true;
                break;
            default:
                hideFwdBtn = false;
                break;
        }

        if (hideFwdBtn) {
            forwardButton.setVisibility(View.GONE);
            nextTrackProgress.setVisibility(View.GONE);
            forwardButtonContainer.setVisibility(View.GONE);
        } else {

            forwardButtonContainer.setVisibility(View.VISIBLE);

            // Show the progress indicator instead of the forward button until the next track is ready
            boolean setupNextTrack = playerManager.isNextTrackReady(zoneManager.getActiveZone());

            // Until the player reports the next track as ready, the spinner stands in for the
            // forward button.
            if (setupNextTrack) {
                forwardButton.setVisibility(View.VISIBLE);
                nextTrackProgress.setVisibility(View.GONE);

                // The dispatchCommand result is cast to boolean and read as whether skipping is
                // allowed; a refused skip keeps the button visible at half alpha, 127 of 255,
                // rather than hiding it.
                boolean allowSkip = (boolean) playerManager.dispatchCommand(391802,
                        new Object[]{"fe23ht2207d99r74oif169a5fwz035h634g65q64", zoneManager.getActiveZone(), true});
                int alpha = 255;
                if (!allowSkip) {
                    alpha = 127;
                }
                ImageAlphaHelper.setImageAlpha(forwardButton, alpha);

                // set correct icons based on source type
                switch (psrv) {
                    // TuneIn podcasts and iHeartRadio custom talk skip forward by 30, iHeartRadio
                    // live radio scans with a disabled variant when skipping is refused, and other
                    // services use the plain forward icon.
                    case TUNEIN_PODCAST:
                    case IHEARTRADIO_CUSTOM_TALK:
                        forwardButton.setImageResource(R.drawable.modular_ic_now_playing_skip_forward_30);
                        break;
                    case IHEARTRADIO_LIVE_RADIO:
                        forwardButton.setImageResource(allowSkip ? R.drawable.modular_ic_now_playing_scan_up : R.drawable.iheartradio_now_playing_scan_disabled);
                        break;
                    default:
                        forwardButton.setImageResource(R.drawable.modular_ic_now_playing_forward_up);
                        break;
                }
            } else {
                // The forward listener sets this same state right after a skip, and a later
                // refresh swaps the button back once the next track is ready.
                forwardButton.setVisibility(View.GONE);
                nextTrackProgress.setVisibility(View.VISIBLE);
            }
        }
    }

    /* click handler methods */

    public void muteMasterVolumeButtonClicked(View v) {
        // A level of 0 or more other than 255 counts as unmuted and is muted by sending 255; a
        // level of 255 or a negative one takes the other branch, which asks the SDK to restore the
        // level saved before muting.
        if (controllerSdk.getVolumeLevel(zoneManager.getActiveZone()) >= 0 && controllerSdk.getVolumeLevel(zoneManager.getActiveZone()) != 255) {
            controllerSdk.setGlobalVolume(255, zoneManager.getActiveZone());
            masterVolumeSpeakerIcon.setImageLevel(1);
            masterVolumeSeekBar.setProgress(controllerSdk.getPreviousVolumeLevel(zoneManager.getActiveZone()));
            masterVolumeSeekBar.setEnabled(false);
            onMasterVolumeChanged(255);
        } else {
            // The slider is re-enabled and set from the restored level read back from the SDK.
            controllerSdk.restorePreviousVolumeLevel(zoneManager.getActiveZone());
            masterVolumeSpeakerIcon.setImageLevel(0);
            masterVolumeSeekBar.setProgress(controllerSdk.getVolumeLevel(zoneManager.getActiveZone()));
            masterVolumeSeekBar.setEnabled(true);
            onMasterVolumeChanged(masterVolumeSeekBar.getProgress());
        }
    }

    public void onSpeakersButtonClicked(View v) {
        // Nothing happens under the Solrovia override; otherwise Wi-Fi is checked first, then
        // whether the active zone has devices, with null counting as none, and only then does it
        // navigate with a zoom-out transition.
        if (!ApplicationSingleton.isSolroviaOverride()) {
            if (!controllerSdk.isWifiConnected()) {
                showWifiDialog();
            } else if (controllerSdk.getDevices(zoneManager.getActiveZone()) == null ||
                    controllerSdk.getDevices(zoneManager.getActiveZone()).size() < 1) {
                showNoSpeakersDialog();
            } else {
                navigateToMainMenuWithTransition(TransitionType.ZOOM_OUT);
            }
        }
    }

    /* dialog methods */

    protected void showWifiDialog() {
        // The dialog is built once and reused; later calls only show it again.
        if (enableWifiDialog == null) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setIcon(R.drawable.warning_icon_yellow);
            dialogBuilder.setTitle(R.string.Connect_Wifi);
            dialogBuilder.setMessage(R.string.WiFi_must_be_enabled_and_connected_to_use);
            dialogBuilder.setCancelable(false);
            dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // The first press of the search key is consumed so it does not act on the
                    // dialog; repeats and other keys fall through to default handling.
                    boolean donothing = (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) ? true : false;
                    return donothing;
                }
            });
            dialogBuilder.setPositiveButton(R.string.WiFi_Settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                    // On an Amazon device the wireless settings screen is opened instead of the
                    // Wi-Fi settings screen.
                    if (controllerSdk.isAmazonDevice()) {
                        intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                    }
                    startActivityForResult(intent, 0);
                }
            });
            // A null listener on the cancel button just dismisses the dialog.
            dialogBuilder.setNegativeButton(android.R.string.cancel, null);
            enableWifiDialog = dialogBuilder.create();
        }
        enableWifiDialog.show();
    }


    protected void showNoSpeakersDialog() {
        // The flag stops a second show while the dialog is up, for example from repeated polling
        // timeouts.
        if (!noSpeakersFoundDialogShowing) {
            String noPlayFiDevices = getString(R.string.No_PlayFi_Devices_Verbose);
            String noPlayFiDevices2 = getString(R.string.No_PlayFi_Devices_Verbose2);

            // The message is rebuilt on every call so it names the network the device is on now,
            // with the SSID passed through zoneManager.stripQuotes and wrapped in a font tag using
            // the highlight color.
            WifiManager mainWifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo currentWifi = mainWifi.getConnectionInfo();

            Spanned noPlayFiDevicesMessage = Html.fromHtml(
                    noPlayFiDevices + " <font color=\"" +
                            ContextCompat.getColor(this, R.color.generic_highlight_text_color) +
                            "\">" + zoneManager.stripQuotes(currentWifi.getSSID()) + "</font>. " +
                            noPlayFiDevices2
            );
            // The dialog is built once; later calls only swap in the fresh message.
            if (noPlayFiDevicesDialog == null) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setIcon(R.drawable.warning_icon_yellow);
                dialogBuilder.setTitle(R.string.No_PlayFi_Devices);
                dialogBuilder.setMessage(noPlayFiDevicesMessage);
                dialogBuilder.setCancelable(false);
                dialogBuilder.setPositiveButton(R.string.Search_Again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The SDK is reinitialised before a new search starts, and the flag is
                        // cleared so a later timeout can show this dialog again.
                        zoneManager.reinitializeSDK3(controllerSdk, playerManager, UpdateManager.getInstance(), DeviceManager.getInstance(), PlayFiAppCompatActivityWithMasterVolume.this, false);
                        startSpeakerSearch();
                        noSpeakersFoundDialogShowing = false;
                    }
                });

                dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        noSpeakersFoundDialogShowing = false;
                    }
                });
                noPlayFiDevicesDialog = dialogBuilder.create();
            } else {
                noPlayFiDevicesDialog.setMessage(noPlayFiDevicesMessage);
            }
            noPlayFiDevicesDialog.show();
            // Set after show so that the earlier guard blocks duplicates until a button or
            // onRationaleDeclined clears it.
            noSpeakersFoundDialogShowing = true;
        }
    }

    /* internal methods */

    // Speakers were found while searching, go to the main menu
    private void onPermissionsDenied() {

        // Called from onRationaleDeclined once a search finds devices; it logs when Wi-Fi is off
        // or the Solrovia override is set, and navigates to the main menu in either case.
        if (controllerSdk.isWifiEnabled() && !ApplicationSingleton.isSolroviaOverride()) {
        } else {
            AppLog.e(logTag, logPrefix + "WIFI was disabled, not transitioning to primary selection. ");
        }
        navigateToMainMenuWithTransition(TransitionType.DEVICE_DEFAULT);
    }

    private void onRationaleDeclined() {
        // Runs for each PollingThread message; with the spinner up it counts the tick, with it
        // hidden it resets the count, so only consecutive ticks during one search add up.
        if (searchingDialog != null) {
            if (searchingDialog.isShowing()) {
                searchingDialogCounter++;
            } else {
                searchingDialogCounter = 0;
            }
        }

        //After too many failed search checks, stop searching
        if (searchingDialogCounter > MAX_SEARCHING_DIALOG_TIMEOUT) {
            // Reset here so that a later search starts counting from zero.
            searchingDialogCounter = 0;

            if (searchingDialog != null) {
                // Polling stops before the dialog is dismissed, and the check for found devices
                // below is skipped because the spinner is no longer showing.
                speakerPollingThread.stopPolling();
                searchingDialog.dismiss();
            }
            showNoSpeakersDialog();
        }

        //Check if failed search dialog no longer being displayed
        if (noPlayFiDevicesDialog != null && !noPlayFiDevicesDialog.isShowing()) {
            // Keeps the flag honest when the dialog was closed in a way that did not run a button
            // handler.
            noSpeakersFoundDialogShowing = false;
        }

        // Check if we have found new speakers
        if (searchingDialog != null && searchingDialog.isShowing()) {
            // Counts devices across all zones, not only the active one; the first tick that sees
            // any device stops polling, dismisses the spinner and leaves through
            // onPermissionsDenied.
            List<Device> supportedSpeakers = controllerSdk.getDevices();
            // Speakers found, dismiss searching screen
            if (supportedSpeakers != null && supportedSpeakers.size() > 0) {
                speakerPollingThread.stopPolling();
                searchingDialog.dismiss();
                onPermissionsDenied();
            }
        }
    }

    /* handlers */

    private static class VolumeHandler extends Handler {

        /**
         * A weak reference keeps a pending message from holding a finished activity in memory.
         */
        private final WeakReference<PlayFiAppCompatActivityWithMasterVolume> activityRef;

        private VolumeHandler(PlayFiAppCompatActivityWithMasterVolume activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PlayFiAppCompatActivityWithMasterVolume activity = activityRef.get();
            // Once the activity has been collected, messages are dropped.
            if (activity != null) {
                activity.onRationaleDeclined();
            }
        }
    }

    /**
     * Debounced so a rapid double tap does not send pause and then resume.
     */
    private final DebouncedClickListener playPauseListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            AppLog.d(logTag, logPrefix + "onPlayPauseButtonClicked!");

            // A zone that is neither playing nor paused gets no command.
            if (playerManager.isPlaying(zoneManager.getActiveZone())) {
                AppLog.d(logTag, logPrefix + "sending pause since we are playing");
                playerManager.pause(zoneManager.getActiveZone());
            } else if (playerManager.isPaused(zoneManager.getActiveZone())) {
                AppLog.d(logTag, logPrefix + "sending resume since we are paused");
                playerManager.resume(zoneManager.getActiveZone());
            }
        }
    };

    private final DebouncedClickListener forwardListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            AppLog.d(logTag, logPrefix + "onForwardButtonClicked!");
            // The zone and service are captured once so the background thread and the toast use
            // the values seen at the moment of the tap.
            final SpeakerEnums.ZoneLayout zone = zoneManager.getActiveZone();

            final PlayerTypes.MusicService mediaService = playerManager.getMusicService(zone);

            // Same permission check as onPermissionsGranted uses for the button's alpha, repeated
            // at tap time since the answer may have changed.
            boolean skipForwardAllowed = (boolean) playerManager.dispatchCommand(391802,
                    new Object[]{"fe23ht2207d99r74oif169a5fwz035h634g65q64", zone, true});
            if (skipForwardAllowed) {
                // Local media skips on the calling thread; other services skip on a new background
                // thread so the call does not run on the UI thread.
                if (mediaService == PlayerTypes.MusicService.LOCAL_MEDIA) {
                    playerManager.skipToNextTrack(zone);
                } else {

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            playerManager.skipToNextTrack(zone);
                        }
                    }).start();
                }

                // The spinner replaces the button until a refresh sees the next track ready and
                // onPermissionsGranted restores it.
                forwardButton.setVisibility(View.GONE);
                nextTrackProgress.setVisibility(View.VISIBLE);
            } else {

                AppLog.e(logTag, logPrefix + "onForwardButtonClicked() - cannot skip track");
                // The toast is skipped when the service is unknown.
                if (mediaService != null) {
                    SpeakerTintUtils.showSkipLimitToast(getApplicationContext(), mediaService);
                }
            }
        }
    };

}
