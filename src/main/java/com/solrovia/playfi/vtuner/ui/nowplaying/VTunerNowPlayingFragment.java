/*
 * Shows the now-playing screen for vTuner podcasts and radio, with subclasses choosing the media
 * type through isSeekRestricted and a tooltip id through hideOverlay. Text and album art come from
 * the VtunerFacade's current category, session, item and profile. Tapping the art toggles an info
 * panel while animating the art between full size and a smaller placeholder. The favorite menu
 * item either toggles at once through the shared VTunerFavoriteManager or, for an item the facade
 * reports playable or valid, asks for confirmation by local broadcast. favoriteReceiver then runs
 * that toggle and shows the success toast; it is registered in onActivityCreated, which also sets
 * vTunerManager, and unregistered in onNowPlayingDestroyed.
 */
package com.solrovia.playfi.vtuner.ui.nowplaying;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.vtuner.Podcast;
import com.solrovia.playfi.sdk.vtuner.PodcastInfo;
import com.solrovia.playfi.sdk.vtuner.Track2;
import com.solrovia.playfi.sdk.vtuner.VtunerFacade;
import com.solrovia.playfi.vtuner.ui.AlertDialogFragment;
import com.solrovia.playfi.vtuner.ui.PlaybackSession;
import com.solrovia.playfi.vtuner.ui.favorite.VTunerFavoriteManager;
import com.solrovia.playfi.widget.NowPlayingFragment;
import com.solrovia.playfi.widget.TooltipHelper;
import com.solrovia.playfi.widget.TooltipListenerAdapter;
import com.polk.playfi.R;

import java.io.Serializable;

import it.sephiroth.android.library.tooltip.Tooltip;

public abstract class VTunerNowPlayingFragment extends NowPlayingFragment {
    /**
     * Uses the runtime subclass name, so debug lines name the concrete fragment.
     */
    private final String logTag = this.getClass().getSimpleName();

    /**
     * Returned by isSeekRestricted to pick the podcast or radio branch throughout this class.
     */
    protected enum MediaType {PODCAST, RADIO}

    /**
     * Records the target of the last album-art animation so repeated show or hide calls start no
     * new animation.
     */
    enum AlbumArtState {MAXIMIZED, MINIMIZED}

    protected VtunerFacade vTunerManager;

    protected VTunerFavoriteManager favoriteManager;

    private TextView infoTextView;
    private TextView secondInfoTextView;
    private TextView titleTextView;
    private TextView secondTitleTextView;
    private View infoAlbumArtView;
    private RelativeLayout albumArtHolder;
    private ImageView albumArtImageView;

    /**
     * Starts MAXIMIZED, so hiding the info before it was ever shown runs no animation.
     */
    private AlbumArtState albumArtState = AlbumArtState.MAXIMIZED;

    /**
     * Saved and restored with the view state and reapplied on each view update, so the info panel
     * survives refreshes and recreation.
     */
    private boolean infoShowing;

    /**
     * Menu item from the last favorite tap, kept so the later confirmation broadcast can hand it
     * to toggleFavorite; null until the first tap.
     */
    private MenuItem pendingMenuItem;

    // Favorite Strings
    private String addedToFavoriteText;
    /**
     * Both are format strings taking the item name; the removal flag in the success broadcast
     * picks which one is used.
     */
    private String removedFromFavoriteText;

    /**
     * Registered in onActivityCreated and unregistered in onNowPlayingDestroyed; the two calls
     * must stay paired.
     */
    private BroadcastReceiver favoriteReceiver;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The favorite manager is taken from PlaybackSession for this context rather than created
        // here.
        favoriteManager = PlaybackSession.getInstance().getPageCache(context);
        final Resources r = context.getResources();
        addedToFavoriteText = r.getString(R.string.Tidal_String_Added_To_Favorite);
        removedFromFavoriteText = r.getString(R.string.Tidal_String_Removed_From_Favorite);
    }

    @Override
    protected void onNowPlayingCreated(Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are never called and the
        // favorite item does not appear.
        setHasOptionsMenu(true);
    }

    @Override
    protected int getServiceIconResId() {
        return R.drawable.internet_radio_list_icon;
    }

    @Override
    protected CharSequence getActionBarTitle() {
        return getResources().getString(R.string.Now_Playing);
    }

    @Override
    protected SpeakerEnums.ZoneLayout getZone() {
        return playFiManager.getActiveZone();
    }

    @Override
    protected int getUpIndicatorSmallResId() {
        return R.drawable.generic_noskin_ic_arrow_back_small;
    }

    @Override
    protected int getUpIndicatorResId() {
        return R.drawable.generic_noskin_ic_arrow_back;
    }

    @Override
    protected int getStatusBarColorResId() {
        return R.color.generic_noskin_material_now_playing_colorPrimaryDark;
    }

    @Override
    protected int getDefaultStatusBarColorResId() {
        return R.color.internet_radio_material_colorPrimaryDark;
    }

    @Override
    protected int getActionBarColorResId() {
        return R.color.generic_noskin_material_now_playing_colorPrimary;
    }

    @Override
    protected int getDefaultActionBarColorResId() {
        return R.color.internet_radio_material_colorPrimary;
    }

    @Override
    protected void saveViewState(Bundle outState) {
        // Same key that restoreViewState reads back.
        outState.putBoolean("info_is_showing", infoShowing);
    }

    @Override
    protected void restoreViewState(Bundle savedInstanceState) {
        infoShowing = savedInstanceState.getBoolean("info_is_showing");
    }

    @Override
    protected void updateNowPlayingViews(final ImageView albumArtImageView, final TextView nowPlayingTitleTextView, final TextView titleTextView, final TextView infoTextView, boolean animate) {
        String title = null;
        String text = null;
        // Set title and info text
        if (isSeekRestricted() == MediaType.PODCAST && vTunerManager.getCurrentCategory() != null) {
            title = vTunerManager.getCurrentCategory().getName();
            if (vTunerManager.getCurrentSession() != null) {
                text = vTunerManager.getCurrentSession().getTitle();
            }
        } else if (isSeekRestricted() == MediaType.RADIO && vTunerManager.getCurrentItem() != null) {
            title = vTunerManager.getCurrentItem().getName();
            if (vTunerManager.getCurrentProfile() != null) {
                text = vTunerManager.getCurrentProfile().getTitle();
            }
        }
        nowPlayingTitleTextView.setText(title);
        // infoTextView here is the parameter, so the title row is kept whenever the caller
        // supplies an info view; it collapses only when both text and that view are null.
        if (text != null || infoTextView != null) {
            titleTextView.setText(text);
        } else {
            // The listener waits until the metadata holder has a measured height, and removes
            // itself first so the collapse runs once per call.
            ViewTreeObserver vto = nowPlayingTitleTextView.getViewTreeObserver();
            if (vto.isAlive()) vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    nowPlayingTitleTextView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    if (getView() != null) {
                        // The now-playing title is centered and given the full holder height in
                        // place of the hidden title row; the getView check covers the view being
                        // gone by the time layout fires.
                        LinearLayout holder = (LinearLayout) getView().findViewById(R.id.trackMetadataHolder);
                        int height = holder.getHeight();
                        titleTextView.setVisibility(View.GONE);
                        nowPlayingTitleTextView.setGravity(Gravity.CENTER);
                        nowPlayingTitleTextView.setPadding(0, 0, 0, 0); // Override padding
                        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
                        nowPlayingTitleTextView.setLayoutParams(textParams);
                    }
                }
            });
        }

        // Set image if it exists, otherwise use stock art
        Bitmap albumArt = playbackController.getAlbumArt(false, playFiManager.getActiveZone());
        if (albumArt != null) {
            albumArtImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            albumArtImageView.setBackgroundColor(ContextCompat.getColor(getThemedContext(), R.color.pandora_now_playing_info_header_background_color));
            albumArtImageView.setImageBitmap(albumArt);
        } else {
            albumArtImageView.setImageResource(getNowPlayingArtResId());
        }
        // Reapplies the saved panel state, so a restored infoShowing of true shrinks the art again
        // after recreation.
        if (infoShowing) {
            showInfo(albumArtImageView);
        } else {
            hideInfo(albumArtImageView);
        }
    }

    @Override
    protected void onAlbumArtClicked(View albumArtImageView) {
        super.onAlbumArtClicked(albumArtImageView);
        // Dismisses only this fragment's tooltip and marks it shown, so onResume will not show it
        // again.
        updateControls(false);
        playFiManager.markToolTipShown(hideOverlay());
        if (infoShowing) {
            hideInfo((ImageView) albumArtImageView);
        } else {
            showInfo((ImageView) albumArtImageView);
        }
    }

    /**
     * Fills two title/text rows, hiding any row whose text is null or empty, then shrinks the art.
     * Podcast: session title, session info, podcast name, session description. Radio: row one is
     * filled only when profile title, artist and album are all present, so artist "A" and album
     * "B" give "A - B"; row two is the item name and description.
     */
    private void showInfo(ImageView imageView) {
        String title1 = null;
        String text1 = null;
        String title2 = null;
        String text2 = null;
        infoShowing = true;
        if (isSeekRestricted() == MediaType.PODCAST && vTunerManager.getCurrentCategory() != null) {
            Podcast podcast = vTunerManager.getCurrentCategory();
            PodcastInfo podcastInfo = vTunerManager.getCurrentSession();
            if (podcast != null && podcastInfo != null) {
                title1 = podcastInfo.getTitle();
                text1 = podcastInfo.getInfo();
                title2 = podcast.getName();
                text2 = podcastInfo.getDescription();
            }
        } else if (isSeekRestricted() == MediaType.RADIO && vTunerManager.getCurrentItem() != null) {
            if (vTunerManager.getCurrentProfile() != null && vTunerManager.getCurrentProfile().getTitle() != null && vTunerManager.getCurrentProfile().getArtist() != null && vTunerManager.getCurrentProfile().getAlbum() != null) {
                title1 = vTunerManager.getCurrentProfile().getTitle();
                text1 = vTunerManager.getCurrentProfile().getArtist() + " - " + vTunerManager.getCurrentProfile().getAlbum();
            }
            title2 = vTunerManager.getCurrentItem().getName();
            text2 = vTunerManager.getCurrentItem().getDescription();
        }
        if (!TextUtils.isEmpty(title1)) {
            titleTextView.setVisibility(View.VISIBLE);
            titleTextView.setText(title1);
            titleTextView.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            titleTextView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(text1)) {
            infoTextView.setVisibility(View.VISIBLE);
            infoTextView.setText(text1);
        } else {
            infoTextView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(title2)) {
            secondTitleTextView.setVisibility(View.VISIBLE);
            secondTitleTextView.setTypeface(Typeface.DEFAULT_BOLD);
            secondTitleTextView.setText(title2);
        } else {
            secondTitleTextView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(text2)) {
            secondInfoTextView.setVisibility(View.VISIBLE);
            secondInfoTextView.setText(text2);
        } else {
            secondInfoTextView.setVisibility(View.GONE);
        }
        minimizeAlbumArt(imageView);
    }

    private void hideInfo(ImageView imageView) {
        // Starts the animation before clearing the flag; both happen synchronously on this call.
        maximizeAlbumArt(imageView);
        infoShowing = false;
    }

    private void maximizeAlbumArt(final ImageView albumArtImageView) {

        AppLog.debug(logTag, " maximizeAlbumArtDisplay() called with: albumArtImageView = [" + albumArtImageView + "]");

        if (albumArtState != AlbumArtState.MAXIMIZED) {
            albumArtState = AlbumArtState.MAXIMIZED;

            AnimatorSet animatorSet = new AnimatorSet();

            albumArtImageView.setPivotX(albumArtImageView.getLeft() + albumArtImageView.getWidth());

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) infoAlbumArtView.getLayoutParams();

            // The placeholder view's size and margins describe the small-art layout, and the
            // holder's size describes the full-art layout.
            final int bM = layoutParams.bottomMargin;
            final int tM = layoutParams.topMargin;
            final int lM = layoutParams.leftMargin;
            final int rM = layoutParams.rightMargin;

            int animationTime = getResources().getInteger(R.integer.config_mediumAnimTime);

            final int startHeight = infoAlbumArtView.getHeight();
            final int startWidth = infoAlbumArtView.getWidth();

            final int endHeight = albumArtHolder.getHeight();
            final int endWidth = albumArtHolder.getWidth();

            // The animated values 0 to 0 are never read; the animator only supplies
            // getAnimatedFraction over the duration, which drives size and margins.
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.0f, 0.0f);
            valueAnimator.setDuration(animationTime);

            ValueAnimator.AnimatorUpdateListener animatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {

                    // Grows from the placeholder size to the holder size while the margins shrink
                    // to zero. For example, width 200 to 600 at fraction 0.5 gives 400, and a 16
                    // px margin gives 16 - 8 = 8.
                    int width = startWidth + (int) ((endWidth - startWidth) * animation.getAnimatedFraction());
                    int height = startHeight + (int) ((endHeight - startHeight) * animation.getAnimatedFraction());

                    int bottomMargin = bM - (int) ((bM + 0) * animation.getAnimatedFraction());

                    int topMargin = tM - (int) ((tM + 0) * animation.getAnimatedFraction());

                    int leftMargin = lM - (int) ((lM + 0) * animation.getAnimatedFraction());

                    int rightMargin = rM - (int) ((rM + 0) * animation.getAnimatedFraction());

                    RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) albumArtImageView.getLayoutParams();
                    relativeParams.width = width;
                    relativeParams.height = height;
                    relativeParams.bottomMargin = bottomMargin;
                    relativeParams.leftMargin = leftMargin;
                    relativeParams.topMargin = topMargin;
                    relativeParams.rightMargin = rightMargin;
                    // Setting the layout params again requests a new layout on every frame.
                    albumArtImageView.setLayoutParams(relativeParams);
                }
            };

            valueAnimator.addUpdateListener(animatorUpdateListener);

            animatorSet.play(valueAnimator);
            animatorSet.start();
        }
    }

    /**
     * Mirror of maximizeAlbumArt. The state is set at once, so a second call made before the
     * posted runnable runs does nothing.
     */
    private void minimizeAlbumArt(final ImageView albumArtImageView) {

        AppLog.debug(logTag, " minimizeAlbumArtDisplay() called with: albumArtImageView = [" + albumArtImageView + "]");

        if (albumArtState != AlbumArtState.MINIMIZED) {
            albumArtState = AlbumArtState.MINIMIZED;

            // Posted so that sizes and margins are read on a later turn of the UI thread rather
            // than inside the current call.
            albumArtImageView.post(new Runnable() {
                public void run() {
                    AnimatorSet animatorSet = new AnimatorSet();

                    albumArtImageView.setPivotX(albumArtImageView.getLeft() + albumArtImageView.getWidth());

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) infoAlbumArtView.getLayoutParams();

                    final int bM = layoutParams.bottomMargin;
                    final int tM = layoutParams.topMargin;
                    final int lM = layoutParams.leftMargin;
                    final int rM = layoutParams.rightMargin;

                    int animationTime = getResources().getInteger(R.integer.config_mediumAnimTime);

                    final int startHeight = infoAlbumArtView.getHeight();
                    final int startWidth = infoAlbumArtView.getWidth();

                    final int endHeight = albumArtHolder.getHeight();
                    final int endWidth = albumArtHolder.getWidth();

                    ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.0f, 0.0f);
                    valueAnimator.setDuration(animationTime);

                    ValueAnimator.AnimatorUpdateListener animatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {

                            // Shrinks from the holder size to the placeholder size while the
                            // margins grow from zero. For example, width 600 to 200 at fraction
                            // 0.25 gives 600 - 100 = 500, and a 16 px margin gives 4.
                            int width = endWidth - (int) ((endWidth - startWidth) * animation.getAnimatedFraction());
                            int height = endHeight - (int) ((endHeight - startHeight) * animation.getAnimatedFraction());
                            int bottomMargin = 0 + (int) ((bM + 0) * animation.getAnimatedFraction());
                            int topMargin = 0 + (int) ((tM + 0) * animation.getAnimatedFraction());
                            int leftMargin = 0 + (int) ((lM + 0) * animation.getAnimatedFraction());
                            int rightMargin = 0 + (int) ((rM + 0) * animation.getAnimatedFraction());

                            RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) albumArtImageView.getLayoutParams();
                            relativeParams.width = width;
                            relativeParams.height = height;
                            relativeParams.bottomMargin = bottomMargin;
                            relativeParams.leftMargin = leftMargin;
                            relativeParams.topMargin = topMargin;
                            relativeParams.rightMargin = rightMargin;
                            albumArtImageView.setLayoutParams(relativeParams);
                        }
                    };

                    valueAnimator.addUpdateListener(animatorUpdateListener);


                    animatorSet.play(valueAnimator);
                    animatorSet.start();
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // A negative value from an override inflates nothing, leaving only the superclass items.
        int menuId = showOverlay();
        if (menuId >= 0) {
            inflater.inflate(menuId, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    protected int showOverlay() {
        return R.menu.vtuner_now_playing_menu;
    }

    /**
     * Subclasses return the tooltip id used for showing, dismissing and the "shown" bookkeeping.
     */
    protected abstract int hideOverlay();

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The icon is "on" when the facade reports the current podcast playable or the radio item
        // valid, which are the same checks onOptionsItemSelected uses to decide on removal. Any
        // other media type leaves the icon as it is.
        MenuItem favoriteItem = menu.findItem(R.id.addToFavorite);
        if (favoriteItem != null) {
            if (isSeekRestricted() == MediaType.PODCAST) {
                if (vTunerManager.isPlayable(vTunerManager.getCurrentCategory())) {
                    favoriteItem.setIcon(R.drawable.internet_radio_favorite_on);
                } else {
                    favoriteItem.setIcon(R.drawable.internet_radio_favorite_off);
                }
            } else if (isSeekRestricted() == MediaType.RADIO) {
                if (vTunerManager.isValid(vTunerManager.getCurrentItem())) {
                    favoriteItem.setIcon(R.drawable.internet_radio_favorite_on);
                } else {
                    favoriteItem.setIcon(R.drawable.internet_radio_favorite_off);
                }
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = true;
        switch (item.getItemId()) {
            case R.id.addToFavorite:
                // Kept so the confirmation later handled by favoriteReceiver can pass this item to
                // toggleFavorite.
                pendingMenuItem = item;
                // When isPlayable or isValid is true, the change is first confirmed through a
                // dialog; otherwise the toggle starts at once. The method returns true even when
                // neither branch matches.
                if (isSeekRestricted() == MediaType.PODCAST && vTunerManager.getCurrentCategory() != null) {
                    if (vTunerManager.isPlayable(vTunerManager.getCurrentCategory())) {
                        launchRemoveFavoriteDialog(vTunerManager.getCurrentCategory());
                    } else {
                        favoriteManager.toggleFavorite(item, vTunerManager.getCurrentCategory(), getThemedContext());
                    }
                } else if (isSeekRestricted() == MediaType.RADIO && vTunerManager.getCurrentItem() != null) {
                    if (vTunerManager.isValid(vTunerManager.getCurrentItem())) {
                        launchRemoveFavoriteDialog(vTunerManager.getCurrentItem());
                    } else {
                        favoriteManager.toggleFavorite(item, vTunerManager.getCurrentItem(), getThemedContext());
                    }
                }
                break;
            default:
                success = super.onOptionsItemSelected(item);
                break;
        }
        return success;
    }

    @SuppressLint("PrivateResource")
    @Override
    protected void onNowPlayingViewCreated(Context context, View viewCreated, Bundle savedInstanceState) {
        // Binds the views used by showInfo and the album-art animations, so those methods depend
        // on this having run.
        infoTextView = (TextView) viewCreated.findViewById(R.id.infoTextView);
        secondInfoTextView = (TextView) viewCreated.findViewById(R.id.infoTextView1);
        titleTextView = (TextView) viewCreated.findViewById(R.id.titleTextView);
        secondTitleTextView = (TextView) viewCreated.findViewById(R.id.titleTextView1);
        infoAlbumArtView = viewCreated.findViewById(R.id.infoAlbumArtImageView);
        albumArtHolder = (RelativeLayout) viewCreated.findViewById(R.id.albumArtImageViewHolder);
        albumArtImageView = (ImageView) viewCreated.findViewById(R.id.albumArtImageView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // vTunerManager stays null until this line runs.
        vTunerManager = VtunerFacade.getInstance();

        // handle favorite result
        IntentFilter favoriteFilter = new IntentFilter();
        favoriteFilter.addAction("com.solrovia.playfi.vtuner.launch_remove_favorite_task");
        favoriteFilter.addAction("com.solrovia.playfi.vtuner.favorite_task_success");

        favoriteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    // Confirmation from the remove dialog: the toggle uses pendingMenuItem and the
                    // item playing now, not the object sent along with the dialog request.
                    case "com.solrovia.playfi.vtuner.launch_remove_favorite_task": {
                        if (isSeekRestricted() == MediaType.PODCAST) {
                            favoriteManager.toggleFavorite(pendingMenuItem, vTunerManager.getCurrentCategory(), getThemedContext());
                        } else if (isSeekRestricted() == MediaType.RADIO) {
                            favoriteManager.toggleFavorite(pendingMenuItem, vTunerManager.getCurrentItem(), getThemedContext());
                        }
                        break;
                    }
                    case "com.solrovia.playfi.vtuner.favorite_task_success": {
                        // The fragment may already be detached when the broadcast arrives; in that
                        // case no toast is shown.
                        if (getActivity() != null) {
                            boolean isRemoval = intent.getBooleanExtra("com.solrovia.playfi.vtuner.extras.is_removed_from_favorite", false);
                            final String objectName = intent.getStringExtra("com.solrovia.playfi.vtuner.extras.name");
                            CharSequence message = String.format((isRemoval ? removedFromFavoriteText : addedToFavoriteText), objectName);
                            Toast.makeText(getThemedContext(), message, Toast.LENGTH_SHORT).show();
                            // Re-runs onPrepareOptionsMenu so the favorite icon shows the new
                            // state.
                            getActivity().supportInvalidateOptionsMenu();
                        }
                        break;
                    }
                }
            }
        };
        getLocalBroadcastManager().registerReceiver(favoriteReceiver, favoriteFilter);
    }

    /**
     * Takes the name from a Podcast or Track2 and leaves it null for other types; item must be
     * Serializable or the cast below throws ClassCastException. The dialog is requested by local
     * broadcast with the REMOVE_FAVORITE task.
     */
    private void launchRemoveFavoriteDialog(Object item) {
        String name = null;
        if (item instanceof Podcast) {
            name = ((Podcast) item).getName();
        } else if (item instanceof Track2) {
            name = ((Track2) item).getName();
        }
        Intent launchDialogIntent = new Intent("com.solrovia.playfi.vtuner.launch_alert_dialog");
        launchDialogIntent.putExtra("alert_dialog_title", (getString(R.string.Remove_Favorite)));
        launchDialogIntent.putExtra("alert_dialog_message", String.format(getString(R.string.Remove_Favorite_Message), name));
        launchDialogIntent.putExtra("alert_dialog_positive_button_text", getResources().getString(R.string.Yes).toUpperCase());
        launchDialogIntent.putExtra("alert_dialog_negative_button_text", getResources().getString(R.string.No));
        launchDialogIntent.putExtra("alert_dialog_taskenum", AlertDialogFragment.AlertTask.REMOVE_FAVORITE);
        launchDialogIntent.putExtra("com.solrovia.playfi.vtuner.extras.general_object", (Serializable) item);
        launchDialogIntent.setAction("com.solrovia.playfi.vtuner.launch_alert_dialog");
        getLocalBroadcastManager().sendBroadcast(launchDialogIntent);
    }

    /** Will show the overlay, has a one time run */
    public void shouldShowOverlay() {
        // The id is marked shown only when the user closes the tooltip, or elsewhere such as
        // onAlbumArtClicked; otherwise it appears again on the next resume.
        final int resId = hideOverlay();
        if (!playFiManager.isToolTipShown(resId)) {
            // The message names either a podcast or a radio station, depending on the media type.
            TooltipHelper.showTooltip(getThemedContext(), albumArtImageView, resId, Tooltip.Gravity.CENTER,
                    String.format(getString(R.string.Now_Playing_Tooltip_Message), (isSeekRestricted() == MediaType.PODCAST ? getString(R.string.Podcast) : getString(R.string.Radio_Station))),
                    new TooltipListenerAdapter() {
                        @Override
                        public void onTooltipClose(Tooltip.TooltipView tooltipView, boolean fromUser, boolean containsTouch) {
                            super.onTooltipClose(tooltipView, fromUser, containsTouch);
                            if (fromUser) {
                                playFiManager.markToolTipShown(resId);
                            }
                        }
                    });
        }
    }


    /** Will dismiss tooltip based on parameter */
    public void updateControls(boolean clearAll) {
        // true, as used in onPause, clears every tooltip; false clears only this fragment's one.
        if (clearAll) {
            TooltipHelper.dismissTooltip(getThemedContext());
        } else {
            TooltipHelper.dismissTooltipById(getThemedContext(), hideOverlay());
        }
    }

    @Override
    protected void onNowPlayingDestroyed() {
        // Pairs with the registration in onActivityCreated.
        getLocalBroadcastManager().unregisterReceiver(favoriteReceiver);
        super.onNowPlayingDestroyed();
    }

    /**
     * Subclasses return the playing media type. PODCAST and RADIO pick their branches, and any
     * other value, null included, matches no branch.
     */
    protected abstract MediaType isSeekRestricted();

    @Override
    public void onResume() {
        super.onResume();
        // Each resume may show the tooltip again; onPause dismisses all tooltips.
        shouldShowOverlay();
    }

    @Override
    public void onPause() {
        super.onPause();
        updateControls(true);
    }

}
