package com.velnenor.home.ui.widget;

import android.appwidget.AppWidgetHostView;

/**
 * Application AppWidget component
 */
public class AppWidget {

    /**
     * 0 until setAppWidgetId is called.
     */
    private int mAppWidgetId;
    private String mPackageName;
    private String mClassName;
    /**
     * Null until setAppWidgetHostView is called.
     */
    private AppWidgetHostView mAppWidgetHostView;

    /**
     * Create the AppWidget object
     * @param packageName Package name
     * @param className Class name
     */
    public AppWidget(String packageName, String className) {
        // Package and class are fixed at construction; only the id and host view change later.
        mPackageName = packageName;
        mClassName = className;
    }

    /**
     * Returns the AppWidget Id
     * @return AppWidget Id
     */
    public int getAppWidgetId() {
        return mAppWidgetId;
    }

    /**
     * Returns the AppWidget's package name
     * @return Package name
     */
    public String getPackageName() {
        return mPackageName;
    }

    /**
     * Returns the AppWidget's class name
     * @return Class name
     */
    public String getClassName() {
        return mClassName;
    }

    /**
     * Sets the AppWidget Id
     * @param appWidgetId AppWidget Id
     */
    public void setAppWidgetId(int appWidgetId) {
        mAppWidgetId = appWidgetId;
    }

    /**
     * Returns the AppWidget's AppWidgetHostView
     * @return AppWidgetHostView
     */
    public AppWidgetHostView getAppWidgetHostView() {
        return mAppWidgetHostView;
    }

    /**
     * Sets the AppWidget's AppWidgetHostView
     * @param appWidgetHostView AppWidgetHostView
     */
    public void setAppWidgetHostView(AppWidgetHostView appWidgetHostView) {
        mAppWidgetHostView = appWidgetHostView;
    }
}
