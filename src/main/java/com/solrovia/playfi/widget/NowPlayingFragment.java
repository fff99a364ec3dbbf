/*
 * Drives a now-playing screen for one zone and one audio source, both supplied by the subclass.
 * onCreate restores the overlay and dialog flags, and onCreateView inflates a themed layout, tints
 * the action bar and adds one button per entry of getPlaybackControls. onResume registers with the
 * zone and player singletons and syncs every view, and from then on onProgress, onEvent and
 * onArtworkReady keep the time text, progress bars and controls current until onPause removes the
 * registrations and cancels tasks. Control states load through short-lived ControlStateTask
 * instances keyed by control in pendingTasks, while next and previous requests run one at a time
 * through controlTask. Overlay visibility lives in showOverlayForStart, overlayShowing and
 * overlayAnimating, which taps, time updates and the fade animations all read and change.
 */
package com.solrovia.playfi.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.PlayFiAppCompatActivityWithMasterVolume;
import com.solrovia.playfi.PlayFiSeekBar;
import com.solrovia.playfi.sdk.controller.ControllerEvent;
import com.solrovia.playfi.sdk.controller.ControllerListener2;
import com.solrovia.playfi.sdk.controller.MediaItem;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.player.ArtworkListener;
import com.solrovia.playfi.sdk.player.Channel;
import com.solrovia.playfi.sdk.player.EventListener;
import com.solrovia.playfi.sdk.player.PlaybackConstants.PlaybackEvent;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes.MusicService;
import com.solrovia.playfi.sdk.player.ProgressListener;
import com.solrovia.playfi.speaker.service.SpeakerCallbacks;
import com.solrovia.playfi.views.DebouncedClickListener;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Abstract {@link android.support.v4.app.Fragment} that can be used to create and handle a Now Playing interface.
 * <p/>
 * The overlay on the album art can be shown or hidden with a tap on the album art.
 * Additionally, there are methods that can be overridden to show or hide specific now playing controls and methods that
 * can be overridden to set custom behavior when these controls are pressed or change state.
 * It also includes methods to call to update the states of these controls (like play/pause button states and favorite
 * button states) and methods that can be called to show and dismiss a {@link ProgressDialog}.
 */
@SuppressWarnings({"UnusedDeclaration", "UnusedParameters"})
public abstract class NowPlayingFragment extends Fragment implements ControllerListener2, ArtworkListener, ProgressListener, EventListener {

    /**
     * Key passed as the first argument of player commands
     */
    private final String KEY = "fe23ht2207d99r74oif169a5fwz035h634g65q64";

    /**
     * Enumeration for all available {@link PlaybackControl}'s.
     */
    public enum PlaybackControl {PLAY_PAUSE, PLAY_STOP, NEXT_TRACK, SCAN, PREVIOUS_TRACK, SHUFFLE, REPEAT, THUMBS_UP, THUMBS_DOWN, FAVORITE, SEEK_BAR}

    /**
     * Constant String to identify when to show the overlay for start if the overlay is meant to show
     */
    private static final String STATE_SHOW_OVERLAY_FOR_START = "show_overlay_for_start";

    /**
     * Constant String to identify the overlay state
     */
    private static final String STATE_OVERLAY_IS_SHOWING = "overlay_is_showing";

    /**
     * Constant String to identify whether the progress dialog is showing
     */
    private static final String STATE_PROGRESS_DIALOG_IS_SHOWING = "progress_dialog_is_showing";
    
    // Simple name of the runtime subclass, so log lines name the concrete screen rather than this
    // base class.
    protected final String logTag = this.getClass().getSimpleName();

    // The three singletons stay null until onCreate assigns them, so every method that queries the
    // zone or the player depends on onCreate having run first.
    protected ApplicationSingleton playFiManager;
    protected PlayFiController zoneController;
    protected PlayerManager playbackController;
    // Holds at most one dialog: showProgressDialog dismisses any earlier one before assigning, and
    // dismissProgressDialog and onDestroyView reset the field to null.
    private ProgressDialog progressDialog;

    /* Album Art */
    protected int getNowPlayingArtResId() {
        // Returns the id resolved from the theme attribute now_playing_art in onCreateView, so the
        // value is only meaningful after the first view creation.
        return nowPlayingArtResId;
    }

    // Theming
    protected abstract int getDefaultActionBarColorResId();
    // The two default color hooks are applied in onDestroyView to undo the screen's own colors.
    // Like all four color hooks, they are resolved against the themed context.
    protected abstract int getDefaultStatusBarColorResId();
    // Applied to the action bar, and to the master-volume host's background, in onCreateView. The
    // status bar hook is applied only on Lollipop and later.
    protected abstract int getActionBarColorResId();
    protected abstract int getStatusBarColorResId();
    // Drawn beside the small up arrow: onCreateView combines the two into a single up indicator.
    protected abstract int getServiceIconResId();
    // onCreateView wraps the inflater's context with this theme, and every layout, color and theme
    // attribute of the screen is resolved through that wrapper.
    protected abstract int getThemeResId();
    // A null title is passed unchanged to ActionBar.setTitle.
    protected CharSequence getActionBarTitle() { return null; }
    protected int getUpIndicatorSmallResId() { return R.drawable.generic_noskin_ic_arrow_back_small; }
    protected int getUpIndicatorResId() { return R.drawable.generic_noskin_ic_arrow_back; }

    // SeekBar
    protected abstract boolean hasSeekBar();
    // The listener in onCreateView ignores the results of onSeekProgressChanged and onSeekStarted.
    // Only the result of disableSeekBar decides anything.
    protected boolean onSeekProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { return false; }
    protected boolean onSeekStarted(SeekBar seekBar) { return false; }
    // Hides and disables the seek bar only while it exists and is still enabled, then recomputes
    // which progress view shows. The base version returns false, so the release handler goes on to
    // act on the released position. An override returning true makes a release do nothing except
    // clear userSeeking.
    protected boolean disableSeekBar(SeekBar seekBar) {
        if (hasSeekBar() && seekBar.isEnabled()) {
            seekBar.setVisibility(View.INVISIBLE);
            seekBar.setEnabled(false);
            updateSeekBarVisibility();
        }

        return false;
    }

    // Overlay stub methods
    protected void onNowPlayingViewCreated(Context context, View fragmentView, Bundle savedInstanceState) {}
    // Last step of onDestroyView, run after the action bar colors are restored and any dialog is
    // dismissed.
    protected void onNowPlayingDestroyed() {}

    /**
     * Must override this to create your root holder for all of your playback controls from a list of
     * {@link NowPlayingFragment.PlaybackControl}'s. This list will be needed to retrieve the required
     * {@link ImageButton}'s for the matching {@link PlaybackControl}'s at the appropriate time.
     * <p/>
     * Note: this is called while the fragment view is created so it may not be advisable to return dynamic lists at the time of this call.
     * <p/>
     * Note: no two elements in this array should be the same. It will have undesirable results in creating the {@link View}'s.
     *
     * @return Not null {@link PlaybackControl}'s array.
     */
    @NonNull
    protected abstract ArrayList<PlaybackControl> getPlaybackControls();

    // Compared by identity against the source of every progress and event callback. Callbacks for
    // other sources are dropped, except the two failure events that arrive with NO_MEDIA.
    @NonNull
    protected abstract MusicService getAudioSource();

    // Every listener registration, playback query and command in this class passes this zone.
    // onResume and onPause call it separately, so it must return the same value across a resume
    // and pause pair for the removals to match the registrations.
    @NonNull
    protected abstract ZoneLayout getZone();

    /**
     * The themed context available to use based on {@link #getThemeResId()}.
     * Will be valid from {@link #onNowPlayingViewCreated(Context, View, Bundle)} on.
     * May be null if the fragment has not been created before access.
     */
    @SuppressWarnings("NullableProblems")
    @Nullable
    private Context themedContext;

    // Returns the wrapper built in onCreateView, so it is null before the first view creation. The
    // color lookups in onDestroyView and the toast in RestartPlayQueueTask read it.
    @SuppressWarnings("NullableProblems")
    @Nullable
    protected final Context getThemedContext() {
        return themedContext;
    }

    /**
     * Local broadcast manager instance to register receivers against
     */
    @SuppressWarnings("NullableProblems")
    @NonNull
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Accessor for the local broadcast manager to register receivers for library broadcasts
     *
     * @return non-null instance of {@link LocalBroadcastManager}
     */
    @NonNull
    protected final LocalBroadcastManager getLocalBroadcastManager() {
        // Assigned in onAttach, which runs before onActivityCreated registers the reconnect
        // receiver and before onPause unregisters it.
        return localBroadcastManager;
    }

    private int nowPlayingArtResId;

    // The platform's medium animation time, read once in onCreate and used as the duration of
    // every overlay fade.
    private int animationDuration;

    // True while the overlay is showing because playback just started. The first album-art tap
    // only clears it, and updateTimeDisplay hides the overlay once the position reaches 2.
    private boolean showOverlayForStart;
    // Logical overlay state. A tap flips it as soon as it is accepted, before the fade that
    // follows has finished.
    private boolean overlayShowing;
    // True from the start of a show or hide fade until the holder's fade ends. onAlbumArtClicked
    // ignores taps that toggle the overlay during that window.
    private boolean overlayAnimating;
    // True between touch start and release on the seek bar. While it is set, updateTimeDisplay
    // skips all work, so progress callbacks do not move the thumb under the user's finger.
    private boolean userSeeking;

    // Bottom Album Art Based View's
    private ImageView albumArtView;

    // Bottom Track Data TextView's
    private TextView trackTitleView;
    private TextView trackArtistView;
    private TextView trackAlbumView;
    // The last flag is true when onResume or PLAY_STARTED finds the zone active or prepared. When
    // called through setOverlayVisible, it carries the artwork's present flag.
    protected abstract void updateNowPlayingViews(ImageView albumArtView, TextView trackTitleView, TextView trackArtistView, TextView trackAlbumView, boolean isPlayFiTrackEnabled);
    // Called from onCreate only when a saved bundle exists, after the dialog state is restored and
    // before onCreateView has inflated any views.
    protected abstract void restoreViewState(@Nullable Bundle savedViewState);
    // Called last in onSaveInstanceState, with the same bundle, after the base keys are written.
    protected abstract void saveViewState(@Nullable Bundle savedViewState);
    // Runs after the control refresh for every event whose zone and source both match, including
    // buffer underruns, which skip the refresh.
    protected void onPlaybackStatusChanged(ZoneLayout zoneLayout, MusicService audioSource, PlaybackEvent status) {}

    protected boolean isUpEnabled() { return true; }

    // Final, so every subclass inflates the same base layout. onCreateView needs its ids
    // now_playing_controls_holder and progressSeekBar, and the cast of progressSeekBar to
    // PlayFiSeekBar needs that view to be of that type.
    protected final int getLayoutResId() {
        return R.layout.generic_fragment_abs_now_playing; }

    // Controls Logic stubs
    protected boolean isControlEnabled(PlaybackControl control) {
        // ControlStateTask asks this for next and previous only when the player allows the move.
        // For the thumbs buttons it always asks, and a false answer there dims the button and
        // disables it.
        return true; }
    protected void refreshControls() {
        // Runs the full control update without animation, so each ControlStateTask it starts dims
        // its view to half alpha while the state loads.
        updateControls(false); }
    protected boolean isScanAvailable() {
        return true; }
    protected boolean isShuffleOn() { return false; }
    protected boolean isThumbsEnabled() {
        return true; }
    protected boolean isDescriptionEnabled() {
        return false; }
    // The base returns null. updateRepeatImage throws IllegalStateException whenever a repeat
    // button exists and this returns null, so any subclass that lists REPEAT must override it.
    // startNextTrack also reads it to choose repeat-one mode.
    protected RepeatMode getRepeatMode() {
        return null; }
    protected boolean isThumbsUpSelected() {
        return false; }
    protected boolean isThumbsDownSelected() {
        return false; }

    // Customize control views easier
    protected void onControlViewUpdated(PlaybackControl type, View view) {
        // Called only for NEXT_TRACK, right after inflation and before the layout params and click
        // listener are set.
        AppLog.debug(logTag, "setCustomDrawableState called " + type + " View = " + view);
    }
    protected boolean isFavoriteSelected() {
        return false;
    }

    // Events Handlers
    protected void onPlayPauseClicked(View view) {
        // Picks one of three paths from the zone state. If the zone is active, it calls isPlayable
        // and logs the result. If it is prepared, it calls resetZone. Otherwise it starts a
        // RestartPlayQueueTask, which shows the dialog while command 391810 runs in the
        // background.
        AppLog.debug(logTag, "onPlayPauseButtonClicked " + view);
        if (playbackController.isActive(getZone())) {
            AppLog.debug(logTag, "onPlayPauseButtonClicked - currently playing so, sending pause...");
            boolean didPause = playbackController.isPlayable(getZone());
            AppLog.debug(logTag, "onPlayPauseButtonClicked - did pause send? " + didPause);
        } else if (playbackController.isPrepared(getZone())) {
            AppLog.debug(logTag, "onPlayPauseButtonClicked - currently paused so, sending resume...");
            playbackController.resetZone(getZone());
        } else {
            new RestartPlayQueueTask().execute();
        }
    }

    // Follows the same three-way decision as onPlayPauseClicked, but discards the result of
    // isPlayable.
    protected void onPlayStopClicked(View view) {
        AppLog.debug(logTag, "onPlayStopButtonClicked " + view);
        if (playbackController.isActive(getZone())) {
            AppLog.debug(logTag, "onPlayStopButtonClicked - currently playing so, sending pause...");
            playbackController.isPlayable(getZone());
            AppLog.debug(logTag, "onPlayStopButtonClicked - did stop send? ");
        } else if (playbackController.isPrepared(getZone())) {
            AppLog.debug(logTag, "onPlayStopButtonClicked - currently paused so, sending resume...");
            playbackController.resetZone(getZone());
        } else {
            new RestartPlayQueueTask().execute();
        }
    }

    protected void onNextClicked(View view) {
        AppLog.debug(logTag, "onNextButtonClicked " + view);
        // Does nothing beyond logging when a next or previous task is already running, because
        // startControlTask then returns false.
        startControlTask(PlaybackControl.NEXT_TRACK);
    }

    protected void onScanClicked(View view) {
        // The base only logs. Any real scan behavior comes from an override.
        AppLog.debug(logTag, "onScanButtonClicked " + view);
    }

    protected void onPreviousClicked(View view) {
        AppLog.debug(logTag, "onPreviousButtonClicked " + view);
        startControlTask(PlaybackControl.PREVIOUS_TRACK);
    }

    protected void onShuffleClicked(View view) {
        AppLog.debug(logTag, "onShuffleButtonClicked " + view);
        // The base handlers for shuffle, repeat, thumbs and favorite change no player state. They
        // only reload the control visuals, which then read whatever isShuffleOn, getRepeatMode and
        // the selection hooks report.
        refreshControls();
    }

    protected void onRepeatClicked(View view) {
        AppLog.debug(logTag, "onRepeatButtonClicked " + view);
        refreshControls();
    }

    protected void onThumbsUpClicked(View view) {
        AppLog.debug(logTag, "onThumbsUpButtonClicked " + view);
        refreshControls();
    }

    protected void onThumbsDownClicked(View view) {
        AppLog.debug(logTag, "onThumbsDownButtonClicked " + view);
        refreshControls();
    }

    protected void onFavoriteClicked(View view) {
        AppLog.debug(logTag, "onFavoriteButtonClicked " + view);
        refreshControls();
    }

    protected void onDescriptionClicked(View view) {
        AppLog.debug(logTag, "onDescriptionTextClicked " + view);
    }

    /**
     * Shows a Progress Dialog, replacing any one already showing
     */
    protected final void showProgressDialog() {
        // Dismissing the old dialog first means repeated calls never stack dialogs.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        FragmentActivity fragmentActivity = getActivity();

        // When the fragment is detached, getActivity returns null, no dialog is created and
        // progressDialog stays null.
        if (fragmentActivity != null) {
            ProgressDialog tempProgressDialog = new ProgressDialog(fragmentActivity);
            tempProgressDialog.setMessage(getString(R.string.Please_Wait));
            tempProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The dialog cannot be cancelled, and its key listener consumes back and search
            // presses, so only dismissProgressDialog or onDestroyView closes it.
            tempProgressDialog.setCancelable(false);
            tempProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK);
                }
            });
            progressDialog = tempProgressDialog;
            progressDialog.show();
        }
    }

    /**
     * Dismisses the Progress Dialog if one is showing
     */
    protected final void dismissProgressDialog() {
        // Does nothing when no dialog is held, so event handlers can call it without checking
        // first.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Called at the end of {@link #onCreate(Bundle)} after all of the providers have been initialized.
     *
     * @param savedInstanceState bundle for state persistence
     */
    @CallSuper
    protected void onNowPlayingCreated(@Nullable Bundle savedInstanceState) {}

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All three singletons are fetched before the overlay branch and before restoreViewState,
        // so hooks called from here can already use them.
        playFiManager = ApplicationSingleton.getInstance();
        zoneController = PlayFiController.getInstance();
        playbackController = PlayerManager.getInstance();

        // With an overlay, the screen opens with it shown and flagged for start. updateTimeDisplay
        // later fades it out once the position reaches 2.
        if (hasOverlay()) {
            showOverlayForStart = true;
            overlayShowing = true;
        } else {
            // These views are assigned in onCreateView, which runs after onCreate, so on a fresh
            // instance they are still null and this branch changes nothing.
            // hideTimeViewsWithoutOverlay applies the same hiding on each control update.
            if (albumArtOverlayHolder != null) {
                albumArtOverlayHolder.setVisibility(View.INVISIBLE);
            }

            if (totalTimeView != null && timeElapsedView != null) {
                timeElapsedView.setVisibility(View.INVISIBLE);
                totalTimeView.setVisibility(View.INVISIBLE);
            }
        }

        animationDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);

        // Saved values replace the defaults just set, and a missing key reads as false.
        if (savedInstanceState != null) {
            showOverlayForStart = savedInstanceState.getBoolean(STATE_SHOW_OVERLAY_FOR_START);
            overlayShowing = savedInstanceState.getBoolean(STATE_OVERLAY_IS_SHOWING);

            if (albumArtOverlayHolderTop != null) {
                if (shouldShowOverlay() && (overlayShowing || isOverlayForced())) {
                    albumArtOverlayHolderTop.setVisibility(View.VISIBLE);
                } else {
                    albumArtOverlayHolderTop.setVisibility(View.INVISIBLE);
                }
            }

            // onSaveInstanceState writes this key only when a dialog existed at save time, so an
            // absent key means no dialog to bring back.
            boolean savedProgressIsShowing = savedInstanceState.getBoolean(STATE_PROGRESS_DIALOG_IS_SHOWING);

            if (savedProgressIsShowing) {
                showProgressDialog();
            }

            restoreViewState(savedInstanceState);
        }

        onNowPlayingCreated(savedInstanceState);
    }
    @NonNull
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        AppLog.info(logTag, "onCreateFragmentView [" + this + "]");

        // The wrapper must exist before anything below, because every attribute lookup, color and
        // inflation in this method goes through it.
        themedContext = new ContextThemeWrapper(inflater.getContext(), getThemeResId());

        TypedValue artValue = new TypedValue();
        Activity currentActivity = getActivity();

        themedContext.getTheme().resolveAttribute(R.attr.now_playing_art, artValue, true);
        nowPlayingArtResId = artValue.resourceId;

        // Theming applies only in an AppCompatActivity. The title, up arrow and colors also need a
        // support action bar, while the master-volume background does not. onDestroyView reverts
        // the colors and up arrow with the default hooks.
        if (currentActivity instanceof AppCompatActivity) {

            final ActionBar actionBar = ((AppCompatActivity) currentActivity).getSupportActionBar();

            if (actionBar != null) {
                actionBar.setTitle(getActionBarTitle());
                actionBar.setDisplayHomeAsUpEnabled(isUpEnabled());
                // Small up indicator with the service icon of getServiceIconResId beside it;
                // onDestroyView restores the plain getUpIndicatorResId.
                actionBar.setHomeAsUpIndicator(ApplicationSingleton.getInstance().combineImages(getResources(), getUpIndicatorSmallResId(), getServiceIconResId()));

                // Setting the status bar color is only possible from Lollipop on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    currentActivity.getWindow().setStatusBarColor(ContextCompat.getColor(getThemedContext(), getStatusBarColorResId()));
                }

                actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getThemedContext(), getActionBarColorResId())));
            }

            // Master-volume hosts also receive the action bar color as their background, with true
            // here and false when onDestroyView restores the default.
            if (currentActivity instanceof PlayFiAppCompatActivityWithMasterVolume) {
                ((PlayFiAppCompatActivityWithMasterVolume) currentActivity).updateBackground(new ColorDrawable(ContextCompat.getColor(getThemedContext(), getActionBarColorResId())), true);
            }
        }

        // Inflating through the themed context makes every view created below pick up
        // getThemeResId.
        LayoutInflater localInflater = (LayoutInflater) themedContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View fragmentView = localInflater.inflate(getLayoutResId(), container, false);

        final TypedValue artHolderValue = new TypedValue();
        themedContext.getTheme().resolveAttribute(R.attr.now_playing_art_holder, artHolderValue, true);

        RelativeLayout albumArtViewHolder = ((RelativeLayout) fragmentView.findViewById(R.id.albumArtImageViewHolder));

        // The theme names which art-holder layout goes into albumArtImageViewHolder. The views
        // looked up next come from the base layout or this one, and albumArtView is used without a
        // null check.
        localInflater.inflate(artHolderValue.resourceId, albumArtViewHolder);

        albumArtView = ((ImageView) fragmentView.findViewById(R.id.albumArtImageView));
        albumArtView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAlbumArtClicked(v);
            }
        });
        trackTitleView = ((TextView) fragmentView.findViewById(R.id.trackTitleText));
        trackArtistView = ((TextView) fragmentView.findViewById(R.id.trackArtistText));
        trackAlbumView = ((TextView) fragmentView.findViewById(R.id.trackAlbumText));
        albumArtOverlayHolderTop = fragmentView.findViewById(R.id.albumArtOverlayHolderTop);
        descriptionView = ((TextView) fragmentView.findViewById(R.id.descriptionTextView));

        // Initial top-holder visibility comes from shouldShowOverlay. Later blocks adjust it for
        // the hidden-overlay state and for layouts without an overlay holder.
        if (albumArtOverlayHolderTop != null) {
            if (shouldShowOverlay()) {
                albumArtOverlayHolderTop.setVisibility(View.VISIBLE);
            } else {
                albumArtOverlayHolderTop.setVisibility(View.INVISIBLE);
            }
        }

        // Optional overlay holder. When it is null, album-art taps and the fades do nothing, and
        // updateSeekBarVisibility ignores overlayShowing.
        albumArtOverlayHolder = ((RelativeLayout) fragmentView.findViewById(R.id.albumArtOverlayHolder));
        timeElapsedView = ((TextView) fragmentView.findViewById(R.id.timeElapsedTextView));
        totalTimeView = ((TextView) fragmentView.findViewById(R.id.totalTimeTextView));
        progressSeekBar = ((SeekBar) fragmentView.findViewById(R.id.progressSeekBar));
        progressBar = ((ProgressBar) fragmentView.findViewById(R.id.progressBar));

        ((PlayFiSeekBar) progressSeekBar).initialize();

        // Without seeking, the plain progress bar replaces the seek bar for the life of the view,
        // and no change listener is attached.
        if (!hasSeekBar()) {
            progressSeekBar.setVisibility(View.INVISIBLE);
            progressSeekBar.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    onSeekProgressChanged(seekBar, progress, fromUser);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Set before the hook so that time updates already stop when onSeekStarted
                    // runs.
                    userSeeking = true;
                    onSeekStarted(seekBar);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The released position is acted on only when the disable hook returns false,
                    // as the base version always does.
                    if (!disableSeekBar(seekBar)) {
                        int progress = seekBar.getProgress();

                        // The percentage is scaled by the value getVolume returns. With progress
                        // 50 and a value of 80, newVolume is (int)(50 * 0.01 * 80) = 40, and since
                        // 40 is not above 80 - 10 = 70 it goes to setVolume. Progress 95 gives 76,
                        // which is above 70, so the next-track branch runs instead.
                        int volumeLimit = playbackController.getVolume(getZone());

                        int newVolume = (int) (progress * 0.01 * volumeLimit);

                        // Seeking to the very end skips to the next track instead
                        if (newVolume > volumeLimit - 10) {
                            // A next-track task starts only when a channel exists for the audio
                            // source, the channel is available and command 391802 returns true.
                            // That command runs synchronously on the UI thread here.
                            Channel channel = playFiManager.getCapability(getAudioSource(), false);

                            boolean next = (boolean) playbackController.dispatchCommand(391802,
                                    new Object[] {KEY, playFiManager.getActiveZone(), true});

                            if (channel != null && channel.isAvailable() && next) {
                                startNextTrack();
                            }
                        } else {
                            playbackController.setVolume(newVolume, getZone());
                        }
                    }

                    // Cleared after either branch, so progress callbacks update the time display
                    // again after release.
                    userSeeking = false;
                }
            });
        }

        // Applies the restored or default overlay state to the fresh views. When the overlay is
        // hidden, the holder and seek bar are hidden and the plain progress bar is shown instead.
        if (!overlayShowing && albumArtOverlayHolder != null) {
            albumArtOverlayHolder.setVisibility(View.INVISIBLE);

            if (hasSeekBar()) {
                progressSeekBar.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
            }

            if (shouldShowOverlay() && !isOverlayForced() && albumArtOverlayHolderTop != null) {
                albumArtOverlayHolderTop.setVisibility(View.INVISIBLE);
            }
        }

        // Without an overlay holder there is no tap toggle, so the top holder follows
        // shouldShowOverlay alone.
        if (albumArtOverlayHolder == null && albumArtOverlayHolderTop != null) {
            if (shouldShowOverlay()) {
                albumArtOverlayHolderTop.setVisibility(View.VISIBLE);
            } else {
                albumArtOverlayHolderTop.setVisibility(View.INVISIBLE);
            }
        }

        // The click handler is attached only if the description is enabled when the view is
        // created. Enabling it later attaches nothing.
        if (descriptionView != null && isDescriptionEnabled()) {
            descriptionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDescriptionClicked(v);
                }
            });
        }

        LinearLayout controlsHolder = ((LinearLayout) fragmentView.findViewById(R.id.now_playing_controls_holder));
        ArrayList<PlaybackControl> controls = getPlaybackControls();

        // Verify child implementation is valid, throw exceptions for anything off
        if (controls == null) {
            // The child hooks and required layout ids are validated before any control is built,
            // so a bad subclass fails at view creation rather than on first use.
            throw new IllegalStateException("getPlaybackControls() returned null for playback controls");
        } else if (controlsHolder == null) {
            throw new IllegalStateException("Missing LinearLayout R.id.now_playing_controls_holder");
        }


        // Live streams show a text resource in place of a total time, so a live subclass must
        // supply one. The base value -1 means none.
        if (isLiveStream() && getLiveTotalTextResId() == -1) {
            throw new IllegalStateException("Missing text resource id required for Live playback total duration ");
        }

        // Add controls to Layout
        for (PlaybackControl currentControl : controls) {
            // Controls are added in list order. A duplicate entry adds a second button, but the
            // field keeps only the later one, so the earlier button still calls its handler while
            // every state update reaches only the later button.
            addControlView(localInflater, controlsHolder, currentControl);
        }

        // Requests a redraw of the holder after all buttons are added.
        controlsHolder.invalidate();

        // Allow the child fragment to execute a stub post initialize
        onNowPlayingViewCreated(themedContext, fragmentView, savedInstanceState);

        return fragmentView;
    }

    // onPause releases speakerCallbacks and sets it to null, and nothing else assigns it, so it is
    // non-null only between attach and the first pause.
    @CallSuper // required to obtain the local broadcast manager
    @Override
    public void onAttach(Context context) {
        AppLog.info(logTag, "onAttach [" + this + "]");

        super.onAttach(context);

        localBroadcastManager = LocalBroadcastManager.getInstance(context);

        // assign activity callbacks so that they can be deregistered onPause
        if (context instanceof SpeakerCallbacks) {
            speakerCallbacks = (SpeakerCallbacks) context;
        }
    }

    // The receiver re-adds the three player listeners when the reconnect broadcast arrives, but
    // only while resumed, since onPause removes them and listeners are not wanted while paused.
    @CallSuper // registers the receiver for reconnect updates
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        AppLog.info(logTag, "onActivityCreated() called with: savedInstanceState = [" + savedInstanceState + "]");

        super.onActivityCreated(savedInstanceState);

        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.playfi.sdk.player.register_playback_callbacks_on_speaker_reconnect");

        playbackReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Compares the intent against the single action in the filter before
                // re-registering.
                if (resumed && intent.getAction().equals("com.solrovia.playfi.sdk.player.register_playback_callbacks_on_speaker_reconnect")) {
                    playbackController.addListener(NowPlayingFragment.this, getZone());
                    playbackController.addStateCallback(NowPlayingFragment.this, getZone());
                    playbackController.addUpdateListener(NowPlayingFragment.this, getZone());
                }
            }
        };

        localBroadcastManager.registerReceiver(playbackReceiver, filter);
    }

    @Override
    @CallSuper
    public void onDetach() {
        AppLog.info(logTag, "onDetach [" + this + "]");

        super.onDetach();
    }

    // Each button gets weight 1 with MATCH_PARENT, so the listed controls share the holder width
    // evenly. SEEK_BAR has no case and adds nothing, because the seek bar comes from the base
    // layout.
    @SuppressLint("InflateParams")
    private void addControlView(LayoutInflater inflater, LinearLayout controlsLayout, PlaybackControl controlType) {
        AppLog.debug(logTag, "addPlaybackControlToLinearLayout - " + controlType);

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        buttonParams.gravity = Gravity.CENTER;
        buttonParams.weight = 1;

        switch (controlType) {
            case PLAY_PAUSE:
                // Inflated with a null parent, so the params set next are the button's only layout
                // params.
                playPauseButton = (ImageButton) inflater.inflate(R.layout.generic_view_play_pause_button, null, false);
                playPauseButton.setLayoutParams(buttonParams);
                // The transport buttons (play, stop, next, scan, previous) use
                // DebouncedClickListener, while shuffle, repeat, thumbs and favorite use plain
                // click listeners.
                playPauseButton.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        onPlayPauseClicked(v);
                    }
                });
                controlsLayout.addView(playPauseButton);
                break;
            case PLAY_STOP:
                playStopButton = (ImageButton) inflater.inflate(R.layout.generic_view_play_stop_button, null, false);
                playStopButton.setLayoutParams(buttonParams);
                playStopButton.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        onPlayStopClicked(v);
                    }
                });
                controlsLayout.addView(playStopButton);
                break;
            case NEXT_TRACK:
                nextTrackButton = (ImageButton) inflater.inflate(R.layout.generic_view_next_button, null, false);
                onControlViewUpdated(controlType, nextTrackButton);
                nextTrackButton.setLayoutParams(buttonParams);
                nextTrackButton.setOnClickListener(new DebouncedClickListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onDebouncedClick(View v) {
                        onNextClicked(v);
                    }
                });
                controlsLayout.addView(nextTrackButton);
                break;
            case SCAN:
                scanButton = (ImageButton) inflater.inflate(R.layout.generic_view_scan_button, null, false);
                scanButton.setLayoutParams(buttonParams);
                scanButton.setOnClickListener(new DebouncedClickListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onDebouncedClick(View v) {
                        onScanClicked(v);
                    }
                });
                controlsLayout.addView(scanButton);
                break;
            case PREVIOUS_TRACK:
                previousTrackButton = (ImageButton) inflater.inflate(R.layout.generic_view_previous_button, null, false);
                previousTrackButton.setLayoutParams(buttonParams);
                previousTrackButton.setOnClickListener(new DebouncedClickListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onDebouncedClick(View v) {
                        onPreviousClicked(v);
                    }
                });
                controlsLayout.addView(previousTrackButton);
                break;
            case SHUFFLE:
                shuffleButton = (ImageButton) inflater.inflate(R.layout.generic_view_shuffle_button, null, false);
                shuffleButton.setLayoutParams(buttonParams);
                shuffleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onShuffleClicked(v);
                    }
                });
                controlsLayout.addView(shuffleButton);
                break;
            case REPEAT:
                repeatButton = (ImageButton) inflater.inflate(R.layout.generic_view_repeat_button, null, false);
                repeatButton.setLayoutParams(buttonParams);
                repeatButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onRepeatClicked(v);
                    }
                });
                controlsLayout.addView(repeatButton);
                break;
            case THUMBS_UP:
                thumbsUpButton = (ImageButton) inflater.inflate(R.layout.generic_view_thumbs_up_button, null, false);
                thumbsUpButton.setLayoutParams(buttonParams);
                thumbsUpButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onThumbsUpClicked(v);
                    }
                });
                controlsLayout.addView(thumbsUpButton);
                break;
            case THUMBS_DOWN:
                thumbsDownButton = (ImageButton) inflater.inflate(R.layout.generic_view_thumbs_down_button, null, false);
                thumbsDownButton.setLayoutParams(buttonParams);
                thumbsDownButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onThumbsDownClicked(v);
                    }
                });
                controlsLayout.addView(thumbsDownButton);
                break;
            case FAVORITE:
                favoriteButton = (ImageButton) inflater.inflate(R.layout.generic_view_favorite_button, null, false);
                favoriteButton.setLayoutParams(buttonParams);
                favoriteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onFavoriteClicked(v);
                    }
                });
                controlsLayout.addView(favoriteButton);
                break;
        }
    }


    /* BroadcastReceiver's */
    private BroadcastReceiver playbackReceiver;

    // Set in onResume and cleared in onPause. The reconnect receiver uses it so it re-registers
    // listeners only on a resumed screen.
    private boolean resumed;

    // Makes notifyPlaybackStarted fire at most once per fragment instance, because nothing resets
    // it.
    private boolean startReported;

    private SpeakerCallbacks speakerCallbacks;

    /* Album Art */
    private RelativeLayout albumArtOverlayHolder;
    // Optional top overlay holding description or track info. Its visibility tracks
    // shouldShowOverlay on every control update.
    private View albumArtOverlayHolderTop;

    /**
     * Enables or disables the {@link SeekBar} depending on whether seeking is currently allowed.
     *
     * @param progressSeekBar the seekbar that will be used
     * @param progressBar     shown in place of the {@link SeekBar} when it is hidden
     * @param zoneLayout      zone associated with the current playback
     * @param audioSource     source of playback
     * @param position        elapsed time for playback
     * @param duration        total time for playback
     */
    protected void updateSeekControls(SeekBar progressSeekBar, ProgressBar progressBar, ZoneLayout zoneLayout, MusicService audioSource, long position, long duration) {
        // Runs on each matching progress callback. When command 391806 returns false, a
        // still-enabled seek bar is hidden and disabled. When it returns true, a disabled seek bar
        // is shown and enabled again, but only while the zone is active or prepared. The position
        // and duration arguments are not read.
        if (hasSeekBar()) {
            if (!(boolean) playbackController.dispatchCommand(391806, new Object[]{KEY})) {
                if (progressSeekBar.isEnabled()) {
                    progressSeekBar.setVisibility(View.INVISIBLE);
                    progressSeekBar.setEnabled(false);
                    updateSeekBarVisibility();
                }
            } else if (!progressSeekBar.isEnabled() && (playbackController.isActive(zoneLayout) || playbackController.isPrepared(zoneLayout))) {
                progressSeekBar.setVisibility(View.VISIBLE);
                progressSeekBar.setEnabled(true);
                updateSeekBarVisibility();
            }
        }
    }

    /* Track Data */
    private TextView descriptionView;

    /* Playback Controls */
    private final Map<String, ControlStateTask> pendingTasks = new LinkedHashMap<String, ControlStateTask>();
    // Each button field stays null unless its control is listed, and every update method checks
    // for null before using it.
    private ImageButton playPauseButton;
    private ImageButton playStopButton;
    private ImageButton nextTrackButton;
    private ImageButton scanButton;
    private ImageButton previousTrackButton;
    private ImageButton shuffleButton;
    private ImageButton repeatButton;
    private ImageButton thumbsUpButton;
    private ImageButton thumbsDownButton;
    private ImageButton favoriteButton;

    // time
    private TextView timeElapsedView;
    private TextView totalTimeView;
    private SeekBar progressSeekBar;
    private ProgressBar progressBar;

    // Shared failure path for next-track requests, reached from the player's fail event and from
    // PlaybackControlTask. It closes the dialog, shows a toast, restarts the blinking elapsed time
    // and reloads the controls.
    private void onEndOfPlaylistReached() {
        AppLog.warn(logTag, "onNextButtonClicked - End of Playlist (2)");
        dismissProgressDialog();
        Toast.makeText(getActivity().getApplicationContext(), R.string.Reached_the_end_of_the_playlist, Toast.LENGTH_SHORT).show();
        startTimeAnimation();
        refreshControls();
    }

    // Shared failure path for previous-track requests. It closes the dialog and reloads the
    // controls, without a toast.
    private void onPreviousTrackFailed() {
        AppLog.warn(logTag, "onPreviousButtonClicked - failed");
        dismissProgressDialog();
        refreshControls();
    }

    protected void onShuffleRequestStart() {}
    protected void onShuffleRequestFinish() {}

    protected void onNextTrackNotSkippable() {}
    protected void onPreviousTrackNotSkippable() {}

    // Registers the zone controller volume listener and the three player hooks for getZone, then
    // brings every view up to date before any callback arrives.
    @Override
    public void onResume() {
        AppLog.info(logTag, "onResume [" + this + "]");
        super.onResume();
        resumed = true;
        // Add Library listener
        zoneController.addVolumeListener(this);
        playbackController.addListener(this, getZone());
        playbackController.addStateCallback(this, getZone());
        playbackController.addUpdateListener(this, getZone());

        // The last flag is true exactly when the zone is active or prepared.
        if (playbackController.isActive(getZone()) || playbackController.isPrepared(getZone())) {
            updateNowPlayingViews(albumArtView, trackTitleView, trackArtistView, trackAlbumView, true);
        } else {
            updateNowPlayingViews(albumArtView, trackTitleView, trackArtistView, trackAlbumView, false);
        }

        updateFileFormatDescription();

        // The time display is seeded with getVolumeLimit as the position and getVolume as the
        // duration. For a limit of 100 and a level of 40, the elapsed text is 01:40, the total is
        // 00:40, and both bars get (int)(100 / 40 * 100) = 250.
        if (hasTimeDisplay()) {
            long volumeLimit = playbackController.getVolumeLimit(getZone());
            long volumeLevel = playbackController.getVolume(getZone());

            updateTimeDisplay(volumeLimit, volumeLevel);
        }

        refreshControls();

        updateSeekBarVisibility();

        // The elapsed time blinks when the zone is prepared or idle and stops blinking when it is
        // active.
        if (playbackController.isPrepared(getZone())) {
            startTimeAnimation();
        } else if (playbackController.isActive(getZone())) {
            stopTimeAnimation();
        } else {
            startTimeAnimation();
        }

        // The dialog closes here only when isAvailable returns true. Otherwise a dialog shown
        // before the pause stays up.
        if (playbackController.isAvailable(getZone())) {
            dismissProgressDialog();
        }
    }

    // Leaves the overlay holders untouched and only forwards the flag to updateNowPlayingViews as
    // its last argument.
    protected void setOverlayVisible(boolean visible) {
        updateNowPlayingViews(albumArtView, trackTitleView, trackArtistView, trackAlbumView, visible);
    }

    // When false, the overlay holder and time texts are hidden, the overlay fades do nothing, the
    // elapsed time never blinks, and updateTimeDisplay never auto-hides.
    protected boolean hasOverlay() {
        return true;
    }

    // With the default false, onArtworkReady ignores all artwork callbacks.
    protected boolean shouldUpdateAlbumArt() {
        return false;
    }

    protected boolean hasTimeDisplay() {
        return true;
    }

    protected boolean shouldRefreshAfterArt() {
        return false;
    }

    protected boolean isLiveStream() {
        return false;
    }

    // The value -1 marks no resource. onCreateView throws for a live stream that keeps it, and
    // updateTimeDisplay reads it only for live streams.
    protected int getLiveTotalTextResId() {
        return -1;
    }

    // Unregisters the reconnect receiver, clears resumed and removes every listener added in
    // onResume. It then cancels the running next or previous task and every pending
    // ControlStateTask, and releases the speaker callbacks.
    @Override
    public void onPause() {
        AppLog.info(logTag, "onPause [" + this + "]");
        super.onPause();
        localBroadcastManager.unregisterReceiver(playbackReceiver);
        resumed = false;
        // Remove library listeners
        zoneController.removeVolumeListener(this);
        playbackController.removeListener(this, getZone());
        playbackController.removeStateCallback(this, getZone());
        playbackController.removeUpdateListener(this, getZone());

        cancelControlTask();

        // Cancels each pending state task and then clears the map, so no cancelled entry remains
        // keyed by its control.
        for (ControlStateTask currentTask : pendingTasks.values()) {
            currentTask.cancel(true);
        }

        pendingTasks.clear();

        // Clear activity callbacks
        if (speakerCallbacks != null) {
            speakerCallbacks.unregisterCallbacks();
            speakerCallbacks = null;
        }
    }

    // Clearing the drawable drops the image reference while stopped. onResume passes albumArtView
    // to updateNowPlayingViews again.
    @CallSuper // if implementing this, must call super to clear ImageView
    @Override
    public void onStop() {
        super.onStop();

        // Ensure any leftover bitmap memory is cleared
        albumArtView.setImageDrawable(null);
    }

    /**
     * Clean up and reset state set by every {@link NowPlayingFragment}.
     */
    @CallSuper
    @Override
    public final void onDestroyView() {
        // Reverses the theming from onCreateView with the default color hooks and the plain up
        // indicator, then dismisses any dialog before handing off to onNowPlayingDestroyed.
        AppLog.info(logTag, "onDestroyView [" + this + "]");

        super.onDestroyView();

        Activity currentActivity = getActivity();

        if (currentActivity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) currentActivity).getSupportActionBar();

            if (actionBar != null) {
                actionBar.setHomeAsUpIndicator(getUpIndicatorResId());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    currentActivity.getWindow().setStatusBarColor(ContextCompat.getColor(getThemedContext(), getDefaultStatusBarColorResId()));
                }

                actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getThemedContext(), getDefaultActionBarColorResId())));
            }

            if (currentActivity instanceof PlayFiAppCompatActivityWithMasterVolume) {
                ((PlayFiAppCompatActivityWithMasterVolume) currentActivity).updateBackground(new ColorDrawable(ContextCompat.getColor(getThemedContext(), getDefaultActionBarColorResId())), false);
            }
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        onNowPlayingDestroyed();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(STATE_SHOW_OVERLAY_FOR_START, showOverlayForStart);
        outState.putBoolean(STATE_OVERLAY_IS_SHOWING, overlayShowing);

        // The dialog key is written only when a dialog object is held, and it records whether that
        // dialog is currently showing.
        if (progressDialog != null) {
            outState.putBoolean(STATE_PROGRESS_DIALOG_IS_SHOWING, progressDialog.isShowing());
        }

        saveViewState(outState);
    }

    // The player is asked through command 391809 only while the zone is active or prepared.
    // Otherwise seeking counts as unrestricted, so an idle zone with a seek bar still shows it.
    private boolean isSeekRestricted() {
        if (playbackController.isActive(getZone()) || playbackController.isPrepared(getZone())) {
            return (boolean) playbackController.dispatchCommand(391809,
                    new Object[]{KEY, getZone()});
        }

        return false;
    }

    // After each call, exactly one of the seek bar and the plain progress bar is visible. With an
    // overlay holder, the seek bar also requires overlayShowing. Without one, it requires only
    // hasSeekBar and no restriction.
    protected void updateSeekBarVisibility() {
        if (albumArtOverlayHolder != null) {
            if (overlayShowing && hasSeekBar() && !isSeekRestricted()) {
                progressSeekBar.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
            } else {
                progressSeekBar.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
            }
        } else {
            if (hasSeekBar() && !isSeekRestricted()) {
                progressSeekBar.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
            } else {
                progressSeekBar.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    // The first tap after start only clears showOverlayForStart and leaves the overlay shown.
    // Later taps toggle it, and taps during a fade are ignored. For example, starting shown: tap
    // one changes nothing, tap two hides, a tap mid-fade is dropped, and a tap after the fade
    // shows it again.
    protected void onAlbumArtClicked(View view) {
        if (albumArtOverlayHolder != null) {
            if (showOverlayForStart) {
                showOverlayForStart = false;
            } else if (overlayShowing && !overlayAnimating) {
                overlayShowing = false;
                hideOverlay();
            } else if (!overlayAnimating) {
                overlayShowing = true;
                showOverlay();
            }
        }
    }

    @SuppressLint("NewApi")
    private void showOverlay() {
        // Each view is set to alpha 0 and made visible before its fade starts, so it fades in from
        // transparent instead of appearing at full opacity first.
        if (albumArtOverlayHolder != null && hasOverlay()) {
            overlayAnimating = true;
            // Set state prior to alpha
            albumArtOverlayHolder.setAlpha(0f);
            albumArtOverlayHolder.setVisibility(View.VISIBLE);

            if (hasSeekBar() && !isSeekRestricted()) {
                progressSeekBar.setAlpha(0f);
                progressSeekBar.setVisibility(View.VISIBLE);
            }

            if (shouldShowOverlay() && !isOverlayForced() && albumArtOverlayHolderTop != null) {
                albumArtOverlayHolderTop.setAlpha(0f);
                albumArtOverlayHolderTop.setVisibility(View.VISIBLE);
            }

            // Only the holder's fade clears overlayAnimating. The seek bar and top-holder fades
            // use the same duration but do not gate taps.
            albumArtOverlayHolder.animate().alpha(1f).setDuration(animationDuration).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    overlayAnimating = false;
                }
            });

            if (hasSeekBar() && !isSeekRestricted()) {
                // setListener(null) replaces the listener the last hide fade left on this view's
                // animator, which would otherwise make the seek bar invisible again when this fade
                // ends.
                progressSeekBar.animate().alpha(1f).setDuration(animationDuration).setListener(null);
                // The plain bar fades out, then is hidden and set back to alpha 1, so later calls
                // to setVisibility alone show it fully opaque.
                progressBar.animate().alpha(0f).setDuration(animationDuration).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        progressBar.setVisibility(View.INVISIBLE);
                        progressBar.setAlpha(1f);
                    }
                });
            }

            if (shouldShowOverlay() && !isOverlayForced() && albumArtOverlayHolderTop != null) {
                albumArtOverlayHolderTop.animate().alpha(1f).setDuration(animationDuration).setListener(null);
            }
        }
    }

    @SuppressLint("NewApi")
    private void hideOverlay() {
        // Mirror of showOverlay. The plain progress bar is made visible at alpha 0 before fading
        // in, while the seek bar and holder fade out and are hidden when their fades end.
        if (albumArtOverlayHolder != null && hasOverlay()) {
            overlayAnimating = true;

            if (hasSeekBar() && !isSeekRestricted()) {
                progressBar.setAlpha(0f);
                progressBar.setVisibility(View.VISIBLE);
            }

            albumArtOverlayHolder.animate().alpha(0f).setDuration(animationDuration).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    // The holder is hidden only after the fade, so it stays on screen while its
                    // alpha falls.
                    albumArtOverlayHolder.setVisibility(View.INVISIBLE);

                    overlayAnimating = false;
                }
            });

            if (hasSeekBar() && !isSeekRestricted()) {
                progressBar.animate().alpha(1f).setDuration(animationDuration).setListener(null);
                progressSeekBar.animate().alpha(0f).setDuration(animationDuration).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        progressSeekBar.setVisibility(View.INVISIBLE);
                        // Alpha is reset so that updateSeekBarVisibility, which only sets
                        // visibility, later shows the seek bar fully opaque.
                        progressSeekBar.setAlpha(1f);
                    }
                });
            }

            if (shouldShowOverlay() && !isOverlayForced() && albumArtOverlayHolderTop != null) {
                albumArtOverlayHolderTop.animate().alpha(0f).setDuration(animationDuration).setListener(null);
            }
        }
    }

    // The top overlay and the description text need either the description hook or track info to
    // be on.
    private boolean shouldShowOverlay() {
        return isDescriptionEnabled() || isTrackInfoAvailable();
    }

    protected boolean isOverlayForced() {
        return false;
    }

    // Track info counts as available when the static ApplicationSingleton check reports the zone
    // playing a non-standard source.
    protected boolean isTrackInfoAvailable() {
        return ApplicationSingleton.isZonePlayingNonStandard(getZone());
    }

    // The text is dropped without effect when the overlay would not show or the layout has no
    // description view.
    protected void setDescription(CharSequence description) {
        if (shouldShowOverlay() && descriptionView != null) {
            descriptionView.setText(description);
        }
    }

    // Runs only when track info is available and the description hook is off. Bit depth, sample
    // rate and bit rate are each appended unless they equal -1. For example, format WAV at 24
    // bits, 96000 Hz and 2304000 bit/s gives "WAV - 24 bits / 96000 Hz - 2304 kbps".
    private void updateFileFormatDescription() {
        if (isTrackInfoAvailable() && !isDescriptionEnabled()) {
            MediaItem media = playbackController.getSession(getZone());

            if (media != null) {
                String fileSessionFormat = media.getFileFormat();
                int bitDepth = media.getBitDepth();

                if (bitDepth != -1) {
                    fileSessionFormat += " - " + bitDepth + " bits";
                }

                int sampleRate = media.getSampleRate();

                if (sampleRate != -1) {
                    fileSessionFormat += " / " + sampleRate + " Hz";
                }

                int bitRate = media.getBitRate();

                if (bitRate != -1) {
                    fileSessionFormat += " - " + (bitRate / 1000) + " kbps";
                }

                setDescription(fileSessionFormat);
            }
        }
    }

    // Pads to two digits, so 7 becomes "07" and 42 stays "42". Values of 100 or more keep all
    // their digits, and a negative such as -5 becomes "0-5".
    private static String formatTimeUnit(long timeUnit) {
        return (timeUnit >= 10) ? String.valueOf(timeUnit) : ("0" + String.valueOf(timeUnit));
    }


    @CallSuper
    protected void updateTimeDisplay(long position, long duration) {
        if (!userSeeking) {
            StringBuilder elapsedTime;
            StringBuilder totalTime;

            // Hours appear only above 3600. For 3725: 3725 / 3600 = 1, (3725 % 3600) / 60 = 2 and
            // 3725 % 60 = 5, giving "01:02:05". Exactly 3600 takes the minutes form and shows
            // "60:00".
            elapsedTime = (position > 3600) ?
                    new StringBuilder().append(formatTimeUnit(position / 3600)).append(":").append(formatTimeUnit(((position % 3600) / 60))).append(":").append(formatTimeUnit((position % 60))) :
                    new StringBuilder().append(formatTimeUnit(position / 60)).append(":").append(formatTimeUnit((position % 60)));

            // Live streams show the fixed text from getLiveTotalTextResId instead of a formatted
            // duration.
            totalTime = (isLiveStream()) ?
                    new StringBuilder(getResources().getString(getLiveTotalTextResId())) :
                        ((duration > 3600) ?
                                new StringBuilder().append(formatTimeUnit(duration / 3600)).append(":").append(formatTimeUnit(((duration % 3600) / 60))).append(":").append(formatTimeUnit((duration % 60))) :
                                new StringBuilder().append(formatTimeUnit(duration / 60)).append(":").append(formatTimeUnit((duration % 60))));


            timeElapsedView.setText(elapsedTime);
            totalTimeView.setText(totalTime);

            // The percent is truncated: 90 of 240 gives 37.5, which becomes 37. A zero duration
            // makes the float division return infinity or NaN, which the int cast turns into
            // Integer.MAX_VALUE or 0.
            int percent = (int) (((float) position / (float) duration) * 100.0);

            progressSeekBar.setProgress(percent);
            progressBar.setProgress(percent);

            // Each accepted update stops the blinking that startTimeAnimation began.
            timeElapsedView.clearAnimation();

            // Report playback start once
            if (position >= 2 && !startReported) {
                startReported = true;

                if (speakerCallbacks != null) {
                    speakerCallbacks.notifyPlaybackStarted();
                }
            }

            // Auto-hide happens only once: both flags are cleared first, so later updates skip
            // this branch and taps then toggle normally.
            if (showOverlayForStart && hasOverlay() && position >= 2) {
                showOverlayForStart = false;
                overlayShowing = false;

                if (albumArtOverlayHolder != null) {
                    hideOverlay();
                }
            }
        }
    }

    // Blinks the elapsed time between alpha 0.1 and 1 in 50 ms steps after a 1000 ms start offset,
    // reversing with no end. Any earlier animation is cleared first so restarts do not stack.
    // Nothing happens without an overlay.
    private void startTimeAnimation() {
        if (hasOverlay()) {
            timeElapsedView.clearAnimation();
            Animation animation = new AlphaAnimation(0.1f, 1);
            animation.setDuration(50);
            animation.setStartOffset(1000);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setRepeatCount(Animation.INFINITE);
            timeElapsedView.startAnimation(animation);
        }

    }

    // Clears the animation without checking hasOverlay. That is harmless when nothing is running.
    private void stopTimeAnimation() {
        timeElapsedView.clearAnimation();
    }

    @Override
    public final void onProgress(ZoneLayout zoneLayout, MusicService audioSource, long position, long duration) {
        // Progress for another zone or source, or arriving while the fragment is not visible, is
        // dropped before any view is touched.
        if (getAudioSource() == audioSource && getZone() == zoneLayout && isVisible()) {
            if (hasTimeDisplay()) {
                updateTimeDisplay(position, duration);
            }

            updateSeekControls(progressSeekBar, progressBar, zoneLayout, audioSource, position, duration);
        }
    }

    @Override
    public final void onEvent(ZoneLayout zoneLayout, MusicService audioSource, PlaybackEvent status) {
        // Only events for this zone are handled. A matching source gets the full handling, and a
        // NO_MEDIA source gets only the two failure cases below.
        if (getZone() == zoneLayout) {
            if (getAudioSource() == audioSource) {
                // Service Type Matches, we may need to update the UI
                boolean updateControls = true;

                AppLog.debug(logTag, "onSystemStateChanged - status: " + status + ", zoneEnum: " + zoneLayout + ", audioSourceEnum: " + audioSource);

                switch (status) {
                    case PLAY_STARTED:
                        dismissProgressDialog();
                        stopTimeAnimation();
                        updateNowPlayingViews(albumArtView, trackTitleView, trackArtistView, trackAlbumView, true);
                        updateFileFormatDescription();
                        updateSeekBarVisibility();
                        break;
                    case PAUSED:
                        startTimeAnimation();
                        break;
                    case EXTERNAL_PAUSE:
                        startTimeAnimation();
                        break;
                    case RESUMED:
                        stopTimeAnimation();
                        break;
                    case END_OF_TRACK:
                        Activity activity = getActivity();

                        // Shows the dialog while the zone is still prepared or active, or for one
                        // specific music service constant, treating the event as a move to a
                        // following track. Otherwise it only toasts the end of the playlist.
                        if (playbackController.isPrepared(getZone()) || playbackController.isActive(getZone())
                                || audioSource == MusicService.PANDORA_MEDIA) {
                            if (activity != null) {
                                showProgressDialog();
                            }
                        } else {
                            AppLog.warn(logTag, "onSystemStateChanged - End of Playlist (1)");
                            if (activity != null) {
                                Toast.makeText(activity.getApplicationContext(), R.string.Reached_the_end_of_the_playlist, Toast.LENGTH_SHORT).show();
                            }
                        }

                        break;
                    case EXTERNAL_NEXT_TRACK_REQUEST_START:
                        // allow progress dialog to be shown during previous track executions as well
                    case EXTERNAL_PREVIOUS_TRACK_REQUEST_START:
                        showProgressDialog();
                        break;
                    case EXTERNAL_NEXT_TRACK_REQUEST_FINISH_SUCCESS:
                        // allow dismissing progress dialog from previous track executions as well
                    case EXTERNAL_PREVIOUS_TRACK_REQUEST_FINISH_SUCCESS:
                        dismissProgressDialog();
                        break;
                    case EXTERNAL_NEXT_TRACK_REQUEST_FINISH_FAIL:
                        onEndOfPlaylistReached();
                        break;
                    case EXTERNAL_PREVIOUS_TRACK_REQUEST_FINISH_FAIL:
                        onPreviousTrackFailed();
                        break;
                    case EXTERNAL_SHUFFLE_REQUEST_START:
                        onShuffleRequestStart();
                        break;
                    case EXTERNAL_SHUFFLE_REQUEST_FINISH:
                        onShuffleRequestFinish();
                        break;
                    case EXTERNAL_CURRENT_TRACK_NOT_SKIPPABLE_TO_NEXT_TRACK:
                        onNextTrackNotSkippable();
                        break;
                    case EXTERNAL_CURRENT_TRACK_NOT_SKIPPABLE_TO_PREVIOUS_TRACK:
                        onPreviousTrackNotSkippable();
                        break;
                    case PLAYER_BUFFER_UNDERRUN:
                        // Buffer underruns skip the control refresh, so repeated underruns do not
                        // restart the state tasks.
                        updateControls = false;
                        break;
                    default:
                        updateControls = true;
                        break;
                }

                // Every other matching event, including those with their own case above, ends in
                // an animated control update, so state tasks keep the current alpha instead of
                // dimming.
                if (updateControls) {
                    updateControls(true);
                }

                onPlaybackStatusChanged(zoneLayout, audioSource, status);
            } else if (audioSource == MusicService.NO_MEDIA) {

                // With no media playing, only the two failure events are handled, through the same
                // paths used for the matching source.
                switch (status) {
                    case EXTERNAL_NEXT_TRACK_REQUEST_FINISH_FAIL:
                        onEndOfPlaylistReached();
                        break;
                    case EXTERNAL_PREVIOUS_TRACK_REQUEST_FINISH_FAIL:
                        onPreviousTrackFailed();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onArtworkReady(ZoneLayout zoneLayout, MusicService audioSource, Bitmap bitmap, boolean present) {
        // The zone, source and bitmap are not read. Only the present flag reaches
        // setOverlayVisible, and only when shouldUpdateAlbumArt is true.
        if (shouldUpdateAlbumArt()) {
            setOverlayVisible(present);

            if (shouldRefreshAfterArt()) {
                refreshControls();
            }
        }
    }
    @Override
    public void onControllerEvent(ControllerEvent controllerEvent, String reference, ZoneLayout zoneLayout) {
        // Pairing for this zone re-adds the three player listeners. Any other controller event is
        // logged or ignored.
        if (zoneLayout == getZone()) {
            switch (controllerEvent) {
                case STATE_PAIRED:
                    AppLog.debug(logTag, "stateChanged - STATE_PAIRED");

                    playbackController.addListener(this, getZone());
                    playbackController.addStateCallback(this, getZone());
                    playbackController.addUpdateListener(this, getZone());
                    break;
                case RECONNECT_STARTED:
                    AppLog.debug(logTag, "stateChanged - RECONNECT_STARTED");
                    break;
            }
        }
    }

    /**
     * Starts a {@link PlaybackControlTask} for the given control unless one is already running.
     *
     * @return true if a task was started
     */
    protected final boolean startControlTask(PlaybackControl type) {
        // Only one next or previous task runs at a time. controlTask is cleared in its
        // onPostExecute or by cancelControlTask.
        boolean started = false;

        if (controlTask == null) {
            controlTask = new PlaybackControlTask(type);
            controlTask.execute();
            started = true;
        }

        return started;
    }

    // Uses the same single-task guard as startControlTask. When getRepeatMode returns REPEAT_ONE,
    // it flags the task before execute, so its background step dispatches command 391813 instead
    // of calling resumePlayback.
    private boolean startNextTrack() {
        boolean started = false;

        if (controlTask == null) {
            PlaybackControl control = PlaybackControl.NEXT_TRACK;

            controlTask = new PlaybackControlTask(control);

            if (getRepeatMode() == RepeatMode.REPEAT_ONE) {
                controlTask.getMainHandler();
            }

            controlTask.execute();
            started = true;
        }

        return started;
    }

    // Returns true only when a task existed and its status was not FINISHED. In that case the task
    // is cancelled and the field cleared, so a new request can start.
    protected final boolean cancelControlTask() {
        boolean canceled = true;
        if (controlTask != null && controlTask.getStatus() != PriorityAsyncTask.Status.FINISHED) {
            controlTask.cancel(true);
            controlTask = null;
        } else {
            canceled = false;
        }

        return canceled;
    }

    // Null for any control not listed by getPlaybackControls.
    protected View getControlView(PlaybackControl type) {
        // SEEK_BAR maps to the seek bar from the base layout, and every other type maps to its
        // button field.
        View view = null;

        switch (type) {
            case PLAY_PAUSE:
                view = playPauseButton;
                break;
            case PLAY_STOP:
                view = playStopButton;
                break;
            case NEXT_TRACK:
                view = nextTrackButton;
                break;
            case SCAN:
                view = scanButton;
                break;
            case PREVIOUS_TRACK:
                view = previousTrackButton;
                break;
            case SHUFFLE:
                view = shuffleButton;
                break;
            case REPEAT:
                view = repeatButton;
                break;
            case THUMBS_UP:
                view = thumbsUpButton;
                break;
            case THUMBS_DOWN:
                view = thumbsDownButton;
                break;
            case FAVORITE:
                view = favoriteButton;
                break;
            case SEEK_BAR:
                view = progressSeekBar;
                break;
        }

        return view;
    }

    // The second argument reaches setControlState as its dimmed flag, so true draws the view at
    // half alpha whether or not it is enabled.
    protected void setControlEnabled(View view, boolean clickable, boolean enabled) {
        setControlState(view, clickable, enabled, true);
    }

    // Null views are skipped, so callers can pass a button that was never created. Alpha changes
    // only when withColor is true, while enabled is always applied.
    private void setControlState(View view, boolean dimmed, boolean enabled, boolean withColor) {
        if (view != null) {

            if (withColor) {
                view.setAlpha(dimmed ? .5f : 1f);
            }

            view.setEnabled(enabled);

        }
    }

    // There is one key per control type, so a new task for the same control replaces the previous
    // map entry. The replaced task is not cancelled and keeps running.
    private String getControlLookupId(PlaybackControl type) {
        return "getControlUpdateTaskLookupID-" + type;
    }

    // Control state updates
    private void updatePlayPauseSelection() {
        // Selected only while the zone is active. Prepared and idle zones both clear the
        // selection.
        if (playPauseButton != null) {

            if (playbackController.isActive(getZone())) {
                playPauseButton.setSelected(true);
            } else if (playbackController.isPrepared(getZone())) {
                playPauseButton.setSelected(false);
            } else {
                playPauseButton.setSelected(false);
            }

        }
    }

    private void updatePlayStopSelection() {
        if (playStopButton != null) {

            if (playbackController.isActive(getZone())) {
                playStopButton.setSelected(true);
            } else if (playbackController.isPrepared(getZone())) {
                playStopButton.setSelected(false);
            } else {
                playStopButton.setSelected(false);
            }

        }
    }


    // Drawable level 1 shows shuffle on and level 0 shows it off.
    private void updateShuffleImage() {
        if (shuffleButton != null) {
            if (isShuffleOn()) {
                shuffleButton.setImageLevel(1);
            } else {
                shuffleButton.setImageLevel(0);
            }
        }
    }

    // REPEAT_OFF maps to level 0, REPEAT_ONE to level 1, and any other mode falls to the default
    // case at level 2.
    private void updateRepeatImage() {
        if (repeatButton != null) {
            RepeatMode mode = getRepeatMode();

            if (mode == null) {
                throw new IllegalStateException("repeatMode() returned null while button is enabled.");
            } else {
                switch (mode) {
                    default:
                        repeatButton.setImageLevel(2);
                        break;
                    case REPEAT_ONE:
                        repeatButton.setImageLevel(1);
                        break;
                    case REPEAT_OFF:
                        repeatButton.setImageLevel(0);
                        break;
                }
            }
        }
    }

    // The tasks for next, previous, thumbs and favorite start first and finish later. The play,
    // stop, shuffle, repeat and scan visuals are set immediately, and the two visibility checks
    // come last.
    private void updateControls(boolean animate) {
        updateNextPreviousControls(animate);
        updateThumbsUpControl(animate);
        updateThumbsDownControl(animate);
        updateFavoriteControl(animate);

        updatePlayPauseSelection();
        updatePlayStopSelection();

        updateShuffleImage();
        updateRepeatImage();

        updateScanControl();

        hideTimeViewsWithoutOverlay();
        updateOverlayTopVisibility();
    }

    private void updateNextPreviousControls(boolean animate) {
        // For an idle zone, both buttons are dimmed and disabled at once with no task. Otherwise
        // each existing button gets a ControlStateTask that asks the player.
        if (!playbackController.isPrepared(getZone()) && !playbackController.isActive(getZone())) {
            setControlEnabled(nextTrackButton, true, false);
            setControlEnabled(previousTrackButton, true, false);
        } else {
            if (nextTrackButton != null) {
                ControlStateTask nextTask = new ControlStateTask(PlaybackControl.NEXT_TRACK, animate);
                pendingTasks.put(getControlLookupId(PlaybackControl.NEXT_TRACK), nextTask);
                nextTask.execute();
            }

            if (previousTrackButton != null) {
                ControlStateTask previousTask = new ControlStateTask(PlaybackControl.PREVIOUS_TRACK, animate);
                pendingTasks.put(getControlLookupId(PlaybackControl.PREVIOUS_TRACK), previousTask);
                previousTask.execute();
            }
        }
    }

    // When scan is available the button shows at full alpha and is enabled. When it is not, it
    // shows at half alpha and is disabled.
    private void updateScanControl() {
        if (scanButton != null) {
            boolean available = isScanAvailable();

            setControlEnabled(scanButton, !available, isScanAvailable());
        }
    }

    private void updateThumbsUpControl(boolean animate) {
        if (thumbsUpButton != null) {
            // With thumbs enabled, selection and enablement come from a task. Otherwise the button
            // is deselected and then dimmed and disabled.
            if (isThumbsEnabled()) {
                ControlStateTask thumbsTask = new ControlStateTask(PlaybackControl.THUMBS_UP, animate);
                pendingTasks.put(getControlLookupId(PlaybackControl.THUMBS_UP), thumbsTask);
                thumbsTask.execute();
            } else {
                thumbsUpButton.setSelected(false);
                setControlEnabled(thumbsUpButton, !isThumbsEnabled(), isThumbsEnabled());
            }
        }
    }

    private void updateThumbsDownControl(boolean animate) {
        if (thumbsDownButton != null) {
            if (isThumbsEnabled()) {
                ControlStateTask thumbsTask = new ControlStateTask(PlaybackControl.THUMBS_DOWN, animate);
                pendingTasks.put(getControlLookupId(PlaybackControl.THUMBS_DOWN), thumbsTask);
                thumbsTask.execute();
            } else {
                thumbsDownButton.setSelected(false);
                setControlEnabled(thumbsDownButton, !isThumbsEnabled(), isThumbsEnabled());
            }
        }
    }

    private void updateFavoriteControl(boolean animate) {
        // Favorite always goes through a task, which sets its selection from isFavoriteSelected
        // and leaves it enabled at full alpha.
        if (favoriteButton != null) {
            ControlStateTask favoriteTask = new ControlStateTask(PlaybackControl.FAVORITE, animate);
            pendingTasks.put(getControlLookupId(PlaybackControl.FAVORITE), favoriteTask);
            favoriteTask.execute();
        }
    }

    private void hideTimeViewsWithoutOverlay() {
        // Both time texts must exist. They are hidden only when the subclass has no overlay, and
        // nothing here makes them visible again.
        if (!hasOverlay() && (totalTimeView != null && timeElapsedView != null)) {
            timeElapsedView.setVisibility(View.INVISIBLE);
            totalTimeView.setVisibility(View.INVISIBLE);
        }
    }

    protected void updateOverlayTopVisibility() {
        if (albumArtOverlayHolderTop != null) {
            if (shouldShowOverlay()) {
                albumArtOverlayHolderTop.setVisibility(View.VISIBLE);
            } else {
                albumArtOverlayHolderTop.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The currently running next/previous {@link PlaybackControlTask}, if any.
     */
    private PlaybackControlTask controlTask;

    // Background restart used when play is pressed on a zone that is neither active nor prepared.
    // It shows the dialog, dispatches command 391810 with the zone, then re-adds the three
    // listeners on success or shows a failure toast.
    private class RestartPlayQueueTask extends PriorityAsyncTask<Void, Void, Boolean> {
        @Override
        protected int getPriority() {
            return 4;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @NonNull
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean restarted;

            restarted = ((Boolean) playbackController.dispatchCommand(391810,
                    new Object[]{KEY, getZone(), true}));

            return restarted;
        }

        @Override
        protected void onPostExecute(@NonNull Boolean restarted) {
            super.onPostExecute(restarted);

            dismissProgressDialog();

            AppLog.debug(NowPlayingFragment.this.getTag(), "restartPlayQueue - restarted: " + restarted);

            if (restarted) {
                playbackController.addListener(NowPlayingFragment.this, getZone());
                playbackController.addStateCallback(NowPlayingFragment.this, getZone());
                playbackController.addUpdateListener(NowPlayingFragment.this, getZone());
            } else {
                AppLog.warn(NowPlayingFragment.this.getTag(), "restartPlayQueue - FAILED!");
                Toast.makeText(getThemedContext(), R.string.Playback_Failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Runs one next or previous request in the background. While it runs, controlTask refers to it
    // and blocks new requests.
    private class PlaybackControlTask extends PriorityAsyncTask<Void, Void, Boolean> {
        private PlaybackControl controlType;
        private boolean repeatOne;

        /**
         * Initialization constructor.
         *
         * @param controlType associated with this object.
         */
        PlaybackControlTask(PlaybackControl controlType) {
            this.controlType = controlType;
        }

        /**
         * Sets the repeat {@link #repeatOne} flag to true
         */
        void getMainHandler() {
            // Must be called before execute, since doInBackground reads this flag.
            repeatOne = true;
        }

        /**
         * Called during the OnPreExecute phase of AsyncTask's completion
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Only next and previous show the dialog. It stays up until onPostExecute's failure
            // path or a player event dismisses it.
            switch (controlType) {
                case NEXT_TRACK:
                case PREVIOUS_TRACK:
                    showProgressDialog();
                    break;
                default:
                    break;
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = true;

            // NEXT_TRACK dispatches command 391813 in repeat-one mode and calls resumePlayback
            // otherwise. PREVIOUS_TRACK calls pausePlayback. Any other type returns true
            // untouched.
            switch (controlType) {
                case NEXT_TRACK:

                    if (repeatOne) {
                        success = (boolean) playbackController.dispatchCommand(391813,
                                new Object[]{KEY, playFiManager.getActiveZone()});
                    } else {

                        success = playbackController.resumePlayback(getZone());
                    }

                    break;
                case PREVIOUS_TRACK:
                    success = playbackController.pausePlayback(getZone());

                    break;
            }

            return success;
        }

        /**
         * Called after DoInBackground returns, will execute on the UI thread
         *
         * @param success result value of the background execution
         */
        @Override
        protected void onPostExecute(@NonNull Boolean success) {
            super.onPostExecute(success);

            // A false result goes to the matching failure handler. controlTask is cleared last, so
            // the next request is accepted only after this one has fully finished.
            switch (controlType) {
                case NEXT_TRACK:
                    if (!success) {
                        onEndOfPlaylistReached();
                    }
                    break;
                case PREVIOUS_TRACK:
                    if (!success) {
                        onPreviousTrackFailed();
                    }
                    break;
            }

            controlTask = null;
        }

        @Override
        protected int getPriority() {
            return 4;
        }
    }

    /**
     * Loads and applies the state of a {@link NowPlayingFragment.PlaybackControl} view.
     */
    private class ControlStateTask extends PriorityAsyncTask<Void, Void, Boolean> {
        /**
         * Loads one control's selection state in the background and then applies its selected,
         * dimmed and enabled states. Each instance is registered in pendingTasks under its
         * control's key until it finishes.
         */
        private final PlaybackControl controlType;
        private final boolean selected;

        /**
         * Constructor for ControlStateTask.
         *
         * @param controlType to update
         * @param selected    when true, the view's alpha is left unchanged while the state loads
         */
        ControlStateTask(PlaybackControl controlType, boolean selected) {
            this.controlType = controlType;
            this.selected = selected;
        }

        /**
         * Called during the OnPreExecute phase of AsyncTask's completion
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Disables the view immediately, and dims it to half alpha unless the animated flag
            // was passed as selected.
            View view = getControlView(controlType);

            setControlState(view, true, false, !selected);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean state;

            // NEXT_TRACK and PREVIOUS_TRACK invert the results of commands 391802 and 391803. The
            // thumbs and favorite cases call the subclass selection hooks from doInBackground.
            switch (controlType) {
                case NEXT_TRACK:
                    state = !(boolean) playbackController.dispatchCommand(391802,
                            new Object[]{KEY, playFiManager.getActiveZone(), true});
                    break;
                case PREVIOUS_TRACK:
                    state = !(boolean) playbackController.dispatchCommand(391803,
                            new Object[]{KEY, playFiManager.getActiveZone()});

                    break;
                case THUMBS_UP:
                    state = isThumbsUpSelected();
                    break;
                case THUMBS_DOWN:
                    state = isThumbsDownSelected();
                    break;
                case FAVORITE:
                    state = isFavoriteSelected();
                    break;
                default:
                    state = false;
                    break;
            }

            return state;
        }

        /**
         * Called after DoInBackground returns, will execute on the UI thread
         *
         * @param success result value of the background execution
         */
        @Override
        protected void onPostExecute(@NonNull Boolean success) {
            super.onPostExecute(success);

            // Removes its map entry first, so a cancelled task is the only kind that pauses leave
            // behind for onPause to clear.
            pendingTasks.remove(getControlLookupId(controlType));

            View view = null;
            boolean enabled = true;
            boolean clickable = false;

            // NEXT_TRACK with true and isControlEnabled true gives selected, half alpha and
            // enabled. With false, the button is unselected, full alpha and enabled. Thumbs with
            // isControlEnabled false gives half alpha and disabled. Favorite always ends full
            // alpha and enabled, selected per its hook.
            switch (controlType) {
                case NEXT_TRACK:
                    view = nextTrackButton;
                    clickable = success;

                    if (clickable) {
                        enabled = isControlEnabled(controlType);
                    }
                    break;
                case PREVIOUS_TRACK:
                    view = previousTrackButton;
                    clickable = success;

                    if (clickable) {
                        enabled = isControlEnabled(controlType);
                    }
                    break;
                case THUMBS_UP:
                    view = thumbsUpButton;
                    enabled = isControlEnabled(controlType);

                    clickable = !enabled;
                    break;
                case THUMBS_DOWN:
                    view = thumbsDownButton;
                    enabled = isControlEnabled(controlType);

                    clickable = !enabled;
                    break;
                case FAVORITE:
                    view = favoriteButton;
                    break;

            }

            if (view != null) {
                view.setSelected(success);
            }

            setControlEnabled(view, clickable, enabled);
        }

        @Override
        protected int getPriority() {
            // Priority 5, against 4 for the restart and transport tasks. How PriorityAsyncTask
            // orders these values is decided there.
            return 5;
        }
    }
}
