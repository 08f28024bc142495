package com.velnenor.flix.components.accessibility;

import android.view.SoundEffectConstants;
import android.view.accessibility.AccessibilityNodeInfo;

import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;

/**
 * Button for use with accessibility features.
 * <p>
 * This is a specific implementation of a button. You usually do not want to use this button
 * unless you need the description and accessibility features. Use {@link AccessibleImageButton}
 * instead, which is a Flix button using this button, making it much easier to use.
 * </p>
 */
public class AccessibleButton extends Button implements KeyboardFocusManager.Focusable {

    protected String mDescription;

    /**
     * Create a new button with no extents.
     */
    public AccessibleButton(Scene scene) {
        super(scene);
    }

    /**
     * Create a new button with the given extents.
     */
    public AccessibleButton(Scene scene, float width, float height) {
        super(scene, width, height);
    }

    /**
     * Set the description for this button.
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * Get the description text for this button.
     */
    public String getDescription() {
        return mDescription;
    }

    @Override
    public boolean onKeyboardFocusEvent(KeyboardFocusManager manager, int event, Component target,
            int direction) {
        // Only AccessibleButtonListener listeners hear focus events; plain ButtonListener
        // listeners are skipped.
        int size = mListeners != null ? mListeners.size() : 0;
        for (int i = 0; i < size; i++) {
            ButtonListener listener = mListeners.get(i);
            if (listener instanceof AccessibleButtonListener) {
                ((AccessibleButtonListener)listener).onKeyboardFocusEvent(this, manager, event,
                        direction);
            }
        }

        switch (event) {
        case KeyboardFocusManager.EVENT_FOCUS_LOST:
            // A direction of 0 means the focus was set directly, so no navigation sound is played.
            if (direction != 0) {
                getAccessibility().playSoundEffect(
                        SoundEffectConstants.getContantForFocusDirection(direction));
            }
            break;
        case KeyboardFocusManager.EVENT_FOCUS_GAINED:
            getAccessibility().announce(getDescription());
            break;
        case KeyboardFocusManager.EVENT_ACTIVATED:
            makeClickSound();
            // This calls super.click and not this.click, so the click sound from makeClickSound
            // plays only once.
            super.click(0, 0);
            break;
        }

        // Returning false makes the manager apply its default handler as well, for example its
        // background highlight.
        return false;
    }

    @Override
    public void click(float worldX, float worldY) {
        makeClickSound();
        super.click(worldX, worldY);
    }

    @Override
    public void hoverEnter() {
        getAccessibility().announce(getDescription());
        super.hoverEnter();
    }

    protected void makeClickSound() {
        // The click sound is made by performing a click action on the accessibility view.
        getAccessibility().performAction(AccessibilityNodeInfo.ACTION_CLICK);
    }

    protected Accessibility getAccessibility() {
        Accessibility a = mScene.getAccessibility();
        // Every accessibility feature of the button needs the scene to be set up first, so this
        // fails loudly instead of skipping the work silently.
        if (a == null) {
            throw new IllegalStateException(
                    "Accessibility not set. Use SceneView.setupAccessibility()");
        }
        return a;
    }
}
