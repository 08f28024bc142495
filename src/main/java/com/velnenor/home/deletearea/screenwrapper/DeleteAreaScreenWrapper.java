package com.velnenor.home.deletearea.screenwrapper;

/**
 * The delete area screen wrapper is a layer between the screen configuration specific
 * parts of the delete area and the activity class.
 * <p>
 * It defines the methods needed by the activity class, and it should contain all
 * state and efforts needed to handle different configuration dependent implementations.
 * <p>
 * Use DeleteAreaScreenWrapperFactory class to get hold of the current configuration
 * implementation.
 */
public interface DeleteAreaScreenWrapper {

    /**
     * Enumeration of screen types.
     * <dl>
     * <dt>SCREEN_WITH_STAGE</dt>
     * <dd>The screen is using a stage.</dd>
     * <dt>SCREEN_WITHOUT_STAGE</dt>
     * <dd>The screen is not using a stage.</dd>
     * </dl>
     */
    enum SCREEN_TYPE {
        /**
         * Makes the factory build a DeleteAreaWrapperWithStage, which centres a phone-style delete
         * icon on the layout reference.
         */
        SCREEN_WITH_STAGE,
        /**
         * Makes the factory build a DeleteAreaWrapperWithoutStage, which pins a tablet-style drop
         * zone to the bottom of the layout reference.
         */
        SCREEN_WITHOUT_STAGE;
    }

    /**
     * Fade hides the delete area from the screen.
     */
    void hide();

    /**
     * Fade reveals the delete area to the screen.
     *
     * @param fromFront passed on to the delete area view when it is shown
     */
    void show(boolean fromFront);

    /**
     * Update current delete area view with configuration changes.
     * This has to be called on configuration change,
     */
    void updateConfiguration();

    /**
     * Layout the delete area.
     */
    void layout();

}
