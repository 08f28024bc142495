package com.velnenor.home;

import com.velnenor.home.apptray.AppTray;
import com.velnenor.home.desktop.Desktop;
import com.velnenor.home.mainview.MainViewResident;

/**
 * Switches between different main views.
 */
public class MainViewSwitcher {

    private Desktop mDesktop;
    private AppTray mAppTray;

    /**
     * The view switcher. Created by MainView. Holds desktop and apptray.
     *
     * @param desktop The desktop
     * @param appTray The app tray
     */
    public MainViewSwitcher(Desktop desktop, AppTray appTray) {
        mDesktop = desktop;
        mAppTray = appTray;
    }

    /**
     * Show app tray.
     * Will automatically hide desktop.
     *
     * @param withAnimation Should animations be used when showing
     */
    public MainViewResident setAppTray(boolean withAnimation) {
        // The outgoing resident is hidden before the incoming one is shown, both with the same
        // animation flag.
        mDesktop.hide(withAnimation);
        mAppTray.show(withAnimation);
        // The caller stores the returned resident as the current one.
        return mAppTray;
    }

    /**
     * Show desktop.
     * Will automatically hide apptray.
     *
     * @param withAnimation Should animations be used when showing
     */
    public MainViewResident setDesktop(boolean withAnimation) {
        mAppTray.hide(withAnimation);
        mDesktop.show(withAnimation);
        return mDesktop;
    }

}
