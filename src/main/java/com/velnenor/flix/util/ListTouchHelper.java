package com.velnenor.flix.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a helper class offering friction scrolling which provides seamless
 * switching between following the user's finger, free scrolling and snapping
 * to one or more snap targets.
 * The scrolling is controlled by a Scheduler which must get its update method
 * called repeatedly.
 * GestureDetector.GestureListener events must be forwarded by the caller to
 * this class (see method implementations).
 */
public class ListTouchHelper implements GestureDetector.GestureListener {
    /**
     * Strategy for computing the snapping points.
     */
    public static interface SnappingStrategy {
        /**
         * Strategy for computing the snapping points.
         * @param coordinate Travel coordinate at which we are trying to snap.
         * @param result Variable that will receive the result of this calculation.
         */
        public void getSnap(float coordinate, Snap result);

        /**
         * Class holding the values needed by the ListTouchHelper in order to correctly handle snapping.
         */
        public static class Snap {
            /**
             * Geometric position below the focus point.
             */
            protected float mPositionBelow;

            /**
             * Geometric position above the focus point.
             */
            protected float mPositionAbove;

            /**
             * Snapping index below the focus point.
             */
            protected int mIndexBelow;

            /**
             * Snapping index above the focus point.
             */
            protected int mIndexAbove;

            /**
             * Focus position (the position for which the snap was computed).
             */
            protected float mPosition;

            /**
             * Constructor
             */
            public Snap() {
            }

            /**
             * Define index and position for the snap below the focus point.
             * @param index Snap index.
             * @param position Snap position.
             */
            public void setBelow(int index, float position) {
                mIndexBelow = index;
                mPositionBelow = position;
            }

            /**
             * Define index and position for the snap above the focus point.
             * @param index Snap index.
             * @param position Snap position.
             */
            public void setAbove(int index, float position) {
                mIndexAbove = index;
                mPositionAbove = position;
            }
        }
    }

    /**
     * Interface to implement in order to receive callbacks when interacting with the scrolling.
     */
    public static interface Listener {
        /**
         * The element at given position is pressed.
         * @param position Travel position of pressed element.
         */
        public void onPress(float position);

        /**
         * Scrolling has just started due to user interaction (generally after a press).
         * @param position Travel position when scrolling started.
         * @param velocity Velocity when scrolling started.
         */
        public void onMoveStarted(float position, float velocity);

        /**
         * Scrolling has occurred.
         * @param position Travel position during scrolling.
         * @param velocity Velocity during scrolling.
         */
        public void onMove(float position, float velocity);

        /**
         * A flick has occurred on the scrolling list. A flick is a release where the speed
         * is greater than the flick threshold but not greater than the fling threshold.
         * The scrolling then snaps to the next snapping position.
         * @param position Travel position when the flick happened.
         * @param snapTarget Travel position of the next snapping position.
         */
        public void onFlick(float position, float snapTarget);

        /**
         * A fling has occurred on the scrolling list, starting free scrolling.
         * @param position Travel position when the fling happened.
         * @param flingingVelocity Velocity when the fling happened.
         */
        public void onFling(float position, float flingingVelocity);

        /**
         * Scrolling is currently snapping to a snapping position.
         * @param position Travel position when snapping started.
         * @param to Travel position of the snapping destination.
         */
        public void onSnap(float position, float to);

        /**
         * Scrolling has stopped.
         * @param position Travel position when scrolling stopped.
         */
        public void onStop(float position);

        /**
         * The travel bounds have been changed.
         * @param enabled Whether scrolling bounds are enabled.
         * @param boundsMin Minimum travel position (only relevant if bounds are enabled).
         * @param boundsMax Maximum travel position (only relevant if bounds are enabled).
         */
        public void onBoundsChanged(boolean enabled, float boundsMin, float boundsMax);
    }

    /**
     * Adapter for the Listener interface.
     */
    public abstract static class Adapter implements Listener {
        @Override
        public void onPress(float position) {
        }
        @Override
        public void onMoveStarted(float position, float velocity) {
        }
        @Override
        public void onMove(float position, float velocity) {
        }
        @Override
        public void onFlick(float position, float snapTarget) {
        }
        @Override
        public void onFling(float position, float flingingVelocity) {
        }
        @Override
        public void onSnap(float position, float to) {
        }
        @Override
        public void onStop(float position) {
        }
        @Override
        public void onBoundsChanged(boolean enabled, float boundsMin, float boundsMax) {
        }
    }

    /**
     * Constructor
     * @param context The currently running application; needed to get the DisplayMetrics.
     * @param scheduler The Scheduler to use.
     */
    public ListTouchHelper(Context context, Scheduler scheduler) {
        if (scheduler == null)
            throw new IllegalArgumentException("A Scheduler must be provided");
        mDisplayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(mDisplayMetrics);
        mScheduler = scheduler;
        mListeners = new ArrayList<Listener>();
        // -500 makes the first move restart velocity measurement; see move().
        mLastMoveTime = -500;
        // With a delayed stop, tasks report onStop on the update after they settle, instead of in
        // the same update.
        mDelayedStop = true;
        // setDefaultParams reads mDisplayMetrics, so the metrics must be filled before this call.
        setDirection(0);
        setDefaultParams();
        // An interval of 1.0 snaps to whole-number positions.
        mSnappingStrategy = new RegularSnappingStrategy(1.0f); // Default strategy so the class is usable.
        mSnap = new SnappingStrategy.Snap();
        mFlingDynamics = new FrictionDynamics(1.5f);
        mFlingTask = new FlingTask();
        mSnapDynamics = new SpringDynamics();
        mSnapTask = new SnapTask();
    }

    /**
     * Sets the scrolling main direction.
     * @param direction 0 for vertical scrolling, any other value for horizontal scrolling.
     */
    public void setDirection(int direction) {
        mDirection = direction;
    }

    /**
     * Sets auto-snapping on or off.
     * If auto-snapping is on, the scrolling will always snap to the most appropriate snapping
     * position. Otherwise, the scrolling might stop anywhere on user interaction.
     * @param autoSnapping Whether to enable or disable auto snapping.
     */
    public void setAutoSnapping(boolean autoSnapping) {
        mAutoSnappingEnabled = autoSnapping;
    }

    /**
     * Sets the snapping strategy, responsible for returning the positions at which the scrolling
     * should snap.
     * @param snappingStrategy A SnappingStrategy instance to use.
     */
    public void setSnappingStrategy(SnappingStrategy snappingStrategy) {
        mSnappingStrategy = snappingStrategy;
    }
    /**
     * Sets the DPI scaling value, a factor for all fling and drag accelerations.
     * @param scaling Scaling value, being 1.0 for a target of 240 dpi
     */
    public void setDpiScaling(float scaling) {
        mDpiScaling = scaling;
    }

    /**
     * Resets all the parameters to their default values.
     */
    public void setDefaultParams() {
        // Compute values suitable for current screen density.
        float dpi = (mDisplayMetrics.ydpi + mDisplayMetrics.xdpi) / 2.0f;
        final float targetDpi = 240.0f;

        // Original values targeted 240 dpi screens.
        mDpiScaling = targetDpi / dpi;
        setDraggingSpeed(0.003f);
        setFlingSpeed(0.004f);
        setFlingAcceleration(1.0f);
        setFlingFriction(1.5f);
        setSnapStiffness(150);
        setSnapDamping(1.0f);
        setRubberbandSpeedMultiplier(0.3f);
        setRubberbandLength(1.0f);
        setRubberbandFriction(24);
        setRubberbandStiffness(300);
        setRubberbandDamping(0.6f);
        setFlickVelocityThreshold(0.25f);
        setFlingVelocityThreshold(0.25f);
        setStopVelocityThreshold(0.01f);
        setToSnapVelocityThreshold(2.5f);
        setSnapDistanceTolerance(0.002f);
    }

    /**
     * Sets the default parameters to work better in pixel-precise scrolling situations.
     */
    public void setPixelPreciseParams() {
        int minDimension = Math.min(mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels);
        float velocityScaling = minDimension;

        // Scale 'velocity'-values
        mDpiScaling = 1.0f;
        setDraggingSpeed(1.0f);
        setFlingSpeed(1.0f);
        // Velocity thresholds and distances are multiplied by the smaller screen dimension in
        // pixels, so values that were fractions of a screen become pixels. Example: on a
        // 1080-pixel-wide screen the stop threshold becomes 10.8 per second.
        setToSnapVelocityThreshold(2.5f * velocityScaling);
        setStopVelocityThreshold(0.01f * velocityScaling);
        setFlingVelocityThreshold(0.25f * velocityScaling);
        setFlickVelocityThreshold(0.25f * velocityScaling);

        // Set physical parameters
        setSnapDistanceTolerance(0.002f * minDimension);
        setRubberbandLength(1.0f * minDimension);
    }

    /**
     * Adjust scrolling parameters.
     * @param draggingSpeed Factor applied to the dragging speed.
     * @param flingingSpeed Factor applied to the fling speed.
     * @param acceleration Factor applied to the fling acceleration.
     * @param friction Factor applied to the fling friction.
    */
    public void adjustScrolling(float draggingSpeed, float flingingSpeed, float acceleration, float friction) {
        setDraggingSpeed(mDraggingSpeed * draggingSpeed);
        setFlingSpeed(mFlingSpeed * flingingSpeed);
        setFlingAcceleration(mFlingAcceleration * acceleration);
        setFlingFriction(mFlingFriction * friction);
    }

    /**
     * Adjust snapping parameters.
     * @param snapStifness Factor applied to the snap stiffness.
     * @param snapDamping Factor applied to the snap damping.
     */
    public void adjustSnapping(float snapStifness, float snapDamping) {
        setSnapStiffness(mSnapStiffness * snapStifness);
        setSnapDamping(mSnapDamping * snapDamping);
    }

    /**
     * Adjust rubberband parameters.
     * @param inertia Divides the rubberband speed multiplier and scales rubberband friction and damping.
     * @param stiffness Factor applied to the rubberband stiffness.
     * @param length Factor applied to the rubberband length.
     */
    public void adjustRubberband(float inertia, float stiffness, float length) {
        // A larger inertia slows the rubberband movement and raises rubberband friction and
        // damping, all at once. An inertia of zero divides by zero.
        setRubberbandSpeedMultiplier(mRubberbandSpeedMultiplier / inertia);
        setRubberbandLength(mRubberbandLength * length);
        setRubberbandFriction(mRubberbandFriction * inertia);
        setRubberbandStiffness(mRubberbandStiffness * stiffness);
        setRubberbandDamping(mRubberbandDamping * inertia);
    }

    /**
     * Sets the drag speed.
     * @param draggingSpeed Drag speed.
     */
    public void setDraggingSpeed(float draggingSpeed) {
        mDraggingSpeed = draggingSpeed;
    }

    /**
     * Sets the fling speed.
     * @param flingingSpeed Fling speed.
     */
    public void setFlingSpeed(float flingingSpeed) {
        mFlingSpeed = flingingSpeed;
    }

    /**
     * Sets the fling acceleration, used as exponent on the fling velocity.
     * Setting a value lower than 1.0f will accelerate the scrolling when the
     * flinging velocity is lower than 1, decelerate if greater.
     * @param flingAcceleration Acceleration used on flings.
     */
    public void setFlingAcceleration(float flingAcceleration) {
        mFlingAcceleration = flingAcceleration;
    }

    /**
     * Sets the fling friction.
     * The higher the friction is, the less the flinging distance is.
     * @param flingFriction Friction value used during fling-freescrolling.
     */
    public void setFlingFriction(float flingFriction) {
        mFlingFriction = flingFriction;
    }

    /**
     * Sets the minimum velocity for a release to be considered a flick.
     * Flicks snap to the next element.
     * @param threshold Velocity threshold used on flicks (move/sec).
     */
    public void setFlickVelocityThreshold(float threshold) {
        mFlickVelocityThreshold = threshold;
    }

    /**
     * Sets the minimum velocity for a release to be considered a fling.
     * Flings do not snap to next element but start freescrolling.
     * @param threshold Velocity threshold used on flings (move/sec).
     */
    public void setFlingVelocityThreshold(float threshold) {
        mFlingVelocityThreshold = threshold;
    }

    /**
     * Sets the velocity below which a fling/move is considered to be stopped.
     * @param threshold Threshold for stop velocity (move/sec).
     */
    public void setStopVelocityThreshold(float threshold) {
        mStopVelocityThreshold = threshold;
    }

    /**
     * Sets the velocity threshold below which the scrolling will move to a snapping position.
     * @param threshold Threshold for snapping to nearby snapping position (move/sec).
     */
    public void setToSnapVelocityThreshold(float threshold) {
        mToSnapVelocityThreshold = threshold;
    }

    /**
     * Sets the snapping stiffness.
     * The higher the stiffness is, the faster the snapping will be.
     * @param stiffness Stiffness used for the dynamics while snapping.
     */
    public void setSnapStiffness(float stiffness) {
        mSnapStiffness = stiffness;
    }

    /**
     * Sets the snapping damping.
     * By default, this value is 1.0f. Lower values mean lower friction (higher oscillations).
     * @param damping Damping used for the dynamics while snapping.
     */
    public void setSnapDamping(float damping) {
        mSnapDamping = damping;
    }

    /**
     * Sets the tolerance distance to a snapping position for the list to be considered snapped.
     * @param snapDistance Snap distance tolerance.
     */
    public void setSnapDistanceTolerance(float snapDistance) {
        mSnapDistanceTolerance = snapDistance;
    }

    /**
     * Sets the rubberband speed multiplier.
     * @param rubberbandSpeedMultiplier Multiplier applied to movements outside the scrolling bounds.
     */
    public void setRubberbandSpeedMultiplier(float rubberbandSpeedMultiplier) {
        mRubberbandSpeedMultiplier = rubberbandSpeedMultiplier;
    }

    /**
     * Sets the rubberband length, meaning the maximum overscroll distance.
     * @param rubberbandLength Rubberband length.
     */
    public void setRubberbandLength(float rubberbandLength) {
        mRubberbandLength = rubberbandLength;
    }

    /**
     * Sets the rubberband friction.
     * @param rubberbandFriction Friction used during over-scrolling.
     */
    public void setRubberbandFriction(float rubberbandFriction) {
        mRubberbandFriction = rubberbandFriction;
    }

    /**
     * Sets the rubberband stiffness.
     * @param rubberbandStiffness Stiffness used for the attraction to boundaries while over-scrolling.
     */
    public void setRubberbandStiffness(float rubberbandStiffness) {
        mRubberbandStiffness = rubberbandStiffness;
    }

    /**
     * Sets the rubberband damping.
     * @param rubberbandDamping Damping used for the attraction to boundaries while over-scrolling.
     */
    public void setRubberbandDamping(float rubberbandDamping) {
        mRubberbandDamping = rubberbandDamping;
    }

    /**
     * Sets scrolling bounds.
     * @param min Minimum geometric scroll position.
     * @param max Maximum geometric scroll position.
     */
    public void setBounds(float min, float max) {
        mBoundsEnabled = true;
        mBoundsMin = min;
        // Max is raised to at least min so the bounds are never inverted. Listeners still receive
        // the raw max argument.
        mBoundsMax = Math.max(min, max);
        synchronized (mListeners) {
            int nbrListeners = mListeners.size();
            for (int i = 0; i < nbrListeners; i++) {
                Listener l = mListeners.get(i);
                l.onBoundsChanged(true, min, max);
            }
        }
    }

    /**
     * Gets the current lower bound.
     * @return The current lower scrolling bound. Only valid if bounds are enabled.
     */
    public float getBoundsMin() {
        return mBoundsMin;
    }

    /**
     * Gets the current upper bound.
     * @return The current upper scrolling bound. Only valid if bounds are enabled.
     */
    public float getBoundsMax() {
        return mBoundsMax;
    }

    /**
     * Returns the index of the current element.
     * @return Index of the currently defined element.
     */
    public int getCurrent() {
        return mCurrent;
    }

    /**
     * Returns the selection geometric position.
     * This position refers to what the {@link SnappingStrategy} defines.
     * @return Selection geometric position.
     */
    public float getPosition() {
        return mPosition;
    }

    /**
     * Aborts any current fling.
     */
    public void abortFling() {
        mFlingTask.abort();
        // The abort flag also covers an update that is already under way when the task is removed.
        mScheduler.removeTask(mFlingTask);
    }

    /**
     * Aborts any current snap.
     */
    public void abortSnap() {
        mSnapTask.abort();
        mScheduler.removeTask(mSnapTask);
    }

    /**
     * Aborts any current scrolling.
     */
    public void abort() {
        abortSnap();
        abortFling();
        // The velocity could be anything but zero. Since abort is called to make the scrolling stop,
        // the velocity is reset.
        mVelocity = 0.0f;
    }

    /**
     * Declares the beginning of a non-drag movement.
     * This notifies the listeners that a move has started.
     */
    public void startMove() {
        notifyMoveStarted();
    }

    /**
     * Declares the end of a non-drag movement.
     * This notifies the listeners that the movement has stopped.
     */
    public void endMove() {
        notifyStopped();
    }

    /**
     * @return The type of move that's currently on going (or last occurred):
     * 0 for an explicit move, 1 for a drag, 2 for a fling and 3 for a snap.
     */
    public int getMoveType() {
        return mMoveType;
    }

    /**
     * Moves to given goal immediately, resetting the velocity.
     * @param goal Goal geometric position.
     */
    public void moveTo(float goal) {
        mLastMoveTime = -500;
        // The reset flag keeps this jump from producing a velocity. Under bounds the jump is still
        // rubberbanded, so the final position can differ from goal.
        move(goal - mPosition, true, 0);
        mVelocity = 0.0f;
        getSnap(goal);
        // mCurrent follows the requested goal, not the possibly rubberbanded position.
        mCurrent = getNearestSnapIndex(mSnap);
    }

    /**
     * Increments the scrolling by a given amount.
     * @param delta Scroll distance.
     */
    public void move(float delta) {
        move(delta, false, 0);
    }

    /**
     * Increments the scrolling by a given amount.
     * @param delta Scroll distance.
     * @param reset Whether the velocity should be reset for the next event.
     * @param moveType Type of move that is responsible for this movement (explicit, drag, fling or snap).
     */
    protected void move(float delta, boolean reset, int moveType) {
        // Update move type
        mMoveType = moveType;

        // Compute incremented position.
        float newPosition = mPosition + delta;

        // Handle bounds.
        if (mBoundsEnabled) {
            // Rubberbanding applies only when the step moves further out. A step back toward the
            // bounds from outside is applied in full, so the list can return freely.
            if (newPosition < mBoundsMin && delta < 0) {
                // Outside already, the whole step is damped. Crossing the bound, only the part
                // past it is damped. Example: min 0, position 0.2, delta -0.5, multiplier 0.3
                // gives 0 + (-0.3 * 0.3) = -0.09.
                if (mPosition < mBoundsMin)
                    newPosition = mPosition + mRubberbandSpeedMultiplier * delta; // Already outside the bounds.
                else
                    newPosition = mBoundsMin + (newPosition - mBoundsMin) * mRubberbandSpeedMultiplier;

                // Rubberband effect: limit movement.
                if (newPosition < mBoundsMin - mRubberbandLength)
                    newPosition = mBoundsMin - mRubberbandLength;
            } else if (newPosition > mBoundsMax && delta > 0) {
                // This mirrors the lower-bound case. Once outside the maximum, every further
                // increase is scaled by the multiplier and capped at mBoundsMax +
                // mRubberbandLength.
                if (mPosition > mBoundsMax)
                    newPosition = mPosition + mRubberbandSpeedMultiplier * delta; // Already outside the bounds.
                else
                    newPosition = mBoundsMax + (newPosition - mBoundsMax) * mRubberbandSpeedMultiplier;

                // Rubberband effect: limit movement.
                if (newPosition > mBoundsMax + mRubberbandLength)
                    newPosition = mBoundsMax + mRubberbandLength;
            }
        }

        if (reset) {
            // Reset velocity as a call with 'reset' is used for moving instantly.
            mVelocity = 0.0f;
            // Setting the time 500 ms back ensures the next non-reset move sees a gap of at least
            // 500 and restarts velocity measurement instead of dividing by a stale interval. This
            // assumes the scheduler clock is at or above zero.
            mLastMoveTime = -500;
        }
        else {
            // Compute velocity.
            long lastUpdateTime = mScheduler.getTime();
            long timeDiff = lastUpdateTime - mLastMoveTime;
            // After a pause of at least 500 ms, velocity restarts at zero rather than averaging
            // over the idle time.
            if (timeDiff >= 500) {
                // Reset if we were sleeping since a while.
                mVelocity = 0.0f;
                // Velocity is recomputed only when 10 ms or more have passed. Smaller gaps keep
                // the previous velocity and mLastMoveTime, so the next update covers the whole
                // interval. The velocity uses only this step's displacement, though. Example: a
                // 0.1 step after 20 ms gives 0.1 / 0.02 = 5 per second.
                mLastMoveTime = lastUpdateTime;
            } else if (timeDiff >= 10) {
                // Only update the velocity when enough time has passed since the last update.
                mVelocity = (newPosition - mPosition) / ((lastUpdateTime - mLastMoveTime) / 1000.0f);
                mLastMoveTime = lastUpdateTime;
            }
        }

        // Update position and notify listeners.
        mPosition = newPosition;
        synchronized (mListeners) {
            int nbrListeners = mListeners.size();
            for (int i = 0; i < nbrListeners; i++) {
                Listener l = mListeners.get(i);
                // Listeners receive the already bounded position, and they are called under the
                // list lock.
                l.onMove(mPosition, mVelocity);
            }
        }
    }

    /**
     * @return Whether the current position is within the snap distance tolerance of the nearest
     * snapping position.
     */
    public boolean isSnapped() {
        getSnap(mPosition);
        float snapDiff = Math.abs(getNearestSnapPosition(mSnap) - mPosition);
        return snapDiff <= mSnapDistanceTolerance;
    }

    /**
     * Returns the geometric position to snap to.
     * @return Snap position.
     */
    public float getSnapTarget() {
        return mSnapDynamics.getTarget();
    }

    /**
     * Snaps to closest element.
     */
    public void snapToClosest() {
        getSnap(mPosition);
        snap(mPosition, getNearestSnapPosition(mSnap), 0.0f, mScheduler.getTime());
    }

    /**
     * Snaps to given position.
     * @param position Position to snap to.
     */
    public void snapTo(float position) {
        snap(mPosition, position, 0.0f, mScheduler.getTime());
    }

    /**
     * Snaps to the target position. The snapping starts with zero velocity.
     * @param goal Goal position.
     * @param velocity Velocity at the time of the request.
     */
    protected void snapTo(float goal, float velocity) {
        // The velocity argument is ignored, so every snapTo starts the spring from rest.
        snap(mPosition, goal, 0.0f, mScheduler.getTime());
    }

    /**
     * Snaps to target position with a given initial velocity.
     * @param startPosition Start position value.
     * @param targetPosition Target position value.
     * @param initialVelocity Initial snapping velocity
     * @param startTime Snapping start time
     */
    protected void snap(float startPosition, float targetPosition, float initialVelocity, long startTime) {
        // When starting outside the bounds and the target is beyond the same bound,
        // snap to that bound using the rubberband parameters.
        boolean rubberbandSnapping = false;
        if (mBoundsEnabled) {
            // A target at or past the bound it has already crossed is replaced by the bound
            // itself. Targets that lie back inside keep the regular spring.
            if (startPosition < mBoundsMin && targetPosition <= mBoundsMin) {
                rubberbandSnapping = true;
                targetPosition = mBoundsMin;
            } else if (startPosition > mBoundsMax && targetPosition >= mBoundsMax) {
                rubberbandSnapping = true;
                targetPosition = mBoundsMax;
            }
        }
        // Snap to target position.
        snap(startPosition, targetPosition, initialVelocity, startTime, rubberbandSnapping);
    }

    /**
     * Snaps to target position
     * @param startPosition Start position value.
     * @param targetPosition Target position value.
     * @param initialVelocity Initial snapping velocity
     * @param startTime Snapping start time
     * @param rubberbandSnapping Whether to snap back from outside the bounds using the rubberband parameters
     */
    protected void snap(float startPosition, float targetPosition, float initialVelocity, long startTime, boolean rubberbandSnapping) {
        // handle bounds.
        if (mBoundsEnabled) {
            targetPosition = clamp(targetPosition, mBoundsMin, mBoundsMax);
        }
        // The snap index is taken from the clamped target, so mCurrent matches where the spring
        // ends.
        mCurrent = getNearestSnapIndex(getSnap(targetPosition));
        if (rubberbandSnapping) {
            // Rubberband stiffness and damping are used only when snapping back from beyond a
            // bound toward it.
            mSnapDynamics.setSpring(mRubberbandStiffness, mRubberbandDamping);
        } else {
            mSnapDynamics.setSpring(mSnapStiffness, mSnapDamping);
        }

        mSnapDynamics.setValue(startPosition);
        mSnapDynamics.setVelocity(initialVelocity);
        mSnapDynamics.setAtRestDistance(mSnapDistanceTolerance);
        mSnapDynamics.setAtRestVelocity(mStopVelocityThreshold);
        mSnapDynamics.setTarget(targetPosition);
        // Everything on the spring must be configured before it starts, and the task is reset
        // before being scheduled so that an abort flag left from an earlier snap does not end it
        // at once.
        mSnapDynamics.startNow(startTime);
        mSnapTask.init();
        mScheduler.addTask(mSnapTask);
        synchronized (mListeners) {
            int nbrListeners = mListeners.size();
            for (int i = 0; i < nbrListeners; i++) {
                Listener l = mListeners.get(i);
                l.onSnap(startPosition, targetPosition);
            }
        }

        // Run the task once right away.
        mScheduler.updateTask(mSnapTask, mScheduler.getLastUpdateTime());
    }


    /**
     * Task for snapping the list to the target.
     */
    protected class SnapTask implements Scheduler.Task {
        /**
         * Whether the task should notify the stop and end on its next update.
         */
        protected boolean mStopped;
        protected boolean mAborted;

        /**
         * Resets the task state.
         */
        public void init() {
            mAborted = false;
            mStopped = false;
        }

        /**
         * Aborts the current SnapTask.
         */
        public void abort() {
            mAborted = true;
        }

        @Override
        public boolean onUpdate(long time) {
            // Abort ends the task silently with no onStop. abortSnap also removes the task from
            // the scheduler.
            if (mAborted)
                return false;
            if (mStopped) {
                notifyStopped();
                return false;
            }
            mSnapDynamics.update(time);
            // Once the spring is at rest, the position jumps exactly onto the target. moveTo
            // resets velocity and mLastMoveTime, and it also sets move type 0.
            if (mSnapDynamics.isAtRest()) {
                // We are snapped to the snap position.
                moveTo(mSnapDynamics.getTarget());
                mVelocity = 0.0f;
                if (!mDelayedStop) {
                    notifyStopped();
                    return false;
                }
                // With a delayed stop, the task stays scheduled for one more update, which then
                // calls notifyStopped.
                mStopped = true;
            } else {
                // Continue to snap (move type 3: snap).
                move(mSnapDynamics.getValue() - mPosition, false, 3);
            }
            return true;
        }
    }

    /**
     * This task is for free scrolling after a fling. Each update applies friction and moves by the
     * dynamics' step until the motion slows enough to snap, to stop, or to spring back from
     * outside the bounds.
     */
    protected class FlingTask implements Scheduler.Task {
        /**
         * Defines the velocity direction for the fling, 0 for decreasing and 1 for increasing.
         */
        protected int mFlingDirection;

        /**
         * Whether the task should notify the stop and end on its next update.
         */
        protected boolean mStopped;

        /**
         * Whether the task should end on its next update without notifying.
         */
        protected boolean mAborted;

        /**
         * Resets the task state and starts the fling dynamics with the given velocity.
         */
        public void init(float flingingVelocity) {
            mAborted = false;
            mStopped = false;
            // The direction is fixed at fling start and decides which neighbour the auto-snap
            // picks, even if the velocity later changes sign.
            mFlingDirection = flingingVelocity < 0 ? 0 : 1;

            mFlingDynamics.setVelocity(flingingVelocity);
            // The velocity is set before reset; this order was kept as written.
            mFlingDynamics.reset();
        }

        /**
         * Aborts the current FlingTask.
         */
        public void abort() {
            mAborted = true;
        }

        @Override
        public boolean onUpdate(long time) {
            if (mAborted)
                return false;
            if (mStopped) {
                notifyStopped();
                return false;
            }
            // The bounds check uses the position before this update's move, so the friction for
            // the step follows where the list was.
            boolean outsideBounds = mBoundsEnabled &&
                    (mPosition < mBoundsMin || mPosition > mBoundsMax);

            if (outsideBounds) {
                // Apply rubberband friction.
                mFlingDynamics.setFriction(mRubberbandFriction);
            }
            else {
                // Apply regular friction.
                mFlingDynamics.setFriction(mFlingFriction);
            }

            mFlingDynamics.update(time);

            // Move (move type 2: fling).
            move(mFlingDynamics.getDelta(), false, 2);

            // Despite its name, this is the position after the move.
            float oldPosition = mPosition;
            float velocity = mFlingDynamics.getVelocity();
            float absv = Math.abs(velocity);

            // Beyond the bounds, spring back at twice the usual snap threshold, which ends
            // rubberbanded flings sooner.
            if (outsideBounds && absv < mToSnapVelocityThreshold * 2.0f) {
                // Snap back to the closest position.
                snapToClosest();
                return false;
            }

            if (mAutoSnappingEnabled) {
                if (absv < mToSnapVelocityThreshold) {
                    // Snap in the fling direction, looking 0.05s ahead.
                    float oldPositionSave = oldPosition + 0.05f * velocity;
                    getSnap(oldPositionSave);
                    float target = mFlingDirection == 0 ? mSnap.mPositionBelow : mSnap.mPositionAbove;
                    // The snap inherits the fling velocity so the handover is continuous.
                    snap(oldPosition, target, velocity, time);
                    return false;
                }
            } else {
                // Without auto-snapping, the fling simply stops once it drops below the stop
                // threshold, leaving the list wherever it is.
                if (absv < mStopVelocityThreshold) {
                    // The fling has stopped; reset the velocity.
                    mVelocity = 0.0f;
                    if (mDelayedStop)
                        mStopped = true;
                    else {
                        notifyStopped();
                        return false;
                    }
                }
            }
            // Keep on scrolling.
            return true;
        }
    }

    /**
     * Class for snapping strategies that snap to positions which are a regular interval apart.
     */
    public static class RegularSnappingStrategy implements SnappingStrategy {
        private float mSnappingInterval;

        /**
         * Constructor for a regular snap strategy.
         * @param snappingInterval The interval (in geometric units measuring travelled distance)
         * between two consecutive elements.
         */
        public RegularSnappingStrategy(float snappingInterval) {
            mSnappingInterval = snappingInterval;
        }

        @Override
        public void getSnap(float coordinate, Snap result) {
            // Math.floor, not an int cast, keeps negative coordinates correct. For example, -0.5
            // with interval 1 gives below -1 at -1.0 and above 0 at 0.0. An interval of zero
            // divides by zero.
            int index = (int)Math.floor(coordinate / mSnappingInterval);
            float position = index * mSnappingInterval;
            result.setBelow(index, position);
            result.setAbove(index + 1, position + mSnappingInterval);
        }
    }

    /**
     * Clamps the value to the bounds.
     */
    protected static float clamp(float value, float min, float max) {
        if (value < min) {
            value = min;
        } else if (value > max) {
            value = max;
        }
        return value;
    }

    /**
     * @param position Position to get snapping information for.
     * @return The snap points close to the given position.
     */
    protected SnappingStrategy.Snap getSnap(float position) {
        // The strategy can be nulled through setSnappingStrategy, so every snap query fails fast
        // here rather than inside the strategy.
        if (mSnappingStrategy == null) {
            throw new IllegalStateException("A SnappingStrategy must be set.");
        }
        // The focus position is stored before the strategy runs because the nearest-snap helpers
        // measure distances from it. Every caller shares this one Snap, so a later getSnap
        // overwrites earlier results.
        mSnap.mPosition = position;
        mSnappingStrategy.getSnap(position, mSnap);
        return mSnap;
    }

    /**
     * @param snap Snap object as obtained from a previous call to {@link #getSnap(float)}.
     * @return The nearest index out of the snap.
     */
    protected int getNearestSnapIndex(SnappingStrategy.Snap snap) {
        // This reads mSnap, not the argument, so it is only correct when called with the shared
        // object that getSnap returns. Ties go to the index above, for example position 0.5 with
        // points at 0 and 1 gives the above index.
        return mSnap.mPosition - mSnap.mPositionBelow < mSnap.mPositionAbove - mSnap.mPosition ?
                mSnap.mIndexBelow : mSnap.mIndexAbove;
    }

    /**
     * @param snap Snap object as obtained from a previous call to {@link #getSnap(float)}.
     * @return The nearest snap point out of the snap.
     */
    protected float getNearestSnapPosition(SnappingStrategy.Snap snap) {
        // This has the same rule as getNearestSnapIndex: it uses the shared mSnap and ties resolve
        // upward.
        return mSnap.mPosition - mSnap.mPositionBelow < mSnap.mPositionAbove - mSnap.mPosition ?
                mSnap.mPositionBelow : mSnap.mPositionAbove;
    }

    public void onPress(float x, float y, MotionEvent e) {
        // This clears the fling marker so that the coming release is handled by onReleased unless
        // a fling or flick follows.
        mThrown = false;
        // A press cancels any running fling or snap by unscheduling them. Unlike abort(), this
        // leaves the tasks' abort flags unchanged.
        mScheduler.removeTask(mFlingTask);
        mScheduler.removeTask(mSnapTask);
        mVelocity = 0.0f;
        synchronized (mListeners) {
            int nbrListeners = mListeners.size();
            for (int i = 0; i < nbrListeners; i++) {
                Listener l = mListeners.get(i);
                l.onPress(mPosition);
            }
        }
    }

    public void onDrag(float x, float y, float dx, float dy, MotionEvent e) {
        // When dragging, we take the main direction movement (move type 1: drag).
        move(-(mDirection == 0 ? dy : dx) * mDraggingSpeed * mDpiScaling, false, 1);
    }

    public void onSecondaryClick(float x, float y, MotionEvent e) {}

    public void onDraggingStarted() {
        notifyMoveStarted();
    }

    public void onReleased() {
        if (!mThrown) {
            boolean outsideBounds = mBoundsEnabled &&
                    (mPosition < mBoundsMin || mPosition > mBoundsMax);

            // A release outside the bounds always springs back, even with auto-snapping off.
            if (outsideBounds) {
                snapToClosest();
            } else if (mAutoSnappingEnabled && !isSnapped()) {
                // We'll snap to the nearest snap position.
                snapToClosest();
            } else {
                // An already snapped list, or one with auto-snapping off, stops where it is
                // released.
                notifyStopped();
            }
        }
    }

    public void onFling(float x, float y, float velocityX, float velocityY, MotionEvent e) {
        // Take the main direction into account.
        float v = mDirection == 0 ? velocityY : velocityX;

        // The fling dynamics measure travel from zero, and FlingTask applies only getDelta to
        // mPosition, so the absolute value never matters.
        mFlingDynamics.setValue(0.0f);
        // Apply the fling speed and acceleration, keeping the sign.
        final float sign = v < 0 ? -1 : 1;
        // Fling speed, DPI scaling and acceleration are applied to the magnitude only, because
        // Math.pow of a negative base with a fractional exponent gives NaN. The result is negated
        // so that a downward finger velocity scrolls toward larger positions, matching the
        // negation in onDrag. Example: v=-1000, speed 0.004, scaling 1, acceleration 1 gives +4.
        v = -sign * (float)Math.pow(sign * v * mFlingSpeed * mDpiScaling, mFlingAcceleration);

        float abs = Math.abs(v);
        // A negative threshold disables flings, so a release then falls through to the flick
        // branch or to nothing at all. The fling check comes first, so when both thresholds are
        // equal (0.25 by default) every fast release is a fling and flicks never happen.
        if (mFlingVelocityThreshold >= 0 && abs > mFlingVelocityThreshold) {
            // Setting mThrown stops onReleased from also snapping or notifying a stop. This relies
            // on the gesture source delivering onFling before onReleased.
            mThrown = true;
            mFlingTask.init(v);
            mScheduler.addTask(mFlingTask);
            synchronized (mListeners) {
                int nbrListeners = mListeners.size();
                for (int i = 0; i < nbrListeners; i++) {
                    Listener l = mListeners.get(i);
                    l.onFling(mPosition, v);
                }

                // Run the task once right away.
                mScheduler.updateTask(mFlingTask, mScheduler.getLastUpdateTime());
            }
        } else if (mFlickVelocityThreshold >= 0 && abs > mFlickVelocityThreshold) {
            mThrown = true;
            // Snap to the next position.
            getSnap(mPosition);
            // The flick snaps to the neighbouring snap point in the direction of travel. For a
            // position exactly on a point, "below" is that same point, so a negative flick looks
            // up the snap just below the current position instead.
            if (v < 0 && mSnap.mPositionBelow >= mPosition)
                getSnap(Math.nextAfter(mPosition, Double.NEGATIVE_INFINITY));
            float target = v < 0 ? mSnap.mPositionBelow : mSnap.mPositionAbove;
            // The velocity is ignored here: snapTo(float, float) always starts the spring at rest.
            snapTo(target, v);
            synchronized (mListeners) {
                int nbrListeners = mListeners.size();
                for (int i = 0; i < nbrListeners; i++) {
                    Listener l = mListeners.get(i);
                    l.onFlick(mPosition, target);
                }

                // Run the task once right away.
                mScheduler.updateTask(mSnapTask, mScheduler.getLastUpdateTime());
            }
        }
    }

    public void onClick(float x, float y, MotionEvent e) {}

    public boolean onLongPress(float x, float y, MotionEvent e) {
        return false;
    }

    /**
     * Adds a listener for touch dragging events.
     * @param listener Listener to call when a drag event occurs.
     */
    public void addListener(Listener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    /**
     * Removes a listener previously added.
     * @param listener Listener to remove.
     */
    public void removeListener(Listener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    /**
     * Removes all registered listener.
     */
    public void clearListeners() {
        synchronized (mListeners) {
            mListeners.clear();
        }
    }

    /**
     * Calls onMoveStarted on the Listeners.
     */
    protected void notifyMoveStarted() {
        synchronized (mListeners) {
            int nbrListeners = mListeners.size();
            for (int i = 0; i < nbrListeners; i++) {
                Listener l = mListeners.get(i);
                l.onMoveStarted(mPosition, mVelocity);
            }
        }
    }

    /**
     * Calls onStop on the listeners.
     */
    protected void notifyStopped() {
        synchronized (mListeners) {
            int nbrListeners = mListeners.size();
            for (int i = 0; i < nbrListeners; i++) {
                // onStop reports the current position and takes the same lock as the other
                // notifications.
                mListeners.get(i).onStop(mPosition);
            }
        }
    }

    /**
     * Scheduler instance used to update the animations.
     */
    protected Scheduler mScheduler;

    /**
     * Main dragging/scrolling direction (0 for vertical, otherwise horizontal).
     */
    protected int mDirection;

    /**
     * true when auto-snapping is turned on. When auto-snapping is used,
     * the scrolling will always snap to the best snapping position.
     * Otherwise, the scrolling might stop anywhere after a finger release.
     */
    protected boolean mAutoSnappingEnabled;

    /**
     * Information about snapping positions.
     */
    protected SnappingStrategy mSnappingStrategy;

    /**
     * Scaling depending on the screen density (1.0 at 240 dpi).
     */
    protected float mDpiScaling;

    /**
     * Dragging speed value.
     */
    protected float mDraggingSpeed;

    /**
     * Flinging speed value.
     */
    protected float mFlingSpeed;

    /**
     * Fling acceleration, used as exponent on the fling velocity.
     * Setting a value lower than 1.0f will accelerate the scrolling when the
     * flinging velocity is lower than 1, decelerate if greater.
     */
    protected float mFlingAcceleration;

    /**
     * Current position of the scrolling, measured as geometric position.
     */
    protected float mPosition;

    /**
     * Current velocity in geometric units per second.
     */
    protected float mVelocity;

    /**
     * Current element.
     */
    protected int mCurrent;

    /**
     * Friction used for the fling dynamics.
     */
    protected float mFlingFriction;

    /**
     * A release faster than this velocity (and not a fling) is a flick, snapping to the next
     * position. Using a value less than 0 means not using flicks at all.
     */
    protected float mFlickVelocityThreshold;

    /**
     * A release faster than this velocity is a fling, starting free scrolling.
     * Using a value less than 0 means not using flings at all.
     */
    protected float mFlingVelocityThreshold;

    /**
     * In order to know when we should stop scrolling, when the speed
     * is slower than this velocity, we stop.
     */
    protected float mStopVelocityThreshold;

    /**
     * In order to know when we should snap to the nearest snapping position,
     * when the speed is slower than this velocity, we snap.
     */
    protected float mToSnapVelocityThreshold;

    /**
     * Spring dynamics used for snapping.
     */
    protected SpringDynamics mSnapDynamics;

    /**
     * Stiffness used for the spring system while snapping.
     */
    protected float mSnapStiffness;

    /**
     * Damping used for the spring system while snapping.
     */
    protected float mSnapDamping;

    /**
     * The distance at which we consider we are snapped to the current snap point.
     */
    protected float mSnapDistanceTolerance;

    /**
     * Friction used during over-scrolling.
     */
    protected float mRubberbandFriction;

    /**
     * Maximum distance the scrolling may go beyond the bounds.
     */
    protected float mRubberbandLength;

    /**
     * Speed multiplier applied when we are out of the scrolling bounds.
     */
    protected float mRubberbandSpeedMultiplier;

    /**
     * Rubberband stiffness to get to the bounds.
     */
    protected float mRubberbandStiffness;

    /**
     * Rubberband damping used when snapping back to the bounds.
     */
    protected float mRubberbandDamping;

    /**
     * Lower bound.
     */
    protected float mBoundsMin;

    /**
     * Upper bound.
     */
    protected float mBoundsMax;

    /**
     * Whether the scrolling has some bounds within which it is limited.
     * If so, upon scrolling, there will be some rubberband effect.
     */
    protected boolean mBoundsEnabled;

    /**
     * Whether the scrolling event will continue even if the user doesn't touch the screen.
     */
    protected boolean mThrown;

    /**
     * Whether tasks notify the stop on the update after they finish instead of immediately.
     */
    protected boolean mDelayedStop;

    /**
     * Abstract representation for fling (freescrolling).
     */
    protected FrictionDynamics mFlingDynamics;

    /**
     * Fling task instance (used to freescroll).
     */
    protected FlingTask mFlingTask;

    /**
     * Snap task instance (used to snap to a snap position).
     */
    protected SnapTask mSnapTask;

    /**
     * The move type that is responsible for the current movement.
     */
    protected int mMoveType;

    /**
     * Listener instances registered for touch events.
     */
    protected List<Listener> mListeners;

    /**
     * Time at which the velocity was last updated by a move.
     */
    protected long mLastMoveTime;

    /**
     * DisplayMetrics corresponding to the main display.
     */
    protected DisplayMetrics mDisplayMetrics;

    /**
     * Snapping information container, filled by {@link #getSnap(float)}.
     */
    protected SnappingStrategy.Snap mSnap;

}
