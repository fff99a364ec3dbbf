/*
 * Fragment base that fetches its list in pages with a background task and learns of each finished
 * page from a local broadcast. onAttach obtains the LocalBroadcastManager, onCreateView registers
 * a receiver for two subclass-supplied actions, and onDestroyView unregisters it.
 * onViewStateRestored either shows restored results or starts the first fetch. Offset, page size,
 * last task reason, end-of-data flag and whether a task was cancelled are saved and restored
 * across pause, resume and state saving, so an interrupted fetch starts again.
 */
package com.solrovia.playfi.widget;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrovia.playfi.AppLog;

import java.io.Serializable;

/**
 * Base class for a fragment that loads its content page by page in a background task and receives the
 * results through local broadcasts.
 */
public abstract class PagedListFragment extends Fragment {

    protected abstract String getLogTag();

    protected abstract String shouldShowActionBar();

    protected abstract String getMoreDataAction();

    protected abstract View createContentView(Context themedContext, ViewGroup container, Bundle savedInstanceState);

    protected abstract void onResultData(Object data);

    protected abstract void onTaskStarted();

    protected abstract void onTaskCleared();

    protected abstract void handleResultIntent(Intent intent);

    protected abstract void restoreResultSet(Bundle savedInstanceState, String key);

    protected abstract void saveResultSet(Bundle outState, String key);

    protected abstract PriorityAsyncTask<Void, Void, ?> createTask(int offset, int limit);

    protected abstract int getContentThemeResId();

    protected abstract int getPagerAdapter();

    protected abstract Object refreshTabs();

    protected abstract int readItemCount(Intent resultIntent);

    private PriorityAsyncTask<Void, Void, ?> backgroundTask;

    private BroadcastReceiver receiver;

    private Context themedContext;

    private LocalBroadcastManager broadcastManager;

    /**
     * Page size passed to createTask; restored from saved state in onCreate.
     */
    private int limit = getPagerAdapter();

    public String resultAction;

    public String moreDataAction;

    /**
     * True when a running task was cancelled in onPause or onSaveInstanceState, telling onResume
     * to start it again.
     */
    private boolean tasksCanceled;

    /**
     * Reason given to the last successful startTask, reused when a cancelled fetch is restarted.
     */
    private TaskType lastTaskReason = TaskType.TASK_TYPE_UNKNOWN;

    /**
     * Number of items received so far, used as the start of the next page.
     */
    protected int offset = 0;

    protected final String logTag = getLogTag();

    /**
     * Set from each more-data broadcast, or when createTask returns no task.
     */
    protected boolean noMoreData;

    @Override
    public void onPause() {
        AppLog.log(logTag, "onPause [" + this + "]");
        super.onPause();
        tasksCanceled = cancelBackgroundTask();
    }

    @Override
    public void onResume() {
        AppLog.log(logTag, "onResume [" + this + "]");
        super.onResume();

        if (tasksCanceled) {
            if (backgroundTask == null) {
                AppLog.log(logTag, "Restarting Background Tasks onResume, Offset [" + offset + "], Limit[" + limit + "] Reason [" + lastTaskReason + "]");
                // Restarts with the saved offset and limit, so a page cut off by pausing is
                // fetched again rather than skipped.
                startTask(lastTaskReason);
            }
            tasksCanceled = false;
        }
    }

    protected final Context getThemedContext() {
        return themedContext;
    }

    protected final LocalBroadcastManager getBroadcastManager() {
        return broadcastManager;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.log(logTag, "onCreate [" + this + "]");
        super.onCreate(savedInstanceState);

        // state persistence
        if (savedInstanceState != null) {
            offset = savedInstanceState.getInt("Offset");
            limit = savedInstanceState.getInt("Limit");
            tasksCanceled = savedInstanceState.getBoolean("CanceledBackgroundTasks");
            lastTaskReason = (TaskType) savedInstanceState.getSerializable("LastTaskLaunchReason");
            noMoreData = savedInstanceState.getBoolean("NoMoreData");
            restoreResultSet(savedInstanceState, "ResultSet");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.log(logTag, "onCreateView [" + this + "]");

        // getContentThemeResId() is the theme for the content view.
        themedContext = new ContextThemeWrapper(inflater.getContext(), getContentThemeResId());

        // register broadcasts
        resultAction = shouldShowActionBar();
        moreDataAction = getMoreDataAction();
        IntentFilter filter = new IntentFilter();
        filter.addAction(resultAction);
        filter.addAction(moreDataAction);
        // A broadcast on either action means the running task is done. The reference is dropped
        // and onTaskCleared runs before the intent is handled.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                backgroundTask = null;

                onTaskCleared();

                String action = intent.getAction();
                if (action.equals(resultAction)) {
                    handleResultIntent(intent);
                } else if (action.equals(moreDataAction)) {
                    // Each more-data broadcast advances the offset by the item count it reports;
                    // with offset 20 and 20 items, the next createTask call gets offset 40.
                    offset += readItemCount(intent);
                    if (intent.hasExtra("NoMoreData")) {
                        noMoreData = intent.getBooleanExtra("NoMoreData", false);
                    } else {
                        // A more-data broadcast without the NoMoreData extra throws, so senders
                        // must always include it.
                        throw new IllegalStateException(" Fragment [" + this + "] should have a boolean extra NO_MORE_DATA set in the intent");
                    }
                    Serializable data = intent.getSerializableExtra("ResultSet");
                    onResultData(data);
                }
            }
        };
        // broadcastManager must already be set by onAttach, which runs before onCreateView.
        broadcastManager.registerReceiver(receiver, filter);

        // inflate view
        return createContentView(themedContext, container, savedInstanceState);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Context context) {
        AppLog.log(logTag, "onAttach [" + this + "]");
        super.onAttach(context);

        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    final public void onAttach(Activity activity) {
        super.onAttach(activity);

        broadcastManager = LocalBroadcastManager.getInstance(activity);
    }

    @Override
    public void onDetach() {
        AppLog.log(logTag, "onDetach [" + this + "]");
        super.onDetach();
    }


    @Override
    public void onDestroyView() {
        AppLog.log(logTag, "onDestroyView [" + this + "]");
        super.onDestroyView();
        broadcastManager.unregisterReceiver(receiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (!tasksCanceled) {
            // Cancels a still-running task so it can be restarted after restore. An earlier cancel
            // from onPause is kept rather than overwritten with false.
            tasksCanceled = cancelBackgroundTask();
        }
        AppLog.log(logTag, "onSaveInstanceState [" + this + "] + Canceled Tasks [" + tasksCanceled + "]");
        outState.putBoolean("CanceledBackgroundTasks", tasksCanceled);
        outState.putSerializable("LastTaskLaunchReason", lastTaskReason);
        outState.putBoolean("NoMoreData", noMoreData);
        outState.putInt("Offset", offset);
        outState.putInt("Limit", limit);
        saveResultSet(outState, "ResultSet");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        AppLog.log(logTag, "onViewStateRestored [" + this + "]");
        super.onViewStateRestored(savedInstanceState);
        // A non-null result from refreshTabs is shown directly; otherwise the first page is
        // fetched unless a task is already running.
        Object results = refreshTabs();
        if (results == null) {
            if (backgroundTask == null) {
                startTask(TaskType.TASK_TYPE_INITIAL_FETCH);
            }
        } else {
            onResultData(results);
        }
    }

    /**
     * Returns true only when a task that had not finished was cancelled; a finished task keeps its
     * reference and yields false.
     */
    protected final boolean cancelBackgroundTask() {
        boolean success = true;
        if (backgroundTask != null && backgroundTask.getStatus() != PriorityAsyncTask.Status.FINISHED) {
            backgroundTask.cancel(true);
            backgroundTask = null;
        } else {
            success = false;
        }
        return success;
    }

    protected final boolean startTask(TaskType reason) {
        // do nothing while a task is already running
        if (backgroundTask == null) {
            backgroundTask = createTask(offset, limit);
        } else {
            return false;
        }

        // A null task from createTask marks the end of data and leaves no task running.
        if (backgroundTask != null) {
            backgroundTask.execute();
        } else {
            noMoreData = true;
            return false;
        }

        onTaskStarted();

        // The reason is recorded only after a task has actually started.
        lastTaskReason = reason;
        return true;
    }

    public final boolean hasBackgroundTask() {
        return backgroundTask != null;
    }


    protected final TaskType getLastTaskReason() {
        return lastTaskReason;
    }
}
