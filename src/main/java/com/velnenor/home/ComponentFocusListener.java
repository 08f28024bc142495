package com.velnenor.home;

import com.velnenor.flix.components.Component;

/**
 * Listener interface for component focus events.
 */
public interface ComponentFocusListener {

    /**
     * Called when the component is focused.
     * @param component The component that gained focus.
     */
    void onComponentFocused(Component component);

}
