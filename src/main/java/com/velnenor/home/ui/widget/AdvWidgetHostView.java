package com.velnenor.home.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;

import com.sonyericsson.advancedwidget.framework.AdvWidgetProxy;

/**
 * An AdvancedWidgets version of {@link android.appwidget.AppWidgetHostView}.
 */
public class AdvWidgetHostView extends FrameLayout {

    private final AdvWidgetProxy mProxy;

    public AdvWidgetHostView(Context context, AdvWidgetProxy proxy) {
        super(context);
        mProxy = proxy;

        // The proxy's content view becomes the only child. A null view throws
        // IllegalStateException, which HomeAdvWidget.createHostView catches.
        final View child = proxy.getContentView();
        if (child == null) {
            throw new IllegalStateException("getContentView() must not return null.");
        }
        addView(child);
    }

    /**
     * Get the snapshot of the AdvancedWidget for use in DragView or similar.
     * @return The 2D snapshot of the widget
     */
    public Bitmap getSnapshot() {
        // When the proxy has no snapshot, the child's drawing cache is used, and caching stays
        // enabled afterwards. Returns null if there is neither.
        Bitmap bitmap = mProxy.getSnapshot();
        if (bitmap == null) {
            View child = getChild();
            if (child != null) {
                child.setDrawingCacheEnabled(true);
                bitmap = child.getDrawingCache();
            }
        }
        return bitmap;
    }

    private View getChild() {
        // Null unless there is exactly one child.
        return getChildCount() == 1 ? getChildAt(0) : null;
    }

    /**
     * Return the type of the widget.
     * @return The widget's type, as an integer corresponding to the widget type values in
     * {@link com.sonyericsson.advancedwidget.framework.AdvWidgetProxy AdvWidgetProxy}.
     */
    public int getWidgetType() {
        return mProxy.getType();
    }
}
