package com.solrovia.playfi.widget;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;

import com.polk.playfi.R;

/**
 * Generic Wrapper class for housing a playback indicator and its methods.
 */
public class PlaybackIndicatorHolder {

    // The view that surrounds all of the indicators.
    private final View playbackIndicator;

    // Holders of the individual animated indicators.
    private final ImageView indicatorView0;
    private final ImageView indicatorView1;
    private final ImageView indicatorView2;

    // True between start() and stop(); posted starts only run while this is set.
    private boolean started;


    /**
     * Constructor which requires a parent view. This parent view will be where this class will try to find the playback
     * indicator. If your view is missing any of the playback indicator ids, the constructor will throw an exception.
     *
     * @param parentView View that is a parent to the playback indicator that is being constructed.
     */
    public PlaybackIndicatorHolder(View parentView) {
        // Missing ids fail here in the constructor, not later in start or stop.
        playbackIndicator = parentView.findViewById(R.id.playback_indicator);
        if (playbackIndicator == null) {
            throw new IllegalStateException("Missing R.id.playback_indicator");
        }

        // The three indicators are looked up inside the playback indicator, not in parentView.
        indicatorView0 = (ImageView) playbackIndicator.findViewById(R.id.animated_playback_indicator_0);
        if (indicatorView0 == null) {
            throw new IllegalStateException("Missing R.id.animated_playback_indicator_0");
        }

        indicatorView1 = (ImageView) playbackIndicator.findViewById(R.id.animated_playback_indicator_1);
        if (indicatorView1 == null) {
            throw new IllegalStateException("Missing R.id.animated_playback_indicator_1");
        }

        indicatorView2 = (ImageView) playbackIndicator.findViewById(R.id.animated_playback_indicator_2);
        if (indicatorView2 == null) {
            throw new IllegalStateException("Missing R.id.animated_playback_indicator_2");
        }

    }


    /**
     * Set the playback indicator visibility.
     *
     * @param visibility Visibility of the playback indicator as defined by View.VISIBILITY constants.
     */
    public void setVisibility(int visibility) {
        playbackIndicator.setVisibility(visibility);
    }


    /**
     * Start the animation of all indicator views.
     */
    public void start() {
        started = true;
        // Posting runs the start on the UI thread once the view processes its queue. This also
        // works when start() is called before the view is attached.
        indicatorView0.post(new Runnable() {
            @Override
            public void run() {
                // The image must hold an AnimationDrawable, or this cast throws
                // ClassCastException. The same applies to all three images.
                if (!started) {
                    return;
                }
                AnimationDrawable anim0 = (AnimationDrawable) indicatorView0.getDrawable();
                anim0.start();
            }
        });
        indicatorView1.post(new Runnable() {
            @Override
            public void run() {
                if (!started) {
                    return;
                }
                AnimationDrawable anim1 = (AnimationDrawable) indicatorView1.getDrawable();
                anim1.start();
            }
        });
        indicatorView2.post(new Runnable() {
            @Override
            public void run() {
                if (!started) {
                    return;
                }
                AnimationDrawable anim2 = (AnimationDrawable) indicatorView2.getDrawable();
                anim2.start();
            }
        });
    }


    /**
     * Stop animation of all indicator views and select the first frame as the default when halted.
     */
    public void stop() {
        started = false;
        // stop runs at once rather than being posted. A start posted just before it but not yet
        // run sees the cleared flag and does not restart the animation after this stop.
        AnimationDrawable anim0 = (AnimationDrawable) indicatorView0.getDrawable();
        anim0.stop();
        // Frame 0 is shown while the animation is halted.
        anim0.selectDrawable(0);

        AnimationDrawable anim1 = (AnimationDrawable) indicatorView1.getDrawable();
        anim1.stop();
        anim1.selectDrawable(0);

        AnimationDrawable anim2 = (AnimationDrawable) indicatorView2.getDrawable();
        anim2.stop();
        anim2.selectDrawable(0);
    }
}
