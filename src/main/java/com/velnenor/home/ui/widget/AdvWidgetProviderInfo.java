package com.velnenor.home.ui.widget;

import android.appwidget.AppWidgetProviderInfo;

/**
 * The AdvancedWidget version of AppWidgetProviderInfo
 */
public class AdvWidgetProviderInfo extends AppWidgetProviderInfo {

    /**
     * True if the WidgetHost should use a hardware layer when updating this widget.
     */
    public boolean hardwareLayer;

}
