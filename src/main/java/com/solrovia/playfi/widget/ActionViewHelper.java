/*
 * Builds a menu item's action view from a layout and styles it like a toolbar action button. The
 * theme's actionButtonStyle is resolved to a style resource. Its padding and minimum size
 * attributes are read and applied to the inflated view, which is then attached to the item through
 * MenuItemCompat.
 */
package com.solrovia.playfi.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v4.view.MenuItemCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.polk.playfi.R;

/**
 *  Helper class to inflate menu actionviews and set padding and layout parameters.
 */
public class ActionViewHelper {
    // inflates the layout as the item's action view, using the padding and size of the theme's action button style
    protected final void setActionView(MenuItem actionViewItem, Context context, int resource)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the root's own layout_* attributes do not become layout
        // parameters; the size is set by hand below.
        View actionView = inflater.inflate(resource, null);

        TypedValue typedValue = new TypedValue();
        if (context.getTheme().resolveAttribute(R.attr.actionButtonStyle, typedValue, true)) {
            // get layout parameters
            int[] attrs = new int[] { android.R.attr.paddingLeft, android.R.attr.paddingRight,
                    android.R.attr.paddingTop, android.R.attr.paddingBottom,
                    android.R.attr.minWidth, android.R.attr.minHeight };
            TypedArray a = context.obtainStyledAttributes(typedValue.resourceId, attrs);
            int paddingLeft = a.getDimensionPixelSize(0, 0);
            int paddingRight = a.getDimensionPixelSize(1, 0);
            int paddingTop = a.getDimensionPixelSize(2, 0);
            int paddingBottom = a.getDimensionPixelSize(3, 0);
            // -1 marks a missing minimum size, since 0 could be a real value.
            int minWidth = a.getDimensionPixelSize(4, -1);
            int minHeight = a.getDimensionPixelSize(5, -1);
            a.recycle();

            // set layout parameters
            if (minWidth != -1 && minHeight != -1) {
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(minWidth, minHeight);
                actionView.setLayoutParams(layoutParams);
            }
            // Padding is applied only if some side is non-zero, so a style without padding leaves
            // the layout's own padding in place.
            if (paddingLeft != 0 ||
                    paddingRight != 0 ||
                    paddingBottom != 0 ||
                    paddingTop != 0) {
                actionView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            }
            // From API 17 on, paddingStart and paddingEnd replace left and right with
            // direction-aware values while the top and bottom read above are reused. For example,
            // start 8, end 0, top 4 and bottom 4 yield setPaddingRelative(8, 4, 0, 4).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                a = context.obtainStyledAttributes(typedValue.resourceId,
                        new int[] {android.R.attr.paddingStart, android.R.attr.paddingEnd });
                paddingLeft = a.getDimensionPixelSize(0, 0);
                paddingRight = a.getDimensionPixelSize(1, 0);
                a.recycle();
                if (paddingLeft != 0 ||
                        paddingRight != 0 ||
                        paddingBottom != 0 ||
                        paddingTop != 0) {
                    actionView.setPaddingRelative(paddingLeft, paddingTop, paddingRight, paddingBottom);
                }
            }
        }
        MenuItemCompat.setActionView(actionViewItem, actionView);
    }
}
