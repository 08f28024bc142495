package com.velnenor.home.apptray;

/**
 * A listener to be notified of events concerning the AppTray.
 */
public interface AppTrayListener {

    /**
     * Closes the app tray.
     *
     * @param animate True if animated else false.
     */
    public void closeAppTray(boolean animate);
}
