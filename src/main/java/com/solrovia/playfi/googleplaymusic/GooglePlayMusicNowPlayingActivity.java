/*
 * Drives the now-playing screen for the Google Play Music source on the active zone. It shows
 * track text, album art, elapsed and total time, a seek bar and transport, shuffle and repeat
 * buttons. onCreate looks up the views, reads the current track and starts a PollingThread whose
 * messages reach ControlsUpdateHandler on the UI thread; each accepted message runs
 * updatePlaybackState to refresh the screen or close it at the end of the playlist. Track-changing
 * actions run on worker threads behind a blocking progress dialog, which a later poll dismisses
 * once playback is seen. A shared now-playing counter lets a resumed screen finish itself when a
 * newer one was created, and polling is stopped in onPause and onDestroy and started again in
 * onResume.
 */
package com.solrovia.playfi.googleplaymusic;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.PlayFiAppCompatActivityWithMasterVolume;
import com.solrovia.playfi.PlayFiSeekBar;
import com.solrovia.playfi.PollingThread;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayAlbum;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayArtist;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayMusicManager;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayTrack;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.List;
import org.apache.commons.lang3.StringUtils;

public class GooglePlayMusicNowPlayingActivity extends PlayFiAppCompatActivityWithMasterVolume {

    private GooglePlayMusicManager googlePlayManager;
    private ApplicationSingleton applicationSingleton;
    private final PlayerManager playbackSourceHelper = PlayerManager.getInstance();
    /**
     * The track last shown; each poll compares its ID with the manager's current track and
     * refreshes the text only when they differ.
     */
    private GooglePlayTrack currentTrack;
    private ControlsUpdateHandler controlsUpdateHandler;

    /**
     * Created in onCreate and onResume and nulled in onPause and onDestroy, so a null value means
     * no polling is running.
     */
    private PollingThread controlsUpdaterThread;

    /**
     * Created lazily by showProgressDialog and set back to null on dismissal, so each show after a
     * dismissal builds a new dialog.
     */
    private ProgressDialog progressDialog;

    private TextView trackTitleTextView, trackArtistTextView, trackAlbumTextView;
    private ImageView albumArtImageView;

    /**
     * Compared by reference with the bitmap the player returns, so a new object with the same
     * pixels still counts as a change.
     */
    private Bitmap albumArtBitmap;
    /**
     * Set by updateAlbumArt when the art differs or is missing, and cleared by updatePlaybackState
     * once playback is confirmed. While it stays true, every poll sets the image again.
     */
    private boolean albumArtChanged;
    /**
     * Resolved from the theme in loadNowPlayingArtAttribute, which must run before the first
     * updateAlbumArt.
     */
    private int defaultArtResId;

    /**
     * Both lists are read once in onCreate and searched by name for the go-to-artist and
     * go-to-album menu items, so later changes in the manager are not seen here.
     */
    private List<GooglePlayArtist> artists;
    private List<GooglePlayAlbum> albums;

    private ImageButton playPauseButton;
    private ImageButton forwardButton;
    private ImageButton previousButton;
    private ImageButton repeatButton;
    private ImageButton shuffleButton;
    private RelativeLayout albumArtOverlayHolder;
    private TextView timeElapsedTextView;
    private TextView totalTimeTextView;
    private SeekBar progressSeekBar;
    /**
     * Used as the log tag for most messages of this screen.
     */
    private final String packageName = "com.solrovia.playfi";
    private final String logTagPrefix = "GooglePlayMusicNowPlayingActivity - ";
    private StringBuilder elapsedTimeBuilder = new StringBuilder("0:00");
    private StringBuilder totalTimeBuilder = new StringBuilder("0:00");
    /**
     * True while the user drags the seek bar; updatePlaybackState then leaves the time display
     * alone so the poll does not move the thumb under the finger.
     */
    private boolean isSeekTracking = false;
    /**
     * Last position reported by the seek bar. It is read when the drag ends, because
     * onStopTrackingTouch gets no progress value.
     */
    private int seekProgress = 0;
    /**
     * Tracks whether the overlay is meant to be shown. The album art click handler uses it to
     * decide between fading the overlay in and out.
     */
    private boolean overlayVisible;
    private boolean skipNextOverlayClick; //ignore overlay click the first time because we want it to stay visible when the user enters the screen

    private boolean returnedFromActivity; //set when a child activity returns with result code 674 or 675

    private AddToPlaylistHelper playlistDialogHelper;

    /**
     * Cleared in onPause, onStop and onDestroy so poll messages already queued are ignored, and
     * read in onResume to tell a first resume from a later one.
     */
    private boolean isResumed;

    // now-playing counter value when this screen was created
    private int sessionStartCount;

    /**
     * Created while the activity is constructed, so it is bound to the main thread's looper and
     * dismissal runs there even when requested from a worker thread.
     */
    private DialogDismissHandler dialogDismissHandler = new DialogDismissHandler(this);

    /**
     * Lets worker threads report the end of the playlist; the handler then shows the toast and
     * finishes the activity on the main thread.
     */
    private PlaylistEndHandler playlistEndHandler = new PlaylistEndHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {

        AppLog.debug(packageName, logTagPrefix + "onCreate()");

        // The increment happens before the snapshot, so sessionStartCount includes this screen.
        // Any later screen raises the counter above it, and onResume uses that to close this one.
        ConnectionStateManager.getInstance().incrementNowPlayingCounter();
        sessionStartCount = ConnectionStateManager.getInstance().getNowPlayingCounter();

        super.onCreate(savedInstanceState);

        applicationSingleton = ApplicationSingleton.getInstance();
        googlePlayManager = GooglePlayMusicManager.getInstance();

        controlsUpdateHandler = new ControlsUpdateHandler(this);

        returnedFromActivity = false;

        overlayVisible = false;

        // The layout must be set before any of the findViewById calls below, or they would all
        // return null.
        setContentView(R.layout.googleplaymusic_activity_now_playing);

        currentTrack = googlePlayManager.getCurrentTrack();

        setupActionBar();

        // Loads the default art id before updateAlbumArt can fall back to it.
        loadNowPlayingArtAttribute();

        startSpeakerSearch();

        findTrackTextViews();
        updateTrackInfo();

        updateAlbumArt();
        onPermissionsGranted();
        updateTimeDisplay();

        isResumed = true;

        // Blocks the screen with a spinner while there is no active subscription or the player is
        // not available for the active zone. A later poll dismisses it once playback with a
        // current item is seen.
        if (!googlePlayManager.hasActiveSubscription() || !PlayerManager.getInstance().isAvailable(applicationSingleton.getActiveZone())) {
            showProgressDialog();
        }

        //show overlay initially, but if it fades away overlayVisible will not be true, so we track that state
        overlayVisible = true;
        skipNextOverlayClick = true; //set to skip initial click so that overlay will remain visible as intended

        albums = googlePlayManager.getAllAlbums();
        artists = googlePlayManager.getAllArtists();

        // Polling starts last, after every view used by updatePlaybackState has been looked up.
        controlsUpdaterThread = new PollingThread(controlsUpdateHandler, 1000, "GooglePlayControlsUpdaterThread");
        controlsUpdaterThread.start();
    }

    /**
     * Looks up the album art view and the transport, shuffle and repeat buttons, attaches their
     * click listeners and sets their initial state. onConfigurationChanged calls it again, so it
     * must be safe to run twice on the same views.
     */
    private void startSpeakerSearch(){

        // Album Art
        albumArtImageView = (ImageView) findViewById(R.id.albumArtImageView);

        // Play/Pause
        playPauseButton = (ImageButton)findViewById(R.id.playPauseImageButton);

        // When the zone is neither playing nor paused, the button keeps whatever selected state it
        // already has.
        if(playbackSourceHelper.isPlaying(applicationSingleton.getActiveZone()))
            playPauseButton.setSelected(true);
        else if (playbackSourceHelper.isPaused(applicationSingleton.getActiveZone())) {
            playPauseButton.setSelected(false);
        }

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AppLog.info(packageName, logTagPrefix + "play/pause pressed...");

                // Check current state
                if(playbackSourceHelper.isPlaying(applicationSingleton.getActiveZone())) {
                    AppLog.info(packageName, logTagPrefix + "currently playing so, sending pause...");
                    playbackSourceHelper.pause(applicationSingleton.getActiveZone());
                }
                else if(playbackSourceHelper.isPaused(applicationSingleton.getActiveZone())){
                    AppLog.info(packageName, logTagPrefix + "currently paused so, sending resume...");
                    playbackSourceHelper.resume(applicationSingleton.getActiveZone());
                }
                else {
                    // Neither playing nor paused: pressing play tries to start the next track
                    // instead of resuming.
                    AppLog.info(packageName, logTagPrefix + "========== currently in neither playing not pause state...");
                    showProgressDialog();
                    // skipToNextTrack runs off the UI thread. On failure the end-of-playlist
                    // message is posted through the handler, so the toast and finish happen on the
                    // main thread.
                    new Thread(new Runnable(){

                        @Override
                        public void run(){
                            //No next track could be played, so report the end of the playlist
                            if(! playbackSourceHelper.skipToNextTrack(applicationSingleton.getActiveZone())){

                                AppLog.error("temp4", "End of Playlist (6)");
                                playbackSourceHelper.pause(applicationSingleton.getActiveZone());
                                playlistEndHandler.sendEmptyMessage(0);
                            }

                        }

                    }).start();
                }

            }

        });

        // Forward
        forwardButton = (ImageButton)findViewById(R.id.forwardImageButton);
        // Forward shows the spinner and skips on a worker thread. The spinner stays until a poll
        // sees playback or the end-of-playlist handler finishes the screen.
        forwardButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                showProgressDialog();
                new Thread(new Runnable(){

                    @Override
                    public void run(){
                        //No next track could be played, so report the end of the playlist
                        if(! playbackSourceHelper.skipToNextTrack(applicationSingleton.getActiveZone())){

                            AppLog.error("temp4", "End of Playlist (5)");
                            playbackSourceHelper.pause(applicationSingleton.getActiveZone());
                            playlistEndHandler.sendEmptyMessage(0);
                        }

                    }

                }).start();

            }

        });

        // Previous
        previousButton = (ImageButton)findViewById(R.id.previousImageButton);
        // Previous shows the spinner and calls pausePlayback on a worker thread.
        previousButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                showProgressDialog();

                new Thread(new Runnable(){

                    @Override
                    public void run(){
                        // The result of pausePlayback is not checked. Only a poll that sees
                        // playback started dismisses the dialog.
                        playbackSourceHelper.pausePlayback(applicationSingleton.getActiveZone());
                    }

                }).start();

            }

        });

        shuffleButton = (ImageButton) findViewById(R.id.shuffleImageButton);
        // Passes the negation of the manager's isLoading() to setOfflineMode, then redraws the
        // icons from the manager's state.
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googlePlayManager.setOfflineMode(!googlePlayManager.isLoading());
                updateShuffleButton();
            }
        });

        // Initial shuffle icon. This branch does not touch the repeat icon, so updateRepeatButton
        // is called separately at the end of this method.
        if (googlePlayManager.isLoading()) {
            shuffleButton.setImageResource(R.drawable.googleplaymusic_now_playing_shuffle_down);
        } else {
            shuffleButton.setImageResource(R.drawable.googleplaymusic_now_playing_shuffle_up);
        }

        repeatButton = (ImageButton) findViewById(R.id.repeatImageButton);
        // Calls the manager's reset, then refreshes both icons, since updateShuffleButton also
        // runs updateRepeatButton.
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googlePlayManager.reset();
                updateShuffleButton();
            }
        });

        updateRepeatButton();

    }

    /**
     * Looks up the overlay holder, the time labels and the seek bar, attaches the album art click
     * listener when the overlay exists, and maps seek bar drags to seek or skip calls on the
     * player.
     */
    private void onPermissionsGranted() {

        // Player Status
        albumArtOverlayHolder = (RelativeLayout)findViewById(R.id.albumArtOverlayHolder);
        timeElapsedTextView = (TextView)findViewById(R.id.timeElapsedTextView);
        totalTimeTextView = (TextView)findViewById(R.id.totalTimeTextView);

        // Album Art click to show overlay
        if(albumArtOverlayHolder != null){
            // The album art click listener is only attached when the layout has an overlay holder
            // to show and hide.
            onPermissionsDenied();
        }

        // Progress Bar listener
        progressSeekBar = (SeekBar) findViewById(R.id.progressSeekBar);
        // The layout's seek bar must be a PlayFiSeekBar, or this cast throws ClassCastException.
        if(progressSeekBar != null){
            ((PlayFiSeekBar)progressSeekBar).initialize();
        }
        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                float progress = seekProgress;
                // Read at release time so the scale uses the current track's duration.
                int totalTime = playbackSourceHelper.getDuration(applicationSingleton.getActiveZone());
                // seekProgress holds the bar position from 0 to 100, so this scales it into the
                // units getDuration returns. For example, progress 50 with a total of 200 gives
                // 100.
                int millisecondsToSend = (int)((progress * 0.01) * totalTime);

                // Seeking to the very end skips to the next track instead
                if(millisecondsToSend > (totalTime - 10)){

                    showProgressDialog();
                    new Thread(new Runnable(){

                        @Override
                        public void run(){
                            //No next track could be played, so report the end of the playlist
                            if(! playbackSourceHelper.skipToNextTrack(applicationSingleton.getActiveZone())){

                                playlistEndHandler.sendEmptyMessage(0);
                            }

                        }

                    }).start();
                }
                else{

                    //Seek to the position
                    playbackSourceHelper.seekTo(millisecondsToSend, applicationSingleton.getActiveZone());
                }

                // Cleared only after the seek or skip has been issued, so polls resume updating
                // the bar from then on.
                isSeekTracking = false;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isSeekTracking = true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                seekProgress = progress;
            }

        });
    }

    /**
     * Attaches the album art click handler that toggles the overlay, using skipNextOverlayClick
     * and overlayVisible.
     */
    private void onPermissionsDenied(){

        // Album Art click to show overlay
        if(albumArtImageView != null){
            albumArtImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AppLog.debug(packageName, logTagPrefix + "album art was clicked!");

                    //ignore this click the first time on purpose because the overlay is visible when arriving at the screen and should stay. It is ignored only once, the first time.
                    if (skipNextOverlayClick) {
                        skipNextOverlayClick = false;
                    }
                    else if (overlayVisible) {
                        overlayVisible = false;
                        hideAlbumArtOverlay();
                    }
                    else{
                        overlayVisible = true;
                        onRationaleDeclined();
                    }
                }
            });
        }
    }

    /**
     * Fades in the gray overlay and the dimmed seek bar. The overlay becomes VISIBLE only when its
     * fade-in ends.
     */
    private void onRationaleDeclined() {

        // Setup animation to show gray overlay
        Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                albumArtOverlayHolder.setVisibility(View.VISIBLE);
            }
        });

        // Setup animation to show seek bar
        Animation fadeInDimmedAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in_dimmed);
        fadeInDimmedAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Enabled again at the end in case a fade-out that disabled it finished after the
                // enable below.
                progressSeekBar.setEnabled(true);
            }
        });

        // Animate to show overlay and progress
        progressSeekBar.setEnabled(true);
        progressSeekBar.startAnimation(fadeInDimmedAnimation);
        albumArtOverlayHolder.startAnimation(fadeInAnimation);
    }

    /**
     * Fades out the overlay and the dimmed seek bar. At the end the overlay becomes INVISIBLE, so
     * it keeps its layout space, and the seek bar is disabled so it cannot be dragged while
     * hidden.
     */
    private void hideAlbumArtOverlay() {

        // Specify animation to hide gray overlay
        Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                albumArtOverlayHolder.setVisibility(View.INVISIBLE);
            }
        });

        // Specify animation to hide seek bar
        Animation fadeOutDimmedAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out_dimmed);
        fadeOutDimmedAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                progressSeekBar.setEnabled(false);
            }
        });

        // Run animations to hide elements
        progressSeekBar.startAnimation(fadeOutDimmedAnimation);
        albumArtOverlayHolder.startAnimation(fadeOutAnimation);

    }

    /**
     * Picks the shuffle icon from isLoading(), then refreshes the repeat icon too, so callers get
     * both icons in step.
     */
    private void updateShuffleButton() {
        if (googlePlayManager.isLoading()) {
            shuffleButton.setImageResource(R.drawable.googleplaymusic_now_playing_shuffle_down);
        } else {
            shuffleButton.setImageResource(R.drawable.googleplaymusic_now_playing_shuffle_up);
        }

        updateRepeatButton();
    }

    private void updateRepeatButton() {
        // REPEAT_OFF and REPEAT_ONE have their own icons; every other value of the controller
        // shows the repeat-all icon.
        switch (googlePlayManager.getPlaybackController()) {
            case REPEAT_OFF:
                repeatButton.setImageResource(R.drawable.googleplaymusic_now_playing_repeat_none);
                break;
            case REPEAT_ONE:
                repeatButton.setImageResource(R.drawable.googleplaymusic_now_playing_repeat_one);
                break;
            default:
                repeatButton.setImageResource(R.drawable.googleplaymusic_now_playing_repeat_all);
                break;
        }
    }

    private void findTrackTextViews() {
        trackTitleTextView = (TextView) findViewById(R.id.trackTitleText);
        trackArtistTextView = (TextView) findViewById(R.id.trackArtistText);
        trackAlbumTextView = (TextView) findViewById(R.id.trackAlbumText);
    }

    // ================================
    // Progress Dialog Handling
    // ================================
    private void showProgressDialog() {
        // The dialog is built only once until dismissProgressDialog clears the field. It is not
        // cancelable, and its key listener returns true for back and search, which consumes those
        // keys while it shows.
        if(progressDialog == null){

            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.Please_Wait));
            progressDialog.setCancelable(false);

            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                    // Consume the back and search keys while waiting
                    return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH;
                }
            });
        }

        // Posted through runOnUiThread so callers on other threads, such as the playlist helper's
        // progress callback, can ask for the spinner.
        runOnUiThread(new Runnable() {

            public void run() {

                progressDialog.show();
            }

        });


    }

    /**
     * Goes through the handler so the dismissal runs on the main thread whatever thread asks for
     * it.
     */
    private void requestDialogDismiss() {
        dialogDismissHandler.sendEmptyMessage(0);
    }

    private void dismissProgressDialog(Message msg) {
        if (progressDialog != null) {
            // Window operations can throw IllegalArgumentException when the dialog's window is no
            // longer attached; that case is swallowed, and the field is still cleared.
            try {
                progressDialog.hide();
                progressDialog.cancel();
                progressDialog.dismiss();
            } catch (IllegalArgumentException ignore) {
            }
            progressDialog = null;
        }
    }

    static class DialogDismissHandler extends Handler
    {
        /**
         * Weak reference, so a pending message does not keep a finished activity in memory; once
         * it has been collected the message is dropped.
         */
        private final WeakReference<GooglePlayMusicNowPlayingActivity> activityRef;

        DialogDismissHandler(GooglePlayMusicNowPlayingActivity activityRef) {
            super();
            this.activityRef = new WeakReference<GooglePlayMusicNowPlayingActivity>(activityRef);
        }

        @Override
        public void handleMessage(Message msg) {
            GooglePlayMusicNowPlayingActivity activity = activityRef.get();
            if (activity != null) {
                activity.dismissProgressDialog(msg);
            }

        }
    }

    // ========================
    // UI Update
    // ========================
    private void updateTrackInfo() {

        // Looked up again here so the method works whatever view lookups ran before it.
        trackTitleTextView = (TextView) findViewById(R.id.trackTitleText);
        trackArtistTextView = (TextView) findViewById(R.id.trackArtistText);
        trackAlbumTextView = (TextView) findViewById(R.id.trackAlbumText);

        final GooglePlayTrack track = GooglePlayMusicManager.getInstance().getCurrentTrack();

        if(track != null) {
            trackTitleTextView.setText(track.getTrackName());

            // When the layout has no album view, the artist view shows "artist - album". For
            // example, artist "A" and album "B" give "A - B", an album alone gives "B", and an
            // artist alone gives "A".
            if (trackAlbumTextView == null) {

                // No album view in this layout: show "artist - album" in the artist view
                String artistAlbumText = "";

                if (track != null) {
                    if (track.getArtistNameForCurrentTrack() != null && !StringUtils.isEmpty(track.getArtistNameForCurrentTrack()))
                        artistAlbumText = track.getArtistNameForCurrentTrack();

                    if (track.getAlbumNameForCurrentTrack() != null && !StringUtils.isEmpty(track.getAlbumNameForCurrentTrack())) {
                        if (!StringUtils.isEmpty(artistAlbumText))
                            artistAlbumText += " - ";

                        artistAlbumText += track.getAlbumNameForCurrentTrack();
                    }
                }

                trackArtistTextView.setText(artistAlbumText);
                // Selecting the view is what lets a TextView with marquee ellipsizing scroll a
                // long combined text.
                trackArtistTextView.setSelected(true);

            } else {
                trackArtistTextView.setText(track.getArtistNameForCurrentTrack());
                trackAlbumTextView.setText(track.getAlbumNameForCurrentTrack());
            }
        }
        else if (!isFinishing()){

            AppLog.error(packageName, logTagPrefix + "End of Playlist (3)");
            Toast.makeText(getApplicationContext(), R.string.Reached_the_end_of_the_playlist, Toast.LENGTH_SHORT).show();
            finish();
        }


    }

    /**
     * Fetches the art for the active zone only when a track is current. It applies it when the
     * bitmap reference changed or is null, and falls back to the theme's default art when there is
     * no bitmap.
     */
    private void updateAlbumArt() {
        if(GooglePlayMusicManager.getInstance().getCurrentTrack() != null)
        {
            Bitmap tempAlbumArtBitmap = playbackSourceHelper.getAlbumArt(false, applicationSingleton.getActiveZone());
            if(tempAlbumArtBitmap != albumArtBitmap){
                albumArtChanged = true;
                albumArtBitmap = tempAlbumArtBitmap;
            }
            else if(tempAlbumArtBitmap == null){
                albumArtChanged = true;
            }

            if(albumArtChanged){
                if (albumArtBitmap != null) {
                    try {
                        albumArtImageView.setImageBitmap(albumArtBitmap);
                    } catch (NullPointerException e) {
                        AppLog.error("com.solrovia.playfi", logTagPrefix + "NullPointerException when dealing with Album Art (Possible Corruption!) - Using Default Album Art!", e);
                        albumArtImageView.setImageResource(defaultArtResId);
                    }
                } else {

                    albumArtImageView.setImageResource(defaultArtResId);
                }
            }
        }
    }

    /**
     * Pads a minute or second count to two digits: 5 gives "05" and 42 gives "42".
     */
    private static String formatTime(int timeNumber)
    {
        if(timeNumber >= 10)
        {
            return String.valueOf(timeNumber);
        } else
        {
            return "0" + String.valueOf(timeNumber);
        }
    }

    private void updateTimeDisplay() {

        // Get times as seconds
        int elapsedSeekTime = playbackSourceHelper.getElapsedTime(applicationSingleton.getActiveZone());
        int totalSeekTime = playbackSourceHelper.getDuration(applicationSingleton.getActiveZone());

        // Format times if over one hour
        if(elapsedSeekTime > 3600){
            // Example: 3725 gives 3725 / 3600 = 1, (125 / 60) = 2 as "02" and 3725 % 60 = 5 as
            // "05", so "1:02:05". Exactly 3600 falls to the else branch and shows "60:00".
            elapsedTimeBuilder = new StringBuilder().append(elapsedSeekTime / 3600).append(":").append(formatTime((elapsedSeekTime % 3600) / 60)).append(":").append(formatTime(elapsedSeekTime % 60));
        }
        else{
            // Example: 75 gives 75 / 60 = 1 and 75 % 60 = 15, so "1:15". Minutes are not padded.
            elapsedTimeBuilder = new StringBuilder().append(elapsedSeekTime / 60).append(":").append(formatTime(elapsedSeekTime % 60));
        }

        if(totalSeekTime > 3600){
            totalTimeBuilder = new StringBuilder().append(totalSeekTime / 3600).append(":").append(formatTime((totalSeekTime % 3600) / 60)).append(":").append(formatTime(totalSeekTime % 60));
        }
        else{
            totalTimeBuilder = new StringBuilder().append(totalSeekTime / 60).append(":").append(formatTime(totalSeekTime % 60));
        }

        // Update TextViews
        timeElapsedTextView.setText(elapsedTimeBuilder);
        totalTimeTextView.setText(totalTimeBuilder);
        // Percentage of the track played: 30 of 120 gives 25. With a total of 0 and elapsed 0 the
        // division is NaN, which the int cast turns into 0.
        progressSeekBar.setProgress((int)( ( (float)elapsedSeekTime / (float)totalSeekTime) * 100.0));

    }

    /**
     * Receives the polling thread's messages on the main thread and hands them to
     * handleControlsUpdate while the activity is still reachable.
     */
    static private class ControlsUpdateHandler extends Handler {

        private final WeakReference<GooglePlayMusicNowPlayingActivity> activityRef;

        private ControlsUpdateHandler(GooglePlayMusicNowPlayingActivity activityRef) {
            super();
            this.activityRef = new WeakReference<GooglePlayMusicNowPlayingActivity>(activityRef);
        }

        @Override
        public void handleMessage(Message msg) {
            GooglePlayMusicNowPlayingActivity activity = activityRef.get();
            if (activity != null) {
                activity.handleControlsUpdate(msg);
            }

        }
    }

    /**
     * Runs on the main thread via PlaylistEndHandler after a worker thread could not skip to a
     * next track.
     */
    private void handleEndOfPlaylist(Message msg){

        AppLog.error("temp4", "End of Playlist (4)");
        Toast.makeText(getApplicationContext(), R.string.Reached_the_end_of_the_playlist, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Runs on each accepted poll. The first three branches close the screen when playback has
     * ended. Otherwise it dismisses the spinner once playback is confirmed, refreshes the track
     * text and art, the play/pause and shuffle/repeat icons, and the times unless the user is
     * dragging.
     */
    private void updatePlaybackState() {

        // Check that we have an initialized player handler
        if(playbackSourceHelper == null && !isFinishing()){
            finish();
        }
        else if(currentTrack == null && !isFinishing()){

            AppLog.error("temp4", "End of Playlist (1)");
            // Done playing, get out of here
            Toast.makeText(getApplicationContext(), R.string.Reached_the_end_of_the_playlist, Toast.LENGTH_SHORT).show();
            finish();
        }
        else if (GooglePlayMusicManager.getInstance().getCurrentTrack() == null && !isFinishing()) {

            //Only report the end of the playlist while paired
            AppLog.error("temp4", "End of Playlist (2). Are we paired? " + PlayFiController.getInstance().isPaired(ApplicationSingleton.getInstance().getActiveZone()));
            // When not paired the screen stays open and this poll ends without updating the
            // controls.
            if (PlayFiController.getInstance().isPaired(ApplicationSingleton.getInstance().getActiveZone())) {

                Toast.makeText(getApplicationContext(), R.string.Reached_the_end_of_the_playlist, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
        else{

            if(googlePlayManager.hasActiveSubscription() && playbackSourceHelper.isPlaying(applicationSingleton.getActiveZone()) || progressDialog == null || !progressDialog.isShowing()) {
            }

            // Remove Progress Dialog
            if(googlePlayManager != null && googlePlayManager.hasActiveSubscription() && playbackSourceHelper.getCurrentItem(applicationSingleton.getActiveZone()) != null && playbackSourceHelper.isPlaying(applicationSingleton.getActiveZone())) {

                // Cleared so later polls only reapply the art when the player's bitmap reference
                // changes or is null.
                albumArtChanged = false;

                dialogDismissHandler.sendEmptyMessage(0);
            }

            try {
                // Any null among the shown track, the manager's track or an ID throws here. The
                // catch then skips both the text and the art refresh for this poll.
                if (!currentTrack.getTrackID().equalsIgnoreCase(GooglePlayMusicManager.getInstance().getCurrentTrack().getTrackID())) {

                    currentTrack = GooglePlayMusicManager.getInstance().getCurrentTrack();

                    updateTrackInfo();
                }

                updateAlbumArt();
            } catch (NullPointerException e) {
                AppLog.error(packageName, logTagPrefix + "caught a NullPointerException when checking current metadata");
            }

            // Play/pause shows as selected only while the zone reports playing; both paused and
            // the idle state show it unselected.
            if(playbackSourceHelper.isPlaying(applicationSingleton.getActiveZone())) {
                playPauseButton.setSelected(true);
            }
            else if (playbackSourceHelper.isPaused(applicationSingleton.getActiveZone())) {
                playPauseButton.setSelected(false);
            }
            else{
                playPauseButton.setSelected(false);
            }

            //Update the shuffle button
            updateShuffleButton();

            // Update times
            if(!isSeekTracking)
                updateTimeDisplay();

        }
    }
    
    /**
     * Work is ignored unless the activity is resumed, so messages still queued after onPause do
     * nothing.
     */
    private void handleControlsUpdate(Message msg){

        if(isResumed ) {

            // Hide overlay after playback begins
            if(skipNextOverlayClick){

                // The first poll that reports more than one unit of elapsed time hides the overlay
                // and ends the skip of the first click, so the overlay fades once playback is
                // under way.
                if(playbackSourceHelper.getElapsedTime(applicationSingleton.getActiveZone()) > 1){
                    skipNextOverlayClick = false;
                    overlayVisible = false;
                    if(albumArtOverlayHolder != null){
                        hideAlbumArtOverlay();
                    }
                }
            }

            updatePlaybackState();
        }
    }

    // ========================
    // Album/Artist handling.
    // ========================
    private GooglePlayArtist findArtistForTrack(GooglePlayTrack gpoTrack){

        if(gpoTrack != null && gpoTrack.getArtistNameForCurrentTrack() != null) {

            for (GooglePlayArtist artist : artists) {

                if (gpoTrack.getArtistNameForCurrentTrack().equalsIgnoreCase(artist.getArtistName())) {

                    AppLog.debug(packageName, logTagPrefix + "======= Got Artist for selected Track ======:");
                    return artist;
                }
            }
        }

        return null;
    }

    /**
     * Same search as findArtistForTrack, matching the track's album name against album titles,
     * ignoring case.
     */
    private GooglePlayAlbum findAlbumForTrack(GooglePlayTrack gpoTrack){

        if(gpoTrack != null && gpoTrack.getAlbumNameForCurrentTrack() != null) {

            for (GooglePlayAlbum album : albums) {

                if (gpoTrack.getAlbumNameForCurrentTrack().equalsIgnoreCase(album.getAlbumTitle())) {

                    AppLog.debug(packageName, logTagPrefix + "======= Got Album for selected Track ======:");
                    return album;
                }
            }
        }

        return null;
    }

    // ================================
    // Menu Options
    // ================================
    private void openArtistScreen(GooglePlayArtist artist){

        // Passes the artist as a Serializable under "artistobject" and starts the screen for a
        // result, so onActivityResult sees its result code.
        Intent artistIntent = new Intent(this, GooglePlayMusicArtistFragmentActivity.class);

        Bundle extras = new Bundle();
        extras.putSerializable("artistobject", artist);

        artistIntent.putExtras(extras);
        startActivityForResult(artistIntent, 0);
    }

    private void openAlbumScreen(GooglePlayAlbum album){

        // Passes the album as a Serializable under "albumobject" and starts the screen for a
        // result.
        Intent albumIntent = new Intent(this, GooglePlayMusicAlbumFragmentActivity.class);

        Bundle extras = new Bundle();
        extras.putSerializable("albumobject", album);

        albumIntent.putExtras(extras);
        startActivityForResult(albumIntent, 0);
    }

    private void showAddToPlaylistDialog(Object object) {
        // Kept in a field so onDestroy can cancel its work. Its hide callback goes through
        // requestDialogDismiss so dismissal happens on the main thread.
        playlistDialogHelper = new AddToPlaylistHelper(this, object, new AddToPlaylistHelper.ProgressListener() {
            @Override
            public void showProgress() {
                GooglePlayMusicNowPlayingActivity.this.showProgressDialog();
            }

            @Override
            public void hideProgress() {
                GooglePlayMusicNowPlayingActivity.this.requestDialogDismiss();
            }
        }, null);
    }

    private void saveQueue(){
        // Add the current queue to a playlist
        showAddToPlaylistDialog(googlePlayManager.getQueue());

    }

    // ================================
    // ActionBar definition.
    // ================================
    private void setupActionBar() {
        // Up navigation is enabled here, and its menu item falls through to the superclass in
        // onOptionsItemSelected.
        getSupportActionBar().show();
        getSupportActionBar().setTitle(getApplicationContext().getResources().getString(R.string.Now_Playing));
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    // ========================
    // Life-cycle methods
    // ========================
    private void loadNowPlayingArtAttribute() {
        // resolveAttribute follows references to the final resource. If the theme does not define
        // the attribute, resourceId keeps its initial 0.
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.now_playing_art, typedValue, true);
        defaultArtResId = typedValue.resourceId;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        AppLog.debug(packageName, logTagPrefix + "onSaveInstanceState()");

        // Records under this key that the counter was already incremented for this screen.
        savedInstanceState.putBoolean("IsNowPlayingCounterIncremented", true);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

        AppLog.debug(packageName, logTagPrefix + "onRestoreInstanceState()");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // Re-runs the view lookups and listener setup, and refreshes the shuffle and repeat icons,
        // on the same views, since the layout is not set again.
        startSpeakerSearch();

    }

    // ================================
    // Menu
    // ================================
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.google_play_music_nowplaying_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Starts as handled; only the default branch asks the superclass.
        boolean menuItemSelectionHandled = true; //we're going to check each item as it's hit, using a default

        Intent queueIntent;
        switch (item.getItemId()) {
            case R.id.action_queue:
                // Request code 0, so a result code of 674 or 675 from the queue screen sets
                // returnedFromActivity.
                queueIntent = new Intent(this, GooglePlayMusicNowPlayingQueueFragmentActivity.class);
                startActivityForResult(queueIntent, 0);
                break;

            case R.id.action_add_to_playlist:
                showAddToPlaylistDialog(currentTrack);
                break;

            case R.id.action_go_to_artist:
                // Check if selected object references to an artist
                if (this.currentTrack != null) {
                    GooglePlayArtist artist = findArtistForTrack(currentTrack);
                    if (artist != null) {
                        openArtistScreen(artist);
                    } else {
                        Toast.makeText(this, "" + getString(R.string.Artist_Not_Found), Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case R.id.action_go_to_album:
                // Check if selected object references to an album
                if (this.currentTrack != null) {
                    // Track contains album reference
                    GooglePlayAlbum album = findAlbumForTrack(currentTrack);
                    if (album != null) {
                        openAlbumScreen(album);
                    } else {
                        Toast.makeText(this, "" + getString(R.string.Album_Not_Found), Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case R.id.action_clear_queue:

                // The clear-queue item calls the manager's skipToNext.
                googlePlayManager.skipToNext();

                break;

            case R.id.action_save_queue:
                saveQueue();
                break;

            //This is not one of our menu items, so give it to the super
            default:
                menuItemSelectionHandled = super.onOptionsItemSelected(item);
                break;
        }

        return menuItemSelectionHandled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {

        AppLog.debug(packageName, logTagPrefix + "onPause()");

        super.onPause();

        // Cleared before polling stops so any message already queued is ignored by
        // handleControlsUpdate.
        isResumed = false;

        //stop the polling thread; onResume() starts a new one
        if(controlsUpdaterThread != null){
            controlsUpdaterThread.stopPolling();
            controlsUpdaterThread = null;
        }

    }

    @Override
    protected void onResume() {

        super.onResume();

        // The rest is skipped once a child activity returned with result code 674 or 675
        if (!returnedFromActivity) {

            // returnedFromActivity is only ever cleared in onCreate. Once a child returns 674 or
            // 675, every later onResume does not restart polling.

            AppLog.debug(packageName, logTagPrefix + "onResume()");

            // Each check asks the player for the active zone's current music service.
            if(playbackSourceHelper.getMusicService(applicationSingleton.getActiveZone()) != PlayerTypes.MusicService.DEEZER_TRACK && (playbackSourceHelper.getMusicService(applicationSingleton.getActiveZone()) == PlayerTypes.MusicService.DEEZER_RADIO || playbackSourceHelper.getMusicService(applicationSingleton.getActiveZone()) == PlayerTypes.MusicService.DEEZER_ARTIST)){

                // A Deezer radio or artist source is active - close current activity
                finish();
            }
            else if (!isResumed && sessionStartCount < ConnectionStateManager.getInstance().getNowPlayingCounter()) {
                // another now-playing screen was created after this one
                finish();
            }
            else {
                isResumed = true;

                //don't start the handler if it's already alive
                if (controlsUpdaterThread == null) {
                    controlsUpdaterThread = new PollingThread(controlsUpdateHandler, 1000, "GooglePlayControlsUpdaterThread");
                    controlsUpdaterThread.start();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        AppLog.verbose("temp3", "isLauncherActivity(): "+isLauncherActivity()+" resultCode: "+resultCode);
        // Only these two result codes set the flag, and onResume then skips its checks and does
        // not restart polling.
        if(675 == resultCode || 674 == resultCode){
            returnedFromActivity = true;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStop() {

        AppLog.debug(packageName, logTagPrefix + "onStop()");

        // Also cleared here so polls are ignored between onStop and a later onResume.
        isResumed = false;

        super.onStop();
    }

    @Override
    public void onDestroy () {

        AppLog.debug(packageName, logTagPrefix + "onDestroy()");

        isResumed = false;

        // Stops polling here too, since onPause may not have run before destruction.
        if(controlsUpdaterThread != null){
            controlsUpdaterThread.stopPolling();
            controlsUpdaterThread = null;
        }

        if(playlistDialogHelper != null){
            // Cancels the playlist helper's pending work so it does not call back into a destroyed
            // activity.
            playlistDialogHelper.cancelAll();
        }

        super.onDestroy();
    }

    /**
     * Same weak-reference pattern as the other handlers: end-of-playlist messages from worker
     * threads run handleEndOfPlaylist on the main thread, or are dropped once the activity is
     * gone.
     */
    static private class PlaylistEndHandler extends Handler {

        private final WeakReference<GooglePlayMusicNowPlayingActivity> activityRef;

        private PlaylistEndHandler(GooglePlayMusicNowPlayingActivity activityRef) {
            super();
            this.activityRef = new WeakReference<GooglePlayMusicNowPlayingActivity>(activityRef);
        }

        @Override
        public void handleMessage(Message msg) {
            GooglePlayMusicNowPlayingActivity activity = activityRef.get();
            if (activity != null) {
                activity.handleEndOfPlaylist(msg);
            }
        }
    }
}
