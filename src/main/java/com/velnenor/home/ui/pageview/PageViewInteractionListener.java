package com.velnenor.home.ui.pageview;

/**
 * Interface for listeners that want to listen to user interactions with home.
 *
 * The user presses screen -> onInteractionStart
 * The user lifts finger -> onInteractionEnd
 */
public interface PageViewInteractionListener {

    void onInteractionEnd();

    /**
     * Declared after onInteractionEnd, yet it comes first when the user touches the screen.
     */
    void onInteractionStart();
}
