/*
 * Single-method callback, onRefresh, taking no arguments and returning nothing.
 */
package com.solrovia.playfi.rhapsody.ui.listener;

public interface OnRefreshListener {

    void onRefresh();
}
