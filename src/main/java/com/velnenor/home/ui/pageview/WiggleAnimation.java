package com.velnenor.home.ui.pageview;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.util.AnimationSet;

/**
 * Ready-made wiggle animation. Scales and tilts an item to indicate that
 * some larger event related to the item is happening.
 */
public class WiggleAnimation extends AnimationSet {

    /**
     * @param component The component (item) to animate.
     */
    public WiggleAnimation(Component component) {
        // At 1.2 the item peaks 20% larger than normal.
        this(component, 1.2f);
    }

    /**
     * @param component The component (item) to animate.
     * @param scale How much to scale the picture, for example 1.2 creates
     * slightly bigger picture from the original.
     */
    public WiggleAnimation(Component component, float scale) {
        Interpolator scale_interpol = new DecelerateInterpolator();
        Interpolator rotate_interpol = new AccelerateInterpolator();
        Interpolator wiggle_interpol = new AccelerateDecelerateInterpolator();

        long duration;
        long startTime = 0;

        // Scale up the item.
        duration = 200;
        // The scale-up and the first tilt both start at 0 ms and run in parallel for 200 ms. The
        // scale-up also uses the accelerate interpolator.
        ComponentAnimation scale_w_anim = new ComponentAnimation(component, duration, startTime);
        scale_w_anim.setInterpolator(rotate_interpol);
        scale_w_anim.setScaling(1, scale);
        addAnimation(scale_w_anim);

        // Initial rotation to the side
        duration = 200;
        scale_w_anim = new ComponentAnimation(component, duration, startTime);
        scale_w_anim.setInterpolator(rotate_interpol);
        scale_w_anim.setRotationZ(0, 15);
        addAnimation(scale_w_anim);

        // The start time advances only once both parallel parts are added, so the wiggle starts at
        // 200 ms.
        startTime += duration;

        // Add in the wiggle
        duration = 134;
        // Each swing starts at the angle where the previous one ended (15, -15, 11, -11, 8, -6).
        // Amplitude and duration shrink each time, so the rotation never jumps. Changing one angle
        // needs the next start angle changed too.
        scale_w_anim = new ComponentAnimation(component, duration, startTime);
        scale_w_anim.setInterpolator(wiggle_interpol);
        scale_w_anim.setRotationZ(15, -15);
        addAnimation(scale_w_anim);

        startTime += duration;
        duration = 134;
        scale_w_anim = new ComponentAnimation(component, duration, startTime);
        scale_w_anim.setInterpolator(wiggle_interpol);
        scale_w_anim.setRotationZ(-15, 11);
        addAnimation(scale_w_anim);

        startTime += duration;
        duration = 118;
        scale_w_anim = new ComponentAnimation(component, duration, startTime);
        scale_w_anim.setInterpolator(wiggle_interpol);
        scale_w_anim.setRotationZ(11, -11);
        addAnimation(scale_w_anim);

        startTime += duration;
        duration = 118;
        scale_w_anim = new ComponentAnimation(component, duration, startTime);
        scale_w_anim.setInterpolator(wiggle_interpol);
        scale_w_anim.setRotationZ(-11, 8);
        addAnimation(scale_w_anim);

        startTime += duration;
        duration = 102;
        scale_w_anim = new ComponentAnimation(component, duration, startTime);
        scale_w_anim.setInterpolator(wiggle_interpol);
        scale_w_anim.setRotationZ(8, -6);
        addAnimation(scale_w_anim);

        // Move back to normal.
        startTime += duration;
        // This step starts at 200+134+134+118+118+102 = 806 ms and ends at 973 ms. It takes
        // rotation from -6 back to 0 and scale back to 1.
        duration = 167;
        scale_w_anim = new ComponentAnimation(component, duration, startTime);
        scale_w_anim.setInterpolator(scale_interpol);
        scale_w_anim.setRotationZ(-6, 0);
        scale_w_anim.setScaling(scale, 1);
        addAnimation(scale_w_anim);
    }
}
