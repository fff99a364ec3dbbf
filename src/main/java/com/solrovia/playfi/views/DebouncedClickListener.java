package com.solrovia.playfi.views;

import android.view.View;

/**
 * A class that allows you to debounce multiple clicks on the same view. This is
 * useful when you have multiple views that would perform the same action, and you
 * want all of them to be disabled after one of them is clicked.
 * @see {@link #isDebounceEnabled()}
 * @see {@link #getClickDelay()}
 */
public abstract class DebouncedClickListener implements View.OnClickListener {

    private final long clickDelay;
    /**
     * Static, so one click through any subclass blocks every debounced listener until the shared
     * reset runs.
     */
    private static boolean clickEnabled = true;
    private static final Runnable resetClickRunnable = new Runnable() {
        @Override
        public void run() {
            clickEnabled = true;
        }
    };

    /**
     * Overridable methods are called from the constructor, so subclass fields are not yet set
     * there, and later changes to their results are ignored.
     */
    public DebouncedClickListener() {
        clickDelay = isDebounceEnabled() ? getClickDelay() : 0L;
    }

    @Override
    public final void onClick(View v) {
        if (clickEnabled) {
            clickEnabled = false;
            // With debounce disabled the delay is 0, but clicks stay blocked until the posted
            // reset runs on the view's message queue.
            v.postDelayed(resetClickRunnable, clickDelay);
            onDebouncedClick(v);
        }
    }

    /**
     * Abstract method passed through from {@link #onClick(View)} if the click is not being debounced.
     * @param v the clicked view
     */
    public abstract void onDebouncedClick(View v);

    /**
     * Can be overriden with custom logic in child classes.
     * @return a boolean indicating whether or not this view is subject to debounce logic. Returns {@code true} by default.
     */
    protected boolean isDebounceEnabled() {
        return true;
    }

    /**
     * Can be overidden with custom logic in child classes.
     * @return The amount of time to wait between clicks, in milliseconds. Default is 500 (half of a second).
     */
    protected long getClickDelay() {
        return 500L;
    }

}
