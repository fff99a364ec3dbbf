/*
 * Stand-in for the swipe layout of an outside library that is not served (com.daimajia.swipe):
 * a frame whose last child is the surface and whose other children are the views it uncovers.
 * Open shows them, close hides them again; listeners hear of each change. No gestures.
 */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {

    public enum ShowMode { LayDown, PullOut }

    public enum Status { Middle, Open, Close }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xVelocity, float yVelocity);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);
    }

    private final List<SwipeListener> listeners = new ArrayList<>();
    private Status status = Status.Close;

    public SwipeLayout(Context context) {
        super(context);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Only the pull-out way is shown; the mode is accepted and not kept. */
    public void setShowMode(ShowMode mode) {
    }

    /** Adds a listener. */
    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    public Status getOpenStatus() {
        return status;
    }

    /** Opens. */
    public void open(boolean animate) {
        if (status == Status.Open) {
            return;
        }
        for (SwipeListener l : new ArrayList<>(listeners)) {
            l.onStartOpen(this);
        }
        setStatus(Status.Open);
        for (SwipeListener l : new ArrayList<>(listeners)) {
            l.onOpen(this);
        }
    }

    /** Closes. */
    public void close(boolean animate) {
        if (status == Status.Close) {
            return;
        }
        for (SwipeListener l : new ArrayList<>(listeners)) {
            l.onStartClose(this);
        }
        setStatus(Status.Close);
        for (SwipeListener l : new ArrayList<>(listeners)) {
            l.onClose(this);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setStatus(status);
    }

    private void setStatus(Status newStatus) {
        status = newStatus;
        for (int i = 0; i < getChildCount() - 1; i++) {
            getChildAt(i).setVisibility(newStatus == Status.Open ? VISIBLE : INVISIBLE);
        }
    }
}
