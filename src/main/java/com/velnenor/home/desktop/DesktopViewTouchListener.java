package com.velnenor.home.desktop;

/**
 * An interface for applications to receive click events from the desktop.
 **/
public interface DesktopViewTouchListener {

    /**
     * Called when a user clicks in the touch area.
     *
     * @param xPos The x position of the touch event.
     * @param yPos The y position of the touch event.
     */
    void onClick(float xPos, float yPos);

    /**
     * Called when a user long presses in the touch area.
     *
     * @param xPos The x position of the touch event.
     * @param yPos The y position of the touch event.
     *
     * @return If the listener consumed the event.
     */
    boolean onLongPress(float xPos, float yPos);
}
