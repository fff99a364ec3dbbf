package com.solrovia.playfi.widget;

import it.sephiroth.android.library.tooltip.Tooltip;

/**
 * Empty implementation of the tooltip callback, so that only the needed methods have to be overridden.
 */
public class TooltipListenerAdapter implements Tooltip.Callback {

    /**
     * The callback is a no-op, so a subclass overrides it only when it reacts.
     */
    @Override
    public void onTooltipClose(Tooltip.TooltipView tooltip, boolean fromUser, boolean containsTouch) {
        // No Operation
    }
}
