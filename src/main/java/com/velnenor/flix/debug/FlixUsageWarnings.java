package com.velnenor.flix.debug;

/**
 * Displays warning notes during debug mode.
 */

public class FlixUsageWarnings {
    private static final String TAG = FlixUsageWarnings.class.getSimpleName();
    /**
     * Read by other code in this package; stays false until setEnabled(true) is called, so
     * warnings are off by default.
     */
    static boolean sEnabled;

    private FlixUsageWarnings() {
    }

    /**
     * Sets if Flix usage warnings logging should be enabled or disabled.
     * @param enabled If true, enables Flix usage warnings logging, if false, disables it.
     */
    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }
}
