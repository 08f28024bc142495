/*
 * Loads advanced widgets by package and class name, builds them through HomeAdvWidgetFactory and
 * keeps them in maps keyed by a caller-supplied UUID. loadWidgetAsync posts a Worker task: its
 * onExecute part resolves provider info and creates the widget class, and its onFinish part
 * creates the proxy and runs init, create and configure. A configure result of 1 registers the
 * widget, -1 reports failure, and 0 parks it as pending until the widget's host calls back into
 * configuredWidget. loadWidgetSync registers a widget without the proxy or lifecycle steps, which
 * initializeWidget completes later. setActivity should precede loading, since provider lookup
 * calls mActivity.getPackageManager().
 */
package com.velnenor.home.ui.widget;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.sonyericsson.advancedwidget.framework.AdvWidgetHost;
import com.velnenor.flix.debug.Logx;
import com.velnenor.flix.util.Worker;
import com.velnenor.home.data.AdvWidgetItem;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Responsible of loading and holding instances of HomeAdvWidgets.
 */
public class HomeAdvWidgetManager {

    /**
     * Widgets that finished configuration or were built by loadWidgetSync; putIfAbsent in both
     * load paths keeps the first instance stored for an id.
     */
    private final ConcurrentMap<UUID, HomeAdvWidget> mRegisteredWidgets = new ConcurrentHashMap<UUID, HomeAdvWidget>();

    /**
     * Widgets whose onConfigure returned 0, held with their listener and handler until
     * configuredWidget receives a response for their id.
     */
    private final ConcurrentMap<UUID, PendingAdvWidget> mPendingWidgets = new ConcurrentHashMap<UUID, PendingAdvWidget>();

    private final Context mContext;

    private final AdvWidgetProviderHelper mAdvWidgetProviderHelper;

    /**
     * Used for package lookup in loadAdvWidgetProviderInfo and handed to every widget as its host
     * activity.
     */
    protected Activity mActivity;

    protected final Worker mWorker;

    public HomeAdvWidgetManager(final Context context, final AdvWidgetProviderHelper advWidgetProviderHelper, final Worker worker) {
        mContext = context;
        mWorker = worker;
        mAdvWidgetProviderHelper = advWidgetProviderHelper;
    }

    /**
     * The returned id is what callers pass to the load methods, and it keys both maps and is set
     * on the widget.
     */
    public UUID generateId() {
        return UUID.randomUUID();
    }

    /**
     * Arguments are checked on the calling thread, so an IllegalArgumentException comes before any
     * work is posted; the listener is always answered through handler.post.
     */
    public void loadWidgetAsync(final String packageName, final String className,
            final UUID uuid, final OnLoadListener listener, final Handler handler) throws IllegalArgumentException {

        if(packageName == null) {
            throw new IllegalArgumentException("null packageName not allowed");
        }
        if(className == null) {
            throw new IllegalArgumentException("null className not allowed");
        }
        if(uuid == null) {
            throw new IllegalArgumentException("null uuid not allowed");
        }

        mWorker.post(new Worker.Task() {

            // Carries the widget from onExecute to onFinish; stays null when provider info could
            // not be loaded.
            private HomeAdvWidget mWidget;

            @Override
            public void onExecute() {
                try {
                    final AdvWidgetProviderInfo info = loadAdvWidgetProviderInfo(packageName, className);
                    if(info != null) {
                        final HomeAdvWidget widget = HomeAdvWidgetFactory.createInstance(mContext, info);
                        widget.setId(uuid);
                        widget.setHostActivity(mActivity);
                        widget.setHost(new HomeAdvWidgetHost());
                        widget.createClazz();
                        mWidget = widget;
                    }
                } catch (RuntimeException e) {
                    Logx.Short.e("FATAL EXCEPTION loading advanced widget: " + packageName);
                    // The exception is logged with the package name and then rethrown, so it still
                    // propagates out of onExecute.
                    throw e;
                }
            }

            @Override
            public void onFinish() {
                // The null check short-circuits, so createProxy is never called on a missing
                // widget; either case reports failure.
                if (mWidget == null || !mWidget.createProxy()) {
                    Logx.Short.w("Failed to load widget" + packageName + " / " + className);
                    notifyAdvWidgetLoadingFailed(handler, listener);
                    return;
                }

                mWidget.onInit();
                mWidget.onCreate();
                // Codes: -1 failed, 1 configured now, 0 deferred until the host's onConfigured;
                // any other value matches no case, so the widget is neither registered nor
                // reported.
                final int result = mWidget.onConfigure();
                switch(result) {
                case -1:
                    mWidget.onConfigurationFail();
                    mWidget.onRemove();
                    notifyAdvWidgetLoadingFailed(handler, listener);
                    break;
                case 1:
                    mWidget.onConfigurationSuccess();
                    mWidget.createHostView();
                    // If this widget has already been put in the map,
                    // its existing instance will be kept
                    HomeAdvWidget existingWidget = mRegisteredWidgets.putIfAbsent(uuid, mWidget);
                    if(existingWidget != null) {
                        // If another load already stored this id, the listener gets that stored
                        // instance rather than the one just configured.
                        mWidget = existingWidget;
                    }
                    notifyAdvWidgetLoaded(handler, listener, mWidget);
                    break;
                case 0:
                    // A second deferred load for the same id leaves the first pending entry in
                    // place.
                    mPendingWidgets.putIfAbsent(uuid, new PendingAdvWidget(
                            mWidget, listener, handler));
                    break;
                }
            }

        });

    }

    /**
     * Returns the registered widget for uuid if present, otherwise builds one on the calling
     * thread and registers it at once, without creating a proxy or running init, create or
     * configure; null means provider info could not be loaded.
     */
    public HomeAdvWidget loadWidgetSync(final String packageName, final String className,
            final UUID uuid) throws IllegalArgumentException {

        if(packageName == null) {
            throw new IllegalArgumentException("null packageName not allowed");
        }
        if(className == null) {
            throw new IllegalArgumentException("null className not allowed");
        }
        if(uuid == null) {
            throw new IllegalArgumentException("null uuid not allowed");
        }

        HomeAdvWidget widget = mRegisteredWidgets.get(uuid);
        if(widget == null) {
            AdvWidgetProviderInfo advWidgetProviderInfo = loadAdvWidgetProviderInfo(packageName, className);
            if(advWidgetProviderInfo == null) {
                return null;
            }
            widget = HomeAdvWidgetFactory.createInstance(mContext, advWidgetProviderInfo);
            widget.setId(uuid);
            widget.setHostActivity(mActivity);
            widget.setHost(new HomeAdvWidgetHost());
            widget.createClazz();
            // If a concurrent load stored this id first, that instance wins and the one just built
            // is discarded.
            HomeAdvWidget existingWidget = mRegisteredWidgets.putIfAbsent(uuid, widget);
            if(existingWidget != null) {
                widget = existingWidget;
            }
        }

        return widget;
    }

    /**
     * Loads the AdvWidgetProviderInfo, or returns null if it can't be loaded or its version is unsupported.
     */
    private AdvWidgetProviderInfo loadAdvWidgetProviderInfo(String packageName, String className) {
        AdvWidgetProviderInfo advWidgetProviderInfo = new AdvWidgetProviderInfo();
        advWidgetProviderInfo.provider = new ComponentName(packageName, className);
        advWidgetProviderInfo.resizeMode = 0;
        try {
            PackageManager pm = mActivity.getPackageManager();
            ActivityInfo actInfo = pm.getActivityInfo(advWidgetProviderInfo.provider, PackageManager.GET_META_DATA);
            float version = mAdvWidgetProviderHelper.getVersion(actInfo);
            // An unsupported version returns null exactly like a missing package, so both load
            // paths report it as a failure.
            if (!AdvWidgetProviderHelper.isVersionSupported(version)) {
                Logx.Short.w("AdvWidgetFrwk Version not supported " + advWidgetProviderInfo.provider);
                return null;
            }

            CharSequence label = actInfo.loadLabel(pm);
            advWidgetProviderInfo.label = label != null ? label.toString() : null;
            Resources packageResource = pm.getResourcesForApplication(actInfo.applicationInfo);
            advWidgetProviderInfo.minWidth = mAdvWidgetProviderHelper.getMinWidgetSpanX(actInfo, packageResource);
            advWidgetProviderInfo.minHeight = mAdvWidgetProviderHelper.getMinWidgetSpanY(actInfo, packageResource);
            advWidgetProviderInfo.resizeMode = mAdvWidgetProviderHelper.getResizeMode(actInfo, packageResource);
            // Resize minimums are read only when resizing is enabled; otherwise they keep their
            // default values.
            if (advWidgetProviderInfo.resizeMode != 0) {
                advWidgetProviderInfo.minResizeWidth = mAdvWidgetProviderHelper.getMinResizeWidgetSpanX(actInfo, packageResource);
                advWidgetProviderInfo.minResizeHeight = mAdvWidgetProviderHelper.getMinResizeWidgetSpanY(actInfo, packageResource);
            }
            advWidgetProviderInfo.hardwareLayer = mAdvWidgetProviderHelper.getUseHardwareLayer(actInfo, packageResource);
        } catch (PackageManager.NameNotFoundException e) {
            Logx.Short.w("Failed fetching widget activity info for " + advWidgetProviderInfo.provider);
            return null;
        }
        return advWidgetProviderInfo;
    }

    /**
     * Make sure a widget is properly loaded and has a host view. May be called multiple times.
     */
    public boolean initializeWidget(final HomeAdvWidget widget) {
        boolean success = true;
        // The proxy is created only when missing, so a widget built by loadWidgetSync gets one
        // here.
        if(widget.getProxy() == null) {
            success = widget.createProxy();
        }
        // The lifecycle state is compared so init and create run at most once,
        // which lets this method be called repeatedly; each step runs only if the previous one
        // succeeded.
        if(success && widget.getLifeCycleState() < HomeAdvWidget.WIDGET_INIT) {
            success = widget.onInit();
        }
        if(success && widget.getLifeCycleState() < HomeAdvWidget.WIDGET_CREATED) {
            success = widget.onCreate();
        }
        // The host view is created last and only when absent, keeping repeated calls cheap.
        if(success && widget.getHostView() == null) {
            success = widget.createHostView();
        }
        if(!success) {
            Logx.Short.e("initializeWidget failed: " + widget.getAppWidgetInfo());
        }
        return success;
    }

    /**
     * Customizes the AdvWidget
     * - Makes sure the widget has been initialized
     * - The widget must be available from the registered HomeAdvWidgets
     */
    public void customizeAdvWidget(AdvWidgetItem advWidgetItem, Bundle customizationData) {
        // Only registered widgets are found; a widget still pending configuration causes the
        // IllegalStateException.
        HomeAdvWidget widget = mRegisteredWidgets.get(advWidgetItem.getId());
        if(widget != null) {
            initializeWidget(widget);
            widget.onCustomize(customizationData);
        } else {
            throw new IllegalStateException("HomeAdvWidget was not loaded before trying to customize");
        }
    }

    /**
     * Unlike destroyWidget this calls onRemove; both act only on registered widgets and leave
     * pending ones untouched.
     */
    public void removeWidget(final UUID widgetId) {
        final HomeAdvWidget widget = mRegisteredWidgets.remove(widgetId);
        if(widget != null) {
            widget.onRemove();
        }
    }

    /**
     * Destroy the widget with given widget id.
     */
    public void destroyWidget(final UUID widgetId) {
        final HomeAdvWidget widget = mRegisteredWidgets.remove(widgetId);
        if(widget != null) {
            widget.onDestroy();
        }
    }

    /**
     * Should be called when widgetManager is being destroyed
     */
    public void onDestroy() {
        for (Map.Entry<UUID, HomeAdvWidget> entry : mRegisteredWidgets.entrySet()) {
            final HomeAdvWidget advWidget = entry.getValue();
            advWidget.onDestroy();
        }
        mRegisteredWidgets.clear();

        // Pending widgets are destroyed too, and their listeners dropped, so a later
        // configuredWidget call finds an empty map.
        for (Map.Entry<UUID, PendingAdvWidget> entry : mPendingWidgets.entrySet()) {
            final PendingAdvWidget pendingAdvWidget = entry.getValue();
            final HomeAdvWidget advWidget = pendingAdvWidget.mAdvWidget;
            advWidget.onDestroy();
            pendingAdvWidget.mListener = null;
        }
        mPendingWidgets.clear();
    }

    /**
     * Updates the activity used for later loads and for every registered widget; pending widgets
     * keep the activity they were created with.
     */
    public void setActivity(final Activity activity) {
        mActivity = activity;

        final Collection<HomeAdvWidget> advWidgetCollection = mRegisteredWidgets.values();
        for (final HomeAdvWidget advWidget : advWidgetCollection) {
            advWidget.setHostActivity(activity);
        }
    }

    /**
     * Only registered widgets receive the trim level; pending ones are skipped.
     */
    public void onTrimMemory(final int level) {
        final Collection<HomeAdvWidget> advWidgets = mRegisteredWidgets.values();
        for (final HomeAdvWidget advWidget : advWidgets) {
            advWidget.onTrimMemory(level);
        }
    }

    /**
     * Each widget gets its own instance; onConfigured forwards the response with the id returned
     * by getId() to configuredWidget.
     */
    class HomeAdvWidgetHost extends AdvWidgetHost {

        @Override
        public void addFullScreenEffect(View view) {
            // Not used
        }

        @Override
        public void onConfigured(int response) {
            configuredWidget(getId(), response);
        }

        @Override
        public void removeFullScreenEffect(View view) {
            // Not used
        }

    }

    /**
     * Removing the pending entry first means a repeated callback for the same id is ignored;
     * response 1 registers with put, overwriting any entry for the id, and any other value fails
     * the widget.
     */
    protected void configuredWidget(UUID uuid, int response) {
        PendingAdvWidget pendingAdvWidget = mPendingWidgets.remove(uuid);
        if(pendingAdvWidget != null) {
            final HomeAdvWidget advWidget = pendingAdvWidget.mAdvWidget;
            final Handler handler = pendingAdvWidget.mHandler;
            final OnLoadListener listener = pendingAdvWidget.mListener;
            if(response == 1) {
                advWidget.onConfigurationSuccess();
                advWidget.createHostView();
                mRegisteredWidgets.put(uuid, advWidget);
                notifyAdvWidgetLoaded(handler, listener, advWidget);
            } else {
                advWidget.onConfigurationFail();
                advWidget.onRemove();
                notifyAdvWidgetLoadingFailed(handler, listener);
            }
        }
    }

    /**
     * The listener runs on the handler's thread, not on the thread that called this method.
     */
    private void notifyAdvWidgetLoaded(final Handler handler,
            final OnLoadListener listener,
            final HomeAdvWidget advWidget) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdvWidgetLoaded(advWidget);
            }
        });
    }

    private void notifyAdvWidgetLoadingFailed(final Handler handler,
            final OnLoadListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdvWidgetLoadingFailed();
            }
        });
    }

    public static interface OnLoadListener {
        public void onAdvWidgetLoaded(HomeAdvWidget advWidget);
        public void onAdvWidgetLoadingFailed();
    }

    /**
     * Keeps a deferred widget together with the listener and handler that must be answered once
     * configuration completes.
     */
    private static class PendingAdvWidget {
        HomeAdvWidget mAdvWidget;
        OnLoadListener mListener;
        Handler mHandler;

        public PendingAdvWidget(HomeAdvWidget advWidget, OnLoadListener listener,
                Handler handler) {
            mAdvWidget = advWidget;
            mListener = listener;
            mHandler = handler;
        }
    }

}
