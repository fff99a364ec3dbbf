/*
 * Stand-in for the sephiroth tooltip library (it.sephiroth.android.library.tooltip, not served;
 * shrunk names b_2/b_3/d/e/f/c_2 in part of the app, pointed here): the coach-mark tooltips shown
 * next to a view. A tooltip is a popup with its text beside the anchor, kept by id until a touch
 * closes it or the app removes it; the callback hears of each close.
 */
package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public final class Tooltip {
    private static final Map<Integer, TooltipView> SHOWN = new HashMap<>();

    private Tooltip() {
    }

    /** Where the tooltip stands against its anchor. */
    public enum Gravity {
        TOP, BOTTOM, CENTER
    }

    /** When a tooltip closes by itself. */
    public static final class d {
        /** Any touch closes it. */
        public static final d b = new d();

        private d() {
        }
    }

    /** Told when a tooltip closes: by the user (a touch) or by the app. */
    public interface Callback {
        void onTooltipClose(TooltipView tooltip, boolean fromUser, boolean containsTouch);
    }

    /** A tooltip ready to show, or shown. */
    public static final class TooltipView {
        private final Context context;
        private final b_3 spec;
        private PopupWindow popup;

        TooltipView(Context context, b_3 spec) {
            this.context = context;
            this.spec = spec;
        }

        /** Shows it beside the anchor; one tooltip per id. */
        public void a() {
            synchronized (SHOWN) {
                TooltipView old = SHOWN.remove(spec.id);
                if (old != null) {
                    old.close(false, false);
                }
                SHOWN.put(spec.id, this);
            }
            TextView text = new TextView(context, null, 0, spec.styleId);
            text.setText(spec.text);
            if (spec.maxWidth > 0) {
                text.setMaxWidth(spec.maxWidth);
            }
            popup = new PopupWindow(text, android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setOutsideTouchable(spec.closePolicy != null);
            popup.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (spec.closePolicy == null) {
                        return false;
                    }
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        close(true, true);
                        return true;
                    }
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        close(true, false);
                        return true;
                    }
                    return false;
                }
            });
            View anchor = spec.anchor;
            if (anchor == null || anchor.getWindowToken() == null) {
                return;
            }
            int[] at = new int[2];
            anchor.getLocationInWindow(at);
            int y;
            switch (spec.gravity) {
                case TOP:
                    y = at[1] - anchor.getHeight();
                    break;
                case BOTTOM:
                    y = at[1] + anchor.getHeight();
                    break;
                default:
                    y = at[1] + anchor.getHeight() / 2;
                    break;
            }
            popup.showAtLocation(anchor, android.view.Gravity.NO_GRAVITY, at[0], y);
        }

        void close(boolean fromUser, boolean containsTouch) {
            synchronized (SHOWN) {
                if (SHOWN.get(spec.id) == this) {
                    SHOWN.remove(spec.id);
                }
            }
            if (popup != null && popup.isShowing()) {
                popup.dismiss();
            }
            if (spec.callback != null) {
                spec.callback.onTooltipClose(this, fromUser, containsTouch);
            }
        }
    }

    /** What a tooltip shows and where: built by chained a(...) calls, finished by a(). */
    public static final class b_3 {
        final int id;
        View anchor;
        Gravity gravity = Gravity.CENTER;
        d closePolicy;
        CharSequence text;
        int maxWidth;
        int styleId;
        Callback callback;

        public b_3(int id) {
            this.id = id;
        }

        public b_3 a(View anchor, Gravity gravity) {
            this.anchor = anchor;
            this.gravity = gravity;
            return this;
        }

        /** The close policy; the app shows every tooltip until closed (duration 0). */
        public b_3 a(d closePolicy, long showDuration) {
            this.closePolicy = closePolicy;
            return this;
        }

        public b_3 a(CharSequence text) {
            this.text = text;
            return this;
        }

        /** The widest the text may grow: a dimension resource. */
        public b_3 a(Resources resources, int dimenResId) {
            this.maxWidth = resources.getDimensionPixelSize(dimenResId);
            return this;
        }

        /** The text's style resource (0: none). */
        public b_3 a(int styleId) {
            this.styleId = styleId;
            return this;
        }

        public b_3 a(Callback callback) {
            this.callback = callback;
            return this;
        }

        public b_3 a() {
            return this;
        }
    }

    /** A tooltip for the given context, to show with a(). */
    public static TooltipView a(Context context, b_3 spec) {
        return new TooltipView(context, spec);
    }

    /** Closes every tooltip shown. */
    public static void a(Context context) {
        TooltipView[] shown;
        synchronized (SHOWN) {
            shown = SHOWN.values().toArray(new TooltipView[0]);
        }
        for (TooltipView view : shown) {
            view.close(false, false);
        }
    }

    /** Closes the tooltip shown with this id, if any. */
    public static void a(Context context, int id) {
        TooltipView view;
        synchronized (SHOWN) {
            view = SHOWN.get(id);
        }
        if (view != null) {
            view.close(false, false);
        }
    }
}
