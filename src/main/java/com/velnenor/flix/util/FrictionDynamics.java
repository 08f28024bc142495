package com.velnenor.flix.util;

/**
 * A dynamics object that decreases its velocity due to friction.
 *
 * @see DynamicsTask
 */
public class FrictionDynamics extends Dynamics {
    /**
     * The amount of friction.
     */
    protected float mFriction;

    /**
     * Creates a friction dynamics object.
     *
     * @param friction the amount of friction applied to the dynamics
     */
    public FrictionDynamics(float friction) {
        setFriction(friction);
    }

    /**
     * Sets the friction of this friction dynamics object.
     *
     * Note this object has no target, so the friction has to be large enough alone in order to
     * ensure the object comes to rest.
     *
     * @param friction the amount of friction applied to the dynamics
     */
    public void setFriction(float friction) {
        mFriction = friction;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAtRest() {
        // There is no target, so rest depends only on velocity; the distance tolerance is ignored.
        return Math.abs(mVelocity) < mVelocityTolerance;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasTarget() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onUpdate(int elapsed) {
        // Using the formula: dv /dt = -friction * v
        float elapsedInSeconds = elapsed / 1000.0f;
        // Velocity Verlet style steps: position uses the start acceleration, and velocity uses the
        // mean of start and end accelerations.
        float a = -mFriction * mVelocity;

        // 1. Update the position using the velocity
        mValue += mVelocity * elapsedInSeconds + 0.5f * a * elapsedInSeconds * elapsedInSeconds;

        // 2. Update the velocity using half of the acceleration
        mVelocity += 0.5f * a * elapsedInSeconds;

        // 3. Update the acceleration again
        a = -mFriction * mVelocity;

        // 4. Update the velocity once more using half of the acceleration again
        mVelocity += 0.5f * a * elapsedInSeconds;
    }
}
