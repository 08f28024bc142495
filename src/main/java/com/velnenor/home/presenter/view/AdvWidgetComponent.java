/*
 * Puts a widget's host view into the scene as a component and passes each lifecycle call on to the
 * widget. The bounds update on their own, and the component is not sized when added. Removal from
 * a parent clears the widget reference, so lifecycle calls must come before removal.
 */
package com.velnenor.home.presenter.view;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.home.ui.widget.HomeAdvWidget;

public class AdvWidgetComponent extends ViewWrapper {

    private HomeAdvWidget mHomeAdvWidget;

    public AdvWidgetComponent(Scene scene, HomeAdvWidget homeAdvWidget, ViewWrapper.ViewWrapperContainer
            container) {
        super(scene, homeAdvWidget.getHostView(), -1, -1, container);
        mHomeAdvWidget = homeAdvWidget;
        setAutoUpdateViewBounds(true);
        setSizeOnAdd(false);
    }

    public HomeAdvWidget getHomeAdvWidget() {
        return mHomeAdvWidget;
    }

    @Override
    public void onRemovedFrom(Component parent) {
        super.onRemovedFrom(parent);
        // After this, getHomeAdvWidget returns null, and any forwarding method throws
        // NullPointerException.
        mHomeAdvWidget = null;
    }

    public void onCreate() {
        mHomeAdvWidget.onCreate();
    }

    public void onStart() {
        mHomeAdvWidget.onStart();
    }

    public void onResume() {
        mHomeAdvWidget.onResume();
    }

    public void onFocus() {
        mHomeAdvWidget.onFocus();
    }

    public void onDefocus() {
        mHomeAdvWidget.onDefocus();
    }

    public void onPause() {
        mHomeAdvWidget.onPause();
    }

    public void onStop() {
        mHomeAdvWidget.onStop();
    }

    public void onDestroy() {
        mHomeAdvWidget.onDestroy();
    }
}
