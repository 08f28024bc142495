package com.velnenor.flix.util;

import android.os.Handler;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A simple task scheduler for multithreaded use. Supports both regular and delayed tasks.
 */
public class Scheduler {

    /**
     * Guards both task collections; callbacks to ExtendedTask are made outside it so a task may
     * add or remove tasks from inside them.
     */
    protected final Object mTaskLock = new Object();

    protected final Handler mHandler = new Handler();

    protected final List<Task> mRegularTasks = new ArrayList<Task>();

    /**
     * Maps each delayed task to the runnable that reposts it, so removeTask can cancel the pending
     * post.
     */
    protected final HashMap<Task, TaskRunnable> mDelayedTasks = new HashMap<Task, TaskRunnable>();

    protected long mLastUpdateTime;

    /**
     * Scratch copy of the regular tasks, filled and cleared within each update so tasks can be
     * added or removed while others run.
     */
    protected final List<Task> mUpdatingTasks = new ArrayList<Task>();

    /**
     * The position in time which the scheduler is paused at. The scheduler is paused if not set to
     * -1.
     */
    protected long mPauseTime = -1;

    /**
     * Subtracted from the real time so scheduler time does not advance while paused.
     */
    protected long mTotalPauseDuration;

    /**
     * While set, addTask and addDelayedTask refuse every task.
     */
    protected boolean mBlocked;

    /**
     * A task to be executed by the scheduler.
     */
    public interface Task {

        /**
         * Called when the task is executed. The operation must be quick and non blocking, otherwise
         * the scheduler will run slowly.
         *
         * @param currentMs The current time, in ms.
         * @return <tt>true</tt> to continue execution, or <tt>false</tt> to stop the task.
         */
        boolean onUpdate(long currentMs);

    }

    /**
     * A task which can be notified when it is added to and removed from a scheduler.
     */
    public interface ExtendedTask extends Task {

        void onAddedTo(Scheduler scheduler);

        void onRemovedFrom(Scheduler scheduler);

    }

    /**
     * Adds a regular update task to the scheduler.
     *
     * @param task The task to be added.
     * @return <tt>true</tt> if the task was added, or <tt>false</tt> if it was already added.
     * @see #removeTask(Task)
     * @see #updateTask(Task, long)
     * @see #update(long)
     */
    public boolean addTask(Task task) {
        boolean added = false;
        synchronized (mTaskLock) {
            // Duplicates are rejected, so adding the same task twice runs it once per update.
            if (!mBlocked && !mRegularTasks.contains(task)) {
                mRegularTasks.add(task);
                added = true;
            }
        }

        if (added && task instanceof ExtendedTask) {
            ((ExtendedTask)task).onAddedTo(this);
        }

        return added;
    }

    /**
     * Executes a delayed task at a thread safe time after the delay has passed.
     *
     * @param task The task.
     * @param firstDelay The delay, in ms, for the first execution.
     * @param delay The delay before all of the following executions, in ms.
     * @return <tt>true</tt> if the task was added, or <tt>false</tt> if it was already added.
     * @see #removeTask(Task)
     * @see #updateTask(Task, long)
     * @see #update(long)
     */
    public boolean addDelayedTask(Task task, long firstDelay, long delay) {
        boolean added;
        TaskRunnable taskRunnable = null;
        synchronized (mTaskLock) {
            // The map entry is made together with this check, so only one of two threads adding
            // the same task at once can pass it.
            added = !mBlocked && !mDelayedTasks.containsKey(task);
            if (added) {
                taskRunnable = new TaskRunnable(task);
                mDelayedTasks.put(task, taskRunnable);
            }
        }
        if (added) {
            // The first run is due at scheduler time now + firstDelay; with firstDelay 0 it is
            // posted for the current uptime.
            taskRunnable.start(getTime(), firstDelay, delay);

            if (task instanceof ExtendedTask) {
                ((ExtendedTask)task).onAddedTo(this);
            }
        }
        return added;
    }

    /**
     * Tries to remove the given task from drawing scheduler. If the item has not been added to the
     * scheduler, it can't be removed.
     *
     * @param task The task to remove.
     * @return <tt>true</tt> if the task could be removed, or <tt>false</tt> if it wasn't added to
     *         the scheduler.
     */
    public boolean removeTask(Task task) {
        boolean removed;

        TaskRunnable taskRunnable;
        synchronized (mTaskLock) {
            // A delayed task is looked up first; a task present in both collections only loses its
            // delayed entry on this call.
            taskRunnable = mDelayedTasks.remove(task);
        }

        if (taskRunnable != null) {
            taskRunnable.cancel();

            if (task instanceof ExtendedTask) {
                ((ExtendedTask)task).onRemovedFrom(this);
            }

            removed = true;
        }
        else {
            synchronized (mTaskLock) {
                removed = mRegularTasks.remove(task);
            }

            if (removed && task instanceof ExtendedTask) {
                ((ExtendedTask)task).onRemovedFrom(this);
            }
        }

        return removed;
    }

    /**
     * Checks whether the scheduler contains the given task.
     *
     * @param task The task.
     * @return <tt>true</tt> if the task can be found in the scheduler, otherwise <tt>false</tt>.
     */
    public boolean hasTask(Task task) {
        synchronized (mTaskLock) {
            return mDelayedTasks.containsKey(task) || mRegularTasks.contains(task);
        }
    }

    /**
     * Checks whether the scheduler has any regular tasks.
     *
     * @return Whether the scheduler has any regular tasks.
     */
    public boolean hasRegularTasks() {
        synchronized (mTaskLock) {
            return !mRegularTasks.isEmpty();
        }
    }

    /**
     * Checks whether the scheduler has any delayed tasks.
     *
     * @return Whether the scheduler has any delayed tasks.
     */
    public boolean hasDelayedTasks() {
        synchronized (mTaskLock) {
            return !mDelayedTasks.isEmpty();
        }
    }

    /**
     * Checks whether the scheduler has any tasks.
     *
     * @return <tt>Whether the scheduler has any tasks.</tt>
     */
    public boolean hasTasks() {
        synchronized (mTaskLock) {
            // The lock is reentrant, so the nested calls take it again without blocking and both
            // checks see one state.
            return hasRegularTasks() || hasDelayedTasks();
        }
    }

    /**
     * Calls {@link Task#onUpdate(long)} for a task.
     *
     * @param task The task to update.
     * @param timeMs The current time, in ms.
     */
    public void updateTask(Task task, long timeMs) {
        // The passed timeMs is ignored; the task always gets the scheduler's current time.
        task.onUpdate(getTime());
    }

    /**
     * Calls {@link Task#onUpdate(long)} for all regular tasks.
     */
    public void update() {
        update(getTime());
    }

    /**
     * Calls {@link Task#onUpdate(long)} for all regular tasks.
     *
     * @param timeMs The current time, in ms.
     */
    public void update(long timeMs) {
        mLastUpdateTime = timeMs;

        synchronized (mTaskLock) {
            // Copied under the lock so onUpdate runs without holding it; tasks added during this
            // pass wait until the next update.
            mUpdatingTasks.addAll(mRegularTasks);
        }
        int nbrUpdatingTasks = mUpdatingTasks.size();
        for (int i = 0; i < nbrUpdatingTasks; i++) {
            Task task = mUpdatingTasks.get(i);
            // Returning false drops the task without calling onRemovedFrom.
            if (!task.onUpdate(timeMs)) {
                synchronized (mTaskLock) {
                    mRegularTasks.remove(task);
                }
            }
        }
        mUpdatingTasks.clear();
    }

    /**
     * @return The current time, in ms.
     */
    public long getTime() {
        // Example: real time 5000, paused at 3000, total pause 1000 gives 2000; once resumed it
        // counts on from 4000 at real time 5000.
        return (mPauseTime == -1 ? getRealTime() - mTotalPauseDuration : mPauseTime
                - mTotalPauseDuration);
    }

    /**
     * @return The uptime of the system, in ms.
     */
    public long getRealTime() {
        return SystemClock.uptimeMillis();
    }

    public long getLastUpdateTime() {
        return mLastUpdateTime;
    }

    /**
     * Runs a delayed task on the handler, keeping two clocks: uptime for posting and scheduler
     * time passed to the task.
     */
    private class TaskRunnable implements Runnable {

        private final Task mTask;

        private long mDelay;

        private long mHandlerNext;

        private long mSchedulerNext;

        private boolean mCanceled;

        public TaskRunnable(Task task) {
            mTask = task;
        }

        /**
         * The uptime base is read here while the scheduler base comes from getTime(), so paused
         * time shifts only the value the task sees, never when it is posted.
         */
        public void start(long schedulerBase, long initDelay, long delay) {
            long handlerBase = SystemClock.uptimeMillis();

            Task task = mTask;
            synchronized (mTaskLock) {
                if (mDelayedTasks.get(task) != this) {
                    return;
                }
            }

            mDelay = delay;
            mHandlerNext = handlerBase + initDelay;
            mSchedulerNext = schedulerBase + initDelay;

            synchronized (this) {
                // Posted with the handler as token so cancel() removes only this runnable's posts.
                mHandler.postAtTime(this, mHandler, mHandlerNext);
            }
        }

        @Override
        public void run() {
            synchronized (this) {
                if (mCanceled) {
                    return;
                }
            }

            // Receives the time it was scheduled for, not the time it actually ran.
            if (mTask.onUpdate(mSchedulerNext)) {
                // Next runs are spaced from the planned time, not from when this run happened, so
                // delays do not accumulate.
                mHandlerNext += mDelay;
                mSchedulerNext += mDelay;

                synchronized (this) {
                    // Checked again because cancel() may have run during onUpdate; without it a
                    // canceled task would be reposted.
                    if (!mCanceled) {
                        mHandler.postAtTime(this, mHandler, mHandlerNext);
                    }
                }
            }
            else {
                // A task that stops itself is dropped without onRemovedFrom.
                synchronized (mTaskLock) {
                    mDelayedTasks.remove(mTask);
                }
            }
        }

        public void cancel() {
            synchronized (this) {
                // Done under this runnable's lock so no repost in run() can slip in between
                // removal and the flag.
                mHandler.removeCallbacks(this, mHandler);
                mCanceled = true;
            }
        }

    }

}
