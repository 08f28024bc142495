package com.velnenor.home;

/**
 * Base for the parts of the main view (desktop, stage, app tray) that follow the activity
 * lifecycle. Every callback is empty, so a subclass overrides only the ones it needs.
 */
public abstract class LifeCycleBase {

    /**
     * Called once after the activity was created.
     */
    public void onCreate() {
    }

    /**
     * Called when the part becomes visible.
     */
    public void onStart() {
    }

    /**
     * Called when the part starts interacting with the user.
     */
    public void onResume() {
    }

    /**
     * Called when the part stops interacting with the user.
     */
    public void onPause() {
    }

    /**
     * Called when the part is no longer visible.
     */
    public void onStop() {
    }

    /**
     * Called once when the activity is destroyed. Release listeners and resources here.
     */
    public void onDestroy() {
    }

    /**
     * Called when the views are detached from the window.
     */
    public void onDetach() {
    }
}
