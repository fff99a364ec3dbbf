/*
 * Single-method callback, onLoad, taking no arguments and returning nothing.
 */
package com.solrovia.playfi.rhapsody.ui.listener;

public interface OnLoadListener {

    void onLoad();
}
