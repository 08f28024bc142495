package com.velnenor.home.runtimeskinning;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

/**
 * Utility class for managing themes.
 */
public class ThemeUtils {


    /** Log tag. */
    private static final String TAG = ThemeUtils.class.getSimpleName();

    /**
     * Returns the theme color if available, otherwise default color is
     * returned.
     *
     * @param context The context
     * @param defaultColor The color that will be returned if no theme color is found.
     * @return The theme color if available, otherwise the default color
     *         supplied.
     */
    public static int getThemeColor(Context context, int defaultColor) {
        // Returned unchanged if neither theme color exists or it fails to load.
        int color = defaultColor;

        Resources res = context.getResources();

        // Try dark color first
        int resId = res.getIdentifier("somc_theme_accent_color_dark",
                "color", "com.sonyericsson.uxp");
        // getIdentifier returns 0 when the name, type or package isn't found, which makes 0 the
        // "not found" value here.
        if (resId == 0) {
            // Not dark, try to get a non-dark color
            resId = res.getIdentifier("semc_theme_accent_color",
                    "color", "com.sonyericsson.uxp");
        }
        if (resId != 0) {
            // The id may resolve and the value still fail to load, so this is caught and logged,
            // and the default is returned instead.
            try {
                color = res.getColor(resId);
            } catch (Resources.NotFoundException e) {
                Log.w(TAG, "Error loading theme color", e);
            }
        }
        return color;
    }
}
