/*
 * Builds and refreshes widget page item views from item resources. Creation always returns a new
 * AppWidgetItemView, and binds a widget only when the resource and its widget are both present,
 * passing the shared widget manager and the package handler's safe-mode flag. Updating rebinds an
 * existing view the same way, or logs an error when there is no resource. Both casts assume the
 * resource is an AppWidgetResource and the view an AppWidgetItemView.
 */
package com.velnenor.home.presenter.view;

import android.content.Context;
import android.util.Log;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.resource.AppWidgetResource;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewFactory;
import com.velnenor.home.ui.pageview.PageItemViewListener;
import com.velnenor.home.ui.widget.AppWidget;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;

/**
 * Used for creating widget page item views.
 */
public class WidgetItemViewCreator implements PageItemViewFactory.ItemViewCreator {

    private HomeAppWidgetManager mAppWidgetManager;
    private PackageHandler mPackageHandler;

    public WidgetItemViewCreator(HomeAppWidgetManager widgetManager, PackageHandler packageHandler) {
        mAppWidgetManager = widgetManager;
        mPackageHandler = packageHandler;
    }

    @Override
    public void updateConfiguration(ResourceManager resources) {
    }

    @Override
    public PageItemView createPageItemView(Item item, ResourceItem resourceItem, Scene scene,
            PageItemViewListener longClickListener) {
        // A null resource or a null widget still yields a view, just one with no widget bound to
        // it.
        AppWidgetItemView widgetItemView = null;
        if (resourceItem != null) {
            // Throws ClassCastException if the resource is any other ResourceItem type.
            AppWidgetResource widgetResource = (AppWidgetResource) resourceItem;
            AppWidget widget = widgetResource.getWidget();
            if (widget != null) {
                widgetItemView = new AppWidgetItemView(scene, item, longClickListener);
                // The safe-mode flag is read at bind time, so each bind reflects the handler's
                // current state.
                widgetItemView.setAppWidget(widget, mAppWidgetManager, widgetResource.isDefault(),
                        mPackageHandler.isSafeMode());
            } else {
                widgetItemView = new AppWidgetItemView(scene, item, longClickListener);
            }
        } else {
            widgetItemView = new AppWidgetItemView(scene, item, longClickListener);
        }
        return widgetItemView;
    }

    @Override
    public void updatePageItemView(PageItemView itemView, Item item, ResourceItem resourceItem) {
        AppWidgetResource widgetResource = (AppWidgetResource) resourceItem;
        if (widgetResource != null) {
            // Throws ClassCastException if the view was not made by this creator.
            AppWidgetItemView widgetItemView = (AppWidgetItemView) itemView;
            widgetItemView.setAppWidget(widgetResource.getWidget(), mAppWidgetManager,
                    widgetResource.isDefault(), mPackageHandler.isSafeMode());
        } else {
            // With no resource the view keeps whatever widget it already had.
            Log.e("WidgetItemViewCreator", "Updating WidgetItemView: " + itemView
                    + " when resource item is null");
        }
    }

    /**
     * Adds no behavior; it only passes the context to the ViewWrapperContainer constructor.
     */
    public static class FindBlockingContainer extends ViewWrapper.ViewWrapperContainer {

        public FindBlockingContainer(Context context) {
            super(context);
        }

    }

}
