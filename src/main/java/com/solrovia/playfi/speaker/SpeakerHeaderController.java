/*
 * Binds a speaker's header row and master volume footer, both found inside a parent layout, and
 * keeps them in step with a MasterVolumeCallback. The constructor looks up each view once and sets
 * which volume controls show from the callback's availability answers. updateHeader and
 * updateMasterVolume repaint colors, icons and title through SpeakerTintUtils and the dark-color
 * test of ModuleRegistry. initializeMasterVolumeControls must run after construction to wire the
 * seek bar and mute button, and updateMasterVolumeControls can be called again whenever callback
 * state changes. Throughout, a callback volume of 255 drives the muted image level and the
 * disabled seek bar.
 */
package com.solrovia.playfi.speaker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.solrovia.playfi.ApplicationSingleton;
import com.polk.playfi.R;

import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 *This class handles the header view of the speaker.
 */
public class SpeakerHeaderController
{
    /**
     * Package-private; this class only reads it, through isExpanded, so it stays false unless code
     * in the same package sets it.
     */
    boolean expanded;
    private final Context mContext;
    final MasterVolumeCallback callback;
    /**
     * Static, so every instance shares this one thread, and delayed setVolume calls from all
     * controllers run one after another away from the UI thread.
     */
    private static final ScheduledThreadPoolExecutor volumeExecutor = new ScheduledThreadPoolExecutor(1);

    private LinearLayout buttonHolder;
    private View masterVolumeFooter, masterVolumeBlocker;
    private TextView title;
    private SeekBar masterVolumeSeekBar;
    private ImageView expandCollapseIcon, muteButton;
    private ImageView playfiButton;
    private ImageView divider;
    private ImageView icon;
    private View headerView;

    /**
     * Looks up the header and master volume views inside the given parent.
     */
    public SpeakerHeaderController(Context context, ViewGroup parent, View.OnClickListener onHeaderClickListener, MasterVolumeCallback callback) {
        mContext = context;
        this.callback = callback;

        // Fields are still null inside the constructor, so each check passes and every lookup runs
        // once per instance.
        if(headerView == null) {
            // The header children below are searched inside headerView, so the parent must hold a
            // view with id header_view or the next lookup throws a NullPointerException.
            headerView = parent.findViewById(R.id.header_view);
        }

        if (divider == null) {
            divider = (ImageView) headerView.findViewById(R.id.divider);
        }

        if (icon == null) {
            icon = (ImageView)headerView.findViewById(R.id.icon);
        }

        if(title == null) {
            title = (TextView) headerView.findViewById(R.id.title);
        }

        if(expandCollapseIcon == null) {
            expandCollapseIcon = (ImageView) headerView.findViewById(R.id.expand_collapse_icon);
        }

        if(buttonHolder == null) {
            buttonHolder = (LinearLayout) headerView.findViewById(R.id.button_holder);
        }

        if (masterVolumeFooter == null) {
            // The blocker, seek bar, mute and playfi buttons are searched inside this footer, so
            // it must be present in the parent as well.
            masterVolumeFooter = parent.findViewById(R.id.master_volume_footer);
        }

        if (masterVolumeBlocker == null) {
            masterVolumeBlocker = masterVolumeFooter.findViewById(R.id.masterVolumeBlocker);
        }

        if (masterVolumeSeekBar == null) {
            masterVolumeSeekBar = (SeekBar) masterVolumeFooter.findViewById(R.id.masterVolumeSeekBar);
        }

        if (muteButton == null) {
            muteButton = (ImageView) masterVolumeFooter.findViewById(R.id.mute_button);
        }

        if (playfiButton == null) {
            playfiButton = (ImageView) masterVolumeFooter.findViewById(R.id.playfi_button);
            // Clicks are forwarded to the callback as they happen; the callback decides what the
            // playfi icon does.
            playfiButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SpeakerHeaderController.this.callback.onPlayfiIconClicked();
                }
            });
        }

        headerView.setOnClickListener(onHeaderClickListener);

        // Availability is read once here; the callback changing its answer later does not re-run
        // these visibility choices.
        if (this.callback.isMasterVolumeAvailable()) {
            muteButton.setVisibility(View.VISIBLE);
            masterVolumeSeekBar.setVisibility(View.VISIBLE);
            if (this.callback.isPlayfiAvailable()) {
                playfiButton.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the button's space, so the mute button and seek
                // bar keep their positions whether or not playfi is available.
                playfiButton.setVisibility(View.INVISIBLE);
            }
        } else {
            // With no master volume, every footer control, the blocker included, collapses.
            masterVolumeBlocker.setVisibility(View.GONE);
            muteButton.setVisibility(View.GONE);
            masterVolumeSeekBar.setVisibility(View.GONE);
            playfiButton.setVisibility(View.GONE);
        }
    }

    /**
     * The cast throws ClassCastException if the header_view or master_volume_footer view is not a
     * ViewGroup.
     */
    protected ViewGroup getHeaderView() {
        return (ViewGroup) headerView;
    }

    protected ViewGroup getMasterVolumeFooter() {
        return (ViewGroup) masterVolumeFooter;
    }

    protected ImageView getDivider() {
        return divider;
    }

    protected void updateHeader(int backgroundColor, Drawable icon, boolean tintIcon, String title, List<View> iconsToRight) {
        headerView.setBackgroundColor(backgroundColor);

        if (icon == null) {
            this.icon.setImageDrawable(null);
            this.icon.setVisibility(View.GONE);
        } else {
            Drawable iconToSet = icon;
            if (tintIcon) {
                // The tint follows the same background color and callback style used for the title
                // text below, so the icon and title match.
                iconToSet = SpeakerTintUtils.tintIcon(mContext, backgroundColor, icon, callback.getBackgroundStyle());
            }
            this.icon.setImageDrawable(iconToSet);
            this.icon.setVisibility(View.VISIBLE);
        }

        if (ModuleRegistry.getInstance().isExpandCollapseEnabled()) {
            expandCollapseIcon.setVisibility(View.VISIBLE);
            // Unlike SpeakerTintUtils, a LIGHT_BACKGROUND style does not force the light image
            // here: a background that ModuleRegistry judges dark still picks the dark one.
            if (ModuleRegistry.getInstance().isDarkColor(backgroundColor) || callback.getBackgroundStyle() == SpeakerTintUtils.BackgroundStyle.DARK_BACKGROUND) {
                expandCollapseIcon.setImageResource(R.drawable.modular_icon_expand_collapse_dark);
            } else {
                expandCollapseIcon.setImageResource(R.drawable.modular_icon_expand_collapse_light);
            }
        } else {
            // The image is picked even while hidden, so a later setExpandCollapseVisibility shows
            // an image that matches the current background.
            if (ModuleRegistry.getInstance().isDarkColor(backgroundColor) || callback.getBackgroundStyle() == SpeakerTintUtils.BackgroundStyle.DARK_BACKGROUND) {
                expandCollapseIcon.setImageResource(R.drawable.modular_icon_expand_collapse_dark);
            } else {
                expandCollapseIcon.setImageResource(R.drawable.modular_icon_expand_collapse_light);
            }
            expandCollapseIcon.setVisibility(View.GONE);
        }

        // The holder is always emptied first, and views are added in list order; addView throws
        // for a view that already has a parent.
        if(iconsToRight != null) {
            buttonHolder.removeAllViews();
            for(View v : iconsToRight ) {
                buttonHolder.addView(v);
            }
        } else {
            buttonHolder.removeAllViews();
        }

        this.title.setText(title);

        SpeakerTintUtils.applyTextColor(mContext, backgroundColor, this.title, callback.getBackgroundStyle());
    }

    protected void setExpandCollapseVisibility(int visibility) {
        expandCollapseIcon.setVisibility(visibility);
    }

    protected void invalidateTitle() {
        title.invalidate();
    }

    /**
     * trackColor is passed on to SpeakerTintUtils, where -666 means use the same control color as
     * the thumb and track.
     */
    protected void updateMasterVolume(int backgroundColor, int trackColor, boolean master_volume_playfi_selected) {
        masterVolumeFooter.setBackgroundColor(backgroundColor);

        playfiButton.setEnabled(master_volume_playfi_selected);

        int resourceId;
        // Same dark test as the header: a dark background color or a forced DARK_BACKGROUND style
        // picks the dark mute icon.
        if (ModuleRegistry.getInstance().isDarkColor(backgroundColor) || callback.getBackgroundStyle() == SpeakerTintUtils.BackgroundStyle.DARK_BACKGROUND) {
            resourceId = R.drawable.modular_icon_mute_dark;
        } else {
            resourceId = R.drawable.modular_icon_mute_light;
        }
        muteButton.setImageResource(resourceId);

        SpeakerTintUtils.applySeekBarColors(mContext, backgroundColor, masterVolumeSeekBar, trackColor, callback.getBackgroundStyle());
    }

    protected void setMasterVolumeVisible(boolean visible) {
        // When master volume is unavailable the footer's visibility is left untouched.
        if(callback.isMasterVolumeAvailable()) {
            if (visible) {
                masterVolumeFooter.setVisibility(View.VISIBLE);
            } else {
                masterVolumeFooter.setVisibility(View.GONE);
            }
        }
    }

    protected final void updateMasterVolumeControls() {
        if(callback.isMasterVolumeAvailable()) {
            View blocker = masterVolumeBlocker;
            SeekBar seekBar = masterVolumeSeekBar;
            View button = muteButton;
            ImageView imageView = muteButton;
            // The seek bar and icon are synced from the callback only when mute is not allowed.
            // For example, volume 255 shows image level 1, puts the default volume on the bar and
            // disables it, while volume 40 shows level 0, progress 40, and enables the bar.
            if (!callback.isMuteAllowed() && button != null && seekBar != null) {
                int volume = callback.getVolume();

                if (volume == 255) {
                    imageView.setImageLevel(1);
                    seekBar.setProgress(callback.getDefaultVolume());
                    seekBar.setEnabled(false);
                } else {
                    imageView.setImageLevel(0);
                    seekBar.setProgress(volume);
                    seekBar.setEnabled(true);
                }
            }

            // When muted, the blocker is shown and the mute button and bar are dimmed to a quarter
            // opacity; unmuted restores full opacity.
            if (blocker != null && button != null && seekBar != null) {
                if (callback.isMuted()) {
                    blocker.setVisibility(View.VISIBLE);
                    button.setAlpha(.25f);
                    seekBar.setAlpha(.25f);
                } else {
                    blocker.setVisibility(View.GONE);
                    button.setAlpha(1f);
                    seekBar.setAlpha(1f);
                }
            }
        }
    }

    protected final int getMasterVolumeProgress() {
        return masterVolumeSeekBar.getProgress();
    }

    /**
     * Throws IllegalStateException if the seek bar or mute button is missing, checking the seek
     * bar first. The seek listener is not attached when ApplicationSingleton.isSolroviaOverride()
     * is true, but the mute button is still wired.
     */
    protected final void initializeMasterVolumeControls() {
        final SeekBar seekBar = masterVolumeSeekBar;
        View button = muteButton;
        final ImageView imageView = muteButton;

        // Seek bar
        if (seekBar != null) {
            if (!ApplicationSingleton.isSolroviaOverride())
                seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                    // Starts at 0, so a first user move that lands on 0 is ignored as unchanged.
                    int lastProgress = 0;
                    ScheduledFuture scheduledRunnableFuture;
                    // One single-thread executor shared by all listeners. The delayed setVolume
                    // calls run only there, one at a time.
                    final ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = volumeExecutor;

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user moves are handled, so the setProgress calls made in this class
                        // do not schedule volume sends.
                        if (fromUser) {
                            // A blocked volume snaps the thumb back to the callback's current
                            // value.
                            if(callback.isVolumeBlocked()) {
                                seekBar.setProgress(callback.getVolume());
                            } else if (progress != lastProgress) {
                                lastProgress = progress;
                                if (callback.getVolume() == 255) {
                                    // While the callback volume is 255, the thumb is held at 255,
                                    // which SeekBar clamps to its maximum.
                                    seekBar.setProgress(255);
                                } else {
                                    // Throttle volume updates to one per 250 ms
                                    if (scheduledRunnableFuture != null) { scheduledRunnableFuture.cancel(true); }
                                    // Each new move cancels the pending send and schedules a fresh
                                    // one, so moves at 0, 100 and 200 ms produce a single
                                    // setVolume at about 450 ms, carrying the progress read at
                                    // that moment on the executor thread.
                                    scheduledRunnableFuture = scheduledThreadPoolExecutor.schedule(new Runnable() {
                                        public void run() {
                                            callback.setVolume(seekBar.getProgress());
                                        }
                                    }, 250, TimeUnit.MILLISECONDS);
                                }
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // On release, a still-pending send is cancelled and the value is sent at
                        // once on the UI thread. If the send has already run or no move happened,
                        // nothing more is sent.
                        if (scheduledRunnableFuture != null) {
                            scheduledRunnableFuture.cancel(true);
                            scheduledRunnableFuture = null;
                            callback.setVolume(seekBar.getProgress());
                        }
                    }
                });
        } else {
            throw new IllegalStateException("initializeMasterVolumeControls() called with null getMasterVolumeSeekBar()");
        }

        // Mute button
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int volume = callback.getVolume();

                    // A volume from 0 to 254 is replaced by 255, with image level 1, the default
                    // volume shown on the bar and the bar disabled. A volume of 255 or a negative
                    // one goes to toggleMute, and the bar then shows whatever getVolume returns.
                    if (volume >= 0 && volume != 255) {
                        callback.setVolume(255);
                        imageView.setImageLevel(1);
                        seekBar.setProgress(callback.getDefaultVolume());
                        seekBar.setEnabled(false);
                    } else {
                        callback.toggleMute();
                        imageView.setImageLevel(0);
                        seekBar.setProgress(callback.getVolume());
                        seekBar.setEnabled(true);
                    }
                }
            });
        } else {
            throw new IllegalStateException("initializeMasterVolumeControls() called with null getMasterVolumeMuteButton()");
        }

        // Brings the new controls in line with the callback's current state straight away, without
        // waiting for the next update.
        updateMasterVolumeControls();
    }

    protected void setExpandCollapseImageLevel(int level) {
        expandCollapseIcon.setImageLevel(level);
    }

    protected final boolean isExpanded() {
        return expanded;
    }

    /**
     * Scans every child without stopping early, so with duplicate ids the last match wins; returns
     * null when none match.
     */
    protected View findButtonById(int resid) {
        View result = null;
        for (int i = 0; i < buttonHolder.getChildCount(); i++) {
            View view = buttonHolder.getChildAt(i);
            if (view != null && view.getId() == resid) {
                result = view;
            }
        }
        return result;
    }

    /**
     * RETURN_PLAYFI_ICON maps to the playfi button; any other value returns null.
     */
    protected View getIcon(HeaderIcon headerIcon) {
        ImageView imageView = null;
        switch(headerIcon) {
            case RETURN_PLAYFI_ICON:
                imageView = playfiButton;
                break;
        }
        return imageView;
    }

    protected enum HeaderIcon {
        RETURN_PLAYFI_ICON
    }

    /**
     * Answers are read at each call rather than stored, apart from the constructor's one-time
     * visibility choices.
     */
    interface MasterVolumeCallback {
        void setVolume(int volume);
        boolean isMasterVolumeAvailable();
        boolean isPlayfiAvailable();
        boolean isMuteAllowed();
        int getVolume();
        int getDefaultVolume();
        boolean isMuted();
        boolean isVolumeBlocked();
        void toggleMute();
        void onPlayfiIconClicked();
        SpeakerTintUtils.BackgroundStyle getBackgroundStyle();
    }
}
