package com.solrovia.playfi;

import android.content.Context;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;

/**
 * The app's seek bar (track position, volume): starts empty, and lets go of its pressed look when
 * the user's drag ends.
 */
public class PlayFiSeekBar extends AppCompatSeekBar {

    public PlayFiSeekBar(Context context) {
        super(context);
    }

    public PlayFiSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayFiSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Back to the start: no progress, nothing buffered.
     */
    public void initialize() {
        setProgress(0);
        setSecondaryProgress(0);
        onTrackingStopped();
    }

    public void onTrackingStopped() {
        setPressed(false);
        refreshDrawableState();
    }
}
