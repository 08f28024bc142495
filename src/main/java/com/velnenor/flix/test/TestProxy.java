package com.velnenor.flix.test;

import com.velnenor.flix.components.Component;

/**
 * All proxy views need to implement this interface.
 */
public interface TestProxy {
    /*
     * Called when a proxy view has been created for a component, before it is added to a parent.
     */
    void onAddedForComponent(Component component);

    /**
     * ProxyViewRoot uses this to map a child view back to its component, matched by identity.
     */
    Component getComponent();
}
