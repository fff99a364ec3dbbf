package com.solrovia.playfi.widget;

/**
 * Listener notified with a completion message.
 */
@SuppressWarnings("unused")
public interface CompleteListener {

    /**
     * Implementations receive only the message text, with no result object.
     */
    void onComplete(String message);
}
