/*
 * Hosts an Android app widget inside a home-page item. setAppWidget wraps the widget's
 * AppWidgetHostView in a ViewWrapper. When the widget cannot be shown (safe mode, no manager, no
 * host view), it shows a placeholder instead. The manager given to setAppWidget is kept for
 * sizing, resize info and removal, so those methods do nothing or return null/false until a widget
 * has been set with a non-null manager. onLayout feeds the grid span into onResizeLayout, which
 * sends a dp size range to the widget only when the span changes. Focus turns cached drawing off
 * so the live widget redraws, defocus turns it back on, and onRelease drops the wrapper,
 * placeholder and manager.
 */
package com.velnenor.home.presenter.view;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.sahaab.home.R;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.statistics.TrackingUtil;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewListener;
import com.velnenor.home.ui.widget.AppWidget;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;

/**
 * Class that represent the view of an appwidget.
 */
public class AppWidgetItemView extends PageItemView implements
        HasViewWrapper {

    /**
     * Assigned only when setAppWidget gets both a widget and a manager, and cleared again by
     * onRelease; every user checks it for null first.
     */
    private HomeAppWidgetManager mHomeAppWidgetManager = null;
    private ViewWrapper mAppWidgetView;

    /**
     * Last spans reported to the widget. They start at 0, so once the manager and wrapper exist,
     * the first layout with any nonzero span always reports a size.
     */
    private int mColSpan;
    private int mRowSpan;
    /**
     * Created on first need by showWidgetPlaceHolderView and then reused; it is only hidden or
     * shown afterwards, never recreated until onRelease.
     */
    private WidgetPlaceholderView mWidgetPlaceHolderView;

    /**
     * Create a AppWidgetItemView.
     *
     * @param scene Current scene.
     * @param item Current item view.
     * @param listener PageItemView listener
     */
    public AppWidgetItemView(Scene scene, Item item, PageItemViewListener listener) {
        super(scene, item, listener);
        // A widget handles its own touches, so the item's click animation and click sound are
        // turned off. The name starts as the package name and is replaced by the widget label once
        // a host view is attached.
        setAnimateClick(false);
        setClickSound(false);
        setName(item.getPackageName());
    }

    @Override
    public ViewWrapper getViewWrapper() {
        return mAppWidgetView;
    }

    /**
     * Set the app widget for this view.
     *
     * @param appWidget App widget that is added to this view.
     * @param appWidgetManager App widget manager through which the app widget view is attached.
     * @param isDefaultWidget True if this is the default widget.
     * @param safeMode True if it is safe mode.
     */
    public void setAppWidget(AppWidget appWidget, HomeAppWidgetManager appWidgetManager,
            boolean isDefaultWidget, boolean safeMode) {
        // With a wrapper already present, a null or different host view removes it first. The same
        // host view returns at once so the attach steps below are not repeated.
        if (mAppWidgetView != null) {
            if (appWidget == null) {
                // Remove current app widget, because new app widget is null.
                removeCurrentWidgetView();
            } else if (mAppWidgetView.getView() == null
                    || mAppWidgetView.getView() != appWidget.getAppWidgetHostView()) {
                // Remove current app widget, because new app widget is different than the
                // current one.
                removeCurrentWidgetView();
            } else {
                // App widget is the same as the one already set.
                return;
            }
        }

        // Any placeholder is hidden before attaching; each path below that cannot attach a live
        // view shows it again when the widget is not the default one.
        showWidgetPlaceHolderView(false, safeMode, appWidget);

        if (appWidget != null && appWidgetManager != null) {
            mHomeAppWidgetManager = appWidgetManager;

            // The host view is stored on the AppWidget so a later item view for the same widget
            // reuses it instead of asking the manager to create a new one.
            AppWidgetHostView appWidgetHostView = appWidget.getAppWidgetHostView();
            if (appWidgetHostView == null) {
                appWidgetHostView = appWidgetManager
                        .createAppWidgetHostView(appWidget.getAppWidgetId());

                // Attach the app widget to the view model for keeping state.
                appWidget.setAppWidgetHostView(appWidgetHostView);
            }
            if (appWidgetHostView != null) {
                // In safe mode the host view is never attached. A non-default widget gets a
                // light-gray placeholder, while the default widget shows nothing.
                if (safeMode) {
                    showWidgetPlaceHolderView(!isDefaultWidget,
                            safeMode, appWidget);
                } else {
                    // An Android View can have only one parent, so the host view is detached from
                    // any earlier parent before it is wrapped here.
                    if (appWidgetHostView.getParent() != null) {
                        ((ViewGroup)appWidgetHostView.getParent()).removeView(appWidgetHostView);
                    }
                    // The wrapper starts at the item's current size; setSize keeps the two in step
                    // afterwards.
                    mAppWidgetView = new ViewWrapper(
                            getScene(), appWidgetHostView, getWidth(), getHeight(),
                            new WidgetItemViewCreator.FindBlockingContainer(getScene().getContext()));
                    // Marked not focusable for the keyboard focus manager; removeCurrentWidgetView
                    // removes this property again.
                    mAppWidgetView.setProperty("KeyboardFocusManager.NotFocusable");
                    mAppWidgetView.setAutoUpdateViewBounds(true);
                    // Inserted right after the blocking area, the same slot the placeholder uses.
                    addChildAfter(getBlockingArea(), mAppWidgetView);
                    // The provider's label becomes both the component name and the accessibility
                    // description; removeCurrentWidgetView resets both to empty.
                    setName(appWidgetHostView.getAppWidgetInfo().label);
                    getButton().setDescription(appWidgetHostView.getAppWidgetInfo().label);

                    // The lifecycle state is refreshed first so the focus check below sees the
                    // current state. Cached drawing stays off while focused, matching onFocus and
                    // onDefocus.
                    updateLifecycleState();
                    // Enable cached drawing unless the view is focused
                    if (getLifeCycleState() != STATE_FOCUSED) {
                        mAppWidgetView.setCachedDrawingEnabled(true);
                    }
                }
            } else {
                // The manager could not create a host view. A red placeholder is shown, and
                // outside safe mode the failure is tracked with the provider's package and class
                // for non-default widgets.
                showWidgetPlaceHolderView(!isDefaultWidget, safeMode, appWidget);
                if (!safeMode && !isDefaultWidget) {
                    TrackingUtil.sendEvent("General", "ErrorLoadingWidget",
                            "appWidgetHostView is null " + appWidget.getPackageName()
                            + "/" + appWidget.getClassName(), 0L);
                }
            }
        } else {
            // Either the widget or the manager is missing. The tracked message says which:
            // "appWidget is null" when there is no widget, otherwise the manager message with the
            // widget's package/class.
            showWidgetPlaceHolderView(!isDefaultWidget, safeMode, appWidget);
            if (!safeMode && !isDefaultWidget) {
                String errorMessage =
                        appWidget == null ? "appWidget is null"
                                : "appWidgetManager is null "
                                        + appWidget.getPackageName()
                                        + "/" + appWidget.getClassName();
                TrackingUtil.sendEvent("General", "ErrorLoadingWidget", errorMessage, 0L);
            }
        }
    }

    @Override
    public void setSize(float width, float height) {
        // The wrapper and placeholder always take the item's full size.
        super.setSize(width, height);
        if (mAppWidgetView != null) {
            mAppWidgetView.setSize(width, height);
        }
        if (mWidgetPlaceHolderView != null) {
            mWidgetPlaceHolderView.setSize(width, height);
        }
    }

    @Override
    public void onLayout(int paddingLeft, int paddingTop) {
        // Handle a height or width change of the widget.
        ItemLocation location = getItem().getLocation();
        // Runs on every layout pass; onResizeLayout ignores spans that have not changed.
        onResizeLayout(location.grid.colSpan, location.grid.rowSpan);
    }

    @Override
    public void onResizeLayout(int colSpan, int rowSpan) {
        // Report the new size range, in dp, to the widget when its span changes
        if (mHomeAppWidgetManager != null && mAppWidgetView != null
                && (colSpan != mColSpan || rowSpan != mRowSpan)) {
            mColSpan = colSpan;
            mRowSpan = rowSpan;

            // Span times the manager's minimum and maximum cell sizes, converted to dp because
            // updateAppWidgetSize takes dp. Example: min cell width 100 px, colSpan 3, density 2.0
            // gives 300 px, which is 150 dp.
            int widthMin = convertPxToDp(mHomeAppWidgetManager.getMinCellWidth() * colSpan);
            int heightMin = convertPxToDp(mHomeAppWidgetManager.getMinCellHeight() * rowSpan);

            int widthMax = convertPxToDp(mHomeAppWidgetManager.getMaxCellWidth() * colSpan);
            int heightMax = convertPxToDp(mHomeAppWidgetManager.getMaxCellHeight() * rowSpan);

            AppWidgetHostView view = (AppWidgetHostView) mAppWidgetView.getView();
            // The size range goes with a null options bundle.
            view.updateAppWidgetSize(null, widthMin, heightMin, widthMax, heightMax);
        }
    }

    private int convertPxToDp(int px) {
        DisplayMetrics dm =
                getScene().getContext().getResources().getDisplayMetrics();
        // Rounds to the nearest dp. For example, 151 px at density 1.5 is 100.67, which becomes
        // 101.
        return Math.round(px / dm.density);
    }

    @Override
    public boolean isResizable() {
        Item item = getItem();
        boolean isResizable = false;

        if (item != null && mHomeAppWidgetManager != null) {
            // The item must be a WidgetItem here; the cast relies on that.
            int appWidgetId = ((WidgetItem)item).getAppWidgetId();
            int resize = mHomeAppWidgetManager.getResizeMode(appWidgetId);
            // Any nonzero resize mode from the manager counts as resizable.
            if (resize != 0) {
                isResizable = true;
            }
        }
        return isResizable;
    }

    @Override
    public boolean supportResizing() {
        // Always true, unlike isResizable, which depends on the provider's resize mode.
        return true;
    }

    @Override
    public ResizeInfo getResizeInfo() {
        Item item = getItem();
        if (item != null && mHomeAppWidgetManager != null) {
            int appWidgetId = ((WidgetItem)item).getAppWidgetId();
            int resize = mHomeAppWidgetManager.getResizeMode(appWidgetId);
            if (resize != 0) {
                // spans[0] is the minimum column span and spans[1] the minimum row span. Null is
                // returned when there is no manager or the mode is 0.
                int[] spans = mHomeAppWidgetManager.getMinimumSpanXY(appWidgetId);
                ResizeInfo resizeInfo = new ResizeInfo();
                resizeInfo.mode = resize;
                resizeInfo.minSpanX = spans[0];
                resizeInfo.minSpanY = spans[1];
                return resizeInfo;
            }
        }
        return null;
    }

    @Override
    public Rect getDefaultPadding() {
        Rect padding;
        if (mAppWidgetView != null) {
            AppWidgetHostView view = (AppWidgetHostView) mAppWidgetView.getView();
            AppWidgetProviderInfo info = view.getAppWidgetInfo();
            // Uses the platform's default padding for this provider. With no widget attached, an
            // all-zero Rect is returned.
            padding = AppWidgetHostView.getDefaultPaddingForWidget(
                    getScene().getContext(), info.provider, null);

        } else {
            padding = new Rect();
        }
        return padding;
    }

    @Override
    public void onRelease() {
        // Detaches both children and drops the manager. After this, onRemove, resizing and span
        // reporting do nothing, so onRemove must run first if the widget id is to be freed.
        if (mAppWidgetView != null) {
            removeChild(mAppWidgetView);
            mAppWidgetView = null;
        }

        if (mWidgetPlaceHolderView != null) {
            removeChild(mWidgetPlaceHolderView);
            mWidgetPlaceHolderView = null;
        }
        mHomeAppWidgetManager = null;
    }

    @Override
    public void onRemove() {
        Item item = getItem();
        if (item != null && mHomeAppWidgetManager != null) {
            int appWidgetId = ((WidgetItem)item).getAppWidgetId();
            // Frees the widget id through the manager when the item is removed from the page.
            mHomeAppWidgetManager.removeAppWidget(appWidgetId);
        }
    }

    @Override
    protected void doLongPress() {
        super.doLongPress();
    }

    @Override
    public void onFocus() {
        if (mAppWidgetView != null) {
            // A focused widget is drawn live rather than from the cache.
            mAppWidgetView.setCachedDrawingEnabled(false);
        }
    }

    @Override
    public void onDefocus() {
        if (mAppWidgetView != null) {
            mAppWidgetView.setCachedDrawingEnabled(true);
        }
    }

    private void removeCurrentWidgetView() {
        // Undoes what the attach steps in setAppWidget set: the focus property, the child, the
        // name and the description.
        mAppWidgetView.removeProperty("KeyboardFocusManager.NotFocusable");
        removeChild(mAppWidgetView);
        mAppWidgetView = null;
        setName("");
        getButton().setDescription("");
    }

    private void showWidgetPlaceHolderView(boolean show, boolean safemode, AppWidget appWidget) {
        // The color is chosen only when the placeholder is first created, red outside safe mode
        // and light gray in it, and is not changed by later calls.
        if (show) {
            if (mWidgetPlaceHolderView == null) {
                Scene scene = getScene();
                String label = createLabel(appWidget);
                if (!safemode) {
                    mWidgetPlaceHolderView = new WidgetPlaceholderView(scene, Color.RED, label);
                } else {
                    mWidgetPlaceHolderView =
                            new WidgetPlaceholderView(scene, Color.LTGRAY, label);
                }
                mWidgetPlaceHolderView.setSize(getWidth(), getHeight());
                addChildAfter(getBlockingArea(), mWidgetPlaceHolderView);
            }
            mWidgetPlaceHolderView.setVisible(true);
        } else if (mWidgetPlaceHolderView != null && mWidgetPlaceHolderView.isVisible()) {
            mWidgetPlaceHolderView.setVisible(false);
        }
    }

    private String createLabel(AppWidget appWidget) {
        String label;
        AppWidgetHostView appWidgetHostView;
        if (appWidget != null) {
            appWidgetHostView = appWidget.getAppWidgetHostView();
            if (appWidgetHostView != null) {
                // With a host view, the placeholder shows the provider's label; otherwise it shows
                // the error label.
                label = appWidgetHostView.getAppWidgetInfo().label;
            } else {
                label = createErrorLabel(appWidget);
            }
        } else {
            label = createErrorLabel(null);
        }
        return label;
    }

    private String createErrorLabel(AppWidget appWidget) {
        Resources res = getScene().getContext().getResources();
        // The error text from resources, followed by a newline and the widget's class name when a
        // widget is known.
        StringBuilder label = new StringBuilder(res.getString(R.string.home_error_loading_widget));
        if (appWidget != null) {
            label.append("\n");
            label.append(appWidget.getClassName());
        }
        return label.toString();
    }
}
