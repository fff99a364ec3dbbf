/*
 * Callback reporting a chosen item with two ids and a token, or cancellation.
 */
package com.solrovia.playfi.tidal.ui.listeners;

public interface ItemListener {
    void onItemChosen(String id, String id2, String accessToken);
    void onCancel();
}
