package com.velnenor.home;

/**
 * Keeps track of different resource configurations states. Depending on the
 * state of the current resource configuration various operations within the
 * Launcher use this class to determine if it's ok to perform an operation
 * (e.g. store items) or if some different behaviour is preferred.
 */
public final class HomeConfigStateHandler {
    /**
     * States that the Launcher can be in while doing a resource configuration
     * change.
     */
    public enum ConfigState {
        /**
         * The current grid size is being changed to something else.
         */
        ONGOING_CHANGE,

        /**
         * The very first initialization is being made.
         */
        ONGOING_FIRST_INITIALIZATION,

        /**
         * There are no changes going on.
         */
        UNCHANGED
    }

    /**
     * Until setState runs, the state reads as UNCHANGED.
     */
    private static ConfigState sConfigState = ConfigState.UNCHANGED;

    private static boolean sIsEnabled = false;

    /**
     * Set the current state of the configuration change.
     */
    public static synchronized void setState(ConfigState state) {
        // The state is recorded even while disabled. It takes effect once the handler is enabled.
        sConfigState = state;
    }

    /**
     * Get current state.
     */
    public static synchronized ConfigState getState() {
        // While disabled, this always reports UNCHANGED, whatever state is stored.
        return sIsEnabled ? sConfigState : ConfigState.UNCHANGED;
    }

    /**
     * Check if there has been a change to the configuration.
     *
     * @return True if the configuration has changed from one kind to another.
     */
    public static synchronized boolean hasConfigChanged() {
        // Only ONGOING_CHANGE counts. First initialization does not count as a change.
        return (sIsEnabled && sConfigState == ConfigState.ONGOING_CHANGE);
    }

    /**
     * Enable/disable the handler. If disabled, getState() and hasConfigChanged()
     * will only return default values.
     *
     * @param isEnabled true to enable, false to disable
     */
    public static synchronized void setEnabled(boolean isEnabled) {
        sIsEnabled = isEnabled;
    }

    /**
     * Check if the handler is enabled.
     * @return true if enabled
     */
    public static synchronized boolean isEnabled() {
        return sIsEnabled;
    }
}
