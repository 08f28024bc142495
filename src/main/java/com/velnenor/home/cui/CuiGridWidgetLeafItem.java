package com.velnenor.home.cui;

import android.appwidget.AppWidgetProviderInfo;

/**
 * This class represents a {@link AppWidgetProviderInfo} widget item for the widget grid.
 */
public class CuiGridWidgetLeafItem extends CuiGridWidgetBaseItem {

    /**
     * Default order used by the second-level sort; items left at 50 keep the relative order they
     * were loaded in, since the sort is stable.
     */
    private int mOrder = 50;

    private final AppWidgetProviderInfo mAppWidgetInfo;

    /**
     * Spans stay 0 until set; callers only create a grid item from them after setSpanX and
     * setSpanY.
     */
    private int mSpanX;

    private int mSpanY;

    private final int mWidgetType;

    /**
     * Create a leaf item for the widget.
     * @param className The class name of the item.
     * @param pkgName The package name of the item.
     * @param appWidgetInfo The {@link AppWidgetProviderInfo} object to assign.
     * @param widgetType Type of widget.
     */
    public CuiGridWidgetLeafItem(final String className, final String pkgName,
            final AppWidgetProviderInfo appWidgetInfo, int widgetType) {
        super(className, pkgName);
        mAppWidgetInfo = appWidgetInfo;
        mWidgetType = widgetType;
    }

    public void setSpanX(int spanX) {
        mSpanX = spanX;
    }

    public void setSpanY(int spanY) {
        mSpanY = spanY;
    }

    public int getSpanX() {
        return mSpanX;
    }

    public int getSpanY() {
        return mSpanY;
    }

    public int getWidgetType() {
        return mWidgetType;
    }

    @Override
    public String getLabel() {
        // May be null, in which case the models skip this item.
        return mAppWidgetInfo.label;
    }

    @Override
    public String getIconPackageName() {
        return mAppWidgetInfo.provider.getPackageName();
    }

    @Override
    public int getIconResourceId() {
        // The preview image is preferred and the provider icon is used when no preview resource is
        // given (id 0).
        return mAppWidgetInfo.previewImage != 0 ? mAppWidgetInfo.previewImage
                : mAppWidgetInfo.icon;
    }

    /**
     * Sets a custom order for this item which defines the sort order when a sort operation is
     * made. Default sort value is 50.
     * @param order The order.
     */
    public void setOrder(final int order) {
        mOrder = order;
    }

    /**
     * Returns a custom order for this item.
     * @return The order integer.
     */
    public int getOrder() {
        return mOrder;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }
}
