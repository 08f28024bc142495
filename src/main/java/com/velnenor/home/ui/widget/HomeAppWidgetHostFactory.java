/*
 * Creates a HomeAppWidgetHost for a context and host id, or returns the static injected instance
 * when one is set; the check runs under the class lock.
 */
package com.velnenor.home.ui.widget;

import android.content.Context;

/**
 * Factory class responsible of creating HomeAppWidgetHost.
 */
public class HomeAppWidgetHostFactory {

    private static HomeAppWidgetHost sInjectedTestAppWidgetHost = null;

    public static synchronized HomeAppWidgetHost createInstance(final Context context, final int hostId) {
        if (sInjectedTestAppWidgetHost != null) {
            return sInjectedTestAppWidgetHost;
        }
        return new HomeAppWidgetHost(context, hostId);
    }
}
