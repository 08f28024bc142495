/*
 * Stand-in for Google Analytics' GoogleAnalytics: keeps the activities reported as session start
 * and stop in plain lists. It sends nothing.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The process-wide analytics instance. Session starts and stops are recorded in order.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    /**
     * Activities passed to {@link #reportActivityStart(Activity)}, oldest first.
     */
    public final List<Activity> mStartedActivities = new ArrayList<Activity>();

    /**
     * Activities passed to {@link #reportActivityStop(Activity)}, oldest first.
     */
    public final List<Activity> mStoppedActivities = new ArrayList<Activity>();

    private GoogleAnalytics() {
    }

    /**
     * @param context Any context.
     * @return The shared instance, created on the first call.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        // This stub ignores the context; the real library uses it to set up analytics.
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /**
     * Records the start of a session for an activity.
     */
    public synchronized void reportActivityStart(Activity activity) {
        mStartedActivities.add(activity);
    }

    /**
     * Records the end of a session for an activity.
     */
    public synchronized void reportActivityStop(Activity activity) {
        mStoppedActivities.add(activity);
    }
}
