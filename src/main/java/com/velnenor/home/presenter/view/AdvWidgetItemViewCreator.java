/*
 * Creates and refreshes AdvWidgetItemView instances for the page item factory. The widget and its
 * default flag come from an AdvWidgetResource, and the safe-mode flag comes from the package
 * handler. Creation attaches the widget only when both the resource and its widget exist;
 * otherwise it returns a bare view without calling setAdvancedWidget. Updates always pass the
 * resource's widget, which may be null, to setAdvancedWidget.
 */
package com.velnenor.home.presenter.view;

import android.util.Log;

import com.velnenor.flix.components.Scene;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.resource.AdvWidgetResource;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewFactory;
import com.velnenor.home.ui.pageview.PageItemViewListener;
import com.velnenor.home.ui.widget.HomeAdvWidget;
import com.velnenor.home.ui.widget.HomeAdvWidgetManager;

/**
 * An AdvWidgetItemViewCreator. Used by {@link PageItemViewFactory} to create
 * and update {@link com.velnenor.home.ui.pageview.PageItemView} for
 * advanced widgets.
 */
public class AdvWidgetItemViewCreator implements PageItemViewFactory.ItemViewCreator {

    /**
     * One manager is shared by every view this creator builds and updates.
     */
    private HomeAdvWidgetManager mAdvWidgetManager;

    private PackageHandler mPackageHandler;

    /**
     * Creates an AdvWidgetItemViewCreator.
     * @param advWidgetManager The AdvWidgetManager
     * @param packageHandler A PackageHandler
     */
    public AdvWidgetItemViewCreator(HomeAdvWidgetManager advWidgetManager,
            PackageHandler packageHandler) {
        mAdvWidgetManager  = advWidgetManager;
        mPackageHandler = packageHandler;
    }

    /**
     * Without a resource or widget, no placeholder appears until a later update calls
     * setAdvancedWidget.
     */
    @Override
    public PageItemView createPageItemView(Item item, ResourceItem resourceItem,
            Scene scene, PageItemViewListener listener) {
        AdvWidgetItemView advWidgetItemView;
        if (resourceItem != null) {
            // The cast expects an AdvWidgetResource; any other ResourceItem type throws
            // ClassCastException.
            AdvWidgetResource advWidgetResource = (AdvWidgetResource) resourceItem;
            HomeAdvWidget widget = advWidgetResource.getWidget();
            if (widget != null) {
                advWidgetItemView = new AdvWidgetItemView(scene, item, listener);
                advWidgetItemView.setAdvancedWidget(widget,
                        mAdvWidgetManager, advWidgetResource.isDefault(),
                                mPackageHandler.isSafeMode());
            } else {
                advWidgetItemView = new AdvWidgetItemView(scene, item, listener);
            }
        } else {
            advWidgetItemView = new AdvWidgetItemView(scene, item, listener);
        }
        return advWidgetItemView;
    }

    @Override
    public void updatePageItemView(PageItemView pageItemView, Item item, ResourceItem resourceItem) {
        // A resource holding a null widget is a valid update: it removes the current component and
        // may show the placeholder. Only a null resource or a null view is logged as a failure.
        if (resourceItem != null && pageItemView != null) {
            AdvWidgetResource advWidgetResource = (AdvWidgetResource) resourceItem;
            // The cast expects the view to have come from createPageItemView of this creator.
            AdvWidgetItemView advWidgetView = (AdvWidgetItemView) pageItemView;
            advWidgetView.setAdvancedWidget(advWidgetResource.getWidget(),
                    mAdvWidgetManager, advWidgetResource.isDefault(), mPackageHandler.isSafeMode());
        } else {
            Log.e("AdvWidgetItemViewCreator", "Updating AdvWidgetItemView " + pageItemView
                    + " with resource item " + resourceItem + " failed");
        }
    }

    /**
     * Nothing here depends on configuration.
     */
    @Override
    public void updateConfiguration(ResourceManager resourceManager) {
    }
}
