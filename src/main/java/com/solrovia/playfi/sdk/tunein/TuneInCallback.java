/*
 * Single-method callback interface whose only notification is onStopped, with no arguments.
 */
package com.solrovia.playfi.sdk.tunein;

public interface TuneInCallback {
    void onStopped();
}
