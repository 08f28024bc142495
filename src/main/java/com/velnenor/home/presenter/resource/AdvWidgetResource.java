package com.velnenor.home.presenter.resource;

import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.ui.widget.HomeAdvWidget;

/**
 * A {@link ResourceItem} containing a home widget.
 */
public class AdvWidgetResource implements ResourceItem {

    private final HomeAdvWidget mWidget;
    private final String mLabel;
    private final boolean mIsDefault;

    /**
     * Creates a new {@link AdvWidgetResource}.
     *
     * @param widget The home widget for this resource.
     * @param label The name of the widget.
     * @param isDefault Tells whether this is a default resource.
     */
    public AdvWidgetResource(HomeAdvWidget widget, String label, boolean isDefault) {
        mWidget = widget;
        // A null label is stored as an empty string, so getLabel never returns null.
        if (label != null) {
            mLabel = label;
        } else {
            mLabel = "";
        }
        mIsDefault = isDefault;
    }

    /**
     * @return The {@link HomeAdvWidget} that this resource represents.
     */
    public HomeAdvWidget getWidget() {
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
