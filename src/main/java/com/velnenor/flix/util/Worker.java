package com.velnenor.flix.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.PriorityQueue;

/**
 * A simple executor for running occasional short <strong>non-animation</strong> tasks.
 */
public final class Worker {

    private static final String TAG = Worker.class.getSimpleName();

    /**
     * Close() removes the worker from this pool under its lock; adding to it is not shown here.
     */
    protected static final ArrayList<Worker> sPool = new ArrayList<Worker>();

    protected static ArrayList<Task> sDebugRunningTasks = new ArrayList<Task>();

    protected final Handler mMainThreadHandler;

    protected final HandlerThread mBackgroundThread;

    protected final Handler mBackgroundThreadHandler;

    protected final PriorityQueue<Task> mTaskQueue;

    protected boolean mClosing;

    protected Task mExecutingTask;

    protected int mSequenceIndex;

    protected boolean mClosed;

    protected int mThreadPriority;

    protected String mWorkerName;

    public Worker() {
        this(null, Process.THREAD_PRIORITY_DEFAULT);
    }

    public Worker(String name, int threadPriority) {
        mThreadPriority = threadPriority;
        // Created on the constructing thread, so onFinish runs on that thread's looper, which must
        // exist.
        mMainThreadHandler = new Handler();

        if (name != null) {
            mWorkerName = name + " [" + threadPriority + "]";
        }
        else {
            mWorkerName = "Worker [" + threadPriority + "]";
        }

        // Higher queue priority first; equal priorities run in posting order by sequence number.
        mTaskQueue = new PriorityQueue<Task>(11, new Comparator<Task>() {
            @Override
            public final int compare(Task a, Task b) {
                if (a.mQueuePriority != b.mQueuePriority) {
                    return b.mQueuePriority - a.mQueuePriority;
                }
                else {
                    return a.mSequence - b.mSequence;
                }
            }
        });

        mBackgroundThread = new HandlerThread(mWorkerName, threadPriority);
        mBackgroundThread.start();
        Looper looper = mBackgroundThread.getLooper();

        if (looper == null) {
            throw new IllegalStateException("Thread looper is null.");
        }

        mBackgroundThreadHandler = new Handler(looper);

        // Nothing is queued yet; this only rechecks the queue and closed state.
        executeNextTask();
    }

    @Override
    protected void finalize() {
        try {
            // Closing from the finalizer quits the background thread when a worker is dropped
            // without close().
            close();
        }
        finally {
            try {
                super.finalize();
            }
            catch (Throwable t) {
            }
        }
    }

    /**
     * Closes the worker and quits its background thread, so that no further tasks are executed.
     */
    public void close() {
        synchronized (sPool) {
            sPool.remove(this);

            synchronized (mTaskQueue) {
                if (!mClosed) {
                    // Closing sets the flag and quits at once, so queued tasks that have not
                    // started are never run.
                    mClosing = true;
                    quit();
                }
            }
        }
    }

    /**
     * Adds a task to the execution queue. The task will be queued briefly, and then executed based
     * on priority and the order in which this function was called. Regardless of priority, tasks
     * will be executed one at a time. {@link Task#onSetup()} is called first, then
     * {@link Task#onExecute()} on the background thread, and finally {@link Task#onFinish()} on
     * the thread that created the worker.
     * <p/>
     * Note that if you don't change the queue priority settings, tasks are executed in FIFO order.
     *
     * @param task The task description.
     */
    public void post(Task task) {
        post(task, 0, false);
    }

    /**
     * Adds a task to the execution queue. The task will be queued briefly, and then executed based
     * on priority and the order in which this function was called. Regardless of priority, tasks
     * will be executed one at a time. {@link Task#onSetup()} is called first, then
     * {@link Task#onExecute()} on the background thread, and finally {@link Task#onFinish()} on
     * the thread that created the worker.
     * <p/>
     * Note that if you don't change the queue priority settings, tasks are executed in FIFO order.
     *
     * @param task The task description.
     * @param queuePriority The priority in the work queue, compared to the other tasks that are in
     *            the queue.
     * @param interruptIfRunning Whether to interrupt this task when it is canceled, if running.
     */
    public void post(Task task, int queuePriority, boolean interruptIfRunning) {
        if (task == null) {
            throw new IllegalArgumentException("Cannot post null task.");
        }

        // Reposting clears any earlier cancellation and gives the task a new sequence, but a task
        // still in the queue keeps its old place, as PriorityQueue is not reordered.
        task.mCanceled = false;
        task.mInterruptOnCancel = interruptIfRunning;
        task.mQueuePriority = queuePriority;
        // Incremented outside the queue lock, so posting from several threads at once can give
        // equal sequence numbers.
        task.mSequence = mSequenceIndex++;

        synchronized (mTaskQueue) {
            if (!mTaskQueue.contains(task)) {
                mTaskQueue.add(task);
            }
        }

        executeNextTask();
    }

    /**
     * Cancels the execution of a task. A task canceled before it starts is skipped entirely; a
     * running task skips its remaining listener methods, and its background thread is interrupted
     * if it was posted with interruption enabled. Long running tasks should check
     * {@link Task#isCanceled()} and terminate early.
     *
     * @param task The task to cancel.
     */
    public void cancel(Task task) {
        if (task == null) {
            throw new IllegalArgumentException("Cannot cancel null task.");
        }
        // Set without the lock; queued tasks are skipped when reached rather than removed from the
        // queue.
        task.mCanceled = true;

        synchronized (mTaskQueue) {
            if (task == mExecutingTask) {
                if (task.mInterruptOnCancel) {
                    // Interrupts the background thread even if the task was sent to the main
                    // thread.
                    mBackgroundThread.interrupt();
                }
            }
        }
    }

    /**
     * Cancels all tasks and prevents their listeners methods from being called.
     *
     * @see #cancel(Task)
     */
    public void cancelAll() {
        synchronized (mTaskQueue) {
            if (mExecutingTask != null) {
                cancel(mExecutingTask);
            }

            for (Task task : mTaskQueue) {
                cancel(task);
            }
        }
    }

    protected void executeNextTask() {
        synchronized (mTaskQueue) {
            if (mExecutingTask == null && !mClosed) {
                if (!mTaskQueue.isEmpty()) {
                    Task t;
                    do {
                        // Canceled tasks are discarded here until a live one is found or the queue
                        // is empty.
                        t = mTaskQueue.remove();
                    } while (t.isCanceled() && !mTaskQueue.isEmpty());

                    if (!t.isCanceled()) {
                        // onSetup runs on whichever thread triggered this, under the queue lock.
                        t.onSetup();
                        // Only one task runs at a time; the next is started only from
                        // mMainThreadRunnable after this one finishes.
                        mExecutingTask = t;

                        if (t.mOnMainThread) {
                            synchronized (mMainThreadHandler) {
                                mMainThreadHandler.post(mBackgroundThreadRunnable);
                            }
                        }
                        else {
                            mBackgroundThreadHandler.post(mBackgroundThreadRunnable);
                        }
                    }
                }
            }

            if (mClosing && mTaskQueue.isEmpty()) {
                quit();
            }
        }
    }

    protected final Runnable mBackgroundThreadRunnable = new Runnable() {
        @Override
        public void run() {
            // clear the interruption flag if set due to cancellation
            Thread.interrupted();

            if (!mExecutingTask.isCanceled()) {
                mExecutingTask.onExecute();
            }

            synchronized (mMainThreadHandler) {
                // Finish is always delivered on the creator's thread, even for tasks run on the
                // main thread.
                mMainThreadHandler.post(mMainThreadRunnable);
            }
        }
    };

    protected final Runnable mMainThreadRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mExecutingTask.isCanceled()) {
                mExecutingTask.onFinish();
            }

            // Cleared before choosing the next task so executeNextTask can start one.
            mExecutingTask = null;

            executeNextTask();
        }
    };

    protected void quit() {
        synchronized (mTaskQueue) {
            if (!mClosed) {
                mClosed = true;

                final Looper looper = mBackgroundThread.getLooper();
                if (looper != null) {
                    // The looper's quit drops messages still queued; a task in flight may then
                    // never reach onFinish.
                    looper.quit();
                }
            }
        }
    }

    /**
     * A worker task.
     */
    public static abstract class Task {

        final String mName;

        boolean mCanceled;

        boolean mInterruptOnCancel;

        boolean mOnMainThread;

        int mQueuePriority;

        int mSequence;

        /**
         * Defaults to the name.
         */
        Object mId;

        public Task() {
            this(null);
        }

        public Task(String name) {
            mName = name;
            mId = name;
        }

        /**
         * Check if this task should stop or skip its execution.
         *
         * @return <tt>true</tt> if the task has been cancelled.
         * @see #onExecute()
         * @see #onFinish()
         */
        public boolean isCanceled() {
            return mCanceled;
        }

        /**
         * Listener called when this task starts executing.
         *
         * @see #onExecute()
         * @see #onFinish()
         */
        public void onSetup() {
        }

        /**
         * Listener called when the task has been executed.
         */
        public void onFinish() {
        }

        /**
         * Listener called to execute the task and perform the "long" operation. It is skipped if
         * the task was cancelled before it ran; a running task should check the
         * {@link #isCanceled()} flag and terminate early if needed.
         */
        public abstract void onExecute();

        @Override
        public String toString() {
            return (mName != null ? mName + " (" + super.toString() + ")" : super.toString());
        }

    }

}
