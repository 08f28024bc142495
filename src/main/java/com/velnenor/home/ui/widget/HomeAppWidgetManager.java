package com.velnenor.home.ui.widget;

import android.app.Activity;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;

import com.sahaab.home.R;
import com.velnenor.flix.debug.Logx;
import com.velnenor.flix.util.Worker;
import com.velnenor.home.ActivityResultHandler;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.IntentHandler;
import com.velnenor.home.resources.ResourceManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Manages the app widgets hosted by home.
 * <p>
 * This class handles allocating, binding and removing app widget ids,
 * creating host views, and launching bind and configuration activities.
 * </p>
 */
public class HomeAppWidgetManager implements ActivityResultHandler.ActivityResultListener {

    /** Constant for "no padding" to use with rects. */
    protected static final Rect PADDING_NONE = new Rect();

    /** Worker thread can be safely used for binding */
    protected final Worker mWorker;

    /** Application context. */
    protected Context mContext;

    /** Application widget manager instance, may be instance returned through
     *  {@link android.appwidget.AppWidgetManager#getInstance(android.content.Context)}
     *  or mock instance. */
    protected AppWidgetManager mAppWidgetManager;

    /** Used to communicate with the app widget host. */
    protected HomeAppWidgetHost mHomeAppWidgetHost;

    /** Map with registered app widgets */
    private final ConcurrentMap<Integer, AppWidget> mRegisteredWidgets = new ConcurrentHashMap<Integer, AppWidget>();

    /** Pending app widgets waiting for an activity result, keyed by request code. */
    private final ConcurrentMap<Integer, PendingAppWidget> mPendingWidgets = new ConcurrentHashMap<Integer, PendingAppWidget>();

    /**
     * Tracks host views whose provider names an Advanceable auto-advance view; attach and detach
     * calls below keep it in step with the listening state.
     */
    private final WidgetAutoAdvanceManager mWidgetAutoAdvanceManager = new WidgetAutoAdvanceManager();

    private int mMinCellWidth;
    private int mMinCellHeight;
    private int mMaxCellWidth;
    private int mMaxCellHeight;

    /** Intent handler used to launch bind and configure activities. */
    private IntentHandler mIntentHandler;

    /** True if listening for updates. */
    protected boolean mListening;

    private final WidgetSizeCalculator mWidgetSizeCalculator;

    /**
     * Create an AppWidgetHandler.
     * @param applicationContext The application context.
     * @param worker The worker to use for binding etc.
     * @param resourceManager The resource manager to get cell size etc from.
     */
    public HomeAppWidgetManager(Context applicationContext,
            Worker worker, ResourceManager resourceManager) {
        mWorker = worker;
        mContext = applicationContext;
        mAppWidgetManager = AppWidgetManager.getInstance(mContext);
        mHomeAppWidgetHost = HomeAppWidgetHostFactory.createInstance(mContext, 171808569);

        mWidgetSizeCalculator = new WidgetSizeCalculator(resourceManager);
    }

    /**
     * Calculate cell dimensions.
     * @param display The display to calculate values for.
     */
    public void calculateCellDimensions(Display display) {
        // Fetch values from resources
        ResourceManager rm = HomeApplication.getResourceManager(mContext);
        // Bounds come from opposite orientations: the width range is portrait to landscape, and
        // the height range is landscape to portrait. The values are read again on every call.
        mMinCellWidth = rm.getDimensionPixelSize(R.dimen.desktop_cell_width_port);
        mMaxCellWidth = rm.getDimensionPixelSize(R.dimen.desktop_cell_width_land);
        mMinCellHeight = rm.getDimensionPixelSize(R.dimen.desktop_cell_height_land);
        mMaxCellHeight = rm.getDimensionPixelSize(R.dimen.desktop_cell_height_port);
    }

    /**
     * Called when the app widget manager should take
     * desired actions when the application widgets become invisible.
     */
    public void onDetach() {
        // Clears local state and views but keeps the allocated widget ids, unlike
        // deleteAllWidgets, so registered ids can be turned back into views later.
        mRegisteredWidgets.clear();
        mHomeAppWidgetHost.removeAllViews();
        mWidgetAutoAdvanceManager.removeAllWidgets();
        stopListening();
    }

    /**
     * Get minimum cell width.
     * @return the minimum cell width in pixels
     */
    public int getMinCellWidth() {
        return mMinCellWidth;
    }

    /**
     * Get minimum cell height.
     * @return the minimum cell height in pixels
     */
    public int getMinCellHeight() {
        return mMinCellHeight;
    }

    /**
     * Get maximum cell width.
     * @return the maximum cell width in pixels
     */
    public int getMaxCellWidth() {
        return mMaxCellWidth;
    }

    /**
     * Get maximum cell height.
     * @return the maximum cell height in pixels
     */
    public int getMaxCellHeight() {
        return mMaxCellHeight;
    }

    /**
     * Called when the app widget manager permanently should be
     * shut down.
     */
    public void onDestroy() {
        // Besides what onDetach does, this drops the intent handler, so later activity results can
        // no longer chain into a configure activity, and it leaves auto advance disabled.
        stopListening();
        mRegisteredWidgets.clear();
        mHomeAppWidgetHost.removeAllViews();
        mIntentHandler = null;
        mWidgetAutoAdvanceManager.onDestroy();
    }

    /**
     * Start listening to app widgets. It is safe to call this method many times.
     * That is, later calls will be ignored if called while already listening.
     */
    public void startListening() {
        // The flag keeps host startListening and stopListening calls paired, and auto advance
        // follows the same on and off state.
        if (!mListening) {
            mListening = true;
            mHomeAppWidgetHost.startListening();
            enableAutoAdvance(true);

        }
    }

    /**
     * Stop listening to app widgets. It is safe to call this method many times.
     * That is, later calls will be ignored if called while not listening.
     */
    public void stopListening() {
        if (mListening) {
            mListening = false;
            mHomeAppWidgetHost.stopListening();
            enableAutoAdvance(false);
        }
    }

    /**
     * Sets the IntentHandler for launching configure intents (if needed)
     * @param intentHandler the intent handler
     */
    public void setIntentHandler(IntentHandler intentHandler) {
        mIntentHandler = intentHandler;
    }

    /**
     * @see com.velnenor.home.ui.widget.WidgetAutoAdvanceManager#enable(boolean)
     */
    public void enableAutoAdvance(boolean isEnabled) {
        mWidgetAutoAdvanceManager.enable(isEnabled);
    }

    private void addWidgetToAutoAdvanceIfNeeded(View hostView, AppWidgetProviderInfo appWidgetInfo) {
        mWidgetAutoAdvanceManager.addWidgetIfNeeded(hostView, appWidgetInfo);
    }

    private void removeWidgetFromAutoAdvance(View hostView) {
        if (hostView != null) {
            mWidgetAutoAdvanceManager.removeWidget(hostView);
        }
    }

    /*----------------------------------------------------
    *          Widget methods
    *----------------------------------------------------*/

    /**
     * Get a registered app widget from cache or create new instance
     * based on the provided package and class name.
     * @param appWidgetId The widget id as known
     * @param appWidgetPackage The package name for this app widget.
     * @param appWidgetClassName The class name for this app widget.
     * @return The registered app widget
     */
    public AppWidget getRegisteredAppWidget(int appWidgetId, String appWidgetPackage, String appWidgetClassName) {
        // A cache miss goes through createAppWidget, whose putIfAbsent makes racing callers share
        // one instance.
        AppWidget appWidget = mRegisteredWidgets.get(appWidgetId);
        if (appWidget == null) {
            appWidget = createAppWidget(appWidgetPackage, appWidgetClassName, appWidgetId);
        }
        return appWidget;
    }

    /**
     * Create app widget instance and add to registered widgets
     * @return app widget instance
     */
    private AppWidget createAppWidget(String appWidgetPackage, String appWidgetClassName, int appWidgetId) {
        AppWidget appWidget = new AppWidget(appWidgetPackage, appWidgetClassName);
        appWidget.setAppWidgetId(appWidgetId);

        AppWidget retVal;
        // When an entry already exists, the stored instance wins and the package and class passed
        // in are ignored for it.
        AppWidget value = mRegisteredWidgets.putIfAbsent(appWidgetId, appWidget);
        if (value == null) {
            // New widget has been added.
            retVal = appWidget;
        } else {
            // Existing widget was previously added
            retVal = value;
        }

        return retVal;
    }

    /**
     * Register a widget to the app widget host.
     * This method is time consuming and should <b>not</b> be called
     * from the UI thread.
     *
     * @param appWidgetPackage The package name of the app widget provider.
     * @param appWidgetClassName The class name of the app widget provider.
     * @return the registered id, or 0 if something went wrong
     */
    public int registerAppWidgetIdSync(String appWidgetPackage, String appWidgetClassName) {
        // An id of 0 is treated as an allocation failure, and 0 is also the failure return of this
        // method.
        int appWidgetId = mHomeAppWidgetHost.allocateAppWidgetId();

        int retVal = 0;
        if (appWidgetId != 0) {
            try {
                // Every path that does not register the id deletes it again, so a failed bind does
                // not leave an allocated id behind.
                if (bindAppWidgetId(appWidgetPackage, appWidgetClassName, appWidgetId)) {
                    createAppWidget(appWidgetPackage, appWidgetClassName, appWidgetId);
                    retVal = appWidgetId;
                } else {
                    mHomeAppWidgetHost.deleteAppWidgetId(appWidgetId);
                }
            } catch (Exception e) {
                mHomeAppWidgetHost.deleteAppWidgetId(appWidgetId);
                Log.w("HomeAppWidgetManager", "Failed to bind widget"
                        + appWidgetPackage + "/" + appWidgetClassName);
            }
        }

        return retVal;
    }

    /**
     * Register a widget to the app widget host, can be invoked from UI thread
     *
     * @param appWidgetPackage The package name of the app widget provider.
     * @param appWidgetClassName The class name of the app widget provider.
     * @param callback callback that gets called when the widget has been registered or
     *        if registering the widget failed.
     * @param handler The handler the callback is posted on.
     */
    public void registerAppWidgetAsync(final String appWidgetPackage, final String appWidgetClassName,
            final AppWidgetRegisteredCallback callback, final Handler handler) {
        mWorker.post(new Worker.Task() {

            // These fields carry the results of onExecute over to onFinish.
            private int mId = 0;
            private boolean mBindSuccessful = false;
            private Intent mConfigureIntent = null;

            @Override
            public void onExecute() {
                mId = mHomeAppWidgetHost.allocateAppWidgetId();
                if (mId != 0) {
                    try {
                        mBindSuccessful = bindAppWidgetId(appWidgetPackage, appWidgetClassName, mId);
                    } catch (Exception e) {
                        Logx.w("App widget does not exist: " + appWidgetPackage + " / " + appWidgetClassName);
                        mHomeAppWidgetHost.deleteAppWidgetId(mId);
                        // Resetting to 0 makes onFinish take the failure branch and report a
                        // non-user failure.
                        mId = 0;
                    }

                    if (mBindSuccessful) {
                        // Only fetched after a successful bind, because provider info, and with it
                        // the configure component, is only available for a bound id.
                        mConfigureIntent = getWidgetConfigureIntent(mId);
                    }
                }
            }

            @Override
            public void onFinish() {
                if (mId != 0) {
                    if (mBindSuccessful) {
                        if (mConfigureIntent != null) {
                            if (mIntentHandler != null) {
                                ComponentName componentName = new ComponentName(appWidgetPackage, appWidgetClassName);
                                // The prefix marks a configure request and the low bits carry the
                                // id. For example, id 5 gives 0xff00005. The codes stay distinct
                                // only while ids fit below bit 20.
                                int requestCode = 0xff00000 | mId;
                                mPendingWidgets.put(requestCode, new PendingAppWidget(mId, componentName, callback, handler));
                                mIntentHandler.addActivityResultListener(requestCode, HomeAppWidgetManager.this);
                                mIntentHandler.launchActivityForResult(getWidgetConfigureIntent(mId), requestCode, "");
                            }
                        } else {
                            // Bound and no configuration needed, so the widget is registered
                            // immediately.
                            AppWidget appWidget = createAppWidget(appWidgetPackage, appWidgetClassName, mId);
                            mRegisteredWidgets.put(mId, appWidget);
                            ComponentName componentName = new ComponentName(appWidgetPackage, appWidgetClassName);
                            notifyAppWidgetRegistered(handler, callback, componentName, mId);
                        }
                    } else {
                        // The bind was not allowed silently, so the user is asked through the
                        // system bind activity.
                        if (mIntentHandler != null) {
                            ComponentName componentName = new ComponentName(appWidgetPackage, appWidgetClassName);
                            // The 0xfe00000 prefix marks a bind request. onActivityResult relies
                            // on it to decide whether a configure step may follow.
                            int requestCode = 0xfe00000 | mId;
                            mPendingWidgets.put(requestCode, new PendingAppWidget(mId, componentName, callback, handler));
                            mIntentHandler.addActivityResultListener(requestCode, HomeAppWidgetManager.this);
                            mIntentHandler.launchActivityForResult(getWidgetBindIntent(mId, componentName), requestCode, "");
                        }
                    }
                } else {
                    // false marks a failure that was not caused by the user cancelling.
                    notifyAppWidgetRegistrationFailed(handler, callback, appWidgetPackage, false);
                }
            }

        });
    }

    /**
     * Remove an app widget from the host.
     * @param packageName The package name of the app widget provider.
     * @param name The class name of the app widget provider.
     * @return true if a matching app widget was removed
     */
    public boolean removeAppWidget(String packageName, String name) {
        boolean result = false;
        int widgetIdToRemove = 0;
        // Only the first registered widget with a matching provider is removed. Others of the same
        // provider stay registered.
        for (Map.Entry<Integer, AppWidget> entry : mRegisteredWidgets.entrySet()) {
            int widgetId = entry.getKey();
            AppWidget appWidget = entry.getValue();
            if (packageName.equals(appWidget.getPackageName())
                    && name.equals(appWidget.getClassName())) {
                // The host id is deleted inside the loop, but the map entry is removed after the
                // loop ends.
                mHomeAppWidgetHost.deleteAppWidgetId(widgetId);
                widgetIdToRemove = widgetId;
                result = true;
                break;
            }
        }
        if (result && widgetIdToRemove != 0) {
            AppWidget widget = mRegisteredWidgets.remove(widgetIdToRemove);
            if (widget != null) {
                removeWidgetFromAutoAdvance(widget.getAppWidgetHostView());
                widget.setAppWidgetHostView(null);
            }
        }
        return result;
    }

    /**
     * Remove an app widget from the host. The app widget ID should no longer
     * be used after this call.
     * @param widgetId the app widget ID to remove
     */
    public void removeAppWidget(int widgetId) {
        // Only ids present in the registered map have their host id deleted. Use deleteAppWidgetId
        // for ids that were never registered here.
        if (widgetId != 0) {
            AppWidget widget = mRegisteredWidgets.get(widgetId);
            if (widget != null) {
                // Local cleanup, including auto advance, runs before the host id is released.
                destroyAppWidget(widgetId);
                mHomeAppWidgetHost.deleteAppWidgetId(widgetId);
            }
        }
    }

    /**
     * Destroy an app widget, that is release the hosted widget.
     * @param widgetId the app widget ID to remove
     */
    public void destroyAppWidget(int widgetId) {
        // Drops the local entry and host view but keeps the widget id allocated with the host.
        if (widgetId != 0) {
            AppWidget widget = mRegisteredWidgets.remove(widgetId);
            if (widget != null) {
                removeWidgetFromAutoAdvance(widget.getAppWidgetHostView());
                widget.setAppWidgetHostView(null);
            }
        }
    }

    /**
     * Delete an allocated AppWidgetHost ID for a hosted app widget.
     * @param widgetId the app widget ID to remove
     */
    public void deleteAppWidgetId(int widgetId) {
        if (widgetId != 0) {
            mHomeAppWidgetHost.deleteAppWidgetId(widgetId);
        }
    }

    /**
     * Delete all app widget IDs associated with the host and clean
     * up the app widget host.
     */
    public void deleteAllWidgets() {
        stopListening();
        mRegisteredWidgets.clear();
        // Unlike onDetach, this releases the host itself rather than only the views.
        mHomeAppWidgetHost.deleteHost();
        mWidgetAutoAdvanceManager.removeAllWidgets();
    }

    /*----------------------------------------------------
     *          Util methods
     *----------------------------------------------------*/

    private Intent getWidgetConfigureIntent(int widgetId) {
        Intent configureIntent = null;
        AppWidgetProviderInfo providerInfo = getAppWidgetProviderInfo(widgetId);
        // A null result means the provider has no configure activity, and callers then register
        // directly.
        if (providerInfo != null && providerInfo.configure != null) {
            configureIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
            configureIntent.setComponent(providerInfo.configure);
            configureIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        }
        return configureIntent;
    }

    private Intent getWidgetBindIntent(int widgetId, ComponentName componentName) {
        Intent bindIntent = null;
        // Returns null for id 0 or a null component instead of building an incomplete intent.
        if (widgetId != 0 && componentName != null) {
            bindIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
            bindIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            bindIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, componentName);
        }
        return bindIntent;
    }

    /**
     * Get app widget provider info from android API
     * @param appWidgetId The app widget id.
     * @return the provider info
     */
    protected AppWidgetProviderInfo getAppWidgetProviderInfo(int appWidgetId) {
        return mAppWidgetManager.getAppWidgetInfo(appWidgetId);
    }

    /**
     * Binds the app widget id to the given provider through
     * {@link AppWidgetManager#bindAppWidgetIdIfAllowed(int, ComponentName)}.
     *
     * @param appWidgetPackage The package name of the app widget provider.
     * @param appWidgetClassName The class name of the app widget provider.
     * @param appWidgetId The app widget id to bind.
     * @return true if the id was bound, false otherwise
     */
    protected boolean bindAppWidgetId(String appWidgetPackage, String appWidgetClassName, int appWidgetId) {
        boolean result = false;
        // A null package or class gives false without calling the platform, so callers fall back
        // to deleting the id.
        if ((appWidgetPackage != null) && (appWidgetClassName != null)) {
            ComponentName appWidgetProvider = new ComponentName(appWidgetPackage, appWidgetClassName);
            result = mAppWidgetManager.bindAppWidgetIdIfAllowed(appWidgetId, appWidgetProvider);
        }
        return result;
    }

    /**
     * Create a host view for an App widget
     * @param appWidgetId The app widget id.
     * @return The host view
     */
    public AppWidgetHostView createAppWidgetHostView(int appWidgetId) {
        // Provider info is null for an id that is not bound, and then no view is created and null
        // is returned.
        AppWidgetProviderInfo providerInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
        AppWidgetHostView hostView = null;
        if (providerInfo != null) {
            hostView = mHomeAppWidgetHost.createView(mContext, appWidgetId, providerInfo);
            addWidgetToAutoAdvanceIfNeeded(hostView, providerInfo);
        }
        return hostView;
    }

    /**
     * Get resize mode for an App widget
     * @param appWidgetId The app widget id.
     * @return The resize mode (Manifest.appwidget.widgetResizeMode)
     */
    public int getResizeMode(int appWidgetId) {
        AppWidgetProviderInfo providerInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
        // When provider info is missing, the widget is treated as not resizable.
        return providerInfo != null ? providerInfo.resizeMode : AppWidgetProviderInfo.RESIZE_NONE;
    }

    /**
     * Get preferred size in cells for an App widget
     * @param appWidgetId The app widget id.
     * @return array - cell span in x and y
     */
    public int[] getDefaultSpanXY(int appWidgetId) {
        AppWidgetProviderInfo providerInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
        // providerInfo may be null here and is passed through as is.
        return mWidgetSizeCalculator.getDefaultWidgetSpanXY(mContext, providerInfo);
    }

    /**
     * Get minimum size in cells for an App widget
     * @param appWidgetId The app widget id.
     * @return array - cell span in x and y
     */
    public int[] getMinimumSpanXY(int appWidgetId) {
        AppWidgetProviderInfo providerInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
        return mWidgetSizeCalculator.getMinimumSpan(mContext, providerInfo);
    }

    /*----------------------------------------------------
     *          ActivityResultListener methods
     *----------------------------------------------------*/

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Gives 0 when there is no data intent, or INVALID_APPWIDGET_ID when the extra is missing.
        int widgetId = getAppWidgetIdFromIntent(data);
        // Removed before handling, so each request code is processed at most once.
        PendingAppWidget pendingWidget = mPendingWidgets.remove(requestCode);
        // Callback
        if (pendingWidget != null) {
            if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                resultCode = Activity.RESULT_CANCELED;
            }

            // A configure step can only follow a bind result for the same id. For example, id 5
            // must answer code 0xfe00005. Configure results never match this test, so
            // configuration is not launched twice.
            Intent configureIntent = requestCode == (0xfe00000 | widgetId)
                    ? getWidgetConfigureIntent(widgetId) : null;
            if (resultCode == Activity.RESULT_OK && configureIntent != null && mIntentHandler != null) {
                // Bind allowed: the provider's configure activity comes next, under its own code.
                mPendingWidgets.put(0xff00000 | widgetId, pendingWidget);
                mIntentHandler.addActivityResultListener(0xff00000 | widgetId, this);
                mIntentHandler.launchActivityForResult(configureIntent, 0xff00000 | widgetId, "");
            } else if (resultCode == Activity.RESULT_OK) {
                AppWidgetRegisteredCallback callback = pendingWidget.mCallback;
                Handler handler = pendingWidget.mHandler;
                ComponentName componentName = pendingWidget.mComponentName;
                // Registers the id reported in the result intent, not the stored mWidgetId.
                createAppWidget(componentName.getPackageName(), componentName.getClassName(), widgetId);
                notifyAppWidgetRegistered(handler, callback, componentName, widgetId);
            } else {
                String packageName = "";
                if (pendingWidget.mComponentName != null) {
                    packageName = pendingWidget.mComponentName.getPackageName();
                }
                // On cancel or failure, the originally allocated id is released and true marks the
                // failure as user-interrupted.
                mHomeAppWidgetHost.deleteAppWidgetId(pendingWidget.mWidgetId);
                notifyAppWidgetRegistrationFailed(pendingWidget.mHandler, pendingWidget.mCallback, packageName, true);
            }
        }
    }

    private int getAppWidgetIdFromIntent(Intent data) {
        int widgetId = 0;
        if (data != null) {
            widgetId = data.getIntExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        return widgetId;
    }

    private void notifyAppWidgetRegistered(Handler handler, final AppWidgetRegisteredCallback callback,
            final ComponentName componentName, final int widgetId) {
        // Callbacks run on the caller's handler thread, and handler must not be null.
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onAppWidgetRegistered(componentName, widgetId);
            }

        });
    }

    private void notifyAppWidgetRegistrationFailed(Handler handler, final AppWidgetRegisteredCallback callback,
            String packageName, final boolean userInterrupted) {
        // Logged on the calling thread, before the callback is posted.
        Log.e("HomeAppWidgetManager", ": AppWidget failed to load:" + packageName);
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onAppWidgetRegistrationFailed(userInterrupted);
            }

        });
    }

    /**
     * Private class to hold pending app widgets data.
     */
    private static class PendingAppWidget {
        /**
         * Holds what onActivityResult needs to finish or undo a registration once the bind or
         * configure activity returns.
         */
        int mWidgetId;

        ComponentName mComponentName;

        AppWidgetRegisteredCallback mCallback;

        Handler mHandler;

        public PendingAppWidget(int widgetId, ComponentName componentName, AppWidgetRegisteredCallback callback, Handler handler) {
            mWidgetId = widgetId;
            mComponentName = componentName;
            mCallback = callback;
            mHandler = handler;
        }
    }

    /**
     * Callback that gets notified when an app widget has been registered.
     */
    public interface AppWidgetRegisteredCallback {
        /**
         * Notification that an app widget has been registered.
         * @param componentName The component name of the App widget
         * @param widgetId The widget id of the registered app widget.
         */
        void onAppWidgetRegistered(ComponentName componentName, int widgetId);

        /**
         * Notification that an app widget has failed to register.
         * @param userInterrupted true if failed because the user cancelled the setup
         */
        void onAppWidgetRegistrationFailed(boolean userInterrupted);
    }
}
