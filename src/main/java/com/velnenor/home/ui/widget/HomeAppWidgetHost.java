package com.velnenor.home.ui.widget;

import android.appwidget.AppWidgetHost;
import android.content.Context;

/**
 * The wrapper for the system's AppWidgetHost.
 */
@SuppressWarnings("deprecation")
public class HomeAppWidgetHost extends AppWidgetHost {

    /**
     * @param context The application's context
     * @param hostId The identifier of the host
     */
    public HomeAppWidgetHost(final Context context, final int hostId) {
        super(context, hostId);
    }

    /**
     * Exposes the inherited clearViews, which drops the host's cached widget views.
     */
    public void removeAllViews() {
        super.clearViews();
    }

}
