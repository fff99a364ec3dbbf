package com.solrovia.playfi.widget;

import it.sephiroth.android.library.tooltip.b_2;

/**
 * Empty implementation of the tooltip callback, so that only the needed methods have to be overridden.
 */
public class TooltipListenerAdapter implements b_2.c_2 {

    /**
     * Every callback is a no-op, so a subclass overrides only the ones it reacts to.
     */
    @Override
    public void a(b_2.f tooltip, boolean fromUser, boolean containsTouch) {
        // No Operation
    }

    @Override
    public void a(b_2.f tooltip) {
        // No Operation
    }

    @Override
    public void b(b_2.f tooltip) {
        // No Operation
    }

    @Override
    public void c(b_2.f tooltip) {
        // No Operation
    }
}
