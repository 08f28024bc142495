/*
 * Shows one advanced widget on a home page, either as the widget's host view wrapped in an
 * AdvWidgetComponent or as a placeholder with a label. setAdvancedWidget chooses between them. It
 * tears down any previous component unless the same host view is passed again, hides the
 * placeholder, and then attaches the host view if the manager can initialize it. In safe mode, or
 * when initialization fails, it shows the placeholder instead, but only for non-default widgets.
 * Lifecycle callbacks go to the component only while one is attached, and focus changes toggle
 * cached drawing for widgets whose provider info asks for a hardware layer.
 */
package com.velnenor.home.presenter.view;

import android.appwidget.AppWidgetProviderInfo;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.ViewGroup;

import com.sahaab.home.R;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.home.data.Item;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewListener;
import com.velnenor.home.ui.widget.AdvWidgetHostView;
import com.velnenor.home.ui.widget.AdvWidgetProviderInfo;
import com.velnenor.home.ui.widget.HomeAdvWidget;
import com.velnenor.home.ui.widget.HomeAdvWidgetManager;

/**
 * An item view for advanced widgets.
 */
public class AdvWidgetItemView extends PageItemView implements HasViewWrapper {

    /**
     * Non-null only while a live host view is attached; nearly every method checks it and does
     * nothing without it.
     */
    private AdvWidgetComponent mAdvWidgetComponent;

    /**
     * Built lazily on the first show and afterwards only toggled visible or hidden, so its color
     * and label come from that first call.
     */
    private WidgetPlaceholderView mWidgetPlaceholderView;

    /**
     * Copied from the provider info each time a component is attached; removing the component does
     * not reset it.
     */
    private boolean mHardwareLayer;

    /**
     * Creates an advanced widget item view.
     * @param scene Current scene.
     * @param item Associated item.
     * @param listener Listener of this view.
     */
    public AdvWidgetItemView(Scene scene, Item item, PageItemViewListener listener) {
        super(scene, item, listener);
        setAnimateClick(false);
        setClickSound(false);

        // Starts as the package name, is replaced by the widget label once a host view is
        // attached, and is cleared to empty when the component is removed.
        setName(item.getPackageName());
    }

    @Override
    public ViewWrapper getViewWrapper() {
        // Returns null while no component is attached, including when only the placeholder is
        // showing.
        return mAdvWidgetComponent;
    }

    /**
     * Sets the HomeAdvWidget associated with this view.
     * @param widget The associated HomeAdvWidget or null.
     * @param advWidgetManager The AdvWidgetManager
     * @param isDefault True if widget is default, false otherwise.
     * @param inSafeMode True if in safe mode, false otherwise.
     */
    public void setAdvancedWidget(HomeAdvWidget widget,
            HomeAdvWidgetManager advWidgetManager,
            boolean isDefault,
            boolean inSafeMode) {
        // Passing the host view that is already wrapped returns early and keeps the existing
        // component. Any other widget, or null, first removes the current component.
        if (mAdvWidgetComponent != null) {
            if (widget == null) {
                removeCurrentAdvWidgetView();
            } else if (mAdvWidgetComponent.getHomeAdvWidget() != null
                    && widget.getHostView() != null
                    && widget.getHostView() == mAdvWidgetComponent.getHomeAdvWidget()
                    .getHostView()) {
                return;
            } else {
                removeCurrentAdvWidgetView();
            }
        }
        // Hidden before each rebuild so that the component and the placeholder are never visible
        // together; the branches below show it again only when needed.
        showWidgetPlaceHolderView(false, inSafeMode, widget);
        if (widget != null) {
            if (inSafeMode) {
                // In safe mode, show the placeholder directly.
                boolean show = !isDefault;
                showWidgetPlaceHolderView(show, inSafeMode, widget);
            } else {
                // A false result or a null host view falls through to the placeholder branch,
                // where a default widget leaves the slot empty.
                boolean viewFound = advWidgetManager.initializeWidget(widget);
                if (viewFound && widget.getHostView() != null) {
                    AdvWidgetHostView view = widget.getHostView();
                    // A View can have only one parent, so a host view still held by another
                    // ViewWrapper container is detached before the new component wraps it.
                    if (view.getParent() instanceof ViewWrapper.ViewWrapperContainer) {
                        ViewGroup parent = (ViewGroup) view.getParent();
                        parent.removeView(view);
                    }
                    AdvWidgetComponent component = new AdvWidgetComponent(getScene(), widget,
                            new WidgetItemViewCreator.FindBlockingContainer(getScene()
                                    .getContext()));
                    mAdvWidgetComponent = component;
                    // removeCurrentAdvWidgetView removes this same property, so the two calls must
                    // stay paired.
                    component.setProperty("KeyboardFocusManager.NotFocusable");
                    // Placed right after the blocking area in child order, the same slot the
                    // placeholder takes.
                    addChildAfter(getBlockingArea(), mAdvWidgetComponent);

                    setName(widget.getAppWidgetInfo().label);
                    getButton().setDescription(widget.getAppWidgetInfo().label);

                    // Runs before the lifecycle state is read below, because that state decides
                    // whether cached drawing starts enabled.
                    updateLifecycleState();
                    mHardwareLayer = widget.getAppWidgetInfo().hardwareLayer;
                    // Cached drawing stays off in the focused state; onFocus and onDefocus toggle
                    // it later.
                    if (mHardwareLayer && getLifeCycleState() != STATE_FOCUSED) {
                        component.setCachedDrawingEnabled(true);
                    }
                } else {
                    boolean show = !isDefault;
                    showWidgetPlaceHolderView(show, inSafeMode, widget);
                }
            }
        } else {
            boolean show = !isDefault;
            showWidgetPlaceHolderView(show, inSafeMode, null);
        }
    }

    /**
     * Called only when a component is attached. It undoes the property, the child, and the name
     * and description that were set when the component was added.
     */
    private void removeCurrentAdvWidgetView() {
        mAdvWidgetComponent.removeProperty("KeyboardFocusManager.NotFocusable");
        removeChild(mAdvWidgetComponent);
        mAdvWidgetComponent = null;
        setName("");
        getButton().setDescription("");
    }

    /**
     * Outside safe mode the placeholder uses one color, in safe mode another. Hiding does nothing
     * when no placeholder exists or it is already hidden.
     */
    private void showWidgetPlaceHolderView(boolean show, boolean inSafeMode, HomeAdvWidget widget) {
        if (show) {
            if (mWidgetPlaceholderView == null) {
                Scene scene = getScene();
                String label = createLabel(widget);
                if (!inSafeMode) {
                    mWidgetPlaceholderView = new WidgetPlaceholderView(scene, 0xFFFF0000, label);
                } else {
                    mWidgetPlaceholderView =
                            new WidgetPlaceholderView(scene, 0xFFCCCCCC, label);
                }
                addChildAfter(getBlockingArea(), mWidgetPlaceholderView);
            }
            mWidgetPlaceholderView.setVisible(true);
        } else if (mWidgetPlaceholderView != null && mWidgetPlaceholderView.isVisible()) {
            mWidgetPlaceholderView.setVisible(false);
        }
    }

    @Override
    protected void doLongPress() {
        super.doLongPress();
    }

    @Override
    public void setSize(float width, float height) {
        // Both children get the item's full size, so whichever is visible fills the cell.
        super.setSize(width, height);
        if (mAdvWidgetComponent != null) {
            mAdvWidgetComponent.setSize(width, height);
        }
        if (mWidgetPlaceholderView != null) {
            mWidgetPlaceholderView.setSize(width, height);
        }
    }

    @Override
    public void onLayout(int width, int height) {
        // Layout only forwards the int size to setSize as floats.
        setSize(width, height);
    }

    @Override
    public boolean isResizable() {
        // A placeholder-only item has no provider info, so it reports not resizable.
        AppWidgetProviderInfo appWidgetInfo = getAppWidgetInfo();
        if ((appWidgetInfo != null)
                && (appWidgetInfo.resizeMode != AppWidgetProviderInfo.RESIZE_NONE)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean supportResizing() {
        // Returns true even when isResizable is false, for example when no component is attached.
        return true;
    }

    /**
     * Returns null under the same conditions in which isResizable returns false.
     */
    @Override
    public ResizeInfo getResizeInfo() {
        ResizeInfo result = null;
        AppWidgetProviderInfo appWidgetInfo = getAppWidgetInfo();
        if ((appWidgetInfo != null)
                && (appWidgetInfo.resizeMode != AppWidgetProviderInfo.RESIZE_NONE)) {
            result = new ResizeInfo();
            result.mode = appWidgetInfo.resizeMode;
            // Takes the smaller of the two minimums. For example, minResizeWidth 40 and minWidth
            // 110 give minSpanX 40.
            result.minSpanX = Math.min(appWidgetInfo.minResizeWidth, appWidgetInfo.minWidth);
            result.minSpanY = Math.min(appWidgetInfo.minResizeHeight, appWidgetInfo.minHeight);
        }
        return result;
    }

    @Override
    public Rect getDefaultPadding() {
        Resources resources = getScene().getContext().getResources();
        int paddingLeft = resources
                .getDimensionPixelSize(R.dimen.desktop_adv_widget_default_padding_left);
        int paddingTop =
                resources
                .getDimensionPixelSize(R.dimen.desktop_adv_widget_default_padding_top);
        int paddingRight = resources
                .getDimensionPixelSize(R.dimen.desktop_adv_widget_default_padding_right);
        int paddingBottom = resources
                .getDimensionPixelSize(R.dimen.desktop_adv_widget_default_padding_bottom);
        // The Rect only carries four padding amounts here: right and bottom are padding sizes, not
        // coordinates.
        return new Rect(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Expects an attached component to always hold a non-null HomeAdvWidget; otherwise returns
     * null.
     */
    private AppWidgetProviderInfo getAppWidgetInfo() {
        AppWidgetProviderInfo appWidgetInfo = null;
        if (mAdvWidgetComponent != null) {
            appWidgetInfo = mAdvWidgetComponent.getHomeAdvWidget().getAppWidgetInfo();
        }
        return appWidgetInfo;
    }

    /**
     * Drops both children and their references, so the next setAdvancedWidget builds fresh ones.
     */
    @Override
    public void onRelease() {
        if (mAdvWidgetComponent != null) {
            removeChild(mAdvWidgetComponent);
            mAdvWidgetComponent = null;
        }
        if (mWidgetPlaceholderView != null) {
            removeChild(mWidgetPlaceholderView);
            mWidgetPlaceholderView = null;
        }
    }

    @Override
    public void onCreate() {
        // Like every lifecycle callback below, this is forwarded only while a component is
        // attached, because the placeholder has no lifecycle.
        if (mAdvWidgetComponent != null) {
            mAdvWidgetComponent.onCreate();
        }
    }

    @Override
    public void onStart() {
        if (mAdvWidgetComponent != null) {
            mAdvWidgetComponent.onStart();
        }
    }

    @Override
    public void onResume() {
        if (mAdvWidgetComponent != null) {
            mAdvWidgetComponent.onResume();
        }
    }

    /**
     * Cached drawing is turned off before focus reaches the component. onDefocus turns it back on
     * only after forwarding defocus.
     */
    @Override
    public void onFocus() {
        if (mAdvWidgetComponent != null) {
            // Disable the cached drawing for the component while focused.
            if (mHardwareLayer) {
                mAdvWidgetComponent.setCachedDrawingEnabled(false);
            }
            mAdvWidgetComponent.onFocus();
        }
    }

    @Override
    public void onDefocus() {
        if (mAdvWidgetComponent != null) {
            mAdvWidgetComponent.onDefocus();
            // Enable the cached drawing for the component again.
            if (mHardwareLayer) {
                mAdvWidgetComponent.setCachedDrawingEnabled(true);
            }
        }
    }

    @Override
    public void onPause() {
        if (mAdvWidgetComponent != null) {
            mAdvWidgetComponent.onPause();
        }
    }

    @Override
    public void onStop() {
        if (mAdvWidgetComponent != null) {
            mAdvWidgetComponent.onStop();
        }
    }

    @Override
    public void onDestroy() {
        if (mAdvWidgetComponent != null) {
            mAdvWidgetComponent.onDestroy();
        }
    }

    /**
     * Falls back to the error text when the widget or its provider info is null.
     */
    private String createLabel(HomeAdvWidget widget) {
        String label;
        if (widget != null) {
            AdvWidgetProviderInfo widgetProviderInfo = widget.getAppWidgetInfo();
            if (widgetProviderInfo != null) {
                label = widgetProviderInfo.label;
            } else {
                label = createErrorLabel(widget);
            }
        } else {
            label = createErrorLabel(null);
        }
        return label;
    }

    /**
     * With a widget, the label is the error string, a newline and the widget's class name; without
     * one, it is the error string alone.
     */
    private String createErrorLabel(HomeAdvWidget widget) {
        Resources resources = getScene().getContext().getResources();
        StringBuilder labelBuilder = new StringBuilder(
                resources.getString(R.string.home_error_loading_widget));
        if (widget != null) {
            labelBuilder.append("\n");
            labelBuilder.append(widget.getClassName());
        }
        return labelBuilder.toString();
    }
}
