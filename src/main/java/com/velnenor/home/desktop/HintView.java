package com.velnenor.home.desktop;

import android.graphics.Bitmap;
import android.view.animation.DecelerateInterpolator;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.util.Animation;

/**
 * A view that fades a hint image in and out.
 */
public class HintView extends Component {

    /**
     * Only the end of an OUT fade is reported. The type is read when the animation finishes, so a
     * reversed fade reports its latest type.
     */
    private Animation.Listener mAnimationListener = new Animation.Listener() {
        @Override
        public void onStart(Animation animation) {
        }

        @Override
        public void onFinish(Animation animation) {
            if (mHintAnimationListener != null) {
                if (mAnimation.getAnimationType() == HintFadeAnimation.OUT) {
                    mHintAnimationListener.onOutAnimationFinish(HintView.this);
                }
            }
        }
    };

    private Image mImageView;
    private HintFadeAnimation mAnimation;
    private HintAnimationListener mHintAnimationListener;
    /**
     * Creates a HintView.
     *
     * @param scene The scene for this component.
     * @param width The width of this component.
     * @param height The height of this component.
     */
    public HintView(Scene scene, float width, float height) {
        super(scene);
        mImageView = new Image(mScene);
        // 0.5 is the hint's fully shown alpha. IN fades to it and OUT fades from it.
        mImageView.setAlpha(0.5f);
        addChild(mImageView);
        mAnimation = new HintFadeAnimation(mImageView);
        mAnimation.addListener(mAnimationListener);
        setSize(width, height);
    }

    /**
     * Resets the view.
     */
    public void reset() {
        // The task is removed first so a running fade can't overwrite the alpha restored below.
        mScene.removeTask(mAnimation);
        mAnimation.reset();
        mImageView.setBitmap(null);
        mImageView.setAlpha(0.5f);
        mImageView.setPosition(0, 0);
    }

    /**
     * Animate in the hint view.
     */
    public void animateIn() {
        runAnimation(HintFadeAnimation.IN);
    }

    /**
     * Animate out the hint view.
     */
    public void animateOut() {
        runAnimation(HintFadeAnimation.OUT);
    }

    private void runAnimation(int animationType) {
        float startValue = 0f;
        float endValue = 0f;
        long duration = 0;
        // This also decides below whether the animation must be scheduled again or is just
        // reconfigured in place.
        boolean hasTask = mScene.getScheduler().hasTask(mAnimation);
        int currentAnimation = mAnimation.getAnimationType();

        if (hasTask && currentAnimation == animationType) {
            // Requested animation is already running. No need to run again.
            return;
        }

        if (animationType == HintFadeAnimation.IN) {
            endValue = 0.5f;
            if (hasTask
                    && mAnimation.isRunning() && currentAnimation == HintFadeAnimation.OUT) {
                // Hint already fading out, lets fade in from it's current position
                // and scale the duration by its progress.
                startValue = mAnimation.getValue();
                // Reversing takes the portion already faded out. For example, progress 0.4 gives
                // 360 ms instead of 900.
                duration = (long) (mAnimation.getProgress() * 900.0f);
            } else {
                startValue = 0f;
                duration = 900;
            }
        } else if (animationType == HintFadeAnimation.OUT) {
            endValue = 0f;
            // OUT always takes the full 900 ms, even when it reverses a partial fade-in.
            duration = 900;
            if (hasTask && mAnimation.isRunning()
                    && currentAnimation == HintFadeAnimation.IN) {
                // Hint already fading in, lets fade out from it's current possition
                startValue = mAnimation.getValue();
            } else {
                startValue = 0.5f;
            }
        }
        // The one animation object is reused, so the listener added in the constructor stays
        // attached.
        mAnimation.reset();
        mAnimation.setRange(startValue, endValue);
        mAnimation.setDuration(duration);
        mAnimation.setAnimationType(animationType);
        // Set immediately so the first frame starts from startValue rather than the previous
        // alpha.
        mImageView.setAlpha(startValue);
        mScene.invalidateComponent(mImageView);

        // If the task is still scheduled, it simply continues with the new range and duration.
        if (!hasTask) {
            mScene.addTask(mAnimation);
        }
    }

    /**
     * Sets a Bitmap to display.
     *
     * @param hintBitmap The Bitmap.
     */
    public void setBitmap(Bitmap hintBitmap) {
        mImageView.setBitmap(hintBitmap);
    }

    /**
     * Sets the listener notified when the out animation finishes.
     *
     * @param listener The {@link HintAnimationListener}.
     */
    public void setAnimationListener(HintAnimationListener listener) {
        mHintAnimationListener = listener;
    }

    @Override
    public void setAlpha(float alpha) {
        // Only the image's alpha changes; this component's own alpha is left untouched.
        mImageView.setAlpha(alpha);
    }

    /**
     * @return The Component holding the image.
     */
    public Component getImage() {
        return mImageView;
    }

    /**
     * Animates the alpha of a component.
     */
    private static class HintFadeAnimation extends Animation {

        static final int IN = 0;

        static final int OUT = 1;

        private Component mComponent;
        private int mAnimationType;

        /**
         * Creates an HintFadeAnimation.
         *
         * @param component The component to animate.
         */
        public HintFadeAnimation(Component component) {
            mComponent = component;
            setInterpolator(new DecelerateInterpolator(2.5f));
        }

        @Override
        public void onUpdate(float value, float delta) {
            mComponent.setAlpha(value);
            // The invalidation on each frame makes the new alpha get drawn.
            mComponent.getScene().invalidateComponent(mComponent);
        }

        public int getAnimationType() {
            return mAnimationType;
        }

        public void setAnimationType(int type) {
            mAnimationType = type;
        }
    }

    /**
     * Interface to listen if the view is done fading out.
     */
    public interface HintAnimationListener {

        /**
         * The out animation has finished.
         *
         * @param hintView The HintView that has finished the out animation.
         */
        void onOutAnimationFinish(HintView hintView);
    }
}
