package com.velnenor.home.desktop;

/**
 * An interface to define Desktop callbacks.
 */
public interface DesktopListener {

    /**
     * Called when Apptray should be shown or hidden.
     * @param shouldShow Show Apptray if this value is true, otherwise hide it.
     */
    void showApptray(boolean shouldShow);

}
