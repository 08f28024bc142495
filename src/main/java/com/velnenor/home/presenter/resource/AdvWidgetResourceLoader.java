package com.velnenor.home.presenter.resource;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.sahaab.home.R;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.model.ResourceLoader;
import com.velnenor.home.model.ResourcePreloader;
import com.velnenor.home.ui.widget.HomeAdvWidget;
import com.velnenor.home.ui.widget.HomeAdvWidgetManager;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;

import java.util.UUID;

/**
 * This class knows how to load adv widget resources needed for home widget for showing as
 * a cell on the screen.
 */
public class AdvWidgetResourceLoader implements ResourceLoader {
    private static final String TAG = AdvWidgetResourceLoader.class.getSimpleName();

    @Override
    public ResourceItem getResource(Context context, Item item, ResourcePreloader preLoader) {
        AdvWidgetItem adv = (AdvWidgetItem) item;
        String label = getLabel(context, adv);
        HomeAdvWidget widget = getHomeAdvWidget(adv.getPackageName(),
                adv.getClassName(), adv.getId());
        AdvWidgetResource resource = new AdvWidgetResource(widget, label, false);
        return resource;
    }

    @Override
    public ResourceItem updateResource(Context context, Item item, ResourceItem resource) {
        return resource;
    }

    @Override
    public ResourceItem getDefaultResource(Context context, Item item) {
        AdvWidgetResource resource;
        // Placeholder with no widget; callers must expect getWidget to return null on a default
        // resource.
        resource = new AdvWidgetResource(null, "", true);
        return resource;
    }

    @Override
    public boolean releaseResource(boolean forceRelease,
            Item item, ResourceItem resource, ResourcePreloader preloader) {
        AdvWidgetItem advWidgetItem = (AdvWidgetItem) item;
        // Keep persistent information about the widget
        HomeAdvWidgetManager manager = HomeWidgetManagerFactory.getHomeAdvWidgetManagerInstance();
        if (manager != null) {
            manager.destroyWidget(advWidgetItem.getId());
        }
        // Always reports the resource as released, even when no widget manager is available.
        return true;
    }

    @Override
    public boolean deleteResource(Item item, ResourceItem resource, ResourcePreloader preloader) {
        AdvWidgetItem advWidgetItem = (AdvWidgetItem) item;
        // Remove persistent information about the widget
        HomeAdvWidgetManager manager = HomeWidgetManagerFactory.getHomeAdvWidgetManagerInstance();
        if (manager != null) {
            manager.removeWidget(advWidgetItem.getId());
        }
        return true;
    }

    /**
     * Gets the label for the {@link AdvWidgetItem}.
     * @param context A {@link Context} reference.
     * @param item The item to get label of.
     * @return The label of the {@link AdvWidgetItem}.
     */
    private String getLabel(Context context, Item item) {
        AdvWidgetItem advWidget = (AdvWidgetItem) item;
        String label;
        // Try retrieving the name of the widget from the activity info
        try {
            PackageManager pm = context.getPackageManager();
            ComponentName cn = new ComponentName(
                    advWidget.getPackageName(), advWidget.getClassName());
            ActivityInfo activityInfo = pm.getActivityInfo(cn, 0);
            label = activityInfo.loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Adv widget resource loader",
                    "Failed fetching widget activity info for " + advWidget.getClassName());
            // Falls back to the class name, so the label is never left null when the activity is
            // missing.
            label = advWidget.getClassName();
        }
        return label;
    }

    /**
     * Synchronous get of widget via {@link HomeAdvWidgetManager}.
     * @param packageName The package that the widget belongs to.
     * @param className The class name of the widget.
     * @param widgetID The UUID of the widget.
     * @return A {@link HomeAdvWidget} that is ready to use.
     */
    private HomeAdvWidget getHomeAdvWidget(String packageName, String className, UUID widgetID) {
        HomeAdvWidget returnWidget = null;
        HomeAdvWidgetManager widgetManager =
                HomeWidgetManagerFactory.getHomeAdvWidgetManagerInstance();
        // Returns null when there is no manager or the load throws IllegalArgumentException, so
        // getResource can produce a resource whose widget is null.
        if (widgetManager != null) {
            try {
                returnWidget = widgetManager.loadWidgetSync(packageName, className, widgetID);
            } catch (IllegalArgumentException ex) {
                Log.w(TAG, "Failed loading widget :" + ex.getMessage());
            }
        }
        return returnWidget;
    }

    @Override
    public int getLoaderId() {
        return R.id.advwidget_resource_loader;
    }
}
