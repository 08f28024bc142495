package com.velnenor.home.ui.widget;

import android.content.Context;

/**
 * Factory for creating AdvWidget's. Hides which instance of the AdvWidget is created.
 */
public class HomeAdvWidgetFactory {

    /**
     * When not null, this object is returned for every call and the arguments are ignored.
     */
    private static HomeAdvWidget sInjectedTestAdvWidget = null;

    /**
     * Instantiates a HomeAdvWidget with the given context and provider information for the widget
     *
     * @param context The specific context to use for the widget.
     * @param widgetProviderInfo The widget provider info for the widget
     * @return the HomeAdvWidget for the given params
     */
    public static synchronized HomeAdvWidget createInstance(
            Context context, AdvWidgetProviderInfo widgetProviderInfo) {
        // The method is synchronized, so the static field is read under the class lock.
        if (sInjectedTestAdvWidget != null) {
            return sInjectedTestAdvWidget;
        } else {
            return new HomeAdvWidget(context, widgetProviderInfo);
        }
    }
}
