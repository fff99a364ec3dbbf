/*
 * Single-method callback whose onRefresh takes no arguments and returns nothing.
 */
package com.solrovia.playfi.deezer.ui.refresh;

public interface RefreshListener {

    void onRefresh();
}
