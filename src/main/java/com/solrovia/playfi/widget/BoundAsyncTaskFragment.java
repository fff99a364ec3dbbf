/*
 * Runs a list fragment's paging work as ExecutableTask instances, either built directly by
 * createTask or started through a bound AsyncTaskExecutorService. onCreate validates the
 * subclass's task class so that creating it by reflection can succeed. createContentView binds the
 * service, the connection callbacks store or clear its binder, and onDestroy unbinds once.
 * executeTask, cancelTask and isTaskRunning go through the bound service, and do nothing or report
 * false until the connection has delivered it. On both paths, the task setup values come from the
 * same subclass hooks.
 */
package com.solrovia.playfi.widget;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;

import com.solrovia.playfi.AppLog;

import java.lang.reflect.Modifier;

/**
 * <p>Extension of BaseSelectableListFragment, which binds to AsyncTaskExecutorService to execute
 * the task from ExecutableTask</p>
 */
public abstract class BoundAsyncTaskFragment extends BaseSelectableListFragment {

    /**
     * Set asynchronously in onServiceConnected, so it is null right after binding and after a
     * disconnect.
     */
    private AsyncTaskExecutorService.TaskBinder executorService;

    /**
     * True while a bindService call is outstanding and must be matched by unbindService.
     */
    private boolean serviceBound;

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        /**
         * Binding to the service
         */
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            AppLog.info(logTag, "Connected to Downloader service [" + name + "]");
            // Casts the binder to TaskBinder and stores what getService returns, for use by
            // executeTask, cancelTask and isTaskRunning.
            executorService = ((AsyncTaskExecutorService.TaskBinder) service).getService();
        }

        /**
         * Connection to the service was lost
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            AppLog.info(logTag, "Disconnected from Downloader service [" + name + "]");
            // Clearing the field makes the task methods do nothing until a reconnect calls
            // onServiceConnected again.
            executorService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Class<? extends ExecutableTask> taskClass = getTaskClass();
        // Checking here makes a bad task class fail when the fragment is created, rather than on
        // the first createTask.
        validateTaskClass(taskClass);
    }

    @Override
    protected View createContentView(Context context,
                                     ViewGroup container,
                                     Bundle savedInstanceState) {
        Intent intent = new Intent(context, AsyncTaskExecutorService.class);
        // The OR keeps the flag true when an earlier bind from a previous view succeeded and this
        // call returns false, so onDestroy still unbinds.
        serviceBound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
                || serviceBound;
        return super.createContentView(context, container, savedInstanceState);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (serviceBound) {
            // Unbinds only when a bind was recorded. Resetting the flag stops a second onDestroy
            // from unbinding again.
            getThemedContext().unbindService(serviceConnection);
            serviceBound = false;
            executorService = null;
        }
    }

    @Override
    protected final PriorityAsyncTask<Void, Void, ?> createTask(final int start,
                                                                final int limit) {
        Class<? extends ExecutableTask> taskClass = getTaskClass();
        ExecutableTask task;
        try {
            // newInstance needs an accessible no-argument constructor; validateTaskClass has
            // already checked the public, non-abstract and static-member rules.
            task = taskClass.newInstance();
            // limit becomes the item count and start the start index; for example, createTask(20,
            // 10) asks for 10 items from index 20.
            task.setItemCount(limit);
            task.setStartIndex(start);
            task.setExtra(getTaskParams());
            task.setBroadcastManager(getBroadcastManager());
            task.setSuccessAction(getMoreDataAction());
            task.setFinishedAction(shouldShowActionBar());
            task.setPayload(getTaskConfig());
        } catch (java.lang.InstantiationException e) {
            // The checked reflection failures are rethrown unchecked with the class name, so
            // callers need no throws clause.
            throw new RuntimeException("InstantiationException while creating instance of [" + taskClass
                    + "]", e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("IllegalAccessException while creating instance of [" + taskClass
                    + "]", e);
        }
        // The cast holds because validateTaskClass rejected any class that does not extend
        // PriorityAsyncTask.
        return (PriorityAsyncTask) task;
    }

    private void validateTaskClass(final Class<? extends ExecutableTask> taskClass) {
        // Read once for the static, abstract and public checks below.
        int modifiers = taskClass.getModifiers();
        if (!PriorityAsyncTask.class.isAssignableFrom(taskClass)) {
            throw new IllegalStateException("Class [" + taskClass + "] isn't an " +
                    "extension" + "of PriorityAsyncTask");
        }
        // A non-static member class needs an enclosing instance, so newInstance could not create
        // it. Top-level and static nested classes pass this check.
        if (taskClass.isMemberClass() && !Modifier.isStatic(modifiers)) {
            throw new IllegalStateException("Class [" + taskClass + "] isn't static." +
                    "Static ensures that an instance of the class doesn't hold reference" +
                    "to containing class object");
        }
        if (Modifier.isAbstract(modifiers)) {
            throw new IllegalStateException("Class [" + taskClass + "] is abstract." +
                    "Instance of abstract class can't be created");
        }
        if (!Modifier.isPublic(modifiers)) {
            throw new IllegalStateException("Class [" + taskClass + "] isn't public." +
                    "Instance of non public class can't be created");
        }
    }

    protected final void executeTask(final int start, final int limit) {
        if (executorService != null) {
            // Passes the values createTask would set, plus the tag, the listener and the progress
            // and result flags. With no service connected, the call is dropped silently.
            executorService.startTask(getTaskClass(),
                    start, limit,
                    getMoreDataAction(), shouldShowActionBar(), getTaskParams(),
                    getTaskTag(), getTaskListener(), getTaskConfig(),
                    isProgressEnabled(), isResultEnabled());
        }
    }

    protected final void cancelTask() {
        if (executorService != null) {
            executorService.cancelTask(getTaskClass());
        }
    }

    protected final boolean isTaskRunning() {
        // Reports false while no service is connected.
        return executorService != null ? executorService.isTaskRunning(getTaskClass()) : false;
    }

    /**
     * Defaults to true and is passed to startTask together with isProgressEnabled.
     */
    protected boolean isResultEnabled() {
        return true;
    }

    protected boolean isProgressEnabled() {
        return true;
    }

    protected abstract Class<? extends ExecutableTask> getTaskClass();

    protected abstract Object getTaskConfig();

    protected abstract Object getTaskParams();

    protected abstract String getTaskTag();

    // TaskCallback Listener.
    protected abstract AsyncTaskExecutorService.TaskCallback getTaskListener();
}
