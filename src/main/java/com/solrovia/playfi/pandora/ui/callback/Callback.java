/*
 * Interface with one no-argument method, onStationsChanged, for implementers to receive
 * notifications.
 */
package com.solrovia.playfi.pandora.ui.callback;

public interface Callback {

    public void onStationsChanged();
}
