package com.velnenor.home.ui.pageview;

/**
 * Callback interface for touch events on a PageView touch area.
 */
public interface PageViewTouchAreaListener {

    /**
     * Called when the touch area is clicked on.
     * @param x The x position of the click, in page coordinates.
     * @param y The y position of the click, in page coordinates.
     * @param rawX The x position of the click, in view coordinates.
     * @param rawY The y position of the click, in view coordinates.
     */
    void onClick(float x, float y, float rawX, float rawY);

    /**
     * Called when a long press is detected in the touch-area.
     * @param x The x position of the click, in page coordinates.
     * @param y The y position of the click, in page coordinates.
     * @param rawX The x position of the click, in view coordinates.
     * @param rawY The y position of the click, in view coordinates.
     * @return Return true if long press has been handled, false otherwise.
     */
    boolean onLongPress(float x, float y, float rawX, float rawY);
}
