package com.velnenor.home;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowAppWidgetHost;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * Test host: the system's app widget service as the home's AppWidgetHost sees it. Robolectric's
 * host hands out id 0 (which the app treats as a failed binding), forgets deleted ids and never
 * passes a provider's RemoteViews to the host's views; the system gives every allocated widget a
 * new nonzero id, keeps the allocated ids until deleted, and shows the provider's latest
 * RemoteViews in the host's view of that id, at creation and on each update. A provider layout
 * that a test can't ship as a resource (one with an Advanceable view) is set as a view.
 */
@Implements(AppWidgetHost.class)
public class AppWidgetHostIds extends ShadowAppWidgetHost {
    /**
     * This counter is static, so ids stay unique across hosts. It starts at 1 because 0 is a
     * failed binding, and reset leaves it, so ids keep growing across tests.
     */
    private static int sNextId = 1;
    /**
     * A TreeSet, so getAppWidgetIds returns the ids in ascending order with no duplicates.
     */
    private final TreeSet<Integer> mAllocated = new TreeSet<Integer>();
    /**
     * These maps are static because the AppWidgetManager shadow below writes to them and has no
     * link to a host instance.
     */
    private static final Map<Integer, RemoteViews> sViews = new HashMap<Integer, RemoteViews>();
    private static final Map<Integer, AppWidgetHostView> sHostViews =
            new HashMap<Integer, AppWidgetHostView>();
    private static final Map<ComponentName, View> sLayouts = new HashMap<ComponentName, View>();
    private int mIdToAllocate;

    @Resetter
    public static void reset() {
        sViews.clear();
        sHostViews.clear();
        sLayouts.clear();
    }

    /** The provider's layout, shown in its widgets' views from their creation. */
    public static void setProviderLayout(ComponentName provider, View layout) {
        sLayouts.put(provider, layout);
    }

    /** As Robolectric's: every later allocation hands out this id. */
    @Override
    public void setAppWidgetIdToAllocate(int appWidgetId) {
        mIdToAllocate = appWidgetId;
    }

    @Implementation
    @Override
    protected int allocateAppWidgetId() {
        // 0 means no fixed id was set. A fixed id is handed out on every allocation and leaves
        // sNextId untouched.
        int id = mIdToAllocate != 0 ? mIdToAllocate : sNextId++;
        mAllocated.add(id);
        return id;
    }

    @Implementation
    protected void deleteAppWidgetId(int appWidgetId) {
        mAllocated.remove(appWidgetId);
        // Stored views are dropped, so an id handed out again never shows the RemoteViews of a
        // deleted widget.
        sViews.remove(appWidgetId);
        sHostViews.remove(appWidgetId);
    }

    @Implementation
    protected int[] getAppWidgetIds() {
        int[] ids = new int[mAllocated.size()];
        int i = 0;
        for (int id : mAllocated) {
            ids[i++] = id;
        }
        return ids;
    }

    @Implementation
    @Override
    protected AppWidgetHostView createView(Context context, int appWidgetId,
            AppWidgetProviderInfo appWidget) {
        AppWidgetHostView view = super.createView(context, appWidgetId, appWidget);
        // The provider layout is added before the stored RemoteViews are applied, matching a
        // widget that shows its layout from creation.
        if (sLayouts.containsKey(appWidget.provider)) {
            view.addView(sLayouts.get(appWidget.provider));
        }
        if (sViews.containsKey(appWidgetId)) {
            view.updateAppWidget(sViews.get(appWidgetId));
        }
        // The view is kept so later updates reach it. A second createView for the same id replaces
        // the earlier view.
        sHostViews.put(appWidgetId, view);
        return view;
    }

    /** The system's side of a provider's AppWidgetManager.updateAppWidget. */
    @Implements(AppWidgetManager.class)
    public static class Updates extends ShadowAppWidgetManager {
        @Resetter
        public static void reset() {
            ShadowAppWidgetManager.reset();
        }

        @Implementation
        @Override
        protected void updateAppWidget(int appWidgetId, RemoteViews views) {
            // super keeps Robolectric's own record of the update for its other lookups.
            super.updateAppWidget(appWidgetId, views);
            // The views are stored even when no host view exists yet, so a view created later
            // starts with them.
            sViews.put(appWidgetId, views);
            if (sHostViews.containsKey(appWidgetId)) {
                sHostViews.get(appWidgetId).updateAppWidget(views);
            }
        }
    }
}
