/*
 * Phone version of the delete area: a single trash icon whose look the presenter drives through
 * enter, exit and dropItem. enter tints and dims the icon, and exit and dropItem reset its paint.
 * dropItem also shrinks and fades the dragged image, handing the caller's listener to that
 * animation so the caller learns when it ends. showDeleteIcon and hideDeleteIcon set up a
 * caller-supplied animation to fade its target in or out with a matching scale change.
 */
package com.velnenor.home.deletearea;

import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import com.sahaab.home.R;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Animation;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.resources.ResourceManager;

/**
 * DeleteAreaViewPhone is the phone implementation for the delete area.
 */
public class DeleteAreaViewPhone extends DeleteAreaViewBase {
    public static final Interpolator MOVE_ITEM_ANIM_INTERPOLATOR = new DecelerateInterpolator(1.0f);
    public static final Interpolator REMOVE_ANIMATION_INTERPOLATOR = new DecelerateInterpolator(1.5f);

    private final Image mDeleteAreaIcon;

    public DeleteAreaViewPhone(Scene scene) {
        super(scene);

        ResourceManager rm = HomeApplication.getResourceManager(scene.getContext());
        mDeleteAreaIcon = new Image(scene, rm.getBitmap(R.drawable.home_remove));
        mDeleteAreaIcon.setId(R.id.delete_area_icon);
        addChild(mDeleteAreaIcon);
        // The view is sized to wrap the icon before that size is read below, so the drop area ends
        // up 1.8 times the icon bounds. An icon of 100 by 100 gives a drop area of 180 by 180.
        Layouter.envelopDescendants(this);

        mDropArea.setSize(getWidth() * 1.8f, getHeight() * 1.8f);

        // Scales the icon from 1 to 1.5 over 800 ms with overshoot. It is queued on the scene as
        // soon as the view is built.
        ComponentAnimation sizeUpAnimation = new ComponentAnimation(mDeleteAreaIcon);
        sizeUpAnimation.setDuration(800);
        sizeUpAnimation.setInterpolator(new OvershootInterpolator());
        sizeUpAnimation.setScaling(1f, 1.5f);
        sizeUpAnimation.reset();
        mScene.addTask(sizeUpAnimation);
    }

    @Override
    public void enter() {
        Paint paint = mDeleteAreaIcon.getPaint();
        // Uses alpha 0x88 and the same red filter that the presenter puts on the dragged image. A
        // filter that is already present is kept.
        paint.setAlpha(0x88);
        if (paint.getColorFilter() == null) {
            paint.setColorFilter(new LightingColorFilter(0xFFFF0000, 0xFF444444));
        }
    }

    @Override
    public void exit(Animation.Listener listener) {
        if (listener != null) {
            listener.onStart(null);
        }
        Paint paint = mDeleteAreaIcon.getPaint();
        // Paint.reset restores full alpha and drops the colour filter, undoing enter. The listener
        // is called synchronously with a null animation, so callers must not rely on that
        // argument.
        paint.reset();
        if (listener != null) {
            listener.onFinish(null);
        }
    }

    @Override
    public void dropItem(Image source, Animation.Listener listener) {
        // With no bitmap the method returns before any animation, and the listener is never
        // called.
        if (source.getBitmap() == null) {
            return;
        }
        ComponentAnimation removeAnimation = createFadeOutToPointAnimation(source, mDeleteAreaIcon.getWorldX(), mDeleteAreaIcon.getWorldY());
        if (listener != null) {
            removeAnimation.addListener(listener);
        }
        // The icon's tint is cleared at once. Meanwhile the dragged image fades to zero alpha and
        // a quarter scale over 300 ms.
        mDeleteAreaIcon.getPaint().reset();
        mScene.addTask(removeAnimation);
    }

    private ComponentAnimation createFadeOutToPointAnimation(Image icon,float centerX, float centerY) {
        ComponentAnimation removeAnimation = new ComponentAnimation(icon);
        removeAnimation.setDuration(300);
        removeAnimation.setInterpolator(REMOVE_ANIMATION_INTERPOLATOR);
        removeAnimation.setDescendantAlpha(true);
        removeAnimation.setAlpha(1f, 0f);
        removeAnimation.setScaling(1f, 0.25f);
        return removeAnimation;
    }

    public void showDeleteIcon(ComponentAnimation anim, boolean sizeIsSmall) {
        anim.reset();
        anim.setDuration(300);
        // 0.7692308 is 1/1.3, so with sizeIsSmall false the start scale undoes a 1.3 enlargement.
        // With true it starts at 1.3, the end scale of hideDeleteIcon, and shrinks back to 1 while
        // fading in.
        anim.setScaling(sizeIsSmall?1.3f:0.7692308f, 1f);
        anim.setAlpha(0f, 1f);
        anim.setDescendantAlpha(true);
        anim.setInterpolator(MOVE_ITEM_ANIM_INTERPOLATOR);
        anim.setVisibleOnStart(true);
        anim.setInvisibleOnEnd(false);
        mScene.addTask(anim);
    }

    public void hideDeleteIcon(ComponentAnimation anim) {
        anim.reset();
        anim.setDuration(300);
        anim.setScaling(1f, 1.3f);
        anim.setAlpha(1f, 0f);
        anim.setDescendantAlpha(true);
        anim.setInterpolator(MOVE_ITEM_ANIM_INTERPOLATOR);
        anim.setVisibleOnStart(true);
        // Unlike showDeleteIcon, the target is made invisible once the fade-out ends.
        anim.setInvisibleOnEnd(true);
        mScene.addTask(anim);
    }
}
