/*
 * A callback interface with a single argument-free onComplete notification.
 */
package com.solrovia.playfi.sdk.qobuz;

public interface QobuzCallback {

    void onComplete();
}
