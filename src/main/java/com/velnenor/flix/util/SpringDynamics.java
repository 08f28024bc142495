package com.velnenor.flix.util;

/**
 * A {@link Dynamics} whose target can be moved, creating spring-like motion.
 */
public class SpringDynamics extends Dynamics {

    protected float mStiffness;

    protected float mDamping;

    protected float mDampingRatio;

    public SpringDynamics() {
        this(100, 0.75f);
    }

    public SpringDynamics(float stiffness, float dampingRatio) {
        setSpring(stiffness, dampingRatio);
    }

    /**
     * Sets the spring properties.
     *
     * @param stiffness The spring constant for the spring.
     * @param dampingRatio The damping ratio of the spring. 1 gives a critically damped spring and 0
     *            give no damping at all.
     */
    public void setSpring(float stiffness, float dampingRatio) {
        mStiffness = stiffness;
        mDampingRatio = dampingRatio;
        // Critical damping for unit mass: with the default stiffness 100 and ratio 0.75 this gives
        // 2 * 0.75 * 10 = 15.
        mDamping = 2 * dampingRatio * (float)Math.sqrt(stiffness);
    }

    @Override
    public boolean isAtRest() {
        boolean positionReached = Math.abs(mValue - mTarget) < mDistanceTolerance;
        // An underdamped spring can cross the target at speed, so velocity must settle too; at
        // ratio 1 or more position alone is used.
        if (mDampingRatio < 1.0f) {
            boolean velocityReached = Math.abs(mVelocity) < mVelocityTolerance;
            return velocityReached && positionReached;
        }
        else {
            return positionReached;
        }
    }

    @Override
    public boolean hasTarget() {
        return true;
    }

    @Override
    protected void onUpdate(int elapsedTimeMs) {
        final float dtSec = elapsedTimeMs / 1000.0f;

        // Velocity Verlet step: position uses the force at the start, velocity takes half from the
        // old and half from the new force.
        float force = getDistanceToTarget() * mStiffness - mDamping * mVelocity;
        mValue += mVelocity * dtSec + 0.5f * force * dtSec * dtSec;
        mVelocity += 0.5f * force * dtSec;

        // Uses the half-updated velocity, so damping is only approximated in the second half-step.
        force = getDistanceToTarget() * mStiffness - mDamping * mVelocity;
        mVelocity += 0.5f * force * dtSec;
    }

}
