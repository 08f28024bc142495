package com.velnenor.flix.components.accessibility;

import com.velnenor.flix.components.ButtonListener;

/**
 * Receive events from an {@link AccessibleButton}.
 */
public interface AccessibleButtonListener extends ButtonListener {

    /**
     * Receive a keyboard focus event.
     * 
     * @param keyFocusableView The button that received the event
     * @param manager This focus manager
     * @param event Event
     * @param direction Focus navigation direction, if the item was focused this way
     */
    void onKeyboardFocusEvent(AccessibleButton keyFocusableView, KeyboardFocusManager manager,
            int event, int direction);
}
