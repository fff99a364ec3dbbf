package com.solrovia.playfi.rhapsody.tasks;

/**
 * Base listener used to determine when a Rhapsody async task has finished executing.
 */
public interface PostDetailListener {

    /**
     * Callback used to determine when a task has finished executing.
     */
    void onTaskFinished();

}
