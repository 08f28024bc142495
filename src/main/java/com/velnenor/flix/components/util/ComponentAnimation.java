package com.velnenor.flix.components.util;

import android.view.animation.Interpolator;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.AnimationSet;
import com.velnenor.flix.util.Scheduler;

/**
 * Animations for changing component parameters.
 */
public class ComponentAnimation extends AnimationSet {

    /**
     * The component to animate.
     */
    protected Component mComponent;
    /**
     * Indices of the sub animations, -1 when not added.
     */
    protected int mAnimX = -1,
                mAnimY = -1,
                mAnimZ = -1,
                mAnimRotX = -1,
                mAnimRotY = -1,
                mAnimRotZ = -1,
                mAnimScaleX = -1,
                mAnimScaleY = -1,
                mAnimAlpha = -1;
    /**
     * When true, onFinish removes the component from its parent; no method shown here sets it, so
     * only subclasses or package code can turn it on.
     */
    protected boolean mRemoveOnEnd;
    /**
     * When true, alpha will also be set for descendant components.
     */
    protected boolean mSetDescendantAlpha;
    /**
     * Sets the component visible on start and invisible on end.
     */
    protected boolean mSetVisibleOnStart, mSetInvisibleOnEnd;

    /**
     * Instantiates a new ComponentAnimation.
     * @param comp The component to animate.
     */
    public ComponentAnimation(Component comp) {
        // Uses the default duration and delay of AnimationSet; the component is not checked for
        // null, and a null one only fails once the first sub animation updates or onAddedTo runs.
        mComponent = comp;
    }

    /**
     * Instantiates a new ComponentAnimation.
     * @param comp The component to animate.
     * @param duration Length of animation.
     */
    public ComponentAnimation(Component comp, long duration) {
        super(duration);
        mComponent = comp;
    }

    /**
     * Instantiates a new ComponentAnimation.
     * @param comp The component to animate.
     * @param duration Length of animation.
     * @param startDelay Delay before animation starts.
     */
    public ComponentAnimation(Component comp, long duration, long startDelay) {
        super(duration, startDelay);
        mComponent = comp;
    }

    /**
     * Selects position to animate.
     * @param fromX Start X position.
     * @param fromY Start Y position.
     * @param toX End X position.
     * @param toY End Y position.
     * @return This instance.
     */
    public ComponentAnimation setPosition(float fromX, float fromY, float toX, float toY) {
        setX(fromX, toX);
        setY(fromY, toY);
        return this;
    }

    /**
     * Selects horizontal position to animate.
     * @param from Start position.
     * @param to End position.
     * @return This instance.
     */
    public ComponentAnimation setX(float from, float to) {
        // Float.NEGATIVE_INFINITY in either argument means "do not animate X"; any other value,
        // including NaN or positive infinity, enables it.
        boolean enabled = from != Float.NEGATIVE_INFINITY && to != Float.NEGATIVE_INFINITY;

        if (enabled) {
            // The sub animation is created once and reused, so calling setX again only changes its
            // range and never adds a duplicate.
            if (mAnimX == -1) {
                mAnimX = addAnimation(new Animation() {
                    @Override
                    public void onUpdate(float value, float delta) {
                        mComponent.setX(value);
                    }
                });
            }
            // Setting a range does not call setAnimationEnabled, so an animation disabled by an
            // earlier NEGATIVE_INFINITY call may stay disabled here; that depends on AnimationSet.
            getX().setRange(from, to);
        } else if (mAnimX != -1) {
            setAnimationEnabled(mAnimX, false);
        }

        return this;
    }

    /**
     * Selects vertical position to animate.
     * @param from Start position.
     * @param to End position.
     * @return This instance.
     */
    public ComponentAnimation setY(float from, float to) {
        // Same rule as setX: NEGATIVE_INFINITY in either argument disables the Y animation.
        boolean enabled = from != Float.NEGATIVE_INFINITY && to != Float.NEGATIVE_INFINITY;

        if (enabled) {
            if (mAnimY == -1) {
                mAnimY = addAnimation(new Animation() {
                    @Override
                    public void onUpdate(float value, float delta) {
                        mComponent.setY(value);
                    }
                });
            }
            getY().setRange(from, to);
        } else if (mAnimY != -1) {
            setAnimationEnabled(mAnimY, false);
        }

        return this;
    }

    /**
     * Selects depth to animate.
     * @param from Start position.
     * @param to End position.
     * @return This instance.
     */
    public ComponentAnimation setZ(float from, float to) {
        // Same rule as setX: NEGATIVE_INFINITY in either argument disables the Z animation.
        boolean enabled = from != Float.NEGATIVE_INFINITY && to != Float.NEGATIVE_INFINITY;

        if (enabled) {
            if (mAnimZ == -1) {
                mAnimZ = addAnimation(new Animation() {
                    @Override
                    public void onUpdate(float value, float delta) {
                        mComponent.setZ(value);
                    }
                });
            }
            getZ().setRange(from, to);
        } else if (mAnimZ != -1) {
            setAnimationEnabled(mAnimZ, false);
        }

        return this;
    }

    /**
     * Selects scaling to animate.
     * @param from Start scale.
     * @param to End scale.
     * @return This instance.
     */
    public ComponentAnimation setScaling(float from, float to) {
        // One range drives both axes; they are still two separate sub animations with their own
        // slots.
        setScalingX(from, to);
        setScalingY(from, to);
        return this;
    }

    /**
     * Selects horizontal scaling to animate.
     * @param from Start scale.
     * @param to End scale.
     * @return This instance.
     */
    public ComponentAnimation setScalingX(float from, float to) {
        boolean enabled = from != Float.NEGATIVE_INFINITY && to != Float.NEGATIVE_INFINITY;

        if (enabled) {
            if (mAnimScaleX == -1) {
                mAnimScaleX = addAnimation(new Animation() {
                    @Override
                    public void onUpdate(float value, float delta) {
                        // Reads the current Y scale on every frame, so an animation on Y scale, or
                        // any outside change to it, is kept instead of being overwritten.
                        mComponent.setScaling(value, mComponent.getScalingY());
                    }
                });
            }
            getScalingX().setRange(from, to);
        } else if (mAnimScaleX != -1) {
            setAnimationEnabled(mAnimScaleX, false);
        }

        return this;
    }

    /**
     * Selects vertical scaling to animate.
     * @param from Start scale.
     * @param to End scale.
     * @return This instance.
     */
    public ComponentAnimation setScalingY(float from, float to) {
        boolean enabled = from != Float.NEGATIVE_INFINITY && to != Float.NEGATIVE_INFINITY;

        if (enabled) {
            if (mAnimScaleY == -1) {
                mAnimScaleY = addAnimation(new Animation() {
                    @Override
                    public void onUpdate(float value, float delta) {
                        // Reads the current X scale on every frame, so X scaling running at the
                        // same time is not overwritten.
                        mComponent.setScaling(mComponent.getScalingX(), value);
                    }
                });
            }
            getScalingY().setRange(from, to);
        } else if (mAnimScaleY != -1) {
            setAnimationEnabled(mAnimScaleY, false);
        }

        return this;
    }

    /**
     * Selects x-axis rotation to animate.
     * @param from Start angle.
     * @param to End angle.
     * @return This instance.
     */
    public ComponentAnimation setRotationX(float from, float to) {
        boolean enabled = from != Float.NEGATIVE_INFINITY && to != Float.NEGATIVE_INFINITY;

        if (enabled) {
            if (mAnimRotX == -1) {
                mAnimRotX = addAnimation(new Animation() {
                    @Override
                    public void onUpdate(float value, float delta) {
                        // Y and Z rotation are read back each frame, so this updates only the X
                        // angle; no Y rotation animation exists in this class.
                        mComponent.setRotation(value, mComponent.getRotationY(), mComponent.getRotationZ());
                    }
                });
            }
            getRotationX().setRange(from, to);
        } else if (mAnimRotX != -1) {
            setAnimationEnabled(mAnimRotX, false);
        }

        return this;
    }

    /**
     * Selects z-axis rotation to animate.
     * @param from Start angle.
     * @param to End angle.
     * @return This instance.
     */
    public ComponentAnimation setRotationZ(float from, float to) {
        boolean enabled = from != Float.NEGATIVE_INFINITY && to != Float.NEGATIVE_INFINITY;

        if (enabled) {
            if (mAnimRotZ == -1) {
                mAnimRotZ = addAnimation(new Animation() {
                    @Override
                    public void onUpdate(float value, float delta) {
                        // Keeps the current X and Y angles and updates only the Z angle.
                        mComponent.setRotation(mComponent.getRotationX(), mComponent.getRotationY(), value);
                    }
                });
            }
            getRotationZ().setRange(from, to);
        } else if (mAnimRotZ != -1) {
            setAnimationEnabled(mAnimRotZ, false);
        }

        return this;
    }

    /**
     * Selects alpha to animate.
     * @param from Start alpha.
     * @param to End alpha.
     * @return This instance.
     */
    public ComponentAnimation setAlpha(float from, float to) {
        boolean enabled = from != Float.NEGATIVE_INFINITY && to != Float.NEGATIVE_INFINITY;

        if (enabled) {
            if (mAnimAlpha == -1) {
                mAnimAlpha = addAnimation(new Animation() {
                    @Override
                    public void onUpdate(float value, float delta) {
                        mComponent.setAlpha(value);
                        // The flag is read on every update, so setDescendantAlpha takes effect
                        // even while the animation is running.
                        if (mSetDescendantAlpha) {
                            mComponent.setDescendantAlpha(value);
                        }
                    }
                });
            }
            getAlpha().setRange(from, to);
        } else if (mAnimAlpha != -1) {
            setAnimationEnabled(mAnimAlpha, false);
        }

        return this;
    }

    /**
     * @return Component being animated.
     */
    public Component getComponent() {
        return mComponent;
    }

    /**
     * @return Animation for x component.
     */
    public Animation getX() {
        // Returns getAnimation(-1) when X was never enabled; what that gives back is up to
        // AnimationSet, and setX only calls this after the index has been assigned.
        return getAnimation(mAnimX);
    }

    /**
     * @return Animation for y component.
     */
    public Animation getY() {
        return getAnimation(mAnimY);
    }

    /**
     * @return Animation for z component.
     */
    public Animation getZ() {
        return getAnimation(mAnimZ);
    }

    /**
     * @return Animation for x-axis scaling.
     */
    public Animation getScalingX() {
        return getAnimation(mAnimScaleX);
    }

    /**
     * @return Animation for y-axis scaling.
     */
    public Animation getScalingY() {
        return getAnimation(mAnimScaleY);
    }

    /**
     * @return Animation for x-axis rotation.
     */
    public Animation getRotationX() {
        return getAnimation(mAnimRotX);
    }

    /**
     * @return Animation for z-axis rotation.
     */
    public Animation getRotationZ() {
        return getAnimation(mAnimRotZ);
    }

    /**
     * @return Animation for alpha channel.
     */
    public Animation getAlpha() {
        return getAnimation(mAnimAlpha);
    }

    /**
     * Determines if descendant components should also be alpha animated.
     * @param enable True to also animate descendant alphas, false to not.
     */
    public void setDescendantAlpha(boolean enable) {
        // No effect unless setAlpha has added an alpha animation.
        mSetDescendantAlpha = enable;
    }

    /**
     * Sets whether component should be visible when animation starts.
     * @param set When true, component will be made visible when the animation starts.
     * @return This ComponentAnimation instance.
     */
    public ComponentAnimation setVisibleOnStart(boolean set) {
        // Applied in onStart, so it must be set before the animation starts to have effect.
        mSetVisibleOnStart = set;
        return this;
    }

    /**
     * Sets whether component should be invisible when animation ends.
     * @param set When true, component will be made invisible when the animation ends.
     * @return This ComponentAnimation instance.
     */
    public ComponentAnimation setInvisibleOnEnd(boolean set) {
        mSetInvisibleOnEnd = set;
        return this;
    }

    @Override
    public ComponentAnimation setDuration(long duration) {
        // The casts are valid because AnimationSet returns this instance; they keep chained calls
        // typed as ComponentAnimation.
        return (ComponentAnimation) super.setDuration(duration);
    }

    @Override
    public ComponentAnimation setDelay(long delay) {
        return (ComponentAnimation) super.setDelay(delay);
    }

    @Override
    public ComponentAnimation setInterpolator(Interpolator interpolator) {
        return (ComponentAnimation) super.setInterpolator(interpolator);
    }

    @Override
    public void onAddedTo(Scheduler scheduler) {
        // Requires the component to already be in a scene when the animation is scheduled, or
        // getScene() returns nothing to call on.
        mComponent.getScene().scheduleUpdate();
    }

    @Override
    public void onStart() {
        if (mSetVisibleOnStart) {
            mComponent.setVisible(true);
        }
    }

    @Override
    public void onFinish() {
        if (mSetInvisibleOnEnd) {
            mComponent.setVisible(false);
        }
        // Runs after the visibility change, so a component removed here ends up invisible as well.
        if (mRemoveOnEnd) {
            mComponent.removeFromParent();
        }
    }

    @Override
    public void onUpdate(float value, float delta) {
        // Asks for a redraw and a further scene update on every tick, so the scene keeps advancing
        // while this animation runs. The component must still be in a scene.
        Scene scene = mComponent.getScene();
        this.onInvalidate(scene);
        scene.scheduleUpdate();
    }

    /**
     * Should call a redraw for the given scene. Default behavior is to
     * {@link Scene#invalidate()} the scene.
     * @param scene The scene of the component.
     */
    public void onInvalidate(Scene scene) {
        // Override to limit or redirect the redraw; onUpdate calls this before scheduleUpdate on
        // every tick.
        scene.invalidate();
    }

}
