package com.velnenor.home.cui;

/**
 * Listener used to detect when the desktop
 * is entered or exited by the user.
 */
public interface CuiDesktopObserver {

    /**
     * Called after the desktop has been entered.
     */
    void onEnter();

    /**
     * Called before the desktop is exited.
     */
    void onExit();
}
