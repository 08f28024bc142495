package com.velnenor.home.ui.widget;

/**
 * Holds the shared widget manager instances.
 */
public final class HomeWidgetManagerFactory {

    /**
     * Both fields are plain statics: getters return null until the matching setter runs, and a
     * later set replaces the instance for every caller.
     */
    private static HomeAdvWidgetManager sHomeAdvWidgetManager;

    private static HomeAppWidgetManager sHomeAppWidgetManager;

    /**
     * Sets HomeAdvWidgetManager instance returned by
     * {@link #getHomeAdvWidgetManagerInstance()}.
     *
     * @param homeAdvWidgetManager HomeAdvWidgetManager instance to set as
     * default.
     */
    public static void setHomeAdvWidgetManagerInstance(HomeAdvWidgetManager
            homeAdvWidgetManager) {
        sHomeAdvWidgetManager = homeAdvWidgetManager;
    }

    /**
     * Sets HomeAppWidgetManager instance returned by
     * {@link #getHomeAppWidgetManagerInstance()}.
     *
     * @param homeAppWidgetManager HomeAppWidgetManager instance to set as
     * default.
     */
    public static void setHomeAppWidgetManagerInstance(HomeAppWidgetManager
            homeAppWidgetManager) {
        sHomeAppWidgetManager = homeAppWidgetManager;
    }

    /**
     * Get the default HomeAdvWidgetManager instance.
     *
     * @return HomeAdvWidgetManager instance.
     */
    public static HomeAdvWidgetManager getHomeAdvWidgetManagerInstance() {
        return sHomeAdvWidgetManager;
    }

    /**
     * Get the default HomeAppWidgetManager instance.
     *
     * @return HomeAppWidgetManager instance.
     */
    public static HomeAppWidgetManager getHomeAppWidgetManagerInstance() {
        return sHomeAppWidgetManager;
    }
}
