package com.velnenor.home.ui.widget;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.graphics.Rect;

import com.sahaab.home.R;
import com.velnenor.home.resources.ResourceManager;

/**
 * Class for calculating the size of a widget
 */
public class WidgetSizeCalculator {

    /**
     * Cell sizes are in pixels and the grid counts are in cells; both are read once here and never
     * refreshed afterwards.
     */
    private final int mHomeGridCellWidth;
    private final int mHomeGridCellHeight;
    private final int mHomeGridColumns;
    private final int mHomeGridRows;

    /**
     * Create a new instance of the calculator.
     *
     * @param resourceManager The resource manager to use.
     */
    public WidgetSizeCalculator(ResourceManager resourceManager) {
        mHomeGridCellWidth = resourceManager.getDimensionPixelSize(R.dimen.min_cell_width);
        mHomeGridCellHeight = resourceManager.getDimensionPixelSize(R.dimen.min_cell_height);
        mHomeGridColumns = resourceManager.getInteger(R.integer.desktop_grid_columns);
        mHomeGridRows = resourceManager.getInteger(R.integer.desktop_grid_rows);
    }

    /**
     * Calculate the desired size of the widget (in cell space) based on its configuration info. The
     * resulting size will be adjusted so it does not exceed the grid size and also take into account
     * the minimum size of the widget.
     * @param context A context.
     * @param providerInfo The providerInfo for the widget.
     * @return An int array of size 2, with span x in [0] and span y in [1].
     */
    public final int[] getResizedWidgetSpanXY(Context context, AppWidgetProviderInfo providerInfo) {
        // Same as the padding overload, except that this overload's documentation leaves out that
        // the result is null when the widget cannot be made to fit.
        return getResizedWidgetSpanXY(providerInfo, AppWidgetHostView
                .getDefaultPaddingForWidget(context, providerInfo.provider, null));
    }

    /**
     * Calculate the desired size of the widget (in cell space) based on its configuration info. The
     * resulting size will be adjusted so it does not exceed the grid size and also take into account
     * the minimum size of the widget.
     * @param providerInfo The providerInfo for the widget.
     * @param padding The default padding of the widget.
     * @return An int array of size 2, with span x in [0] and span y in [1], or null if the widget
     *         cannot be fitted in the grid.
     */
    public final int[] getResizedWidgetSpanXY(AppWidgetProviderInfo providerInfo, Rect padding) {
        int[] cellSpan = getDefaultWidgetSpanXY(providerInfo, padding);
        try {
            // The resize step adjusts cellSpan in place and throws when a span has to shrink but
            // cannot, so a null return means the widget does not fit.
            resizeWidgetSpanIfNeeded(cellSpan, providerInfo, padding);
        } catch (UnsupportedOperationException e) {
            cellSpan = null;
        }
        return cellSpan;
    }

    /**
     * Calculate the desired size of the widget (in cell space) based on its configuration info.
     * The resulting size will correspond to the exact size of the widget.
     * @param context A context.
     * @param providerInfo The providerInfo for the widget.
     * @return An int array of size 2, with span x in [0] and span y in [1].
     */
    public final int[] getDefaultWidgetSpanXY(Context context,
                                              AppWidgetProviderInfo providerInfo) {

        return getDefaultWidgetSpanXY(providerInfo, AppWidgetHostView
                .getDefaultPaddingForWidget(context, providerInfo.provider, null));
    }

    /**
     * Calculate the desired size of the widget (in cell space) based on its configuration info.
     * The resulting size will correspond to the exact size of the widget.
     * @param providerInfo The providerInfo for the widget.
     * @param padding The default padding of the widget.
     * @return An int array of size 2, with span x in [0] and span y in [1].
     */
    public int[] getDefaultWidgetSpanXY(AppWidgetProviderInfo providerInfo, Rect padding) {
        // Padding is added to the provider minimum so that the span covers the whole host view,
        // not only the widget content.
        int width = providerInfo.minWidth + padding.left + padding.right;
        int height =  providerInfo.minHeight + padding.top + padding.bottom;

        // Both axes are divided by the smaller of the two cell dimensions. With 80x100 cells, a
        // 150 px wide widget becomes ceil(150/80) = 2 columns, even though columns are 80 px.
        int smallerSize = Math.min(mHomeGridCellHeight, mHomeGridCellWidth);

        // Rounding up means any partial cell takes a whole cell: 161 px at 80 px per cell gives 3.
        // A zero cell size would divide by zero and yield infinity, which casts to
        // Integer.MAX_VALUE.
        int spanCellsX = (int) Math.ceil((double) width / smallerSize);
        int spanCellsY = (int) Math.ceil((double) height / smallerSize);

        return new int[] {spanCellsX, spanCellsY};
    }

    private void resizeWidgetSpanIfNeeded(int[] cellSpan, AppWidgetProviderInfo providerInfo,
            Rect padding) {


        // This uses the same divisor as getDefaultWidgetSpanXY, so the resize minimums are in the
        // same units as the default span they are compared with.
        int smallerSize = Math.min(mHomeGridCellHeight, mHomeGridCellWidth);

        // Check anything which need adjustment horizontally
        int minResizeWidth = providerInfo.minResizeWidth + padding.left + padding.right;
        int minResizeCellSpanX = (int) Math.ceil((double) minResizeWidth / smallerSize);

        boolean canBeResized =
                (providerInfo.resizeMode & AppWidgetProviderInfo.RESIZE_HORIZONTAL) != 0;
        // A provider that declares a minResizeWidth below its minWidth is treated as horizontally
        // resizable even when resizeMode lacks the horizontal flag.
        canBeResized |= providerInfo.minResizeWidth > 0
                && providerInfo.minResizeWidth < providerInfo.minWidth;
        // Clamp the span to the grid, throws if the widget cannot fit.
        int widthSpan = adjustSpan(cellSpan[0],
                mHomeGridColumns, minResizeCellSpanX, canBeResized);
        // Column and row spans are written back separately, so a failure on the vertical axis
        // throws after cellSpan[0] has already been changed.
        cellSpan[0] = widthSpan;

        // Check anything which need adjustment vertically
        int minResizeHeight = providerInfo.minResizeHeight + padding.top + padding.bottom;
        int minResizeCellSpanY = (int) Math.ceil((double) minResizeHeight / smallerSize);

        canBeResized =
                (providerInfo.resizeMode & AppWidgetProviderInfo.RESIZE_VERTICAL) != 0;
        // This is the vertical counterpart of the horizontal rule: a minResizeHeight below
        // minHeight also allows resizing.
        canBeResized |= providerInfo.minResizeHeight > 0
                && providerInfo.minResizeHeight < providerInfo.minHeight;
        // Clamp the span to the grid, throws if the widget cannot fit.
        int heightSpan = adjustSpan(cellSpan[1],
                mHomeGridRows, minResizeCellSpanY, canBeResized);
        cellSpan[1] = heightSpan;
    }

    /**
     * A span that already fits is returned unchanged, even when it is smaller than the resize
     * minimum. Only oversized spans are clamped, and they are clamped to the grid maximum rather
     * than to the resize minimum.
     */
    private int adjustSpan(int spanInCells, int maxSpanInCells,
            int minResizeSpanInCells, boolean canResize) {
        int newSpanInCells = spanInCells;
        if (newSpanInCells > maxSpanInCells) {
            if (!canResize) {
                throw new UnsupportedOperationException("Span needed to be adjusted, but was not"
                        + " allowed to be adjusted");
            }
            // If even the smallest resized size is wider than the grid, the widget cannot be
            // placed. For example, a minimum of 5 cells with 4 columns throws here.
            if (minResizeSpanInCells > maxSpanInCells) {
                throw new UnsupportedOperationException("Could not resize widget since smallest"
                        + " resizable size is larger than the largest accepted size.");
            }
            newSpanInCells = maxSpanInCells;
        }
        return newSpanInCells;
    }

    /**
     * Calculate the minimum size of the widget based on its configuration info. The resulting size
     * will be in cell space.
     * @param context A context.
     * @param providerInfo The providerInfo for the widget.
     * @return An int array of size 2, with span x in [0] and span y in [1].
     */
    public int[] getMinimumSpan(Context context, AppWidgetProviderInfo providerInfo) {
        Rect padding = AppWidgetHostView.getDefaultPaddingForWidget(
                context, providerInfo.provider, null);

        return getMinimumSpan(providerInfo, padding);
    }

    /**
     * Calculate the minimum size of the widget based on its configuration info. The resulting size
     * will be in cell space.
     * @param providerInfo The providerInfo for the widget.
     * @param padding The default padding of the widget.
     * @return An int array of size 2, with span x in [0] and span y in [1].
     */
    public int[] getMinimumSpan(AppWidgetProviderInfo providerInfo, Rect padding) {

        // Unlike the resize path, this does not compare with minWidth or minHeight. With a
        // minResizeWidth of 0, the result is just the padding divided by the cell size, rounded
        // up.
        int smallerSize = Math.min(mHomeGridCellHeight, mHomeGridCellWidth);

        int minResizeWidth = providerInfo.minResizeWidth + padding.left + padding.right;
        int minResizeCellSpanX = (int) Math.ceil((double) minResizeWidth / smallerSize);

        int minResizeHeight = providerInfo.minResizeHeight + padding.top + padding.bottom;
        int minResizeCellSpanY = (int) Math.ceil((double) minResizeHeight / smallerSize);

        return new int[] {minResizeCellSpanX, minResizeCellSpanY};
    }

    /**
     * Calculates the minimum size for an existing widget.
     *
     * @param appWidgetManager The app widget manager.
     * @param appWidgetId      The id of the widget.
     * @return An int array of size 2, with span x in [0] and span y in [1].
     */
    public static int[] getMinimumSpan(HomeAppWidgetManager appWidgetManager, int appWidgetId) {
        // The returned array is changed in place, so callers get the default span with any
        // resizable axis lowered.
        int[] minimumSpan = appWidgetManager.getDefaultSpanXY(appWidgetId);
        int resizeMode = appWidgetManager.getResizeMode(appWidgetId);
        boolean resizable = resizeMode != AppWidgetProviderInfo.RESIZE_NONE;
        if (resizable) {
            int[] minimumResizableSpan = appWidgetManager.getMinimumSpanXY(appWidgetId);
            // Any mode value other than the three listed falls through and leaves the default span
            // as it is.
            switch (resizeMode) {
                case AppWidgetProviderInfo.RESIZE_HORIZONTAL:
                    // Math.min keeps the default span when the resize minimum is larger, so the
                    // result is never above the default span.
                    minimumSpan[0] = Math.min(minimumSpan[0], minimumResizableSpan[0]);
                    break;
                case AppWidgetProviderInfo.RESIZE_VERTICAL:
                    minimumSpan[1] = Math.min(minimumSpan[1], minimumResizableSpan[1]);
                    break;
                case AppWidgetProviderInfo.RESIZE_BOTH:
                    minimumSpan[0] = Math.min(minimumSpan[0], minimumResizableSpan[0]);
                    minimumSpan[1] = Math.min(minimumSpan[1], minimumResizableSpan[1]);
                    break;
            }
        }

        return minimumSpan;
    }
}
