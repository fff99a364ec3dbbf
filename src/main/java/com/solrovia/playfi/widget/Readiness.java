package com.solrovia.playfi.widget;

/**
 * Lets fragments report whether a user action may run now.
 */
public interface Readiness {

    /**
     * Is the fragment ready to perform an action.
     * @return {@code true} if the fragment is in a good state to perform a user action
     */
    boolean isReady();
}
