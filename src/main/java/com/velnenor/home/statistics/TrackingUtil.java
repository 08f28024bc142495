package com.velnenor.home.statistics;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.velnenor.gagtmhelper.GaGtmUtils;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.WidgetItem;

/**
 * Google Analytics util.
 */
public class TrackingUtil {

    private static Context sAppContext = null;
    private static boolean sIsPrepared = false;
    private static boolean sIsStarted = false;
    private static Activity sStartSessionActivity = null;
    /**
     * Screen set before prepare is remembered here and pushed once prepare runs.
     */
    private static String sScreen = "Desktop";
    private static String sPreviousScreen = null;

    /**
     * Prepares tracking with the given context and reports a pending session start.
     *
     * @param context The application context
     */
    public static synchronized void prepare(Context context) {
        sAppContext = context;
        sIsPrepared = true;
        setScreen(sScreen);
        // A session started before prepare is reported now; one stopped in between was cleared and
        // is not.
        if (sIsStarted && sStartSessionActivity != null) {
            GoogleAnalytics.getInstance(context).reportActivityStart(
                    sStartSessionActivity);
        }
        sStartSessionActivity = null;
    }

    /**
     * @param category
     *            The event category
     * @param action
     *            The event action
     * @param label
     *            The event label
     * @param value
     *            The event value
     */
    public static synchronized void sendEvent(String category, String action, String label,
            long value) {
        refreshContainerIfNeeded();
        // Events sent before prepare or outside a started session are dropped, not queued.
        if (sIsPrepared && sIsStarted) {
            String valueString = String.valueOf(value);
            GaGtmUtils.pushEvent(sAppContext, category, action, label, valueString);
        }
    }

    /**
     * Refreshes the tag manager container if its last refresh is too old.
     */
    private static synchronized void refreshContainerIfNeeded() {
        ContainerHolder containerHolder = GaGtmUtils.getContainerHolder();
        if (containerHolder != null) {
            Container container = containerHolder.getContainer();
            if (container != null) {
                long refresh = System.currentTimeMillis() - container.getLastRefreshTime();
                // 72000000 ms = 20 hours
                if (refresh > (72000000)) {
                    containerHolder.refresh();
                }
            }
        }
    }

    /**
     * @param screen
     *            The screen name
     */
    public static synchronized void setScreen(String screen) {
        // Repeated calls with the same screen after prepare send only one app view; the screen
        // must not be null.
        if (sIsPrepared && !screen.equals(sPreviousScreen)) {
            GaGtmUtils.pushAppView(sAppContext, screen);
            sPreviousScreen = screen;
        } else if (!sIsPrepared) {
            sScreen = screen;
        }
    }

    /**
     * Starts the session
     *
     * @param activity The top level activity
     */
    public static synchronized void startSession(Activity activity) {
        if (sIsPrepared) {
            GoogleAnalytics.getInstance(sAppContext).reportActivityStart(activity);
        } else {
            // Only the latest activity is kept; prepare reports it if the session is still
            // running.
            sStartSessionActivity = activity;
        }
        sIsStarted = true;
    }

    /**
     * Stops the session
     *
     * @param activity The top level activity
     */
    public static synchronized void stopSession(Activity activity) {
        if (sIsPrepared) {
            GoogleAnalytics.getInstance(sAppContext).reportActivityStop(activity);
        }
        sStartSessionActivity = null;
        sIsStarted = false;
    }

    /**
     * Generate a tracking name from an item.
     *
     * @param item The item to generate a tracking name for.
     * @return The tracking name
     */
    public static String getTrackingName(Item item) {
        // Null items or items without a package name give an empty string, even for folders.
        if (item != null && item.getPackageName() != null) {
            if (item instanceof FolderItem) {
                FolderItem folder = (FolderItem) item;
                return "Folder: " + folder.getName();
            } else {
                StringBuilder builder = new StringBuilder(item.getPackageName());
                // Intent component takes precedence; widget class names are used only when there
                // is no component.
                if (item.getIntent() != null && item.getIntent().getComponent() != null) {
                    builder.append("/");
                    builder.append(item.getIntent().getComponent().getShortClassName());
                } else if (item instanceof WidgetItem) {
                    WidgetItem widget = (WidgetItem) item;
                    builder.append("/");
                    builder.append(widget.getClassName());
                } else if (item instanceof AdvWidgetItem) {
                    AdvWidgetItem advWidget = (AdvWidgetItem) item;
                    builder.append("/");
                    builder.append(advWidget.getClassName());
                }
                return builder.toString();
            }
        } else {
            return "";
        }
    }
}
