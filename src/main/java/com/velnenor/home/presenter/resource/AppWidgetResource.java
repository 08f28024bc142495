package com.velnenor.home.presenter.resource;

import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.ui.widget.AppWidget;

/**
 * A {@link ResourceItem} containing a widget.
 */
public class AppWidgetResource implements ResourceItem {
    private final String mLabel;
    private final AppWidget mWidget;
    private final boolean mIsDefault;

    /**
     * Creates a new {@link AppWidgetResource}.
     *
     * @param label The name of the widget.
     * @param widget The widget for this resource.
     */
    public AppWidgetResource(AppWidget widget, String label) {
        mLabel = label;
        mWidget = widget;
        mIsDefault = false;
    }

    /**
     * Creates a new default {@link AppWidgetResource}.
     */
    public AppWidgetResource() {
        // The default resource has no widget and an empty label; getWidget returns null.
        mLabel = "";
        mWidget = null;
        mIsDefault = true;
    }

    /**
     * @return The widget of the resource.
     */
    public AppWidget getWidget() {
        return mWidget;
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    @Override
    public boolean isDefault() {
        return mIsDefault;
    }
}
