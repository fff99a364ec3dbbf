/*
 * Declares one no-argument callback, refresh(), for implementers to provide.
 */
package com.solrovia.playfi.vtuner.ui.refresh;

public interface RefreshListener {

    public void refresh();

}
