/*
 * Exposes a component's ViewWrapper; AppWidgetItemView returns null while no widget view is
 * attached.
 */
package com.velnenor.home.presenter.view;

import com.velnenor.flix.components.viewwrapper.ViewWrapper;

public interface HasViewWrapper {
    ViewWrapper getViewWrapper();
}
