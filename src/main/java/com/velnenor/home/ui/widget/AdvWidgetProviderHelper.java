package com.velnenor.home.ui.widget;

import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.sahaab.home.R;
import com.velnenor.home.resources.ResourceManager;

/**
 * The default implementation of the AdvancedWidgetProviderHelper
 */
public class AdvWidgetProviderHelper {

    private static final String TAG = AdvWidgetProviderHelper.class.getSimpleName();
    private final ResourceManager mResourceManager;

    public AdvWidgetProviderHelper(ResourceManager resourceManager) {
        mResourceManager = resourceManager;
    }

    /**
     * Get the minimum width for the widget. Will first attempt to read from metadata
     * AdvancedWidgets 5.0 format and then fall back to AdvancedWidgets 3.0 format.
     * @param ai The activity info for the activity inside the widget package
     * @param pm Resources for the widget package
     * @return Minimum width for widget
     */
    public int getMinWidgetSpanX(ActivityInfo ai, Resources pm) {
        // Returns 1 when the metadata gives no usable span for the framework version.
        float advVersion = getVersion(ai);
        return getCellSpan(ai, pm, true, advVersion,
                "com.sonyericsson.advwidget.minwidthport",
                "com.sonyericsson.advwidget.minwidthland",
                "com.sonyericsson.advwidget.defaultspanx", 1);
    }

    /**
     * Get the minimum height for the widget. Will first attempt to read from metadata
     * AdvancedWidgets 5.0 format and then fall back to AdvancedWidgets 3.0 format.
     * @param ai The activity info for the activity inside the widget package
     * @param pm Resources for the widget package
     * @return Minimum height for widget
     */
    public int getMinWidgetSpanY(ActivityInfo ai, Resources pm) {
        float advVersion = getVersion(ai);
        return getCellSpan(ai, pm, false, advVersion,
                "com.sonyericsson.advwidget.minheightport",
                "com.sonyericsson.advwidget.minheightland",
                "com.sonyericsson.advwidget.defaultspany", 1);
    }

    /**
     * Get the minimum resize width for the widget. Will first attempt to read from metadata
     * AdvancedWidgets 5.0 format and then fall back to AdvancedWidgets 3.0 format.
     * @param ai The activity info for the activity inside the widget package
     * @param pm Resources for the widget package
     * @return Minimum resize width for widget
     */
    public int getMinResizeWidgetSpanX(ActivityInfo ai, Resources pm) {
        float advVersion = getVersion(ai);
        return getCellSpan(ai, pm, true, advVersion,
                "com.sonyericsson.advwidget.minresizewidthport",
                "com.sonyericsson.advwidget.minresizewidthland",
                "com.sonyericsson.advwidget.minresizewidth", 1);
    }

    /**
     * Get the minimum resize height for the widget. Will first attempt to read from metadata
     * AdvancedWidgets 5.0 format and then fall back to AdvancedWidgets 3.0 format.
     * @param ai The activity info for the activity inside the widget package
     * @param pm Resources for the widget package
     * @return Minimum resize height for widget
     */
    public int getMinResizeWidgetSpanY(ActivityInfo ai, Resources pm) {
        float advVersion = getVersion(ai);
        return getCellSpan(ai, pm, false, advVersion,
                "com.sonyericsson.advwidget.minresizeheightport",
                "com.sonyericsson.advwidget.minresizeheightland",
                "com.sonyericsson.advwidget.minresizeheight", 1);
    }

    /**
     * Returns the AdvancedWidgets framework version by reading the metadata for the activity.
     * @param activityInfo the provider to retrieve the version for
     * @return AdvancedWidgets version (0.0 if no framework version supported)
     */
    public float getVersion(ActivityInfo activityInfo) {
        // Missing metadata or a missing key gives 0.0, which isVersionSupported rejects.
        return (activityInfo.metaData != null) ? activityInfo.metaData.getFloat(
                "com.sonyericsson.advwidget.frameworkversion", 0.0f)
                : 0.0f;
    }

    /**
     * @param version the version to evaluate
     * @return <code>true</code> if this version of the AdvancedWidgets is supported.
     */
    public static boolean isVersionSupported(float version) {
        // 3.0 is also the oldest metadata format getCellSpan reads; lower versions get the default
        // span.
        return (version >= 3.0f);
    }

    /**
     * Returns the resize mode for the widget.
     * @param info AdvancedWidget information
     * @param res The resource used by the widget
     * @return 0 for no resizing, 1 for horizontal, 2 for vertical, or both combined.
     */
    public int getResizeMode(ActivityInfo info, Resources res) {
        Bundle metaData = info.metaData;
        // Bit flags: 1 horizontal, 2 vertical. The match is by substring, so "horizontal|vertical"
        // gives 3. A missing or unresolvable value gives 0.
        int resizeMode = 0;
        if (metaData != null) {
            String mode = getStringFromMetaData(metaData, res,
                    "com.sonyericsson.advwidget.resizemode", null);
            if (mode != null) {
                if (mode.contains("horizontal")) {
                    resizeMode |= 1;
                }
                if (mode.contains("vertical")) {
                    resizeMode |= 2;
                }
            }
        }
        return resizeMode;
    }

    /**
     * If the metadata that determines whether a hardware layer will be created for this widget.
     *
     * @param info  AdvancedWidget information
     * @param res The resource used by the widget
     * @return <code>false</code> if should <em>NOT</em> use a hardware layer for this widget.
     */
    public boolean getUseHardwareLayer(ActivityInfo info, Resources res) {
        Bundle metaData = info.metaData;
        // Defaults to true when the metadata or key is missing or cannot be resolved.
        boolean useHardwareLayer = true;
        if (metaData != null) {
            useHardwareLayer = getBooleanFromMetaData(metaData, res,
                    "com.sonyericsson.advwidget.hardwarelayer", true);
        }
        return useHardwareLayer;
    }

    private int getCellSpan(ActivityInfo activityInfo, Resources res, boolean preferWidth,
            float version, String maxMinPortKey, String maxMinLandKey, String propertyName,
            int defaultSize) {
        // The default is returned below version 3.0, or at 5.0+ when either orientation key is
        // missing.
        int cellSpan = defaultSize;
        Bundle metaData = activityInfo.metaData;
        if (version >= 5.0f) {
            // The key holds a dimension resource id that resolves to pixels, rounded up. The -1
            // default marks it as absent, and ceil(-1) stays -1.
            int minPort = (int) Math.ceil(
                    getDimenFromMetadata(metaData, res, maxMinPortKey, -1));
            int minLand = (int) Math.ceil(
                    getDimenFromMetadata(metaData, res, maxMinLandKey, -1));
            // Both orientations are needed; with only one, the default span is kept.
            if (minPort != -1 && minLand != -1) {
                if (preferWidth) {
                    cellSpan = getMinCellSpanWidth(minPort, minLand);
                } else {
                    cellSpan = getMinCellSpanHeight(minPort, minLand);
                }
            }
        } else if (version >= 3.0f) {
            // Version 3.0 or higher implies getVersion found metadata, so metaData is not null
            // here.
            int value = metaData.getInt(propertyName, defaultSize);
            // Values above 4 are treated as integer resource ids
            if (value > 4) {
                try {
                    // If the lookup fails, the span stays at the default.
                    cellSpan = res.getInteger(value);
                } catch (Resources.NotFoundException e) {
                    Log.w(TAG, "Resource not found for " + activityInfo.name + " : "
                            + propertyName);
                }
            } else {
                cellSpan = value;
            }
        }
        return cellSpan;
    }

    private String getStringFromMetaData(Bundle metaData, Resources res,
            String propertyName, String defaultValue) {
        String value = defaultValue;
        // A String is used as is. An Integer is read as a string resource id, with -1 meaning
        // none. Any other type, or a failed lookup, keeps the default.
        Object obj = metaData.get(propertyName);
        if (obj instanceof String) {
            value = (String) obj;
        } else if (obj instanceof Integer) {
            int id = (Integer) obj;
            if (id != -1) {
                try {
                    value = res.getString(id);
                } catch (Resources.NotFoundException e) {
                    // Ignore
                }
            }
        }
        return value;
    }

    private boolean getBooleanFromMetaData(Bundle metaData,
            Resources res, String propertyName, boolean defaultValue) {
        boolean value = defaultValue;
        Object obj = metaData.get(propertyName);
        // A Boolean is used as is. An Integer is read as a boolean resource id, with -1 meaning
        // none. Anything else keeps the default.
        if (obj instanceof Boolean) {
            value = (Boolean) obj;
        } else if (obj instanceof Integer) {
            int idFriendly = (Integer) obj;
            if (idFriendly != -1) {
                try {
                    value = res.getBoolean(idFriendly);
                } catch (Resources.NotFoundException e) {
                    // Ignore
                }
            }
        }
        return value;
    }

    private float getDimenFromMetadata(Bundle metaData, Resources res,
            String propertyName, float defaultValue) {
        float value = defaultValue;
        // The metadata stores a dimension resource id, not a size; getDimension turns it into
        // pixels.
        int valueId = metaData.getInt(propertyName, -1);
        if (valueId != -1) {
            try {
                value = res.getDimension(valueId);
            } catch (Resources.NotFoundException e) {
                // Ignore
            }
        }
        return value;
    }

    private int getMinCellSpanWidth(float minWidthPort, float minWidthLand) {
        // Cell sizes come from the home app's own resources, not the widget package.
        final float cellWidthPort = mResourceManager
                .getDimension(R.dimen.desktop_cell_width_port);
        final float cellWidthLand = mResourceManager
                .getDimension(R.dimen.desktop_cell_width_land);
        return getMinCellSpan(minWidthPort, minWidthLand, cellWidthPort, cellWidthLand);
    }

    private int getMinCellSpanHeight(float minHeightPort, float minHeightLand) {
        final float cellHeightPort = mResourceManager
                .getDimension(R.dimen.desktop_cell_height_port);
        final float cellHeightLand = mResourceManager
                .getDimension(R.dimen.desktop_cell_height_land);
        return getMinCellSpan(minHeightPort, minHeightLand, cellHeightPort, cellHeightLand);
    }

    private int getMinCellSpan(float minValuePort, float minValueLand,
            float cellSizePort, float cellSizeLand) {
        // The larger span wins so the widget fits in both orientations. Example: port 250/100 =
        // 2.5 and land 300/160 = 1.875 give ceil(2.5) = 3. A zero cell size gives infinity, which
        // the int cast turns into Integer.MAX_VALUE.
        float cellSpanPort = minValuePort / cellSizePort;
        float cellSpanLand = minValueLand / cellSizeLand;
        return (int) Math.ceil(Math.max(cellSpanPort, cellSpanLand));
    }

}
