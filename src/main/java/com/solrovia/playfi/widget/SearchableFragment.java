package com.solrovia.playfi.widget;

/**
 * A fragment that can report whether it is paused.
 */
@SuppressWarnings("unused")
public interface SearchableFragment extends Readiness {

    /**
     * Adds a paused check to the readiness check in Readiness.
     */
    boolean isPaused();
}
