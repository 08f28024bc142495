package com.velnenor.flix.util;

/**
 * A dynamics object handles a value in a dynamic way, such as with friction, spring behavior or any
 * other possible behavior.
 *
 * A dynamics object can be thought of as a force, or a velocity, that is appplied to an underlying
 * owner, such as an animation task (DynamicsTask) or any other object or even a bare value.
 *
 * @see DynamicsTask
 */
public abstract class Dynamics {
    /**
     * The value of this object.
     */
    protected float mValue;

    /**
     * The velocity of this object.
     */
    protected float mVelocity;

    /**
     * The tolerance specifying when the velocity is small enough to be considered zero.
     */
    protected float mVelocityTolerance = 0.010000001f;

    /**
     * Tolerance setting when the distance to the target is small enough to be considered reached.
     */
    protected float mDistanceTolerance = 0.001f;

    /**
     * The previous value of this object.
     */
    protected float mPrevValue;

    /**
     * The delta between the last two values.
     */
    protected float mDelta;

    /**
     * The target value.
     */
    protected float mTarget;

    /**
     * The last time the dynamics updated.
     */
    protected long mLastTime;

    /**
     * Creates a dynamics object.
     */
    protected Dynamics() {
        // Runs before subclass fields are set, so mPrevValue starts at the default 0.
        reset();
    }

    /**
     * Resets the update time and the previous value of this dynamics object.
     */
    public void reset() {
        // Makes the first update's elapsed time exceed 500, so it is clamped to 0 and nothing
        // integrates.
        mLastTime = -500; // A negative number since uptime millis won't get there
        mPrevValue = mValue;
    }

    /**
     * Starts this dynamics at time; this is used to prevent large elapsed
     * calculations for non-running dynamics.
     *
     * @param time the current time in milliseconds
     */
    public void startNow(long time) {
        // Call this before the first update so that update simulates real elapsed time instead of
        // discarding it.
        mLastTime = time;
        mPrevValue = mValue;
    }

    /**
     * Sets the value.
     *
     * @param value the position value
     */
    public void setValue(float value) {
        mValue = value;
    }

    /**
     * Return the value.
     *
     * @return the value
     */
    public float getValue() {
        return mValue;
    }

    /**
     * Returns the difference between the older value and the current value.
     * The delta is given after each update cycle.
     *
     * @return the delta
     */
    public float getDelta() {
        return mDelta;
    }

    /**
     * Sets the velocity of the dynamics object.
     *
     * @param velocity the velocity to set
     */
    public void setVelocity(float velocity) {
        mVelocity = velocity;
    }

    /**
     * Gets the velocity of the dynamics object.
     *
     * @return the velocity
     */
    public float getVelocity() {
        return mVelocity;
    }

    /**
     * Sets the tolerance specifying when the velocity is small enough to be considered zero.
     *
     * @param tolerance the tolerance for when the dynamics is at rest
     */
    public void setAtRestVelocity(float tolerance) {
        mVelocityTolerance = tolerance;
    }

    /**
     * Sets the tolerance specifying when the position of the dynamics is close enough to be
     * considered at rest.
     *
     * @param tolerance the tolerance for when the dynamics is at rest
     */
    public void setAtRestDistance(float tolerance) {
        mDistanceTolerance = tolerance;
    }

    /**
     * Gets whether or not the animation is at rest.
     *
     * @return true if at rest else false
     */
    public boolean isAtRest() {
        // Both velocity and distance must be within tolerance. The default target is 0, so a
        // dynamics with no target set rests only near 0.
        boolean velocityAtRest = Math.abs(mVelocity) < mVelocityTolerance;
        boolean positionAtRest = Math.abs(mValue - mTarget) < mDistanceTolerance;
        return velocityAtRest && positionAtRest;
    }

    /**
     * Checks if this dynamics object has a target it strives towards.
     *
     * @return true if there is a target else false
     */
    public abstract boolean hasTarget();

    /**
     * Sets the target of this dynamics object.
     *
     * @param target the target to which the dynamics object should move (if applicable)
     */
    public void setTarget(float target) {
        mTarget = target;
    }

    /**
     * Gets the target of this dynamics object. The target value is always zero unless
     * it has been set explicitly.
     *
     * @return the target of this dynamics object
     *
     * @see Dynamics#hasTarget()
     */
    public float getTarget() {
        return mTarget;
    }

    /**
     * Updates the dynamics and it's value based on the implementation of {@link #onUpdate(int)}.
     *
     * @param time the new time as of last call
     */
    public void update(long time) {
        long elapsed = time - mLastTime;
        // Gaps over 500 ms are dropped entirely rather than limited to 500 ms, so the value
        // freezes for that update.
        if (elapsed > 500) { // Prevent large jumps in time (clamping it)
            elapsed = 0;
        }
        while (elapsed > 0) { // Always a step of maximum 10ms
            // Fixed steps of at most 10 ms keep the integration stable. Example: 25 ms runs steps
            // of 10, 10 and 5.
            final int dt = (int) Math.min(elapsed, 10);
            elapsed -= 10;
            onUpdate(dt);
        }

        // The delta covers the whole update, not the last step.
        mDelta = (mValue - mPrevValue);
        mPrevValue = mValue;

        mLastTime = time;
    }

    /**
     * Gets the distance to the target.
     *
     * @return the distance to the target
     */
    protected float getDistanceToTarget() {
        return mTarget - mValue;
    }

    /**
     * Called for every elapsed time step by the update method.
     *
     * @param elapsed time in milliseconds
     */
    protected abstract void onUpdate(int elapsed);
}
