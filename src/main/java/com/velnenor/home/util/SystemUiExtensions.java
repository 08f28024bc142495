package com.velnenor.home.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;

/**
 * Extra methods for getting extra system UI data not available in pure Android API.
 */
public class SystemUiExtensions {

    /**
     * Gets the system UI background color from the system UI package resources.
     *
     * @param context the context.
     * @return the color of the system UI background, or black if not available.
     */
    public static int getSystemUiBackgroundColor(Context context) {
        int defaultColor = Color.BLACK;
        PackageManager pm = context.getPackageManager();
        try {
            Resources systemUiRes = pm.getResourcesForApplication("com.android.systemui");
            // getIdentifier returns 0 when the name is absent, and getColor(0) then throws
            // Resources.NotFoundException, which falls back to black.
            int id = systemUiRes.getIdentifier("system_ui_transparent_background", "color", "com.android.systemui");
            // The single-argument getColor ignores the theme, which matters because this reads
            // another package's resources.
            defaultColor = systemUiRes.getColor(id);
        } catch (PackageManager.NameNotFoundException
                | Resources.NotFoundException e) {
            // default color will be set by default,
            // no need for additional logging here
        }
        return defaultColor;
    }
}
