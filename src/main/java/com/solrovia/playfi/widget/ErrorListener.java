package com.solrovia.playfi.widget;

/**
 * Listener notified with an error message.
 */
@SuppressWarnings("unused")
public interface ErrorListener {
    /**
     * Implementations receive only the message text, with no exception or code.
     */
    void onError(String errorMessage);
}
