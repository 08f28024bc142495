package com.velnenor.flix.util;

import android.view.animation.Interpolator;

import java.util.ArrayList;

/**
 * An animation set runs and controls multiple animations simultaneously.
 *
 * The user create an animation set and add animations to that set.
 * To start all the animations of the set, that animation set is added to a scheduler.
 *
 * The duration of the animation set will be given to the child animations if the duration of the
 * set has been set otherwise the animation will be given their own duration to
 * run the full animation.
 *
 * The life cycle of an animation set is as follows:
 *  - create the animation set and add animations to it
 *  - add the animation set to a scheduler to start it
 *  - put all enabled animations into the running list
 *  - onUpdate is periodically called by the scheduler of the animation set
 *  - update all running animations
 *  - remove finished animations from the list of running animations
 *  - onUpdate(0, 0) is called once the set has started
 *  - when the last animation has finished
 *   - resets the animation set
 *   - notifyFinish
 *
 * @see Animation
 */
public class AnimationSet extends Animation {
    /**
     * The animations in this set.
     */
    protected ArrayList<Animation> mAnimations = new ArrayList<Animation>();

    /**
     * The disabled animations.
     */
    protected ArrayList<Boolean> mDisabled;

    /**
     * The animations currently running.
     */
    protected ArrayList<Animation> mRunning = new ArrayList<Animation>();

    /**
     * The listener used for getting the start and finish events of the children animations.
     */
    protected AnimationListener mAnimationListener = new AnimationListener();

    /**
     * If the animations has been set to reversed.
     */
    protected boolean mSetReversed;

    /**
     * Instantiates an animation set without any duration or delay.
     */
    public AnimationSet() {
        // Long.MIN_VALUE marks "not set": added children then keep their own delay and duration.
        this(Long.MIN_VALUE, Long.MIN_VALUE);
    }

    /**
     * Instantiates an animation set with the provided duration and no delay.
     *
     * @param duration the duration of the animation
     */
    public AnimationSet(long duration) {
        this(duration, Long.MIN_VALUE);
    }

    /**
     * Instantiates an animation set with the provided duration and delay.
     *
     * @param duration the duration of the animation
     * @param delay the delay of the animation
     */
    public AnimationSet(long duration, long delay) {
        super(duration, delay);
        // Cleared so addAnimation does not overwrite children's interpolators unless
        // setInterpolator is called on the set.
        mInterpolator = null;
    }

    /**
     * Adds an animation to this set.
     *
     * @param animation the animation to add
     * @return the index of the animation
     */
    public int addAnimation(Animation animation) {
        mAnimations.add(animation);
        // Set-wide settings apply only to animations added after they were set; the setters below
        // apply them to animations already added.
        if (mDelay != Long.MIN_VALUE) {
            animation.setDelay(mDelay);
        }
        if (mDuration != Long.MIN_VALUE) {
            animation.setDuration(mDuration);
        }
        if (mInterpolator != null) {
            animation.setInterpolator(mInterpolator);
        }
        // Reversal is copied only after setReversed was called on the set, so a child's own
        // reversal survives otherwise.
        if (mSetReversed) {
            animation.setReversed(mReversed);
        }
        animation.setDelayedFinish(mDelayedFinish);
        if (mDisabled != null) {
            mDisabled.add(false);
        }
        // Every child gets the set's listener, so the set can count starts and finishes across all
        // children.
        animation.addListener(mAnimationListener);
        return mAnimations.size() - 1;
    }

    /**
     * Gets the animation at the provided index.
     *
     * @param index number
     * @return the animation at the given index
     */
    public Animation getAnimation(int index) {
        return mAnimations.get(index);
    }

    /**
     * Disables the animation at index.
     *
     * @param index the number
     * @param enabled marks the state
     */
    public void setAnimationEnabled(int index, boolean enabled) {
        // The flag list is built lazily, sized to the animations present now. Animations added
        // later get their flag from addAnimation.
        if (!enabled) {
            if (mDisabled == null) {
                int nbr = mAnimations.size();
                mDisabled = new ArrayList<Boolean>(nbr);
                for (int i = 0; i < nbr; i++) {
                    mDisabled.add(false);
                }
            }
            mDisabled.set(index, true);
        } else {
            if (mDisabled != null) {
                mDisabled.set(index, false);
            }
        }
    }

    /**
     * Gets the number of enabled animations.
     *
     * @return the number of enabled animations
     */
    private int getEnabledCount() {
        if (mDisabled == null) {
            return mAnimations.size();
        }
        int count = 0;
        for (Boolean disabled : mDisabled) {
            if (!disabled) {
                ++count;
            }
        }
        return count;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
        super.reset();
        int nbrAnimations = mAnimations.size();
        for (int i = 0; i < nbrAnimations; i++) {
            mAnimations.get(i).reset();
        }
        // Start and finish counters must restart with the children, or the next run would never
        // report its first start.
        mAnimationListener.reset();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AnimationSet setDelay(long delay) {
        int nbr = mAnimations.size();
        for (int i = 0; i < nbr; i++) {
            mAnimations.get(i).setDelay(delay);
        }
        return (AnimationSet) super.setDelay(delay);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AnimationSet setDuration(long duration) {
        int nbr = mAnimations.size();
        for (int i = 0; i < nbr; i++) {
            mAnimations.get(i).setDuration(duration);
        }
        return (AnimationSet) super.setDuration(duration);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AnimationSet setInterpolator(Interpolator interpolator) {
        int nbr = mAnimations.size();
        for (int i = 0; i < nbr; i++) {
            mAnimations.get(i).setInterpolator(interpolator);
        }
        return (AnimationSet) super.setInterpolator(interpolator);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Animation setReversed(boolean reversed) {
        mSetReversed = true;
        int nbr = mAnimations.size();
        for (int i = 0; i < nbr; i++) {
            mAnimations.get(i).setReversed(reversed);
        }
        return super.setReversed(reversed);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDelayedFinish(boolean delayedFinish) {
        int nbr = mAnimations.size();
        for (int i = 0; i < nbr; i++) {
            mAnimations.get(i).setDelayedFinish(delayedFinish);
        }
        super.setDelayedFinish(delayedFinish);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addListener(Listener listener) {
        super.addListener(listener);
    }

    /**
     * Animation sets requires a listener to find out which animations have finished.
     *
     * By using a set listener, finished animations are handled before this animation set finishes.
     *
     * {@inheritDoc}
     */
    @Override
    public final boolean onUpdate(long time) {
        // The set does not call super.onUpdate, so its own delay and duration are not used for
        // timing; only the children's are.
        if (mFinished) {
            reset();
            notifyFinish();
            return false;
        }
        // mRunning is refilled only when empty, that is on the first update of each run.
        if (mRunning.isEmpty()) {
            if (mDisabled == null) {
                mRunning.addAll(mAnimations);
            } else {
                int nbr = mAnimations.size();
                for (int i = 0; i < nbr; i++) {
                    if (!mDisabled.get(i)) {
                        mRunning.add(mAnimations.get(i));
                    }
                }
            }
        }

        // Update all running animations
        int nbrRunning = mRunning.size();
        for (int i = 0; i < nbrRunning; i++) {
            Animation anim = mRunning.get(i);
            if (!anim.onUpdate(time)) {
                // Index and bound are adjusted after removal so the next element is not skipped.
                mRunning.remove(i);
                --i;
                --nbrRunning;
            }
        }

        // Custom update to update the animation set if needed
        if (mStarted) {
            // The set's custom update runs only after some child has started, and always with
            // value 0 and delta 0.
            onUpdate(0, 0);
        }

        // All the animations have finished?
        if (mAnimationListener.mHasFinished) {
            mAnimationListener.mHasFinished = false;
            mAnimationListener.mNbrStarted = 0;
            mAnimationListener.mNbrFinished = 0;

            // Finish immediately
            if (!mDelayedFinish) {
                reset();
                notifyFinish();
                return false;
            }

            // Else wait to the next update cycle to finish
            mFinished = true;
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onUpdate(float value, float delta) {
        // Custom animation set update
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop() {
        // Only running children are stopped; on a first update after stop, mRunning is refilled
        // and those children start unstopped.
        super.stop();

        int nbrRunning = mRunning.size();
        for (int i = 0; i < nbrRunning; i++) {
            mRunning.get(i).stop();
        }
    }

    /**
     * Animation listener for the child animations.
     */
    protected class AnimationListener implements Listener {
        /**
         * The number of started animations.
         */
        int mNbrStarted;

        /**
         * The number of finished animations.
         */
        int mNbrFinished;

        /**
         * All the animations have finished.
         */
        boolean mHasFinished;

        /**
         * Reset.
         */
        public void reset() {
            mHasFinished = false;
            mNbrFinished = 0;
            mNbrStarted = 0;
        }

        /**
         * Called on animation has started.
         */
        @Override
        public void onStart(Animation animation) {
            // First animation to start?
            ++mNbrStarted;
            // The set starts when its first child starts, so the set's notifyStart waits for the
            // shortest child delay.
            if (mNbrStarted == 1) {
                mStarted = true;
                notifyStart();
            }
        }

        /**
         * Called on animation has finished.
         */
        @Override
        public void onFinish(Animation animation) {
            // Last animation to finish?
            ++mNbrFinished;
            // The count is compared with the enabled animations only.
            if (mNbrFinished == getEnabledCount()) {
                mHasFinished = true;
            }
        }
    }
}
