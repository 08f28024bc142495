package com.velnenor.home.apptray;

/**
 * Listener for model change events.
 */
public interface AppTrayModelAppStatListener {

    /**
     * This method will be called whenever there is a change in number of
     * downloaded apps or number of installed apps in model.
     *
     * @param totalNumberOfApps total number of apps in app tray model.
     * @param totalNumberOfDownloadedApps total number of downloaded apps
     */
    void onAppTrayModelStatChanged(int totalNumberOfApps, int totalNumberOfDownloadedApps);
}
