package com.solrovia.playfi.widget;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovia.playfi.AppLog;

import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Service which wraps the execution of a {@link com.solrovia.playfi.widget.ExecutableTask};
 * only one task of each type will execute at a time.
 */
@SuppressWarnings("unused")
public final class AsyncTaskExecutorService extends Service {

    private final static String CLASS_NAME = "AsyncTaskExecutorService";

    /**
     * One binder instance is returned to every client, and all client operations go through its
     * methods.
     */
    private final IBinder binder = new TaskBinder();

    /**
     * Holds at most one record per task class, so starting a class again replaces its record. It
     * is guarded by the service monitor.
     */
    private final Map<Class<? extends ExecutableTask>, TaskRecord> taskRecords = new HashMap<Class<? extends
            ExecutableTask>, TaskRecord>();

    /**
     * Holds the running instance per class. An entry exists from start until the task's first
     * broadcast or a cancel.
     */
    private final Map<Class<? extends ExecutableTask>, Object> executingTasks = new HashMap <Class<? extends
            ExecutableTask>, Object>();

    private LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        String methodName = "onCreate";
        AppLog.log(CLASS_NAME, methodName + " [" + this + "]");
        // This must be set before any binder call, because each record registers its receiver with
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        String methodName = "onBind";
        AppLog.log(CLASS_NAME, methodName + " [" + this + "] Intent [" + intent + "]");
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        String methodName = "onDestroy";
        AppLog.log(CLASS_NAME, methodName + " [" + this + "]");
        // Force-cancels every task, so each callback that still has a record gets onFinished.
        cancelCancelableTasks(true);
    }

    /**
     * Registers one receiver per record for both action names. Only removeTask unregisters it, so
     * every record has to leave through removeTask.
     */
    private TaskRecord createTaskRecord(Class<? extends ExecutableTask> asyncTaskClass, int startIndex,
                                        int itemCount, String finishedAction, String resultAction,
                                        Object extra, String successAction, TaskCallback callback,
                                        Object payload, boolean cancelable) {
        // Create intent filter
        IntentFilter filter = new IntentFilter();
        filter.addAction(finishedAction);
        filter.addAction(resultAction);
        // Create receiver
        TaskResultReceiver receiver = new TaskResultReceiver(asyncTaskClass, finishedAction, resultAction);
        localBroadcastManager.registerReceiver(receiver, filter);
        // Create record
        return new TaskRecord(asyncTaskClass,
                startIndex, itemCount,
                finishedAction, resultAction,
                extra, successAction, callback, receiver, payload, cancelable);
    }

    /**
     * Clean up cancelable tasks (see the cancelable option of {@link TaskBinder}).
     * All tasks get cleaned up if parameter force is set to true.
     *
     * @param force true to remove not only cancelable tasks but all executing tasks otherwise false.
     */
    private void cancelCancelableTasks(boolean force) {
        String methodName = "cleanUpCancelableTasksLocked";
        AppLog.log(CLASS_NAME, methodName + " forceCancel [" + force + "]");
        // Iterate over a copy, removeTask() modifies the records map
        Collection<TaskRecord> collection = new ArrayList<TaskRecord>(taskRecords.values());
        for (TaskRecord record : collection) {
            // Removed with cancel true, so the callbacks of these tasks see onFinished.
            if (record.cancelable || force) {
                removeTask(record.taskClass, true);
            }
        }
    }

    /**
     * Clean up task record and cancel its execution
     *
     * @param asyncTaskClass {@link com.solrovia.playfi.widget.ExecutableTask} associated
     *                       with record
     * @param cancel         true to report the cancellation to {@link AsyncTaskExecutorService.TaskCallback}
     * @return whether an executing task was found for the class
     */
    private boolean removeTask(Class<? extends ExecutableTask> asyncTaskClass,
                               boolean cancel) {
        String methodName = "cleanUpLocked";
        AppLog.log(CLASS_NAME, methodName + " asyncTaskClass [" + asyncTaskClass + "] canceled [" + cancel + "]");
        // Removing the record first turns any broadcast still in flight for this class into a
        // no-op in TaskResultReceiver.
        TaskRecord record = taskRecords.remove(asyncTaskClass);
        if (record != null) {
            if (record.receiver != null) {
                localBroadcastManager.unregisterReceiver(record.receiver);
            }
            // With cancel false the callback is not told, so onFinished reports cancellation only.
            if ((cancel) && (record.callback != null)) {
                record.callback.onFinished(record.successAction);
            }
        }
        // Runs even when no record existed, so a leftover executing entry is still cancelled.
        return cancelExecution(asyncTaskClass);
    }

    /**
     * Create and start execution of
     * {@link com.solrovia.playfi.widget.ExecutableTask}
     *
     * @param asyncTaskClass The class of the {@link com.solrovia.playfi.widget.ExecutableTask} to execute.
     * @param record         The record that contains specific task data
     */
    private void startExecution(Class<? extends ExecutableTask> asyncTaskClass, TaskRecord record) {
        String methodName = "startExecutionLocked";
        AppLog.log(CLASS_NAME, methodName + " asyncTaskClass ["
                + asyncTaskClass + "]");
        try {
            // Needs a public no-argument constructor. validateTaskClass checks that the class is
            // public, static and concrete, but does not check the constructor.
            ExecutableTask task = asyncTaskClass.newInstance();
            task.setItemCount(record.itemCount);
            task.setStartIndex(record.startIndex);
            task.setExtra(record.extra);
            task.setBroadcastManager(localBroadcastManager);
            // The task's success action is the finishedAction name given to startTask, stored as
            // progressAction. Its finished action is the resultAction name. The receiver treats
            // the first as a result set and the second as a retry check.
            task.setSuccessAction(record.progressAction);
            task.setFinishedAction(record.finishedAction);
            task.setPayload(record.payload);

            ((PriorityAsyncTask) task).execute(new Void[0]);
            // Stored after execute so that cancelExecution and isTaskRunning can find this
            // instance.
            executingTasks.put(asyncTaskClass, task);
        } catch (InstantiationException error) {
            // Reflection failures reach the startTask caller as unchecked exceptions.
            throw new RuntimeException("InstantiationException while creating instance of ["
                    + asyncTaskClass + "]", error);
        } catch (IllegalAccessException error) {
            throw new RuntimeException("IllegalAccessException while creating instance of ["
                    + asyncTaskClass + "]", error);
        }
    }

    /**
     * Cancel execution of {@link com.solrovia.playfi.widget.ExecutableTask}
     *
     * @param asyncTaskClass The class of the {@link com.solrovia.playfi.widget.ExecutableTask} to cancel.
     * @return whether an executing task was found for the class
     */
    private boolean cancelExecution(Class<? extends ExecutableTask> asyncTaskClass) {
        String methodName = "cancelExecutionLocked";
        AppLog.log(CLASS_NAME, methodName + " asyncTaskClass ["
                + asyncTaskClass + "]");
        boolean result;
        // After this removal isTaskRunning reports false, whether or not the task had finished.
        Object executingTask = executingTasks.remove(asyncTaskClass);
        if (executingTask != null) {
            result = true;
            if (executingTask instanceof PriorityAsyncTask) {
                PriorityAsyncTask task = (PriorityAsyncTask) executingTask;
                // Only an unfinished task is cancelled.
                if (task.getStatus() != PriorityAsyncTask.Status.FINISHED) {
                    task.cancel(true);
                }
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Validate the flags of {@link com.solrovia.playfi.widget.ExecutableTask}
     *
     * @param asyncTaskClass the task class
     * @throws java.lang.IllegalStateException if the task class has invalid declaration.
     */
    private void validateTaskClass(Class<? extends ExecutableTask> asyncTaskClass) {
        // Only a public, static, non-abstract PriorityAsyncTask subclass passes. A top-level class
        // never carries the static modifier, so the task has to be a static nested class.
        int modifiers = asyncTaskClass.getModifiers();

        if (!PriorityAsyncTask.class.isAssignableFrom(asyncTaskClass)) {
            throw new IllegalStateException("Class [" + asyncTaskClass + "] isn't an extension"
                    + "of PriorityAsyncTask");
        } else if (!Modifier.isStatic(modifiers)) {
            throw new IllegalStateException("Class [" + asyncTaskClass + "] isn't static."
                    + "Static ensures that an instance of the class doesn't hold reference"
                    + "to containing class object");
        } else if (Modifier.isAbstract(modifiers)) {
            throw new IllegalStateException("Class [" + asyncTaskClass + "] is abstract."
                    + "Instance of abstract class can't be created");
        } else if (!Modifier.isPublic(modifiers)) {
            throw new IllegalStateException("Class [" + asyncTaskClass + "] isn't public."
                    + "Instance of non public class can't be created");
        }
    }

    /**
     * Callback interface for results from AsyncTasks.
     */
    public interface TaskCallback {
        /**
         * Callback method for handling results from AsyncTasks.
         *
         * @param successAction the action name registered for the task.
         * @param intent        the result intent for the AsyncTask.
         * @return whether we should continue execution.
         */
        boolean shouldContinue(String successAction, Intent intent);

        /**
         * Sends out the list of results on the result event handler.
         *
         * @param successAction the action name registered for the task.
         * @param results       results the list of results out of an intent.
         * @param intent        the result intent for the AsyncTask.
         * @param noMoreData    {@code true} if there will be no more data for the AsyncTask
         * @return the number of items retrieved.
         */
        int onResult(String successAction, Object results, Intent intent,
                     boolean noMoreData);

        /**
         * Called when the task is cancelled.
         *
         * @param successAction the action name registered for the task.
         */
        void onFinished(String successAction);
    }

    public final class TaskBinder extends Binder {

        /**
         * Returns this binder, not the service.
         */
        public TaskBinder getService() {
            return TaskBinder.this;
        }

        void startTask(Class<? extends ExecutableTask> asyncTaskClass, int startIndex, int itemCount,
                       String finishedAction, String resultAction, Object extra, String resultsAction,
                       TaskCallback callback, Object payload, boolean cancelOther, boolean cancelable) {
            // Throws IllegalStateException before the lock is taken and before any state changes.
            // The previous task of the same class is then removed with onFinished, so a class
            // never has two records.
            validateTaskClass(asyncTaskClass);
            TaskRecord record;
            synchronized (AsyncTaskExecutorService.this) {
                /* Remove previous instance of this task class */
                removeTask(asyncTaskClass, /*canceled*/true);
                /* If cancelOthers flag is set, then remove all cancelable tasks */
                if (cancelOther) {
                    // Runs after this class's own record is gone, so it only affects cancelable
                    // tasks of other classes.
                    cancelCancelableTasks(false);
                }
                /* Action names used between the task and this service */
                finishedAction = finishedAction + "ServiceIntentAction";
                resultAction = resultAction + "ServiceIntentAction";
                /* Create record */
                record = createTaskRecord(asyncTaskClass, startIndex, itemCount,
                        finishedAction, resultAction, extra, resultsAction,
                        callback, payload, cancelable);
                /* Add record to records map */
                taskRecords.put(asyncTaskClass, record);
                /* Create task and start execution */
                startExecution(asyncTaskClass, record);
            }
        }

        /**
         * Becomes false once a broadcast ends a run that is not restarted, or after a cancel.
         */
        boolean isTaskRunning(Class<? extends ExecutableTask> asyncTaskClass) {
            synchronized (AsyncTaskExecutorService.this) {
                return executingTasks.get(asyncTaskClass) != null;
            }
        }

        /**
         * Returns whether an instance was executing. A record without a running instance is still
         * removed and its callback still gets onFinished.
         */
        boolean cancelTask(Class<? extends ExecutableTask> asyncTaskClass) {
            synchronized (AsyncTaskExecutorService.this) {
                return removeTask(asyncTaskClass, /*canceled*/true);
            }
        }
    }

    private static final class TaskRecord {

        private final Class<? extends ExecutableTask> taskClass;

        /** An application specific object. */
        private final Object extra;

        /** Index the next execution starts at, advanced by the number of results received. */
        private int startIndex;

        /** Item count passed to the task. */
        private final int itemCount;

        /** Action the task broadcasts with its results. */
        private final String progressAction;

        /** {@link android.content.BroadcastReceiver} subscribed to the task's actions. */
        private final TaskResultReceiver receiver;

        /** Action after which the callback decides whether to retry. */
        private final String finishedAction;

        /** Action name passed to the callback. */
        private final String successAction;

        /** For getting the results fetching the data. */
        private final TaskCallback callback;

        /** An application specific payload. */
        private final Object payload;

        /**
         * Whether the task is cancelled when another task is started with the
         * cancel-others flag set.
         */
        private final boolean cancelable;

        /**
         * The argument order differs from the field names: the fourth argument becomes
         * progressAction and the fifth becomes finishedAction.
         */
        TaskRecord(Class<? extends ExecutableTask> taskClass, int startIndex, int itemCount,
                   String resultsAction, String finishedAction, Object extra, String callbackAction,
                   TaskCallback callback, TaskResultReceiver receiver, Object payload,
                   boolean cancelable) {
            this.taskClass = taskClass;
            this.extra = extra;
            this.startIndex = startIndex;
            this.itemCount = itemCount;
            this.progressAction = resultsAction;
            this.finishedAction = finishedAction;
            this.successAction = callbackAction;
            this.receiver = receiver;
            this.callback = callback;
            this.payload = payload;
            this.cancelable = cancelable;
        }
    }

    /**
     * Receive the result of {@link com.solrovia.playfi.widget.ExecutableTask}
     */
    private class TaskResultReceiver extends BroadcastReceiver {
        /** Action after which the callback decides whether to retry. */
        private final String resultAction;
        /** Action carrying a result set and the no-more-data flag. */
        private final String finishedAction;
        private final Class<? extends ExecutableTask> taskClass;
        private int retryCount; //used to track number of retries on no result or error

        /**
         * Takes finishedAction before resultAction, matching the order createTaskRecord passes
         * them.
         */
        TaskResultReceiver(Class<? extends ExecutableTask> taskClass, String finishedAction,
                           String resultAction) {
            this.resultAction = resultAction;
            this.finishedAction = finishedAction;
            this.taskClass = taskClass;
            retryCount = 0;
        }

        /**
         * Runs under the service monitor, so all callbacks below execute while it is held.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AppLog.log(CLASS_NAME, "ResultReceiver.onReceive class [" + taskClass + "] action [" + action
                    + "] Intent [" + intent + "]");

            boolean noMoreData = false;
            boolean shouldContinue = true;
            boolean cancelTask = false;

            synchronized (AsyncTaskExecutorService.this) {
                /* Remove from execution list */
                executingTasks.remove(taskClass);

                /* Check whether task was canceled removed, if so then no action */
                TaskRecord record = taskRecords.get(taskClass);
                // A missing record means the class was cancelled or replaced, and the broadcast is
                // ignored.
                if (record != null) {
                    TaskCallback callback = record.callback;
                    // Without a callback nothing more happens, and the record and receiver stay
                    // until removeTask.
                    if (callback != null) {
                        // This is the retry check. If both action names are equal, every broadcast
                        // takes this branch.
                        if (action.equals(resultAction)) {
                            /* Ask instance to continue execution if it should */
                            shouldContinue = callback.shouldContinue(record.successAction, intent);
                            // Counts consecutive retry checks. Any result set resets the count to
                            // 0.
                            retryCount += 1;
                        } else if (action.equals(finishedAction)) {
                            // A result broadcast that lacks the NoMoreData extra throws
                            // IllegalStateException out of onReceive.
                            if (!intent.hasExtra("NoMoreData")) {
                                throw new IllegalStateException(" AsyncTask [" + taskClass
                                        + "] should have a boolean extra NO_MORE_DATA set in the "
                                        + "intent");
                            }

                            retryCount = 0;

                            noMoreData = intent.getBooleanExtra("NoMoreData", false);
                            /* Get serializable data from intent and pass it to
                                    * callback instance */
                            Serializable results = intent.getSerializableExtra("ResultSet");
                            int increment = callback.onResult(record.successAction, results, intent,
                                    noMoreData);
                            // For example, startIndex 0 and onResult returning 25 make the next
                            // run start at 25.
                            record.startIndex += increment;
                        }

                        // Three retry checks in a row with no result set in between stop the task:
                        // the count goes 1, 2, 3 and the third cancels.
                        if (!shouldContinue || retryCount >= 3) {
                            cancelTask = true;
                        }

                        AppLog.log(CLASS_NAME, "ResultReceiver.onReceive noMoreData [" + noMoreData
                                + "] retry [" + shouldContinue + "] cancelTask [" + cancelTask + "]");

                        // A stop caused only by noMoreData passes cancel false and skips
                        // onFinished. A stop caused by cancelTask reports onFinished.
                        if (noMoreData || cancelTask) {
                            AppLog.log(CLASS_NAME, "ResultReceiver.onReceive - Stop execution [" + taskClass + "]");
                            removeTask(taskClass, cancelTask);
                        } else {
                            AppLog.log(CLASS_NAME, "ResultReceiver.onReceive - Continue execution [" + taskClass + "]");
                            // Reuses the record, so the new instance gets the advanced startIndex.
                            // retryCount lives in the receiver and carries over.
                            startExecution(taskClass, record);
                        }

                    }
                }
            }
        }
    }
}
