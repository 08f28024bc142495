package com.velnenor.flix.util;

import android.view.animation.Interpolator;

import java.util.ArrayList;

/**
 * An animation class that updates the value given an interpolation.
 * Time configurations are given in milliseconds.
 *
 * Note that an animation is configured with start and end values by default.
 * These values could be changed after creation by using the set range function.
 *
 * The life cycle of an animation is as follows:
 *  - create the animation
 *  - add the animation to a scheduler to start it
 *  - wait for the delay
 *  - notifyStart calls onStart and notifies the listeners
 *  - onUpdate is periodically called by the scheduler of the animation
 *  - notifyFinish calls onFinish and notifies the listeners
 */
public abstract class Animation implements Scheduler.ExtendedTask {
    /**
     * Listener for animation events.
     */
    public static interface Listener {
        /**
         * Called when the animation has started.
         *
         * @param animation the animation that has started
         */
        void onStart(Animation animation);

        /**
         * Called when the animation has finished.
         *
         * @param animation the animation that has finished
         */
        void onFinish(Animation animation);
    }

    /**
     * Animation listener adapter that can be used as a base class for simple listeners only looking
     * for one or a few events.
     */
    public static class Adapter implements Listener {
        /**
         * {@inheritDoc}
         */
        @Override
        public void onStart(Animation animation) {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onFinish(Animation animation) {
        }
    }

    /**
     * Started time of the animation.
     */
    protected long mStartTime;

    /**
     * Last time of the animation.
     */
    protected long mTime;

    /**
     * The last value from the animation.
     */
    protected float mValue;

    /**
     * Starting value of the animation.
     */
    protected float mStart;

    /**
     * Ending value of the animation.
     */
    protected float mEnd;

    /**
     * The last delta between the last and current value.
     */
    protected float mDelta;

    /**
     * The duration of the animation.
     */
    protected long mDuration;

    /**
     * The delay before the animation starts.
     */
    protected long mDelay;

    /**
     * Interpolator for this animation.
     */
    protected Interpolator mInterpolator;

    /**
     * The animation has started.
     */
    protected boolean mStarted;

    /**
     * The animation has been stopped.
     */
    protected boolean mStopped;

    /**
     * Animation running reversed.
     */
    protected boolean mReversed;

    /**
     * Animation has finished.
     */
    protected boolean mFinished;

    /**
     * The list of listeners for this animation.
     */
    protected ArrayList<Listener> mListeners;

    /**
     * Instead of finish on next update (remove itself) it will wait for one more update before
     * finishing (removing itself, and resetting itself).
     */
    protected boolean mDelayedFinish;

    /**
     * Instantiate an animation with zero duration.
     */
    public Animation() {
        // With zero duration the first started update already has dt >= mDuration, so the
        // animation jumps straight to its end value.
        this(0);
    }

    /**
     * Instantiates an animation with the provided duration and no delay.
     *
     * @param duration the duration of the animation
     */
    public Animation(long duration) {
        this(duration, 0);
    }

    /**
     * Instantiates an animation with the provided duration and delay.
     *
     * @param duration the duration of the animation
     * @param delay the delay of the animation
     */
    public Animation(long duration, long delay) {
        // Subclasses see these fields in onCreate, which runs last so it can override the defaults
        // set here.
        mDuration = duration;
        mDelay = delay;
        mStart = 0;
        mEnd = 1;
        // Finish is delayed by default: the end value is delivered on one update and onFinish on
        // the next.
        mDelayedFinish = true;
        init();
        onCreate();
    }

    /**
     * Initializes this animation and all its intermediate values.
     */
    protected void init() {
        mTime = 0;
        mValue = 0;
        mStarted = false;
        mStopped = false;
        mFinished = false;
        // -1 marks "no start time yet"; start() captures the first scheduler time instead of using
        // 0.
        mStartTime = -1;
    }

    /**
     * Resets this animation to its initial value.
     */
    public void reset() {
        init();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAddedTo(Scheduler scheduler) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRemovedFrom(Scheduler scheduler) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onUpdate(long time) {
        // Until the delay has passed, the task stays scheduled (returns true) without calling
        // onUpdate(value, delta).
        if (!mStarted) {
            if (start(time)) {
                // Seeding mValue with the value the run begins at (mEnd when reversed) makes the
                // first delta measure from that value rather than from a stale value.
                mValue = mReversed ? mEnd : mStart;
            } else {
                return true;
            }
        }

        // Second half of a delayed finish: the end value was delivered on the previous update, so
        // only reset and notify remain.
        if (mFinished) {
            reset();
            notifyFinish();
            return false;
        }

        // Set the current time
        mTime = time;

        // Calculate the delta time
        long dt = mTime - mStartTime;

        // Integer.MAX_VALUE is treated as an endless duration that only stop() can end. A stopped
        // animation still gets one final update with the end value.
        if ((dt >= mDuration && mDuration != Integer.MAX_VALUE) || mStopped) {
            // The animation is finished (or stopped)
            return !finish();
        }

        // Calculate the progress and the interpolation
        float progress = mReversed ? (1.0f - dt / (float) mDuration) : dt / (float) mDuration;
        // Progress runs 0 to 1, or 1 to 0 when reversed. Example: dt 250 of 1000 gives 0.25, or
        // 0.75 reversed.
        float interpolation = (mInterpolator != null) ? mInterpolator.getInterpolation(progress) : progress;

        // Calculate the new value using the interpolation value
        float newValue = interpolate(mStart, mEnd, interpolation);

        // The delta is measured against the previous delivered value, so the deltas of one run add
        // up to the total change.
        mDelta = newValue - mValue;
        mValue = newValue;

        // Notify the callback of the new value
        onUpdate(newValue, mDelta);

        // Animation is stopped
        if (mStopped) {
            // stop() may be called from inside the onUpdate callback, so it is checked again after
            // delivering the value.
            return !finish();
        }

        return true;
    }

    /**
     * Returns true once the delay has passed and the start is notified, false while still waiting.
     */
    private boolean start(long time) {
        if (mStartTime == -1) {
            mStartTime = time;
        }
        // mStartTime is shifted past the delay so dt counts from the real start. Example: first
        // update at 1000 with delay 200 gives start at 1200.
        if (time >= mStartTime + mDelay) {
            mStartTime += mDelay;
            mStarted = true;
            notifyStart();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Makes the last update with the final value.
     *
     * @return true if the animation has finished and been reset, false if the finish is delayed
     * to the next update
     */
    private boolean finish() {
        // Last call to onUpdate with the final value
        float finishingProgress = (mReversed) ? 0.0f : 1.0f;
        // At finish, a reversed animation ends on the interpolation of 0, which yields mStart when
        // no interpolator is set.
        float finishingInterpolation = (mInterpolator != null) ? mInterpolator.getInterpolation(finishingProgress) : finishingProgress;
        float finalValue = interpolate(mStart, mEnd, finishingInterpolation);
        // The delta is not stored in mDelta here; it is passed only to the callback.
        float finalDelta = finalValue - mValue;
        onUpdate(finalValue, finalDelta);

        // The return value is inverted by callers: false keeps the task scheduled for one more
        // update.
        if (mDelayedFinish) {
            mFinished = true;
            return false;
        } else {
            // Reset and notify the finish
            reset();
            notifyFinish();
        }
        return true;
    }

    /**
     * Notifies the listeners that this animation has started.
     */
    protected void notifyStart() {
        // The own callback runs before listeners. The count is read once, so listeners added
        // during notification are not called this round.
        onStart();

        int nbrListeners = (mListeners != null) ? mListeners.size() : 0;
        for (int i = 0; i < nbrListeners; i++) {
            mListeners.get(i).onStart(this);
        }
    }

    /**
     * Notifies the listeners that this animation has finished.
     */
    protected void notifyFinish() {
        onFinish();

        int nbrListeners = (mListeners != null) ? mListeners.size() : 0;
        for (int i = 0; i < nbrListeners; i++) {
            mListeners.get(i).onFinish(this);
        }
    }

    /**
     * Called when this animation is created.
     * Set any additional variables that cannot be made optional in the constructor here.
     */
    public void onCreate() {

    }

    /**
     * Callback called when the animation has started.
     */
    public void onStart() {

    }

    /**
     * Callback called when the animation has finished.
     */
    public void onFinish() {

    }

    /**
     * Callback called when the animation has updated its value.
     *
     * @param value of the animation
     * @param delta from the prevous call
     */
    abstract public void onUpdate(float value, float delta);

    /**
     * Sets the range of the animation.
     *
     * @param fromValue the starting value
     * @param toValue the ending value
     * @return current animation
     */
    public Animation setRange(float fromValue, float toValue) {
        mStart = fromValue;
        mEnd = toValue;
        return this;
    }

    /**
     * Sets the delay of the animation.
     *
     * @param delay the delay in milliseconds
     * @return current animation
     */
    public Animation setDelay(long delay) {
        mDelay = delay;
        return this;
    }

    /**
     * Sets the duration of the animation.
     *
     * @param duration the duration in milliseconds
     * @return current animation
     */
    public Animation setDuration(long duration) {
        mDuration = duration;
        return this;
    }

    /**
     * Sets the animation to be reversed.
     *
     * In case of a reversed animation the interpolator is not reversed.
     *
     * @param reversed set to true if the animation is to be reversed
     * @return current animation
     */
    public Animation setReversed(boolean reversed) {
        mReversed = reversed;
        return this;
    }

    /**
     * Sets the delayed finish property of the animation.
     *
     * If set to true, the animation finishes on the update after the last update with the end
     * value.
     * If set to false, onFinish is emitted in the same update cycle as the last update with the
     * end value.
     *
     * @param delayedFinish set to true to delay the finish by one update cycle
     */
    public void setDelayedFinish(boolean delayedFinish) {
        mDelayedFinish = delayedFinish;
    }

    /**
     * Stops this animation.
     *
     * As soon as this function method has been called, the animation will stop which results in a
     * final call of the update function with the final value of the animation.
     */
    public void stop() {
        mStopped = true;
    }

    /**
     * Returns the value of the animation.
     *
     * @return the animation value
     */
    public float getValue() {
        return mValue;
    }

    /**
     * Returns the progress (raw in the range 0 to 1) of the animation.
     *
     * @return the animation progress
     */
    public float getProgress() {
        // Before the first update after start, mStartTime is -1, so dt is misleading; the mStarted
        // check guards that.
        long dt = mTime - mStartTime;
        float progress = 0.0f;
        if (mStarted && mDuration != Integer.MAX_VALUE && dt >= 0) {
            // Once finished, or past the duration, progress reports 1 even if the animation ran
            // reversed.
            if (!mFinished && dt < mDuration) {
                progress = dt / (float) mDuration;
            } else {
                progress = 1.0f;
            }
        }
        return progress;
    }

    /**
     * Gets if the animation is running or not.
     *
     * @return true if the animation is running or false if not
     */
    public boolean isRunning() {
        // This stays true during a pending delayed finish until reset runs.
        return mStarted && !mStopped;
    }

    /**
     * Sets the interpolator to be used by this animation.
     *
     * Set the interpolator to null to remove it and interpolate using values between 0 to 1
     * directly.
     *
     * @param interpolator the interpolator to use
     * @return current animation
     */
    public Animation setInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
        return this;
    }

    /**
     * Adds a listener of this object.
     * Adding the same listener multiple times will notify the listener multiple times.
     *
     * @param listener the listener
     */
    public void addListener(Listener listener) {
        if (mListeners == null) {
            mListeners = new ArrayList<Animation.Listener>();
        }
        mListeners.add(listener);
    }

    /**
     * Clears the references of any listeners to this object.
     */
    public void clearListeners() {
        if (mListeners != null) {
            mListeners.clear();
        }
    }

    /**
     * Interpolate between start and end using interpolation value t.
     *
     * @param start the start value (start is returned for t = 0)
     * @param end the end value (end is returned for t = 1)
     * @param t the interpolation value to interpolate
     * @return the interpolated value between start and end
     */
    public static float interpolate(float start, float end, float t) {
        // Linear and unclamped: t outside 0..1 from an overshooting interpolator extrapolates.
        // Example: 10 to 20 at t = 1.5 gives 25.
        return (start + (end - start) * t);
    }
}
