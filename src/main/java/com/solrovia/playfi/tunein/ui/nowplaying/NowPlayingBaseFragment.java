/*
 * Drives the TuneIn now-playing screen shared by podcasts and stations, with subclasses choosing
 * the content type through showOverlay() and the tooltip id through hideOverlay(). Metadata
 * updates from the parent fragment flow through updateNowPlayingViews into updateAlbumArt, which
 * reapplies the saved info state so the art animates between a full-size layout and a minimized
 * one beside the title and description text. The infoShowing flag and artState are shared by these
 * paths and by the album-art click handler. A local broadcast receiver is registered in
 * onActivityCreated and removed in onNowPlayingDestroyed; it refreshes the favorite menu icon and
 * the podcast next button. The favorite menu item either toggles a favorite directly or asks for
 * removal through an alert-dialog broadcast.
 */
package com.solrovia.playfi.tunein.ui.nowplaying;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.tunein.Child;
import com.solrovia.playfi.sdk.tunein.NowPlayingDataSet;
import com.solrovia.playfi.sdk.tunein.TuneInController;
import com.solrovia.playfi.tunein.favorites.FavoriteManager;
import com.solrovia.playfi.tunein.ui.AlertDialogFragment;
import com.solrovia.playfi.tunein.ui.FavoritesManager;
import com.solrovia.playfi.widget.NowPlayingFragment;
import com.solrovia.playfi.widget.TooltipHelper;
import com.solrovia.playfi.widget.TooltipListenerAdapter;
import com.solrovia.playfi.ApplicationSingleton;
import com.polk.playfi.R;
import org.apache.commons.lang3.StringUtils;

/**
 * Base {@link NowPlayingFragment} for TuneIn podcasts and radio stations.
 */
public abstract class NowPlayingBaseFragment extends NowPlayingFragment {
    /**
     * Records which size the art was last animated to. It starts MAXIMIZED, so the first hideInfo
     * does nothing and the first showInfo animates.
     */
    private ArtState artState = ArtState.MAXIMIZED;
    private RelativeLayout albumArtImageViewHolder;
    private ImageView albumArtImageView;
    private TextView titleTextView;
    private TextView infoTextView;
    /**
     * Used only as a size and margin target: its width, height and margins are what the minimized
     * art animates to.
     */
    private View infoAlbumArtImageView;
    protected TuneInController tuneInService;
    /**
     * Length in milliseconds of both art animations, read from resources in onAttach before any
     * animation can run.
     */
    private int animationDuration;
    private FavoriteManager favoriteHandler;
    /**
     * Whether title and description are shown. It survives recreation through saveViewState and
     * restoreViewState, and it is reapplied on every art update.
     */
    private boolean infoShowing;
    /**
     * Kept in a field so the same instance can be unregistered in onNowPlayingDestroyed.
     */
    private BroadcastReceiver broadcastReceiver;

    /**
     * Selects which TuneIn metadata source and id the shared code reads.
     */
    protected enum ContentType {
        PODCAST,
        STATION
    }

    /**
     * Reports the subclass's content type; every podcast-versus-station branch in this class goes
     * through this value.
     */
    protected abstract ContentType showOverlay();

    /**
     * Returns the id used with TooltipHelper and playFiManager's tooltip-shown flags. Each subclass
     * returns its own value, so each content type tracks its tooltip separately.
     */
    protected abstract int hideOverlay();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // These are fetched in onAttach, which runs before view creation and the menu callbacks,
        // so they exist before any of those use them.
        tuneInService = TuneInController.getInstance();
        animationDuration = getResources().getInteger(R.integer.config_mediumAnimTime);
        favoriteHandler = FavoritesManager.getInstance().getFavoriteManager(context);
    }

    @Override
    protected void onNowPlayingCreated(Bundle savedInstanceState) {
        // Without this, the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are never
        // called, and the favorite item would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    protected void onNowPlayingViewCreated(Context context, View nowPlayingView, Bundle savedInstanceState) {
        // showInfo and both art animations depend on these views; a layout lacking one of these
        // ids leaves that field null.
        titleTextView = (TextView) nowPlayingView.findViewById(R.id.titleTextView);
        infoTextView = (TextView) nowPlayingView.findViewById(R.id.infoTextView);
        infoAlbumArtImageView = nowPlayingView.findViewById(R.id.infoAlbumArtImageView);
        albumArtImageViewHolder = (RelativeLayout) nowPlayingView.findViewById(R.id.albumArtImageViewHolder);
        albumArtImageView = (ImageView) nowPlayingView.findViewById(R.id.albumArtImageView);
    }

    @Override
    protected SpeakerEnums.ZoneLayout getZone() {
        return ApplicationSingleton.getInstance().getActiveZone();
    }

    @Override
    protected CharSequence getActionBarTitle() {
        return getString(R.string.Now_Playing);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both actions share one receiver, and the switch in onReceive dispatches on the action
        // string.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrovia.playfi.tunein.favorite_task_success");
        intentFilter.addAction("com.solrovia.playfi.tunein.update_next_button");
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "com.solrovia.playfi.tunein.favorite_task_success":
                        // Skips the work if the fragment is no longer attached. Invalidating the
                        // menu reruns onPrepareOptionsMenu, so the favorite icon reflects the
                        // change.
                        if (getActivity() != null) {
                            getActivity().supportInvalidateOptionsMenu();
                        }
                        break;
                    case "com.solrovia.playfi.tunein.update_next_button":
                        // Only podcasts gate their next button here; stations ignore this action.
                        // Next is disabled while seeking is restricted and enabled otherwise.
                        if (showOverlay() == ContentType.PODCAST) {
                            if (isSeekRestricted()) {
                                setControlEnabled(getControlView
                                        (NowPlayingFragment.PlaybackControl.NEXT_TRACK), false, true);
                            } else {
                                setControlEnabled(getControlView(NowPlayingFragment.PlaybackControl.NEXT_TRACK),
                                        true, false);
                            }
                        }
                        break;
                }
            }
        };
        // Registered with the local broadcast manager, so only broadcasts sent within this app
        // reach it.
        getLocalBroadcastManager().registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Asks the playback controller, through its generic invoke entry point with an opaque command
     * id and argument, for a flag about the active zone. The result is cast to Boolean and
     * unboxed, so a null or non-Boolean return throws.
     */
    protected boolean isSeekRestricted() {
        return (Boolean) playbackController.invoke(391802,
                new Object[]{"fe23ht2207d99r74oif169a5fwz035h634g65q64", playFiManager.getActiveZone(), Boolean.valueOf(true)});
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_TuneIn;
    }

    @Override
    protected int getStatusBarColorResId() {
        return R.color.tunein_material_now_playing_colorPrimaryDark;
    }

    @Override
    protected int getDefaultStatusBarColorResId() {
        return R.color.tunein_material_colorPrimaryDark;
    }

    @Override
    protected int getActionBarColorResId() {
        return R.color.tunein_material_now_playing_colorPrimary;
    }

    @Override
    protected int getServiceIconResId() {
        return R.drawable.tunein_ab_icon;
    }

    @Override
    protected int getDefaultActionBarColorResId() {
        return R.color.tunein_material_colorPrimary;
    }

    @Override
    protected boolean hasSeekBar() {
        // The base has no seek bar; the podcast subclass overrides this to return true.
        return false;
    }

    @Override
    protected void saveViewState(Bundle outState) {
        // Only the info flag is saved. artState is not, so after recreation it starts MAXIMIZED,
        // and the next art update animates to match the restored flag.
        outState.putBoolean("info_is_showing", infoShowing);
    }

    @Override
    protected void restoreViewState(Bundle savedInstanceState) {
        // A missing key reads as false, which shows the full-size art.
        infoShowing = savedInstanceState.getBoolean("info_is_showing");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Offers the first-use tooltip each time the screen resumes, until it has been marked
        // shown.
        shouldShowOverlay();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dismisses every tooltip, not only this fragment's. This dismissal is not made by the
        // user, so the tooltip is offered again on the next resume.
        updateControls(true);
    }

    /**
     * true dismisses all tooltips in the themed context; false dismisses only the one with this
     * subclass's id.
     */
    private void updateControls(boolean isDismisseAll) {
        if (isDismisseAll) {
            TooltipHelper.dismissTooltip(getThemedContext());
        } else {
            TooltipHelper.dismissTooltipById(getThemedContext(), hideOverlay());
        }
    }

    private void shouldShowOverlay() {
        // The id from hideOverlay keys both the shown check and the later mark.
        final int zoneIndex = hideOverlay();

        if (!playFiManager.isToolTipShown(zoneIndex)) {
            // The tooltip is centered on the album art, and its message is formatted with the word
            // for podcast or radio station.
            TooltipHelper.showTooltip(getThemedContext(),
                    albumArtImageView,
                    zoneIndex, it.sephiroth.android.library.tooltip.Tooltip.Gravity.CENTER,
                    String.format(getString(R.string.Now_Playing_Tooltip_Message),
                            (showOverlay() == ContentType.PODCAST) ?
                                    getString(R.string.Podcast) : getString(R.string.Radio_Station)),
                    new TooltipListenerAdapter() {
                        @Override public void onTooltipClose(it.sephiroth.android.library.tooltip.Tooltip.TooltipView state, boolean byUser, boolean fromUser) {
                            super.onTooltipClose(state, byUser, fromUser);
                            // Only a close made by the user records the tooltip as seen. A
                            // programmatic dismissal, such as the one in onPause, leaves it to be
                            // shown again.
                            if (byUser) {
                                playFiManager.markToolTipShown(zoneIndex);
                            }
                        }
                    });
        }
    }

    /**
     * Called on each metadata update from updateNowPlayingViews. It sets the bitmap or a fallback,
     * then reapplies the info state so the art matches infoShowing.
     */
    private void updateAlbumArt(ImageView albumArtImageView) {

        // show album art if it exists
        Bitmap albumArt = playbackController.getAlbumArt(false, playFiManager.getActiveZone());

        // Real art is fitted inside the view over a solid background color. The fallback image
        // from getNowPlayingArtResId keeps the view's existing scale type and background.
        if (albumArt != null) {
            albumArtImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            albumArtImageView.setBackgroundColor(ContextCompat.getColor(getThemedContext(), R.color.pandora_now_playing_info_header_background_color));
            albumArtImageView.setImageBitmap(albumArt);
        } else {
            // album art does not exist
            // load the default assets
            albumArtImageView.setImageResource(getNowPlayingArtResId());
        }

        // artState guards both animations, so repeated updates in the same state do not restart
        // them.
        if (infoShowing) {
            showInfo(albumArtImageView);
        } else {
            hideInfo(albumArtImageView);
        }
    }

    @Override
    protected void updateNowPlayingViews(ImageView albumArtImageView, TextView metadata1TextView, TextView
            metadata2TextView, TextView metadata3TextView, boolean fauxSceneChange) {

        // Both lines default to empty strings, so missing metadata clears the previous text
        // instead of leaving stale values.
        String artistName = "";
        String stationNameOrTitle = "";
        // Podcasts read the current item's metadata and put its subtitle on the first line.
        // Stations read the station metadata and put its title first, so the two types swap header
        // title and subtitle between the lines.
        if (showOverlay() == ContentType.PODCAST) {
            NowPlayingDataSet metadata = tuneInService.getNowPlayingCurrent();

            if (metadata != null) {
                artistName = metadata.getHeaderSubtitle();
                stationNameOrTitle = metadata.getHeaderTitle();
            } else {
                AppLog.w(logTag, "onTrackStarted - metadata was null");
            }
        } else if (showOverlay() == ContentType.STATION) {
            NowPlayingDataSet metadata = tuneInService.getNowPlaying();

            if (metadata != null) {
                artistName = metadata.getHeaderTitle();
                stationNameOrTitle = metadata.getHeaderSubtitle();
            } else {
                AppLog.w(logTag, "onTrackStarted - metadata was null");
            }
        }

        metadata1TextView.setText(artistName);
        metadata2TextView.setText(stationNameOrTitle);
        // A TextView must be selected for marquee scrolling to run when its layout uses marquee
        // ellipsizing.
        metadata2TextView.setSelected(true);
        updateAlbumArt(albumArtImageView);
    }

    @Override
    protected void onAlbumArtClicked(View albumArt) {
        super.onAlbumArtClicked(albumArt);

        // Clicking the art counts as having seen the tooltip. Only this subclass's tooltip is
        // dismissed, and it is marked shown so it is not offered on later resumes.
        updateControls(false);
        playFiManager.markToolTipShown(hideOverlay());

        // Each click toggles between the info view and the full-size art.
        if (infoShowing) {
            hideInfo((ImageView) albumArt);
        } else {
            showInfo((ImageView) albumArt);
        }
    }

    private void showInfo(ImageView albumArt) {
        // The flag is set before the text is filled. A null current child therefore still
        // minimizes the art, with whatever text the views held before.
        infoShowing = true;

        // With only these two content types, this passes for either one; a null child skips the
        // text update.
        if (showOverlay() == ContentType.PODCAST || showOverlay() == ContentType.STATION) {
            Child child = tuneInService.getCurrentChild();
            if (child != null) {

                // An empty or null title or description hides its view entirely instead of leaving
                // a blank row.
                if (StringUtils.isEmpty(child.getTitle())) {
                    titleTextView.setVisibility(View.GONE);
                } else {
                    titleTextView.setVisibility(View.VISIBLE);
                    titleTextView.setText(child.getTitle());
                    titleTextView.setTypeface(Typeface.DEFAULT_BOLD);
                }

                if (StringUtils.isEmpty(child.getDescription())) {
                    infoTextView.setVisibility(View.GONE);
                } else {
                    infoTextView.setVisibility(View.VISIBLE);
                    infoTextView.setText(child.getDescription());
                }
            }
        }

        // minimize the album art so it doesn't fill up the entire screen
        minimizeArt(albumArt);
    }

    /**
     * Animates the art from the holder's size with zero margins down to the size and margins of
     * infoAlbumArtImageView. The work is posted to the view, so the sizes are read later on the UI
     * thread rather than at call time.
     */
    private void minimizeArt(final ImageView view) {
        // The state is set before the posted run, so a second call made before it runs is ignored.
        if (artState != ArtState.MINIMIZED) {
            artState = ArtState.MINIMIZED;
            view.post(new Runnable() {
                @Override
                public void run() {

                    // grand animator set to play the individual animations
                    AnimatorSet animSetXY = new AnimatorSet();

                    ValueAnimator bottomAnimator;

                    view.setPivotX(view.getLeft() + view.getWidth());

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) infoAlbumArtImageView.getLayoutParams();

                    final int bottom = params.bottomMargin;
                    final int top = params.topMargin;
                    final int left = params.leftMargin;
                    final int right = params.rightMargin;

                    final int height = infoAlbumArtImageView.getHeight();
                    final int width = infoAlbumArtImageView.getWidth();

                    final int albumArtHeight = albumArtImageViewHolder.getHeight();
                    final int albumArtWidth = albumArtImageViewHolder.getWidth();

                    // Both animated values are zero; only the animated fraction, which runs from 0
                    // to 1 over the duration, drives the layout. With a 1000-pixel-wide holder and
                    // a 300-pixel target, fraction 0.5 gives 1000 - 350 = 650 pixels wide and half
                    // of each target margin.
                    bottomAnimator = ValueAnimator.ofFloat(0, 0);
                    bottomAnimator.setDuration(animationDuration);
                    bottomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) {
                            int animatedWidth = albumArtWidth - (int) (animator.getAnimatedFraction() * (albumArtWidth - width));
                            int animatedHeight = albumArtHeight - (int) (animator.getAnimatedFraction() * (albumArtHeight - height));
                            int animatedBottom = (int) (0 + ((bottom + 0) * animator.getAnimatedFraction()));
                            int animatedTop = (int) (0 + ((top + 0) * animator.getAnimatedFraction()));
                            int animatedLeft = (int) (0 + ((left + 0) * animator.getAnimatedFraction()));
                            int animatedRight = (int) (0 + ((right + 0) * animator.getAnimatedFraction()));

                            // Width, height and all four margins are written back on every frame,
                            // and setLayoutParams requests a new layout so the change shows.
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                            params.width = animatedWidth;
                            params.height = animatedHeight;
                            params.bottomMargin = animatedBottom;
                            params.leftMargin = animatedLeft;
                            params.topMargin = animatedTop;
                            params.rightMargin = animatedRight;

                            view.setLayoutParams(params);
                        }
                    });

                    animSetXY.play(bottomAnimator);
                    animSetXY.start();
                }
            });
        }
    }

    /**
     * maximizeArt reads only artState, so clearing the flag after starting the animation has no
     * effect on it.
     */
    private void hideInfo(ImageView albumArt) {
        maximizeArt(albumArt);
        infoShowing = false;
    }

    /**
     * The reverse of minimizeArt, run immediately rather than posted: the size grows from the info
     * target to the holder size, and the margins shrink from the target margins to zero. With a
     * 300-pixel target, a 1000-pixel holder and fraction 0.5, width is 350 + 300 = 650, and a
     * 40-pixel margin becomes 40 - 20 = 20.
     */
    private void maximizeArt(final ImageView view) {
        if (artState != ArtState.MAXIMIZED) {
            artState = ArtState.MAXIMIZED;
            // grand animator set to play the individual animations
            AnimatorSet animSetXY = new AnimatorSet();

            ValueAnimator bottomAnimator;

            view.setPivotX(view.getLeft() + view.getWidth());

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) infoAlbumArtImageView.getLayoutParams();

            final int bottom = params.bottomMargin;
            final int top = params.topMargin;
            final int left = params.leftMargin;
            final int right = params.rightMargin;

            final int height = infoAlbumArtImageView.getHeight();
            final int width = infoAlbumArtImageView.getWidth();

            final int albumArtHeight = albumArtImageViewHolder.getHeight();
            final int albumArtWidth = albumArtImageViewHolder.getWidth();

            // scale bottom to 0
            bottomAnimator = ValueAnimator.ofFloat(0, 0);
            bottomAnimator.setDuration(animationDuration);
            bottomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    int animatedWidth = (int) (animator.getAnimatedFraction() * (albumArtWidth - width)) + width;
                    int animatedHeight = (int) (animator.getAnimatedFraction() * (albumArtHeight - height)) + height;
                    // At fraction 1 every margin reaches zero, matching the starting margins in
                    // minimizeArt.
                    int animatedBottom = bottom - (int) (animator.getAnimatedFraction() * (bottom + 0));
                    int animatedTop = top - (int) (animator.getAnimatedFraction() * (top + 0));
                    int animatedLeft = left - (int) (animator.getAnimatedFraction() * (left + 0));
                    int animatedRight = right - (int) (animator.getAnimatedFraction() * (right + 0));

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                    params.width = animatedWidth;
                    params.height = animatedHeight;
                    params.bottomMargin = animatedBottom;
                    params.leftMargin = animatedLeft;
                    params.topMargin = animatedTop;
                    params.rightMargin = animatedRight;

                    view.setLayoutParams(params);
                }
            });

            animSetXY.play(bottomAnimator);

            animSetXY.start();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        AppLog.d(logTag, " onCreateOptionsMenu [" + this + "]");

        // This menu resource supplies the addToFavorite item that the next two methods look up.
        inflater.inflate(R.menu.vtuner_now_playing_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The item may be absent, so the icon update is skipped when it is not found.
        MenuItem item = menu.findItem(R.id.addToFavorite);

        if (item != null) {
            // Podcasts use the current item's secondary id and stations use the station's primary
            // id. With no metadata the id stays null and is still passed to removeItem.
            String guideId = null;
            if (showOverlay() == ContentType.PODCAST && tuneInService.getNowPlayingCurrent() != null) {
                guideId = tuneInService.getNowPlayingCurrent().getSecondaryId();
            } else if (showOverlay() == ContentType.STATION && tuneInService.getNowPlaying() != null) {
                guideId = tuneInService.getNowPlaying().getPrimaryId();
            }

            // The boolean from removeItem picks the icon: true shows the favorite-on icon and
            // false the off icon. The same call and mapping decide the action in
            // onOptionsItemSelected.
            if (tuneInService.removeItem(guideId)) {
                item.setIcon(R.drawable.tunein_action_bar_favorite_on);
            } else {
                item.setIcon(R.drawable.tunein_action_bar_favorite_off);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.addToFavorite:
                // Nothing happens unless the now-playing id equals the current child's guide id,
                // so the action applies only to the item being shown.
                Child child = tuneInService.getCurrentChild();

                if (showOverlay() == ContentType.PODCAST && tuneInService.getNowPlayingCurrent() != null && child != null) {
                    // toggle favorite status of podcast
                    if (tuneInService.removeItem(tuneInService.getNowPlayingCurrent().getSecondaryId())) {
                        // A true result asks for confirmation through the alert broadcast; a false
                        // result toggles the favorite at once through the favorite manager.
                        if (tuneInService.getNowPlayingCurrent().getSecondaryId().equals(child.getGuideId())) {
                            confirmUnfavorite(child);
                        }
                    } else {
                        if (tuneInService.getNowPlayingCurrent().getSecondaryId().equals(child.getGuideId())) {
                            favoriteHandler.toggleFavorite(item, child, false, getThemedContext());
                        }
                    }
                } else if (showOverlay() == ContentType.STATION && tuneInService.getNowPlaying() != null && child != null) {
                    // toggle favorite status of station
                    if (tuneInService.removeItem(tuneInService.getNowPlaying().getPrimaryId())) {
                        // Same flow as the podcast branch, keyed on the station's primary id.
                        if (tuneInService.getNowPlaying().getPrimaryId().equals(child.getGuideId())) {
                            confirmUnfavorite(child);
                        }
                    } else {
                        if (tuneInService.getNowPlaying().getPrimaryId().equals(child.getGuideId())) {
                            favoriteHandler.toggleFavorite(item, child, false, getThemedContext());
                        }
                    }
                }
                break;
        }
        // Returns true for every item id, including ones not handled here, so any menu event
        // counts as handled.
        return true;
    }

    @Override
    protected void onNowPlayingDestroyed() {
        super.onNowPlayingDestroyed();

        // Pairs with the registration in onActivityCreated; without it the receiver would keep
        // calling into this fragment after its view is gone.
        getLocalBroadcastManager().unregisterReceiver(broadcastReceiver);
    }

    /**
     * Asks, by local broadcast, whatever handles "com.solrovia.playfi.tunein.launch_alert_dialog" to
     * show a REMOVE_FAVORITE dialog. The extra keys must match the ones that receiver reads.
     */
    private void confirmUnfavorite(Child child) {
        Intent dialog = new Intent();

        // The title is the Unfavorite string formatted with the child's title, and the child
        // itself travels as the dialog object.
        dialog.putExtra("alert_dialog_title",
                String.format(getString(R.string.Unfavorite), child.getTitle()));
        dialog.putExtra("alert_dialog_positive_button_text",
                getResources().getString(R.string.Remove).toUpperCase());
        dialog.putExtra("alert_dialog_negative_button_text",
                getResources().getString(R.string.Cancel));
        dialog.putExtra("alert_dialog_taskenum", AlertDialogFragment.AlertType.REMOVE_FAVORITE);
        dialog.putExtra("alert_dialog_object", child);
        dialog.setAction("com.solrovia.playfi.tunein.launch_alert_dialog");

        getLocalBroadcastManager().sendBroadcast(dialog);
    }

    /**
     * The art size last targeted by minimizeArt or maximizeArt.
     */
    enum ArtState {
        MAXIMIZED,
        MINIMIZED,
    }
}
