package com.solrovia.playfi.widget;

import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.Comparator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An asynchronous task whose queued work is run in order of priority.
 *
 * An asynchronous task is defined by a computation that runs on a background thread and whose result is published on
 * the UI thread. An asynchronous task is defined by 3 generic types, called Params, Progress and Result,
 * and the steps onPreExecute, doInBackground, onProgressUpdate and onPostExecute.
 */
public abstract class PriorityAsyncTask<Params, Progress, Result> {

    // Core pool size is between 2 and 4 threads, depending on the number of processors
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * With 1 CPU this gives 2 threads, with 4 CPUs 3, and with 8 or more CPUs 4. The maximum is 2
     * * CPUs + 1, for example 17 with 8 CPUs.
     */
    private static final int CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 4));
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;

    // Async Task's thread factory which creates new threads.
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "PriorityAsyncTask #" + threadCount.getAndIncrement());
        }
    };

    // Work queue ordered by task priority, highest first.
    private static final BlockingQueue<Runnable> workQueue = new PriorityBlockingQueue<Runnable>(128, new TaskComparator());

    /**
     * The Asynchronous Task Executor, which is used to run the computational thread.
     */
    public static final Executor THREAD_POOL_EXECUTOR;

    static {
        ThreadPoolExecutor threadPoolExecutor =
                new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, 30, TimeUnit.SECONDS, workQueue, threadFactory);
        // Core threads also exit after 30 idle seconds, so an idle pool holds no threads.
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        THREAD_POOL_EXECUTOR = threadPoolExecutor;
    }


    /**
     * Indicates the current status of the ASyncTask, used to track the lifetime of the asynchronous task.
     */
    public enum Status {
        PENDING, RUNNING, FINISHED
    }


    private static class TaskComparator implements Comparator<Runnable> {

        @Override
        public int compare(Runnable lhs, Runnable rhs) {
            return compareTasks(lhs, rhs);
        }

        // Method to do sorting.
        public int compareTasks(Runnable lhs, Runnable rhs) {
            if (lhs instanceof PriorityFutureTask && rhs instanceof PriorityFutureTask) {
                // rhs - lhs sorts higher priorities first. The 1 to 5 range keeps the subtraction
                // far from overflow. Equal priorities, or runnables that are not
                // PriorityFutureTask, compare as 0, and their order is not defined.
                return ((PriorityFutureTask)rhs).getPriority() - ((PriorityFutureTask)lhs).getPriority();
            } else {
                return 0;
            }
        }

    }


    /*
     * The InternalHandler is used to communicate with the UI thread,
     * so that onProgressUpdate and onPostExecute are called on the UI thread.
     */
    private static InternalHandler mainHandler;

    private static Handler getMainHandler() {
        // The handler is created lazily, once, under the class lock.
        synchronized (PriorityAsyncTask.class) {
            if (mainHandler == null) {
                mainHandler = new InternalHandler();
            }
            return mainHandler;
        }
    }

    private Executor executor;
    private volatile Status status = Status.PENDING;
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final AtomicBoolean taskInvoked = new AtomicBoolean();

    private final WorkerCallable<Params, Result> worker = new WorkerCallable<Params, Result>() {
        public Result call() {
            // Set first, so that done() won't post a second result for a task that started.
            taskInvoked.set(true);

            Result result = null;
            try {
                // run the work at background thread priority
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                result = doInBackground(params);
                Binder.flushPendingCommands();
            } catch (Throwable tr) {
                // A failure counts as a cancellation, so finish calls onCancelled. The finally
                // block still posts a null result.
                cancelled.set(true);
                throw tr;
            } finally {
                postResult(result);
            }

            return result;
        }
    };

    private final PriorityFutureTask<Result> future;

    /**
     * Creates a new asynchronous task.
     * throws java.lang.IllegalStateException If priority is less than 1 or greater than 5.
     */
    public PriorityAsyncTask() {
        int priority = getPriority();
        // getPriority() is called from this constructor, before subclass fields are initialized.
        // It must not depend on them.
        if (priority < 1 || priority > 5) {
            throw new IllegalStateException("Invalid priority specification");
        }
        future = new PriorityFutureTask<Result>(worker, priority) {
            @Override
            protected void done() {
                try {
                    // done() posts only when the worker never ran, that is, when the task was
                    // cancelled before it started. Otherwise the worker has already posted.
                    postResultIfNotCancelled(get());
                } catch (InterruptedException e) {
                    Log.w("PriorityAsyncTask", e);
                } catch (ExecutionException e) {
                    throw new RuntimeException("An error occurred while executing doInBackground()",
                            e.getCause());
                } catch (CancellationException e) {
                    // A task cancelled before it ran still reaches onCancelled, with a null
                    // result.
                    postResultIfNotCancelled(null);
                }
            }
        };
    }


    private void postResultIfNotCancelled(Result result) {
        if (!taskInvoked.get()) {
            postResult(result);
        }
    }

    /**
     * Message 1 carries the result to the main looper, where finish runs.
     */
    private Result postResult(Result result) {
        @SuppressWarnings("unchecked")
        Message message = getMainHandler().obtainMessage(1,
                new AsyncTaskResult<Result>(this, result));
        message.sendToTarget();
        return result;
    }

    /**
     * Returns the current PriorityAsyncTask status.
     *
     * @return The current status.
     */
    public final Status getStatus() {
        return status;
    }

    /**
     * Override this method to perform an action on the UI thread just before the asynchronous task is executed in the
     * doInBackground(Object[]) method. When this method is invoked, the status of task is set to RUNNING.
     */
    protected void onPreExecute() {
    }


    /**
     * Override this method to perform a computation on a background thread. If the task is
     * cancelled while running in the background, this method should check periodically for the cancellation
     * so that it can stop itself. This returns the result as a generic object that will be passed to onPostExecute(Result).
     */
    protected abstract Result doInBackground(Params... params);

    /**
     * Override this method to perform an action on the UI thread after the execution is completed and
     * the result is returned. The specified result is the value returned by the doInBackground(Object[]) method.
     */
    protected void onPostExecute(Result result) {
    }

    // Override this method to assign a priority of the Asynchronous Task. Valid range is 1 ~ 5, 5 being the highest.
    protected abstract int getPriority();

    /**
     * Runs on the UI thread with the posted progress values.
     */
    protected void onProgressUpdate(Progress... values) {
    }

    /**
     * Runs on the UI thread after cancel(boolean) is invoked and doInBackground(Object[]) has finished. Override the
     * onCancelled() method and to specify alternative logic for what happens when shutting down the task.
     */
    protected void onCancelled(Result result) {
        onCancelled();
    }

    /**
     * Applications should preferably override onCancelled() method, which will be executed instead of onPostExecute
     * when cancel(boolean) is called and doInBackground(Object[]) has finished.
     */
    protected void onCancelled() {
    }

    /**
     * Returns true if the task is cancelled before it completes normally.
     *
     * @return True if the task was cancelled before it completes, false otherwise.
     */
    public final boolean isCancelled() {
        return cancelled.get();
    }


    /**
     * Cancels the ongoing task.
     *
     * @param mayInterruptIfRunning True if task should be interrupted, otherwise, it allows currently running task to
     * complete.
     * @return False if task has already completed, can't be cancelled, or could not be cancelled for some other reason.
     * True if task was cancelled.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        // The flag is set first, so a result posted afterwards goes to onCancelled. Removing the
        // task from the pool queue drops it if it hasn't started. Other executors keep it until
        // they run it.
        cancelled.set(true);
        if (executor instanceof ThreadPoolExecutor) {
            ((ThreadPoolExecutor)executor).remove(future);
        }
        return future.cancel(mayInterruptIfRunning);
    }

    /**
     * Executes the task with the specified parameters. The task returns a reference to itself so that the caller can
     * keep a reference to it.
     * <p/>
     * The default Executor used to execute this method is THREAD_POOL_EXECUTOR.
     *
     * @param params The parameters of the task.
     * @return This instance of PriorityAsyncTask.
     * @throws java.lang.IllegalStateException If getStatus() returns either RUNNING or FINISHED.
     */
    public final PriorityAsyncTask<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(THREAD_POOL_EXECUTOR, params);
    }

    /**
     * Executes the task with the specified parameters. The task returns a reference to itself so the caller can keep
     * a reference to it.
     *
     * @param exec The executor to use.
     * @param params The parameters of the task.
     * @return This instance of PriorityAsyncTask.
     * @throws java.lang.IllegalStateException If getStatus() returns either RUNNING or FINISHED.
     */
    public final PriorityAsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, Params... params) {
        // A task is single use. Any status other than PENDING throws.
        if (status != Status.PENDING) {
            switch (status) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task: the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task: the task has already been executed (a task can be executed only once)");
                default:
                    break;
            }
        }

        this.executor = exec;
        // onPreExecute runs on the calling thread after RUNNING is set and before the work is
        // queued.
        status = Status.RUNNING;

        onPreExecute();

        // params must be set before execute so that the worker thread sees them.
        worker.params = params;
        exec.execute(future);

        return this;
    }


    private void finish(Result result) {
        if (isCancelled()) {
            onCancelled(result);
        } else {
            onPostExecute(result);
        }
        // FINISHED is set on the main thread, after the callback.
        status = Status.FINISHED;
    }


    private static class InternalHandler extends Handler {
        public InternalHandler() {
            // The handler is bound to the main looper whichever thread first creates it.
            super(Looper.getMainLooper());
        }

        @SuppressWarnings({"unchecked"})
        @Override
        public void handleMessage(Message msg) {
            AsyncTaskResult<?> result = (AsyncTaskResult<?>) msg.obj;
            switch (msg.what) {
                case 1: // MESSAGE_POST_RESULT
                    // A result message carries exactly one element.
                    result.task.finish(result.data[0]);
                    break;
                case 2: // MESSAGE_POST_PROGRESS
                    result.task.onProgressUpdate(result.data);
                    break;
            }
        }
    }


    private static class AsyncTaskResult<Data> {
        final PriorityAsyncTask task;
        final Data[] data;

        AsyncTaskResult(PriorityAsyncTask task, Data... data) {
            this.task = task;
            this.data = data;
        }
    }


    private static class PriorityFutureTask<V> extends FutureTask<V> {
        private final int priority;

        public PriorityFutureTask(Callable<V> callable, int priority) {
            super(callable);
            this.priority = priority;
        }

        public int getPriority() {
            return priority;
        }
    }


    private static abstract class WorkerCallable<Params, Result> implements Callable<Result> {
        Params[] params;
    }
}
