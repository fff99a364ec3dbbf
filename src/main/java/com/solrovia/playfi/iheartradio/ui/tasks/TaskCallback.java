/*
 * Completion hook the playback tasks call after broadcasting their outcome.
 */
package com.solrovia.playfi.iheartradio.ui.tasks;

public interface TaskCallback {

    void onTaskFinished();

}
