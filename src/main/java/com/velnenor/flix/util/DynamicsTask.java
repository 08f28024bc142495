package com.velnenor.flix.util;

import java.util.ArrayList;

/**
 * A dynamics task updates a dynamics object inside a scheduler.
 *
 * @see Dynamics
 */
public abstract class DynamicsTask implements Scheduler.ExtendedTask {
    /**
     * Listener for task events.
     */
    public static interface Listener {
        /**
         * Called when the task has started.
         *
         * @param task the task that has started
         * @param dynamics the dynamics of the task
         */
        void onStart(DynamicsTask task, Dynamics dynamics);

        /**
         * Called when the task has finished.
         *
         * @param task the task that has finished
         * @param dynamics the dynamics of the task
         */
        void onFinish(DynamicsTask task, Dynamics dynamics);
    }

    /**
     * Animation listener adapter that can be used as a base class for
     * simple listeners only looking for one or a few events.
     */
    public static class Adapter implements Listener {
        /**
         * {@inheritDoc}
         */
        @Override
        public void onStart(DynamicsTask task, Dynamics dynamics) {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onFinish(DynamicsTask task, Dynamics dynamics) {
        }
    }

    /**
     * Dynamics managed by this task.
     */
    protected final Dynamics mDynamics;

    /**
     * The dynamics is running.
     */
    protected boolean mStarted;

    /**
     * The dynamics task has been stopped.
     */
    protected boolean mStopped;

    /**
     * The dynamics task has finished.
     */
    protected boolean mFinished;

    /**
     * The list of listeners for this task.
     */
    protected ArrayList<Listener> mListeners;

    /**
     * Instead of finish on next update (remove itself) it will wait for one more update before
     * finishing (removing itself, and resetting itself).
     */
    protected boolean mDelayedFinish;

    /**
     * Creates a dynamics task with the provided value to manage.
     *
     * @param dynamics the dynamics to manage this task
     */
    public DynamicsTask(Dynamics dynamics) {
        // A delayed finish lets a new velocity set after finishing cancel the finish.
        mDynamics = dynamics;
        mDelayedFinish = true;
    }

    /**
     * Reset this dynamics task back to its initial position.
     */
    protected void reset() {
        mStarted = false;
        mStopped = false;
        mFinished = false;

        // Resetting the dynamics sets its last time to the sentinel, so the next run's first
        // update does not integrate.
        mDynamics.reset();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAddedTo(Scheduler scheduler) {
    }

    /**
     * Called when this task is removed from the scheduler.
     *
     * This function will reset this dynamics task.
     *
     * {@inheritDoc}
     */
    @Override
    public void onRemovedFrom(Scheduler scheduler) {
        reset();
    }

    /**
     * Called for each update by the scheduler.
     *
     * {@inheritDoc}
     */
    @Override
    public boolean onUpdate(long time) {
        if (!mStarted) {
            mStarted = true;
            notifyStart();
        }

        if (mFinished) {
            // The finish is confirmed only if the dynamics is still at rest one update later.
            if (mDynamics.isAtRest()) {
                reset();
                notifyFinish();
                return false;
            } else {
                // New velocity given after first finish cancel the finish
                // => the dynamics task is given more control
                mFinished = false;
            }
        }

        if (mStopped) {
            // A stop is taken immediately, without integrating this update; the value is snapped
            // to the target if one exists.
            mStopped = false;
            if (finish()) {
                return false;
            }
        }

        // The first update after reset integrates nothing, because the dynamics' last time is the
        // sentinel.
        mDynamics.update(time);
        if (mDynamics.isAtRest()) {
            // Finish
            if (finish()) {
                return false;
            }
        } else {
            // Continue animating
            onUpdate(mDynamics, mDynamics.getValue(), mDynamics.getDelta());
        }

        return true;
    }

    /**
     * Makes the last update with the final value.
     *
     * @return true if the task has finished and been reset, false if the finish is delayed to
     * the next update
     */
    private boolean finish() {
        if (mDynamics.hasTarget()) {
            // The value snaps to the target, so listeners get an exact end value rather than one
            // within tolerance.
            mDynamics.setValue(mDynamics.getTarget());
        }

        // Call update, so the most up-to-date value is always triggered
        onUpdate(mDynamics, mDynamics.getValue(), mDynamics.getDelta());

        if (mDelayedFinish) {
            mFinished = true;
            return false;
        } else {
            reset();
            notifyFinish();
        }

        return true;
    }

    /**
     * Notifies the listeners that this animation has started.
     */
    protected void notifyStart() {
        // The own callback runs before the listeners; the count is read once, so listeners added
        // during notification are skipped this round.
        onStart(mDynamics);

        int nbrListeners = (mListeners != null) ? mListeners.size() : 0;
        for (int i = 0; i < nbrListeners; i++) {
            mListeners.get(i).onStart(this, mDynamics);
        }
    }

    /**
     * Notifies the listeners that this animation has finished.
     */
    protected void notifyFinish() {
        onFinish(mDynamics);

        int nbrListeners = (mListeners != null) ? mListeners.size() : 0;
        for (int i = 0; i < nbrListeners; i++) {
            mListeners.get(i).onFinish(this, mDynamics);
        }
    }

    /**
     * Called with the current value of the dynamics on each update.
     *
     * @param dynamics the dynamics
     * @param value from the update
     * @param delta from the update
     */
    public abstract void onUpdate(Dynamics dynamics, float value, float delta);

    /**
     * Called when the dynamics task has started.
     */
    public void onStart(Dynamics dynamics) {

    }

    /**
     * Called when the dynamics task has finished.
     */
    public void onFinish(Dynamics dynamics) {

    }

    /**
     * Returns the dynamics this task manages.
     *
     * @return the managed dynamics
     */
    public Dynamics getDynamics() {
        return mDynamics;
    }

    /**
     * Adds a listener of this object.
     * Adding the same listener multiple times will notify the listener multiple times.
     *
     * @param listener the listener
     */
    public void addListener(Listener listener) {
        if (mListeners == null) {
            mListeners = new ArrayList<Listener>();
        }
        mListeners.add(listener);
    }

    /**
     * Clears all the listeners.
     */
    public void clearListeners() {
        if (mListeners != null) {
            mListeners.clear();
        }
    }
}
