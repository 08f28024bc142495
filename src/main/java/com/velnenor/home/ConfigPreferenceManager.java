package com.velnenor.home;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * ConfigPreferenceManager handles state information from the launcher.
 */
public class ConfigPreferenceManager {

    /**
     * With a null default, getWantedGrid returns null until a grid is stored.
     */
    private static final String DEFAULT_WANTED_GRID = null;

    private static final String DEFAULT_CURRENT_GRID = null;

    private final SharedPreferences mPrefs;

    /**
     * Create a new ConfigPreferenceManager with the given context.
     * @param context The context for the manager.
     */
    public ConfigPreferenceManager(Context context) {
        mPrefs = context.getSharedPreferences("home_config_preference",
                Context.MODE_PRIVATE);
    }

    /**
     * Set the wanted grid.
     * @param value The wanted grid.
     */
    public void setWantedGrid(String value) {
        setString("wanted_grid_state", value);
    }

    /**
     * Get the wanted grid.
     * @return The wanted grid
     */
    public String getWantedGrid() {
        return readString("wanted_grid_state", DEFAULT_WANTED_GRID);
    }

    /**
     * Set the current grid.
     * @param value The currently used grid.
     */
    public void setCurrentGrid(String value) {
        setString("current_grid_state", value);
    }

    /**
     *  Return the state of the current grid.
     * @return The currently used grid.
     */
    public String getCurrentGrid() {
        return readString("current_grid_state", DEFAULT_CURRENT_GRID);
    }

    private void setString(String key, String value) {
        // commit blocks until the write finishes. Storing null removes the key, so the getter
        // falls back to the null default again.
        mPrefs.edit().putString(key, value).commit();
    }

    private String readString(String key, String defaultValue) {
        return mPrefs.getString(key, defaultValue);
    }
}
