/*
 * Stand-in for the maker's analytics helper library (GA/GTM helper): keeps pushed events and
 * screen views in plain lists, holds the tag-manager container holder and keeps the analytics
 * opt-in read from a local preference. It sends nothing.
 */
package com.velnenor.gagtmhelper;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tagmanager.ContainerHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Pushes analytics events and screen views, and keeps the analytics opt-in.
 */
public final class GaGtmUtils {

    /**
     * Preference file and key holding the user's analytics opt-in; true when missing.
     */
    static final String PREFS_NAME = "gagtmhelper";
    static final String KEY_GA_ENABLED = "ga_enabled";

    /**
     * Events pushed while analytics was enabled, oldest first, each as
     * {category, action, label, value}.
     */
    public static final List<String[]> sEvents = new ArrayList<String[]>();

    /**
     * Screen names pushed while analytics was enabled, oldest first.
     */
    public static final List<String> sAppViews = new ArrayList<String>();

    private static boolean sGaEnabled = true;

    private static ContainerHolder sContainerHolder;

    private GaGtmUtils() {
    }

    /**
     * Pushes an event. Dropped while analytics is disabled.
     */
    public static synchronized void pushEvent(Context context, String category, String action,
            String label, String value) {
        if (sGaEnabled) {
            sEvents.add(new String[] {category, action, label, value});
        }
    }

    /**
     * Pushes a screen view. Dropped while analytics is disabled.
     */
    public static synchronized void pushAppView(Context context, String screenName) {
        if (sGaEnabled) {
            sAppViews.add(screenName);
        }
    }

    /**
     * Sets the container holder returned by {@link #getContainerHolder()}.
     */
    public static synchronized void setContainerHolder(ContainerHolder containerHolder) {
        sContainerHolder = containerHolder;
    }

    /**
     * @return The container holder, or null if no container was loaded.
     */
    public static synchronized ContainerHolder getContainerHolder() {
        return sContainerHolder;
    }

    /**
     * Reads the user's analytics opt-in and enables or disables analytics accordingly.
     */
    public static synchronized void readAndSetGaEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        sGaEnabled = prefs.getBoolean(KEY_GA_ENABLED, true);
    }
}
