/*
 * Drives the now-playing screen for iHeartRadio custom talk episodes by overriding the hooks of a
 * shared now-playing base fragment, which supplies styling, redraws views and routes control taps.
 * Episode metadata comes from the shared iHeartRadio manager and is redrawn in
 * updateNowPlayingViews, which also reapplies the info or album-art mode held in infoShowing.
 * Tapping the album art flips that mode by resizing the art between its full holder and the
 * smaller info slot. Previous and next seek within the episode. The favorite control toggles the
 * talk station on a background task that reports back through toasts and local broadcasts, and
 * this screen also listens for those broadcasts to refresh its controls.
 */
package com.solrovia.playfi.iheartradio.ui.nowplaying;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.iheartradio.ui.AppNavigator;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.iheartradio.ContextType;
import com.solrovia.playfi.sdk.iheartradio.Episode;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioErrorCode;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioException;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioManager2;
import com.solrovia.playfi.sdk.player.PlayerTypes.MusicService;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.NowPlayingFragment;
import com.solrovia.playfi.widget.TooltipHelper;
import com.solrovia.playfi.widget.TooltipListenerAdapter;
import com.polk.playfi.R;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.util.ArrayList;
import org.apache.commons.lang3.StringUtils;

public class NowPlayingCustomTalkFragment extends NowPlayingFragment {
    /**
     * Not read anywhere in this class; the warning in updateNowPlayingViews logs under the
     * inherited logTag instead.
     */
    private final String logPrefix = "NowPlayingCustomTalkFragment - ";
    private ImageView albumArtImageView;
    /**
     * Fetched once in onAttach, so every later metadata, favorite and station lookup needs the
     * fragment to have been attached first.
     */
    private IHeartRadioManager2 iHeartRadioManager;
    /**
     * Refreshed on each updateNowPlayingViews call; showInfo reads its own local copy rather than
     * this field.
     */
    private Episode currentEpisode;
    /**
     * True while the episode title and description are shown in place of the full-size art. It is
     * kept across recreation through saveViewState and restoreViewState and reapplied on the next
     * view update.
     */
    private boolean infoShowing;

    //region Animation
    private int animTime;
    private RelativeLayout albumArtHolder;
    private View infoAlbumArt;
    private TextView titleText;
    private TextView infoText;

    /**
     * Tracks which layout the album art was last animated to, so repeated requests for the same
     * layout are ignored.
     */
    enum ArtState {MAXIMIZED, MINIMIZED}

    /**
     * Starts maximized to match the layout's initial full-size art, so the first showAlbumArt call
     * returns without animating.
     */
    private ArtState artState = ArtState.MAXIMIZED;
    //endregion

    // Message format shown when the station was added to favorites.
    private String addedToFavoritesMessage;

    // Message format shown when the station was removed from favorites.
    private String removedFromFavoritesMessage;

    /**
     * Registered when the now-playing view is created and unregistered in onNowPlayingDestroyed;
     * the two calls must stay paired.
     */
    private BroadcastReceiver favoriteReceiver;

    /**
     * Set before the toggle task starts and cleared inside it, so taps on the favorite control
     * that arrive while a toggle runs are dropped.
     */
    private boolean updatingFavorite;

    /**
     * Holds the favorite state from before the last toggle; onPostExecute uses it to choose
     * between the removed and added messages.
     */
    private boolean stationIsFavorite;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The manager and the three resource values below are all read once here, before any view
        // exists.
        iHeartRadioManager = IHeartRadioManager2.getInstance();
        currentEpisode = iHeartRadioManager.getEpisode();

        Resources res = getResources();

        animTime = res.getInteger(R.integer.config_mediumAnimTime);
        addedToFavoritesMessage = res.getString(R.string.IHeartRadio_Added_To_Favorite_Stations);
        removedFromFavoritesMessage = res.getString(R.string.IHeartRadio_Removed_From_Favorite_Stations);
    }

    @Override
    protected void onNowPlayingViewCreated(Context context, View contentView, Bundle savedInstanceState) {
        infoAlbumArt = contentView.findViewById(R.id.infoAlbumArtImageView);
        albumArtHolder = (RelativeLayout)contentView.findViewById(R.id.albumArtImageViewHolder);

        // Cache reference to UI elements that might be required later.
        titleText = (TextView) contentView.findViewById(R.id.titleTextView);
        infoText = (TextView) contentView.findViewById(R.id.infoTextView);
        albumArtImageView = (ImageView) contentView.findViewById(R.id.albumArtImageView);

        IntentFilter intentFilter = new IntentFilter();
        // The same action is sent by FavoriteToggleTask after a successful toggle, so this
        // screen's own toggles also reach the receiver.
        intentFilter.addAction("com.solrovia.playfi.iheart.station_favorite_update");

        favoriteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.solrovia.playfi.iheart.station_favorite_update")) {
                    // Any matching broadcast, including one sent from another screen, refreshes
                    // the controls so the favorite icon follows the current state.
                    refreshControls();
                }
            }
        };

        getLocalBroadcastManager().registerReceiver(favoriteReceiver, intentFilter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Shows the first-use tooltip each time the screen resumes until the user closes it or
        // taps the art.
        showOverlay();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Passing true dismisses every tooltip without marking this one as shown, so it can appear
        // again on the next resume.
        updateControls(true);
    }

    @Override
    public void onNowPlayingDestroyed() {
        // Unregisters the receiver created in onNowPlayingViewCreated; the local broadcast manager
        // would otherwise keep a reference to it.
        getLocalBroadcastManager().unregisterReceiver(favoriteReceiver);
    }

    @Override
    protected MusicService getAudioSource() {
        return MusicService.IHEARTRADIO_CUSTOM_TALK;
    }

    @Override
    protected ZoneLayout getZone() {
        // Follows whatever zone the player manager reports as active at the moment of the call, so
        // every seek and position query targets that zone.
        return playFiManager.getActiveZone();
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_IHeartRadio_NowPlaying_CustomTalk;
    }

    @Override
    protected int getServiceIconResId() {
        return R.drawable.iheartradio_ab_main_icon;
    }

    @Override
    protected int getStatusBarColorResId() {
        return R.color.iheartradio_material_now_playing_colorPrimaryDark;
    }

    @Override
    protected int getDefaultStatusBarColorResId() {
        return R.color.iheartradio_material_colorPrimaryDark;
    }

    @Override
    protected int getUpIndicatorSmallResId() {
        return R.drawable.generic_noskin_ic_arrow_back_small;
    }

    @Override
    protected int getActionBarColorResId() {
        return R.color.iheartradio_material_now_playing_colorPrimary;
    }

    @Override
    protected int getDefaultActionBarColorResId() {
        return R.color.iheartradio_material_colorPrimary;
    }

    @Override
    protected int getUpIndicatorResId() {
        return R.drawable.generic_noskin_ic_arrow_back_small;
    }

    @Override
    protected CharSequence getActionBarTitle() {
        return getString(R.string.Now_Playing);
    }

    @Override
    protected boolean hasSeekBar() {
        // Tells the base fragment to include a seek bar; its visibility and enabled state are then
        // managed by updateSeekControls, disableSeekBar and the skip handlers.
        return true;
    }

    // Id of the now playing tooltip of this fragment.
    private int isSeekRestricted() {
        return 110;
    }

    private void showOverlay() {
        // The value from isSeekRestricted serves as the tooltip id for the shown check, the mark
        // call and dismissal by id.
        final int tooltipId = isSeekRestricted();

        if (!playFiManager.isToolTipShown(tooltipId)) {
            TooltipHelper.showTooltip(getThemedContext(), albumArtImageView, tooltipId, Tooltip.Gravity.CENTER, String.format(getString(R.string.Now_Playing_Tooltip_Message), getString(R.string.Podcast)), new TooltipListenerAdapter() {
                @Override
                public void onTooltipClose(Tooltip.TooltipView tipView, boolean isFromUser, boolean byDoubleTap) {
                    super.onTooltipClose(tipView, isFromUser, byDoubleTap);

                    // Only a close by the user marks the tooltip as shown; a close from code, such
                    // as the dismiss in onPause, leaves it eligible to show again.
                    if (isFromUser) {
                        playFiManager.markToolTipShown(tooltipId);
                    }
                }
            });
        }
    }

    private void updateControls(boolean temporaryDismiss) {
        // True hides all tooltips for now, as on pause; false removes only this screen's tooltip,
        // as when the art is tapped.
        if (temporaryDismiss) {
            TooltipHelper.dismissTooltip(getThemedContext());
        } else {
            TooltipHelper.dismissTooltipById(getThemedContext(), isSeekRestricted());
        }
    }

    @Override
    protected void saveViewState(Bundle outState) {
        outState.putBoolean("info_is_showing", infoShowing);
    }

    @Override
    protected void restoreViewState(Bundle savedInstanceState) {
        // Only the flag is restored here; the views catch up when updateNowPlayingViews next calls
        // showInfo or showAlbumArt.
        infoShowing = savedInstanceState.getBoolean("info_is_showing");
    }

    @Override
    protected void onAlbumArtClicked(View view) {
        super.onAlbumArtClicked(view);
        // Tapping the art counts as seeing the tooltip, so it is closed and marked shown before
        // the layout changes.
        updateControls(false);

        playFiManager.markToolTipShown(isSeekRestricted());

        // Each tap flips between the two modes, and the flag itself is updated inside showInfo and
        // showAlbumArt.
        if (infoShowing) {
            showAlbumArt((ImageView) view);
        } else {
            showInfo((ImageView) view);
        }
    }

    private void showInfo(ImageView albumArtImageView) {
        infoShowing = true;

        // Fetches the episode again rather than using the field, so the text matches the manager
        // at the time of the tap or update.
        Episode currentEpisode = iHeartRadioManager.getEpisode();
        if (currentEpisode != null) {

            // An empty or null title hides the view entirely instead of leaving a blank line, and
            // the description below is handled the same way.
            if (StringUtils.isEmpty(currentEpisode.getTitle())) {
                titleText.setVisibility(View.GONE);
            } else {
                titleText.setVisibility(View.VISIBLE);
                titleText.setText(currentEpisode.getTitle());
            }

            if (StringUtils.isEmpty(currentEpisode.getDescription())) {
                infoText.setVisibility(View.GONE);
            } else {
                infoText.setVisibility(View.VISIBLE);
                infoText.setText(currentEpisode.getDescription());
            }
        }

        // The art still shrinks when there is no episode, leaving the text views as they were.
        animateToMinimized(albumArtImageView);
    }

    private void animateToMinimized(final ImageView albumArtImageView) {
        // updateNowPlayingViews calls this on every metadata update while info is showing, so this
        // guard stops the shrink from replaying each time.
        if (artState == ArtState.MINIMIZED) {
            return;
        } else {
            //Store current animation state.
            artState = ArtState.MINIMIZED;
        }

        // Posting defers the size reads and the animation to a later turn of the UI thread instead
        // of reading the views during the tap.
        albumArtImageView.post(new Runnable() {
            @Override
            public void run() {
                AnimatorSet set = new AnimatorSet();
                albumArtImageView.setPivotX(albumArtImageView.getLeft() + albumArtImageView.getWidth());

                RelativeLayout.LayoutParams infoAlbumArtLp = (RelativeLayout.LayoutParams) infoAlbumArt.getLayoutParams();
                // The target margins and size are copied from the hidden info placeholder view, so
                // changing the info layout in XML changes where the art ends up.
                final int endMarginBottom = infoAlbumArtLp.bottomMargin;
                final int endMarginTop =  infoAlbumArtLp.topMargin;
                final int endMarginLeft =  infoAlbumArtLp.leftMargin;
                final int endMarginRight =  infoAlbumArtLp.rightMargin;

                final int endHeight = infoAlbumArt.getHeight();
                final int endWidth = infoAlbumArt.getWidth();

                final int startHeight = albumArtHolder.getHeight();
                final int startWidth = albumArtHolder.getWidth();
                // The art starts flush in its holder with no margins and grows margins toward the
                // placeholder's values.
                final int startMarginBottom = 0, startMarginTop = 0, startMarginLeft = 0, startMarginRight = 0;

                // Both float values are the same, so only the animated fraction, which runs from 0
                // to 1 over animTime, drives the update listener below.
                ValueAnimator alphaAnimation = ValueAnimator.ofFloat(0f, 0f);
                alphaAnimation.setDuration(animTime);

                alphaAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        // Each value is interpolated linearly with the fraction; for example, with
                        // a start width of 1000, an end width of 200 and a fraction of 0.5, the
                        // width becomes 1000 - (int)(800 * 0.5) = 600.
                        int newWidth = startWidth - (int)((startWidth - endWidth)* valueAnimator.getAnimatedFraction());
                        int newHeight = startHeight - (int)((startHeight - endHeight)* valueAnimator.getAnimatedFraction());
                        int newBottomMargin = (int)(startMarginBottom + ((endMarginBottom - startMarginBottom)* valueAnimator.getAnimatedFraction()));
                        int newTopMargin = (int)(startMarginTop + ((endMarginTop - startMarginTop)* valueAnimator.getAnimatedFraction()));
                        int newLeftMargin = (int)(startMarginLeft + ((endMarginLeft - startMarginLeft)* valueAnimator.getAnimatedFraction()));
                        int newRightMargin = (int)(startMarginRight + ((endMarginRight - startMarginRight)* valueAnimator.getAnimatedFraction()));

                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) albumArtImageView.getLayoutParams();
                        lp.width = newWidth;
                        lp.height = newHeight;
                        lp.bottomMargin = newBottomMargin;
                        lp.leftMargin = newLeftMargin;
                        lp.topMargin = newTopMargin;
                        lp.rightMargin = newRightMargin;

                        // Setting the layout params again on every frame makes the parent lay the
                        // view out at the new size and margins.
                        albumArtImageView.setLayoutParams(lp);
                    }
                });

                set.play(alphaAnimation);
                set.start();
            }

        });
    }

    private void showAlbumArt(ImageView albumArtImageView) {
        infoShowing = false;

        animateToMaximized(albumArtImageView);
    }

    private void animateToMaximized(final ImageView albumArtImageView) {
        // Mirrors the guard in animateToMinimized, so repeated updates while the art is full size
        // do not restart the animation.
        if(artState == ArtState.MAXIMIZED) {
            return;
        } else {
            // Store current animation state.
            artState = ArtState.MAXIMIZED;
        }

        // Unlike the minimize path, this runs immediately without posting, reading the current
        // sizes of the placeholder and the holder directly.
        AnimatorSet set = new AnimatorSet();
        albumArtImageView.setPivotX(albumArtImageView.getLeft() + albumArtImageView.getWidth());

        RelativeLayout.LayoutParams infoAlbumArtLp = (RelativeLayout.LayoutParams) infoAlbumArt.getLayoutParams();
        final int startMarginBottom = infoAlbumArtLp.bottomMargin;
        final int startMarginTop =  infoAlbumArtLp.topMargin;
        final int startMarginLeft =  infoAlbumArtLp.leftMargin;
        final int startMarginRight =  infoAlbumArtLp.rightMargin;

        final int startHeight = infoAlbumArt.getHeight();
        final int startWidth = infoAlbumArt.getWidth();

        // The end size is the holder's full size and the end margins are zero, which puts the art
        // back in its full-size layout.
        final int endHeight = albumArtHolder.getHeight();
        final int endWidth = albumArtHolder.getWidth();
        final int endMarginBottom = 0, endMarginTop = 0, endMarginLeft = 0, endMarginRight = 0;

        ValueAnimator alphaAnimation = ValueAnimator.ofFloat(0f, 0f);
        alphaAnimation.setDuration(animTime);
        alphaAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // The width grows from the placeholder's width toward the holder's width as the
                // fraction runs from 0 to 1, and the margins shrink toward zero.
                int newWidth = startWidth + (int)((endWidth - startWidth)* valueAnimator.getAnimatedFraction());
                int newHeight = startHeight + (int)((endHeight - startHeight)* valueAnimator.getAnimatedFraction());
                int newBottomMargin = startMarginBottom - (int)((startMarginBottom - endMarginBottom)* valueAnimator.getAnimatedFraction());
                int newTopMargin = startMarginTop - (int)((startMarginTop - endMarginTop)* valueAnimator.getAnimatedFraction());
                int newLeftMargin = startMarginLeft - (int)((startMarginLeft - endMarginLeft)* valueAnimator.getAnimatedFraction());
                int newRightMargin = startMarginRight - (int)((startMarginRight - endMarginRight)* valueAnimator.getAnimatedFraction());

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) albumArtImageView.getLayoutParams();
                lp.width = newWidth;
                lp.height = newHeight;
                lp.bottomMargin = newBottomMargin;
                lp.leftMargin = newLeftMargin;
                lp.topMargin = newTopMargin;
                lp.rightMargin = newRightMargin;

                albumArtImageView.setLayoutParams(lp);
            }
        });

        set.play(alphaAnimation);
        set.start();
    }

    @Override
    protected void updateNowPlayingViews(ImageView albumArtImageView, TextView artistText,
                                         TextView songText, TextView applicationText, boolean updateAlbumArtImageView) {
        currentEpisode = iHeartRadioManager.getEpisode();
        if (currentEpisode != null) {
            // A null or empty show name becomes an empty string, so the artist line is cleared
            // instead of keeping text from an earlier episode.
            String stationName = (currentEpisode.getShowName() != null
                    && !StringUtils.isEmpty(currentEpisode.getShowName())) ? currentEpisode.getShowName() : "";

            artistText.setText(stationName);
            songText.setText(currentEpisode.getTitle());
            // Selecting the song view lets a long episode title scroll, assuming the layout gives
            // it marquee ellipsizing.
            songText.setSelected(true);

            //Update AlbumArt
            Bitmap albumArt = playbackController.getAlbumArt(false, playFiManager.getActiveZone());
            if (albumArt != null) {
                albumArtImageView.setImageBitmap(albumArt);
            } else {
                albumArtImageView.setImageResource(getNowPlayingArtResId());
            }

            //Update Controls
            if (infoShowing) {
                showInfo(albumArtImageView);
            } else {
                showAlbumArt(albumArtImageView);
            }
        } else {
            AppLog.w(logTag, "onTrackStarted - metadata was null");
        }
    }

    @Override
    protected boolean isFavoriteSelected() {
        // Returns false when no talk station is loaded, and also when the favorite lookup throws,
        // after printing the stack trace.
        if (iHeartRadioManager.getTalkStation() != null) {
            try {
                return iHeartRadioManager.isFavoriteStation(iHeartRadioManager.getTalkStation().getTalkStationId());
            } catch (IHeartRadioException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    protected ArrayList<PlaybackControl> getPlaybackControls() {
        ArrayList<PlaybackControl> playbackControls = new ArrayList<>();

        // The controls are returned in this order: previous, play or pause, next, then favorite.
        playbackControls.add(PlaybackControl.PREVIOUS_TRACK);
        playbackControls.add(PlaybackControl.PLAY_PAUSE);
        playbackControls.add(PlaybackControl.NEXT_TRACK);
        playbackControls.add(PlaybackControl.FAVORITE);

        return playbackControls;
    }

    @Override
    protected void updateSeekControls(SeekBar seekBar, ProgressBar progressBar, ZoneLayout zoneLayout, MusicService musicService, long songDuration, long songPosition) {
        // The command's result is cast straight to Boolean and unboxed by the check below.
        Boolean seekAllowed = (Boolean) playbackController.executeCommand(391806, new Object[]{"fe23ht2207d99r74oif169a5fwz035h634g65q64"});

        if (!seekAllowed) {
            // Hides and disables the seek bar only when it is still enabled, so repeated calls
            // with seeking not allowed change nothing.
            if (seekBar.isEnabled()) {
                seekBar.setVisibility(View.INVISIBLE);
                seekBar.setEnabled(false);
                updateSeekBarVisibility();
            }
        } else {
            if (!seekBar.isEnabled()) {

                // The seek bar returns only while the zone is playing or paused. Next and previous
                // are then passed false, true, the reverse of the true, false used when the seek
                // bar is hidden.
                if (playbackController.isPlaying(zoneLayout) || playbackController.isPaused(zoneLayout)) {
                    seekBar.setVisibility(View.VISIBLE);
                    seekBar.setEnabled(true);
                    updateSeekBarVisibility();

                    setControlEnabled(getControlView(PlaybackControl.NEXT_TRACK), false, true);
                    setControlEnabled(getControlView(PlaybackControl.PREVIOUS_TRACK), false, true);

                }
            }
        }
    }

    @Override
    protected boolean disableSeekBar(SeekBar seekBar) {
        // Hides the seek bar and reverses the skip controls' state only when it is enabled; the
        // result is false on every path.
        if (seekBar.isEnabled()) {
            seekBar.setVisibility(View.INVISIBLE);
            seekBar.setEnabled(false);
            updateSeekBarVisibility();

            setControlEnabled(getControlView(PlaybackControl.NEXT_TRACK), true, false);
            setControlEnabled(getControlView(PlaybackControl.PREVIOUS_TRACK), true, false);

        }

        return false;
    }


    @Override
    protected void onFavoriteClicked(View view) {
        // A tap that comes while a toggle is running is ignored; the flag is cleared inside the
        // task once the update call returns or throws.
        if (!updatingFavorite) {
            updatingFavorite = true;
            new FavoriteToggleTask().execute();
        }
    }

    @Override
    protected void onPreviousClicked(View view) {
        int songPosition = playbackController.getCurrentPosition(getZone());
        // Skips back 10 units of the controller's position. For example, a position of 7 gives -3,
        // which is not above 0, so the seek goes to 0. A position of 10 gives 0, which also seeks
        // to 0.
        int newSongPosition = songPosition - 10;

        SeekBar seekBar = (SeekBar) getControlView(PlaybackControl.SEEK_BAR);
        // Every rewind hides and disables the seek bar and calls setControlEnabled with true,
        // false on the skip controls, as disableSeekBar does.
        if (seekBar != null && seekBar.isEnabled()) {
            seekBar.setVisibility(View.INVISIBLE);
            seekBar.setEnabled(false);
            updateSeekBarVisibility();
        }
        setControlEnabled(getControlView(PlaybackControl.NEXT_TRACK), true, false);
        setControlEnabled(getControlView(PlaybackControl.PREVIOUS_TRACK), true, false);

        if (newSongPosition > 0) {
            playbackController.seekTo(newSongPosition, getZone());
        } else {
            playbackController.seekTo(0, getZone());
        }
    }

    @Override
    protected void onNextClicked(View view) {
        int songDuration = playbackController.getDuration(getZone());
        int songPosition = playbackController.getCurrentPosition(getZone());
        // Skips ahead 30 units. For example, at position 100 with a duration of 120 the target 130
        // is not below the duration, so the tap goes to the base class handler instead of seeking.
        int newSongPosition = songPosition + 30;

        if (newSongPosition < songDuration) {
            SeekBar seekBar = (SeekBar) getControlView(PlaybackControl.SEEK_BAR);
            if (seekBar != null && seekBar.isEnabled()) {
                seekBar.setVisibility(View.INVISIBLE);
                seekBar.setEnabled(false);
                updateSeekBarVisibility();
            }
            setControlEnabled(getControlView(PlaybackControl.NEXT_TRACK), true, false);
            setControlEnabled(getControlView(PlaybackControl.PREVIOUS_TRACK), true, false);

            playbackController.seekTo(newSongPosition, getZone());
        } else {
            super.onNextClicked(view);
        }
    }

    /**
     * Toggles the loaded talk station's favorite state off the UI thread and returns the
     * iHeartRadio error code, with SUCCESS when no exception was thrown.
     */
    private class FavoriteToggleTask extends DefaultPriorityAsyncTask<Void, Void, IHeartRadioErrorCode> {
        @Override
        protected IHeartRadioErrorCode doInBackground(Void... params) {
            IHeartRadioErrorCode errorCode = IHeartRadioErrorCode.SUCCESS;

            try {
                updatingFavorite = true;
                // Captures the state before the toggle, so onPostExecute reports "removed" when
                // the station was a favorite and "added" when it was not.
                stationIsFavorite = isFavoriteSelected();

                // Requires a loaded talk station, because getTalkStation is used here without a
                // null check.
                iHeartRadioManager.updateFavorite(iHeartRadioManager.getTalkStation().getTalkStationId(), iHeartRadioManager.getTalkStation().getName(), ContextType.CT);
                updatingFavorite = false;
            } catch (IHeartRadioException e) {
                e.printStackTrace();

                // Any result other than SUCCESS or IHEARTRADIO_FAVORITE_SIZE_EXCEEDED stops
                // playback and pops this screen in onPostExecute.
                errorCode  = e.getIHeartRadioErrorEnum();

                updatingFavorite = false;
                // Only used on the success path, so resetting it here does not affect the message
                // shown for an error.
                stationIsFavorite = false;
            }

            return errorCode;
        }

        @Override
        protected void onPostExecute(IHeartRadioErrorCode result) {
            super.onPostExecute(result);

            // Success notifies listeners, including this screen's own receiver, shows a message
            // with the station name and marks the stations list for refresh.
            if (result == IHeartRadioErrorCode.SUCCESS) {
                // Refresh MyStationsFragment.
                Intent refreshFavoriteStationsIntent = new Intent();
                refreshFavoriteStationsIntent.setAction("com.solrovia.playfi.iheart.station_favorite_update");
                getLocalBroadcastManager().sendBroadcast(refreshFavoriteStationsIntent);

                if (stationIsFavorite) {
                    Toast.makeText(getThemedContext(), String.format(removedFromFavoritesMessage, iHeartRadioManager.getTalkStation().getName()), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getThemedContext(), String.format(addedToFavoritesMessage, iHeartRadioManager.getTalkStation().getName()), Toast.LENGTH_SHORT).show();
                }

                AppNavigator.getInstance().getRefreshTracker().markPendingRefresh("MyStationsFragment", null);
            } else if (result == IHeartRadioErrorCode.IHEARTRADIO_FAVORITE_SIZE_EXCEEDED) {
                // The size-exceeded error leaves playback running and only shows a toast.
                Toast.makeText(getThemedContext(), R.string.IHeartRadio_Favorite_Size_Exceeded, Toast.LENGTH_SHORT).show();

            } else {
                // Any other error code stops playback in the active zone and broadcasts a request
                // to remove the now-playing screen, with a message resource id as the extra.
                playbackController.stop(playFiManager.getActiveZone());

                Intent popNowPlayingFragmentIntent = new Intent();
                popNowPlayingFragmentIntent.putExtra("com.solrovia.playfi.iheartradio.error_code", R.string.Reached_the_end_of_the_playlist);
                popNowPlayingFragmentIntent.setAction("com.solrovia.playfi.iheartradio.pop_now_playing_fragment");
                getLocalBroadcastManager().sendBroadcast(popNowPlayingFragmentIntent);
            }
        }
    }
}
