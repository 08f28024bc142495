package com.velnenor.flix.components;

/**
 * Button listener with methods for the different button events.
 */
public interface ButtonListener {

    /**
     * Called when the button is pressed.
     * 
     * @param button the button that dispatched the event
     * @param x the local x coordinate of the press
     * @param y the local y coordinate of the press
     */
    void onPress(Button button, float x, float y);

    /**
     * Called when the button is released.
     * 
     * @param button the button that dispatched the event
     * @param x the local x coordinate of the release
     * @param y the local y coordinate of the release
     */
    void onRelease(Button button, float x, float y);

    /**
     * Called when the button is clicked.
     * 
     * @param button the button that dispatched the event
     * @param x the local x coordinate of the click
     * @param y the local y coordinate of the click
     */
    void onClick(Button button, float x, float y);

    /**
     * Called when the button is long pressed.
     * 
     * @param button the button that dispatched the event
     * @param x the local x coordinate of the long press
     * @param y the local y coordinate of the long press
     */
    void onLongPress(Button button, float x, float y);
    
    /**
     * Called when a pointer starts hovering over the button.
     * 
     * @param button the button that dispatched the event
     */
    void onHoverEnter(Button button);

    /**
     * Called when a pointer stops hovering over the button.
     * 
     * @param button the button that dispatched the event
     */
    void onHoverExit(Button button);

    /**
     * Empty implementation of {@link ButtonListener} for convenience.
     */
    abstract class Adapter implements ButtonListener {
        
        /**
         * Empty on purpose. Subclasses override only the events they need.
         */
        @Override
        public void onPress(Button button, float x, float y) {
        }

        @Override
        public void onRelease(Button button, float x, float y) {
        }

        @Override
        public void onClick(Button button, float x, float y) {
        }

        @Override
        public void onLongPress(Button button, float x, float y) {
        }

        @Override
        public void onHoverEnter(Button button) {
        }

        @Override
        public void onHoverExit(Button button) {
        }
    }
}
