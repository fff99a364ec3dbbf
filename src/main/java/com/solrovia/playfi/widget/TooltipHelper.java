/*
 * Static helpers around the tooltip library. Each showTooltip reads the theme's tooltip_style
 * attribute as a style id, then builds a Tooltip.b_3 for the given id. That object carries the
 * anchor view, gravity, text, style and listener and is passed with the activity or context to
 * Tooltip.a. The dismiss methods forward the context, and optionally the tooltip id, to Tooltip.a.
 */
package com.solrovia.playfi.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;

import com.polk.playfi.R;

import it.sephiroth.android.library.tooltip.Tooltip;

public class TooltipHelper {

    public static void showTooltip(Activity activity, View view, int tooltipId, Tooltip.Gravity anchorPosition, String text, Tooltip.Callback listener) {
        // A theme without tooltip_style yields the default 0, which is passed on as the style; the
        // TypedArray is recycled right after reading.
        TypedArray customStyle = activity.obtainStyledAttributes(new int[]{R.attr.tooltip_style});
        int styleId = customStyle.getResourceId(0, 0);
        customStyle.recycle();

        Tooltip.a(activity, new Tooltip.b_3(tooltipId).
                a(view, anchorPosition).
                a(Tooltip.d.b, 0L).
                a(text).
                a(activity.getResources(), R.dimen.tooltip_max_width).
                a(styleId).
                a(listener).
                a()).a();
    }

    /**
     * Same as the Activity overload, except that no maximum width dimension is put into the chain.
     */
    public static void showTooltip(Context context, View view, int tooltipId, Tooltip.Gravity anchorPosition, String text, Tooltip.Callback listener) {
        TypedArray customStyle = context.obtainStyledAttributes(new int[]{R.attr.tooltip_style});
        int styleId = customStyle.getResourceId(0, 0);
        customStyle.recycle();

        Tooltip.a(context, new Tooltip.b_3(tooltipId).
                a(view, anchorPosition).
                a(Tooltip.d.b, 0L).
                a(text).
                a(styleId).
                a(listener).
                a()).a();
    }

    public static void dismissTooltip(Activity activity) {
        Tooltip.a(activity);
    }

    public static void dismissTooltip(Context context) {
        Tooltip.a(context);
    }

    public static void dismissTooltipById(Context context, int tooltipId) {
        Tooltip.a(context, tooltipId);
    }
}
