package com.velnenor.home.presenter.resource;

import android.content.Context;

import com.sahaab.home.R;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.model.ResourceLoader;
import com.velnenor.home.model.ResourcePreloader;
import com.velnenor.home.ui.widget.AppWidget;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;

/**
 * This class knows how to load widget resources needed for a widget cell.
 */
public class AppWidgetResourceLoader implements ResourceLoader {

    @Override
    public ResourceItem getResource(Context context, Item item, ResourcePreloader preLoader) {
        AppWidgetResource resource = null;
        WidgetItem appWidgetItem = (WidgetItem) item;
        if (appWidgetItem != null) {
            // The class name is used as the label; no package manager lookup is done for app
            // widgets.
            String label = appWidgetItem.getClassName();
            resource = getAppWidgetResource(appWidgetItem.getAppWidgetId(),
                    appWidgetItem.getPackageName(), label);
        }
        // Null when the manager or the registered widget is unavailable, not a default resource.
        return resource;
    }

    @Override
    public ResourceItem updateResource(Context context, Item item, ResourceItem resource) {
        return resource;
    }

    @Override
    public ResourceItem getDefaultResource(Context context, Item item) {
        AppWidgetResource resource;
        resource = new AppWidgetResource();
        return resource;
    }

    @Override
    public int getLoaderId() {
        return R.id.appwidget_resource_loader;
    }

    @Override
    public boolean releaseResource(boolean forceRelease,
            Item item, ResourceItem resource, ResourcePreloader preloader) {
        WidgetItem appWidgetItem = (WidgetItem) item;
        // Keep persistent information about the widget
        HomeAppWidgetManager manager =
                HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance();
        if (manager != null) {
            manager.destroyAppWidget(appWidgetItem.getAppWidgetId());
        }
        return true;
    }

    @Override
    public boolean deleteResource(Item item, ResourceItem resource, ResourcePreloader preloader) {
        WidgetItem appWidgetItem = (WidgetItem) item;
        // Remove persistent information about the widget
        HomeAppWidgetManager manager =
                HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance();
        if (manager != null) {
            manager.removeAppWidget(appWidgetItem.getAppWidgetId());
        }
        return true;
    }

    /**
     * Synchronous get of widget via {@link HomeAppWidgetManager}.
     * @param appWidgetId The appWidgetId of the widget.
     * @param packageName The package that the widget belongs to.
     * @param className The class name of the widget.
     * @return A {@link AppWidgetResource} that represents the widget, or null if no widget was
     *         retrieved from the AppWidgetHost.
     */
    private AppWidgetResource getAppWidgetResource(int appWidgetId, String packageName,
            String className) {
        HomeAppWidgetManager widgetManager = HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance();

        if (widgetManager != null) {
            AppWidget widget = widgetManager.getRegisteredAppWidget(
                    appWidgetId, packageName, className);
            if (widget != null) {
                return new AppWidgetResource(widget, className);
            }
        }
        return null;
    }
}
