package com.solrovia.playfi.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;

import com.polk.playfi.R;

import it.sephiroth.android.library.tooltip.b_2;

public class TooltipHelper {

    /**
     * The style comes from the theme's tooltip_style attribute. It is 0 when the theme does not
     * define it. The TypedArray is recycled right after the read.
     */
    public static void showTooltip(Activity activity, View view, int tooltipId, b_2.e anchorPosition, String text, b_2.c_2 listener) {
        TypedArray customStyle = activity.obtainStyledAttributes(new int[]{R.attr.tooltip_style});
        int styleId = customStyle.getResourceId(0, 0);
        customStyle.recycle();

        // Same chain as the Context overload below, plus a maximum width taken from
        // tooltip_max_width.
        b_2.a(activity, new b_2.b_3(tooltipId).
                a(view, anchorPosition).
                a(b_2.d.b, 0L).
                a(text).
                a(activity.getResources(), R.dimen.tooltip_max_width).
                a(styleId).
                a(listener).
                a()).a();
    }

    /**
     * Sets no maximum width, unlike the Activity overload.
     */
    public static void showTooltip(Context context, View view, int tooltipId, b_2.e anchorPosition, String text, b_2.c_2 listener) {
        TypedArray customStyle = context.obtainStyledAttributes(new int[]{R.attr.tooltip_style});
        int styleId = customStyle.getResourceId(0, 0);
        customStyle.recycle();

        b_2.a(context, new b_2.b_3(tooltipId).
                a(view, anchorPosition).
                a(b_2.d.b, 0L).
                a(text).
                a(styleId).
                a(listener).
                a()).a();
    }

    public static void removeTooltips(Activity activity) {
        b_2.a(activity);
    }

    public static void removeTooltips(Context context) {
        b_2.a(context);
    }

    /**
     * Removes only the tooltip shown with this id; the others stay.
     */
    public static void removeTooltip(Context context, int tooltipId) {
        b_2.a(context, tooltipId);
    }
}
