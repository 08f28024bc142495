package com.velnenor.flix.components.accessibility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velnenor.flix.components.ImageButton;
import com.velnenor.flix.components.Scene;

/**
 * Image button for use with accessibility features.
 * <p>
 * This class handles setting description and similar button properties in addition to the image.
 * </p>
 */
public class AccessibleImageButton extends ImageButton implements AccessibleButtonListener {

    /**
     * Create a new button with no extent.
     */
    public AccessibleImageButton(Scene scene) {
        // Each constructor wraps a new AccessibleButton, and setDescription relies on mButton
        // being that type.
        super(scene, null, null, new AccessibleButton(scene));
    }

    /**
     * Create a new button with the given image assigned in both the states, making the extent equal
     * to the size of the image.
     */
    public AccessibleImageButton(Scene scene, Bitmap image) {
        super(scene, image, image, new AccessibleButton(scene));
    }

    /**
     * Create a new button based on an image resource which will be assigned for both states,
     * making the extent equal to the size of the image.
     */
    public AccessibleImageButton(Scene scene, int resId, BitmapFactory.Options options) {
        super(scene, resId, resId, options, new AccessibleButton(scene));
    }

    /**
     * Set the description for this button.
     */
    public void setDescription(String description) {
        ((AccessibleButton)mButton).setDescription(description);
    }

    /**
     * Empty on purpose: the image button implements the listener interface but takes no action on
     * focus events.
     */
    @Override
    public void onKeyboardFocusEvent(AccessibleButton keyFocusableView,
            KeyboardFocusManager manager, int event, int direction) {
    }
}
