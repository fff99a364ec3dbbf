/*
 * Kinds of background task a list fragment can start; BaseListFragment starts TASK_TYPE_SCROLL
 * when the list end is reached.
 */
package com.solrovia.playfi.widget;

enum TaskType {
    TASK_TYPE_SCROLL,
    TASK_TYPE_RELOAD,
    TASK_TYPE_RESTART,
    TASK_TYPE_INITIAL_FETCH,
    TASK_TYPE_UNKNOWN,
}
