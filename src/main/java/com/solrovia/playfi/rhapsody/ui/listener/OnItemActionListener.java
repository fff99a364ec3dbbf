/*
 * Callbacks for the cancel, retry and dismiss actions on an item.
 */
package com.solrovia.playfi.rhapsody.ui.listener;

public interface OnItemActionListener {

    void onCancel();

    void onRetry();

    void onDismiss();
}
