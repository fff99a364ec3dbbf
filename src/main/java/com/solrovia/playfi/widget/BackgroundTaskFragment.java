/*
 * Loads paged results through one background task at a time and receives each task's outcome as a
 * local broadcast. The task is created from the current offset and limit. Its result reaches a
 * receiver registered in onCreateView for the success and failure actions, which advances offset
 * and passes the data to the subclass. An unfinished task is canceled on pause or state save and
 * is relaunched with its recorded reason on resume. Offset, limit, the cancel flag, the launch
 * reason, the no-more-data flag and the subclass result set are all carried across recreation in
 * the saved-state Bundle.
 */
package com.solrovia.playfi.widget;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrovia.playfi.AppLog;

import java.io.Serializable;

/**
 * This fragment and all its subclasses can run a {@link PriorityAsyncTask} in the background,
 * which is canceled when {@link #onPause()} is called and restarted in {@link #onResume()}.
 */
public abstract class BackgroundTaskFragment extends DialogFragment {

    /**
     * Set from the success broadcast's NoMoreData extra, or to true when createTask returns null;
     * saved and restored with the instance state.
     */
    protected boolean noMoreData;

    public final String successAction;
    public final String failureAction;
    protected final String logTag;
    /**
     * Count of results received so far; each success broadcast adds its result count, and the sum
     * is passed to createTask as the next offset.
     */
    protected int offset = 0;

    private BroadcastReceiver receiver;
    private Context context;
    private LocalBroadcastManager broadcastManager;
    /**
     * Non-null only while a task is outstanding; it is cleared when a result broadcast arrives or
     * the task is canceled, which lets startTask create a new one.
     */
    private PriorityAsyncTask<Void, Void, ?> currentTask;
    /**
     * Reason given to the last task that actually started; onResume replays it when restarting a
     * canceled task.
     */
    private TaskType launchReason = TaskType.TASK_TYPE_UNKNOWN;
    /*************************************************************************************************
     * Abstract Functions
     *************************************************************************************************/

    protected abstract String getLogTag();

    protected abstract String getSuccessAction();

    protected abstract String getFailureAction();

    /**
     * A null return makes onViewStateRestored start the initial fetch; any other value goes
     * straight to handleData.
     */
    protected abstract Object getResultState();

    /**
     * Receives either the ResultSet extra of a success broadcast or the value from getResultState.
     */
    protected abstract void handleData(Object state);

    protected abstract int getPageSize();

    protected abstract void restoreResults(Bundle outState, String keyId);

    protected abstract int getThemeResId();

    /**
     * The returned count is added to offset, so it must match the number of items the task
     * delivered.
     */
    protected abstract int getResultCount(Intent result);

    protected abstract void saveResults(Bundle outState, String keyId);

    /**
     * Called only for failure broadcasts; success broadcasts go to handleData.
     */
    protected abstract void handleResult(Intent result);

    /**
     * Returning null means nothing is left to fetch: startTask then sets noMoreData and starts no
     * task.
     */
    protected abstract PriorityAsyncTask<Void, Void, ?> createTask(int offset, int limit);

    protected abstract View createView(Context context, ViewGroup container, Bundle savedInstanceState);

    protected abstract void onTaskStarted();

    protected abstract void onTaskFinished();

    /*************************************************************************************************
     * Member Functions
     *************************************************************************************************/

    private int limit = getPageSize();

    /**
     * True when onPause or onSaveInstanceState canceled an unfinished task that onResume must
     * relaunch.
     */
    private boolean tasksCanceled;

    {
        // Like the limit initializer above, this block runs inside the base constructor before
        // subclass fields are assigned, so these getters and getPageSize must not depend on
        // subclass state.
        this.successAction = getSuccessAction();
        this.failureAction = getFailureAction();
        this.logTag = getLogTag();
    }

    @Override
    public void onPause() {
        AppLog.log(logTag, "onPause [" + this + "]");
        super.onPause();

        this.tasksCanceled = cancelBackgroundTask();
    }

    @Override
    public void onResume() {
        AppLog.log(logTag, "onResume [" + this + "]");
        super.onResume();

        if (this.tasksCanceled) {
            // After recreation, onViewStateRestored may already have started a task. The flag is
            // cleared either way, so the restart happens at most once.
            if (this.currentTask == null) {
                AppLog.log(logTag, "Restarting Background Tasks onResume, Offset [" + this.offset
                        + " ], Limit[" + this.limit + "] Reason [" + this.launchReason + "]");
                startTask(this.launchReason);
            }
            this.tasksCanceled = false;
        }
    }

    protected final Context getThemedContext() {
        return context;
    }

    protected final LocalBroadcastManager getBroadcastManager() {
        return broadcastManager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.log(logTag, "onCreate [" + this + "]");
        super.onCreate(savedInstanceState);

        // The keys match those written in onSaveInstanceState; a first creation has no Bundle and
        // keeps the field defaults.
        if (savedInstanceState != null) {
            this.offset = savedInstanceState.getInt("Offset");
            this.limit = savedInstanceState.getInt("Limit");
            this.tasksCanceled = savedInstanceState.getBoolean("CanceledBackgroundTasks");
            this.launchReason = (TaskType)savedInstanceState.getSerializable("LastTaskLaunchReason");
            this.noMoreData = savedInstanceState.getBoolean("NoMoreData");

            // make sure that any saved data members are restored before onViewStateRestored is invoked
            restoreResults(savedInstanceState, "ResultSet");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater ignored, final ViewGroup container,
                                   final Bundle savedInstanceState) {
        AppLog.log(logTag, "onCreateView [" + this + "]");
        this.context = new ContextThemeWrapper(ignored.getContext(), getThemeResId());

        IntentFilter filter = new IntentFilter();
        filter.addAction(successAction);
        filter.addAction(failureAction);

        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // Cleared before the subclass callbacks run, so startTask works again from inside
                // them.
                currentTask = null;

                onTaskFinished();

                String action = intent.getAction();
                if (action.equals(failureAction)) {

                    handleResult(intent);

                } else if (action.equals(successAction)) {

                    // Example: offset 20 with a result count of 20 gives 40, so the next
                    // createTask call receives 40 as its offset.
                    offset += getResultCount(intent);

                    // A success broadcast without the NoMoreData extra throws instead of being
                    // handled.
                    if (intent.hasExtra("NoMoreData")) {
                        noMoreData = intent.getBooleanExtra("NoMoreData", false);

                        Serializable result = intent.getSerializableExtra("ResultSet");
                        handleData(result);
                    } else {
                        throw new IllegalStateException(" Fragment [" + this + "] should have a boolean extra "
                                + "NO_MORE_DATA set in the intent");
                    }
                }
            }
        };

        // broadcastManager was set in onAttach; onDestroyView unregisters this receiver again.
        broadcastManager.registerReceiver(receiver, filter);

        return createView(context, container, savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        AppLog.log(logTag, "onAttach [" + this + "]");
        super.onAttach(context);

        // Both onAttach overloads set the manager, so it is available whichever one the framework
        // calls.
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public final void onAttach(Activity activity) {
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

        // Cancels an outstanding task so that it is saved as canceled and relaunched from the
        // saved offset after recreation. If onPause already canceled it, that result is kept.
        if (!this.tasksCanceled) {
            this.tasksCanceled = cancelBackgroundTask();
        }

        AppLog.log(logTag, "onSaveInstanceState [" + this + "] + Canceled Tasks ["
                + this.tasksCanceled + "]");

        outState.putBoolean("CanceledBackgroundTasks", this.tasksCanceled);
        outState.putSerializable("LastTaskLaunchReason", this.launchReason);
        outState.putBoolean("NoMoreData", noMoreData);
        outState.putInt("Offset", this.offset);
        outState.putInt("Limit", this.limit);

        saveResults(outState, "ResultSet");

        super.onSaveInstanceState(outState);
    }

    /**
     * Called after onCreateView; starts the initial fetch when no result set is available,
     * otherwise hands the available result set to {@link #handleData(Object)}
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        AppLog.log(logTag, "onViewStateRestored [" + this + "]");

        super.onViewStateRestored(savedInstanceState);

        final Object resultSet = getResultState();

        if (resultSet == null) {

            if (this.currentTask == null)
                startTask(TaskType.TASK_TYPE_INITIAL_FETCH);

        } else {
            handleData(resultSet);
        }
    }

    protected final boolean cancelBackgroundTask() {

        boolean success = false;
        // Returns true only for a task that exists and has not finished; cancel(true) also asks
        // that its running work be interrupted.
        if (this.currentTask != null && currentTask.getStatus() != PriorityAsyncTask.Status.FINISHED) {
            success = true;
            this.currentTask.cancel(true);
            this.currentTask = null;
        }

        return success;
    }

    protected final boolean startTask(TaskType reason) {

        boolean success = false;
        if (this.currentTask == null) {
            this.currentTask = createTask(this.offset, this.limit);
            if (this.currentTask != null) {
                success = true;
                // launchReason is recorded only when a task really started, so a null createTask
                // leaves the previous reason for onResume.
                this.currentTask.execute();
                onTaskStarted();
                this.launchReason = reason;
            } else {
                noMoreData = true;
            }
        }

        return success;
    }

    public final boolean isTaskRunning() {
        return this.currentTask != null;
    }

    protected final TaskType getLaunchReason() {
        return this.launchReason;
    }
}
