package com.solrovia.playfi.qobuz.ui;

/**
 * Subscribing to or unsubscribing from a playlist.
 */
public enum SubscriptionAction {
    SUBSCRIBE, UNSUBSCRIBE
}
